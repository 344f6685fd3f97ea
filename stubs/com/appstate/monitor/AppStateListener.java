/* Stand-in for the app-state monitor library (served by no registry): told when the app comes to or leaves the foreground. */
package com.appstate.monitor;

public interface AppStateListener {
    void onAppForeground();

    void onAppBackground();
}
