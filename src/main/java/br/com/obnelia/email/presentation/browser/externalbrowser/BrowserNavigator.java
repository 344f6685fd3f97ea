/*
 * Back and forward commands, implemented by ExternalBrowserFragment over its history.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

public interface BrowserNavigator
{
    void goBack();

    void goForward();
}
