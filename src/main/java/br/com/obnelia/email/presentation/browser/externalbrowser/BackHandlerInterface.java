/*
 * Lets fragments register with their activity to receive back-button presses.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

public interface BackHandlerInterface
{
    void addBackHandler(BaseWebViewFragment handler);

    void removeBackHandler(BaseWebViewFragment handler);
}
