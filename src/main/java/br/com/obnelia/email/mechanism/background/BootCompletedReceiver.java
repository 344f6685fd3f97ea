/*
 * Reacts to a received broadcast by setting up background mail work. It reads the stored accounts
 * and turns the periodic sync alarm on when at least one account exists, or off when there are
 * none. It then schedules outbox processing whatever the account check found.
 */
package br.com.obnelia.email.mechanism.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.emailstorage.entity.User;

import java.util.List;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Check synchronization controls
        try {
            List<User> accounts = new UserBusiness().getAllUsers();
            // A null list and an empty list are treated alike: both cancel the sync alarm.
            if (accounts != null && !accounts.isEmpty()) {
                SyncAlarmScheduler.scheduleSync();
            } else {
                SyncAlarmScheduler.cancelSync();
            }
        } catch (Exception e) {
            new StringBuilder("Error handling synchronization controls: ").append(
                    e.getMessage());
        }

        // Check outbox synchronization controls
        try {
            // This has its own try block, so a failure while reading accounts or changing the sync
            // alarm does not stop outbox scheduling. The outbox is scheduled even when no accounts
            // exist.
            OutboxAlarmScheduler.scheduleOutbox();
        } catch (Exception e) {
            new StringBuilder("Error handling outbox controls: ").append(e.getMessage());
        }
    }
}
