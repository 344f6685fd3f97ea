/*
 * Sends a caught exception to Crashlytics with each diagnostic entry attached as a custom string
 * key, but only when the remote config's Fabric flag is enabled; otherwise nothing is sent.
 */
package br.com.obnelia.email.diagnostics;

import br.com.obnelia.remote.RemoteConfigManager;

import com.crashlytics.android.Crashlytics;

import java.util.Map;

public final class CrashReporter {

    public static void report(Exception e, Map<String, String> diagnosticData) {

        RemoteConfigManager.getInstance();
        if (RemoteConfigManager.getConfig().getFabric().isEnabled()) {

            // The keys are set before the exception is logged so that they are attached to this
            // report.
            for (Map.Entry<String, String> data : diagnosticData.entrySet()) {
                Crashlytics.setString(data.getKey(), data.getValue());
            }

            Crashlytics.logException(e);

        }

    }

}
