/*
 * Keeps one repeating wake-up alarm that starts SynchronizationService, every
 * SyncSettings.getSyncFrequency() minutes. scheduleSync always calls cancelSync first, so a
 * frequency of zero or less leaves no alarm. syncIntent builds an identical PendingIntent each
 * time so that cancel and schedule match. Exceptions are printed and swallowed.
 */
package br.com.obnelia.email.mechanism.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import br.com.obnelia.email.account.SyncSettings;
import br.com.obnelia.email.application.EmailApplication;

public class SyncAlarmScheduler {

    private static final String TAG = SyncAlarmScheduler.class.getSimpleName();
    private static final int MILLIS_PER_MINUTE = 60 * 1000;
    /**
     * The first sync fires 10 seconds after scheduling.
     */
    private static final int INITIAL_DELAY_MS = 10000;

    private SyncAlarmScheduler() {
    }

    public static void scheduleSync() {

        // Cancelling first means a frequency of zero or less clears the old alarm rather than
        // leaving it running.
        cancelSync();

        Context context = null;

        context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            int interval = 0;

            try {

                SyncSettings syncSettings = new SyncSettings();
                // The frequency is in minutes. For example, 15 gives 15 * 60,000 = 900,000 ms on
                // the setRepeating call.
                interval = SyncSettings.getSyncFrequency();
                if (interval > 0) {
                    long firstExecution = System.currentTimeMillis() + INITIAL_DELAY_MS;
                    PendingIntent pendingIntent = SyncAlarmScheduler.syncIntent(context);
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstExecution, interval * MILLIS_PER_MINUTE, pendingIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Public so callers can stop periodic sync. It does nothing when the application context is
     * null.
     */
    public static void cancelSync() {

        Context context = null;

        context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            try {

                PendingIntent pendingIntent = SyncAlarmScheduler.syncIntent(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make every call return a PendingIntent equal to
     * earlier ones.
     */
    private static PendingIntent syncIntent(Context context) {

        PendingIntent pendingIntent = null;

        Intent intent = new Intent(context, SynchronizationService.class);
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

}
