/*
 * Robolectric tests of the background sync and outbox alarms, run against the GreenMail server and
 * app that the AppTest base provides. The sync test fires the sync alarm's saved intent by hand.
 * It then checks the notification, the refresh of the mailbox on screen, and that a second run
 * after leaving the app posts nothing. The other tests send boot and connectivity broadcasts and
 * read the alarms back from the shadow AlarmManager, through alarmFor. runSyncAlarm knows the sync
 * has ended by counting SYNCHRONIZED_ACTION broadcasts, so it compares against the count taken
 * just before it starts the service.
 */
package br.com.obnelia.email.mechanism.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import br.com.obnelia.AppTest;
import br.com.obnelia.email.presentation.splash.SplashActivity;
import br.com.obnelia.remote.RemoteConfigManager;

public class SyncJobsTest extends AppTest {

    @Test
    public void syncAlarmFetchesNewMailAndNotifiesOnce() throws Exception {
        Activity box = signIn();
        // The sign-in's own background work ends first, so the two messages sent below arrive
        // after it and are still new when the alarm's sync runs.
        letBackgroundWorkFinish();
        GreenMailUtil.sendTextEmail(EMAIL, "bob@example.com", "Novidade 1", "Corpo 1", mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail(EMAIL, "carla@example.com", "Novidade 2", "Corpo 2", mail.getSmtp().getServerSetup());

        runSyncAlarm();

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is where the sync posts its summary, and the end of the test checks
        // that same id is empty.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notification);
        // Both texts count the two messages sent above, "Novidade 1" and "Novidade 2".
        assertEquals("2 novas mensagens", shadowOf(notification).getContentTitle().toString());
        assertEquals("2 mensagens não lidas", shadowOf(notification).getContentText().toString());
        // The mailbox on screen refreshes when the sync ends
        idleUntil(() -> visibleTexts(box.getWindow().getDecorView()).contains("Novidade 2"), 20000);

        // Tapping the notification opens the app
        notification.contentIntent.send();
        // Sending the PendingIntent records the activity it starts, which must be the splash
        // screen rather than the mailbox directly.
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // With the app left, the next sync does not announce the same messages again
        closeApp();
        // The first notification is cleared here, so a null at id 1 after the next run can only
        // mean that sync posted nothing.
        notifications.cancelAll();
        runSyncAlarm();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void bootReschedulesTheSyncAndOutboxAlarms() {
        // Only the outbox interval is set, at 17 minutes. After the reboot below the outbox alarm
        // must still carry it, even though the in-memory config is cleared.
        serverConfig = "{\"outbox-send-interval\": 17}";
        signIn();
        closeApp();
        // A reboot clears every alarm and starts a new process, with no configuration loaded
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Every alarm is cancelled, so any alarm found after the broadcast was scheduled by
            // the boot handling.
            alarmManager().cancel(alarm.operation);
        }
        RemoteConfigManager.config = null;

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A condition that is already true with no timeout just lets the queued work from the
        // broadcast run before the alarms are read.
        idleUntil(() -> true, 0);

        // 15 minutes is 15 * 60 * 1000 = 900000 ms. No sync interval was given in serverConfig.
        assertEquals(15 * 60 * 1000L, alarmFor(SynchronizationService.class).getIntervalMs());
        assertEquals(17 * 60 * 1000L, alarmFor(OutboxService.class).getIntervalMs());
    }

    @Test
    public void networkChangesFollowTheConnection() {
        signIn();
        closeApp();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a network the sync alarm goes, the outbox alarm stays
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> true, 0);
        // Losing the network removes the sync alarm and leaves the outbox alarm in place.
        assertNull(alarmFor(SynchronizationService.class));
        assertNotNull(alarmFor(OutboxService.class));

        // Back online, the sync alarm returns
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> true, 0);
        // Reconnecting schedules the sync alarm again at the same 900000 ms interval.
        assertEquals(15 * 60 * 1000L, alarmFor(SynchronizationService.class).getIntervalMs());
    }

    @Test
    public void bootWithoutAccountLeavesTheSyncOff() {
        // launch without signIn leaves no stored account. The sync alarm still exists afterwards,
        // so the boot broadcast is what has to remove it.
        launch();
        assertNotNull(alarmFor(SynchronizationService.class));

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleUntil(() -> true, 0);

        assertNull(alarmFor(SynchronizationService.class));
        assertNotNull(alarmFor(OutboxService.class));
    }

    /** Starts the service as Android does when the sync alarm goes off, and waits for the sync to end. */
    private void runSyncAlarm() {
        // The intent wrapped by the alarm's PendingIntent is reused, so the service starts with
        // the same action and extras the alarm would deliver.
        Intent intent = shadowOf(alarmFor(SynchronizationService.class).operation).getSavedIntent();
        int before = syncBroadcasts();
        Robolectric.buildService(SynchronizationService.class, intent).create().startCommand(0, 1);
        // Waits up to 60 s for one more SYNCHRONIZED_ACTION broadcast than before. The idle after
        // it lets work queued by that broadcast run, such as the screen's refresh.
        idleUntil(() -> syncBroadcasts() > before, 60000);
        idleUntil(() -> true, 0);
    }

    private int syncBroadcasts() {
        int count = 0;
        // The shadow keeps every broadcast since the test began, so the count only grows and
        // callers compare it with an earlier snapshot.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (SynchronizationService.SYNCHRONIZED_ACTION.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    /**
     * Returns the one scheduled alarm whose PendingIntent targets the given service, or null if
     * there is none. A second match fails the test, so a reschedule that leaves the old alarm
     * behind is caught.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped, because they name no component to
            // compare.
            if (alarm.operation != null && service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertNull("two alarms for " + service.getSimpleName(), found);
                found = alarm;
            }
        }
        return found;
    }
}
