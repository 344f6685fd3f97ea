/*
 * Receives back, forward and overall navigation availability after progress updates.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

public interface NavigationStateListener
{
    void setBackEnabled(boolean enabled);

    void setForwardEnabled(boolean enabled);

    void setNavigationEnabled(boolean enabled);
}
