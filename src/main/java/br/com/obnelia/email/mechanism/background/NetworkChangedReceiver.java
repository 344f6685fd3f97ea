/*
 * Keeps background mail work in step with connectivity each time this broadcast arrives. Periodic
 * sync is scheduled only when a network is available and accounts exist, and it is cancelled
 * otherwise. Outbox processing is scheduled only when a network is available.
 */
package br.com.obnelia.email.mechanism.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.emailstorage.entity.User;

import java.util.List;

public class NetworkChangedReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check synchronization controls
        try {
            List<User> accounts = new UserBusiness().getAllUsers();
            // Sync stays scheduled only while both conditions hold. Losing the network, or having
            // no stored accounts (null or empty list), cancels it.
            if (NetworkUtils.isNetworkAvailable(context) && accounts != null && !accounts.isEmpty()) {
                SyncAlarmScheduler.scheduleSync();
            } else {
                SyncAlarmScheduler.cancelSync();
            }
        } catch (Exception e) {
            new StringBuilder("Error handling synchronization controls: ").append(
                    e.getMessage());
        }

        // Check outbox controls
        try {
            // Unlike sync, the outbox is never cancelled here. When offline, this branch does
            // nothing and leaves any earlier outbox schedule untouched.
            if (NetworkUtils.isNetworkAvailable(context)) {
                OutboxAlarmScheduler.scheduleOutbox();
            }
        } catch (Exception e) {
            new StringBuilder("Error handling outbox controls: ").append(e.getMessage());
        }
    }
}
