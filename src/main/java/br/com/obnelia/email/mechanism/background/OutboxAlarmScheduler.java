/*
 * Keeps one repeating wake-up alarm that starts OutboxService. The interval comes from the remote
 * configuration in minutes, with a default of 5. scheduleOutbox first cancels any alarm built from
 * an equal PendingIntent and then registers the new one. outboxIntent builds that PendingIntent
 * the same way on every call, which is what lets the cancel step match an alarm set earlier. Every
 * failure is printed and ignored.
 */
package br.com.obnelia.email.mechanism.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.remote.RemoteConfigManager;

public class OutboxAlarmScheduler {

    private static final String TAG = OutboxAlarmScheduler.class.getSimpleName();
    /**
     * 60,000 milliseconds, used to turn minute values into alarm intervals.
     */
    private static final int MILLIS_PER_MINUTE = 60 * 1000;
    /**
     * 300,000 ms, used here only divided back to give the default of 5 minutes.
     */
    private static final int DEFAULT_INTERVAL_MS = 5 * MILLIS_PER_MINUTE;
    /**
     * The first alarm fires 4 seconds after scheduling.
     */
    private static final int INITIAL_DELAY_MS = 4000;

    private OutboxAlarmScheduler() {
    }

    /**
     * Calling this again replaces the alarm instead of adding a second one. If the configured
     * interval is zero or negative, the alarm stays cancelled and no outbox runs are scheduled.
     */
    public static void scheduleOutbox() {

        Context context = null;

        context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            try {

                PendingIntent pendingIntent = OutboxAlarmScheduler.outboxIntent(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Removes any alarm whose PendingIntent equals this one, whichever earlier call
                // registered it.
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            // interval is expressed in minutes
            int interval = DEFAULT_INTERVAL_MS / MILLIS_PER_MINUTE;

            try {

                // A new process has no configuration loaded yet, so the local one is reloaded, as
                // the synchronization does. The value is in minutes; if reading it throws, the
                // default of 5 minutes is kept.
                if (RemoteConfigManager.getConfig() == null) {
                    RemoteConfigManager.reloadLocalConfiguration(context);
                }
                interval = RemoteConfigManager.getInstance().getConfig().getOutboxSendInterval();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A zero or negative value skips scheduling, so the cancel done above turns periodic
            // sending off.
            if (interval > 0) {

                // Converts minutes to milliseconds in int arithmetic; for example, 10 minutes
                // becomes 600,000 ms.
                interval = interval * MILLIS_PER_MINUTE;

                try {

                    long firstExecution = System.currentTimeMillis() + INITIAL_DELAY_MS;
                    PendingIntent pendingIntent = OutboxAlarmScheduler.outboxIntent(context);
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP counts in wall-clock time and wakes the device. The first run is
                    // at now plus 4 s, then once per interval.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstExecution, interval, pendingIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Performs only the cancel step of scheduleOutbox, with the same null-context and exception
     * handling.
     */
    private static void cancelOutbox() {

        Context context = null;

        context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            try {

                PendingIntent pendingIntent = OutboxAlarmScheduler.outboxIntent(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same target and request code 0 each time. With FLAG_UPDATE_CURRENT, a matching
     * PendingIntent that already exists is reused, so schedule and cancel refer to the same alarm.
     */
    private static PendingIntent outboxIntent(Context context) {

        PendingIntent pendingIntent = null;

        Intent intent = new Intent(context, OutboxService.class);
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

}
