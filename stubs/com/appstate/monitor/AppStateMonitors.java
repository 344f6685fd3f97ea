/* Stand-in for the app-state monitor library (served by no registry): makes the monitor of an application. */
package com.appstate.monitor;

import android.app.Application;

public class AppStateMonitors {
    public static AppStateMonitor create(Application application) {
        return new AppStateMonitor(application);
    }
}
