/*
 * A started Android service that runs one background mail pass each time it is started, normally
 * by the sync alarm. A static flag makes sure that only one SyncTask runs at a time. The task may
 * reload the local configuration, then walks every stored user. For each active account with an
 * inbox, it loads the first message page and queues content downloads up to a per-account limit.
 * It then posts a notification for unread messages not yet notified and records them as notified.
 * After the loop it broadcasts SYNCHRONIZED_ACTION. The service stops itself at once, while the
 * task keeps working, and clears the flag when done.
 */
package br.com.obnelia.email.mechanism.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.async.DownloadQueueManager;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.presentation.splash.SplashActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.remote.RemoteConfigManager;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class SynchronizationService extends Service {

    /**
     * Broadcast with no extras after each completed pass; receivers listen for this exact action
     * string.
     */
    public static final String SYNCHRONIZED_ACTION = "br.com.obnelia.mail.intent.ACTION_SYNCHRONIZED";

    private static final String TAG = SynchronizationService.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of the service in the process. It is true while a
     * SyncTask runs, and starts that arrive meanwhile launch nothing.
     */
    private static volatile AtomicBoolean running = new AtomicBoolean(false);

    public SynchronizationService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running.get()) {
            running.set(true);

            SyncTask syncTask = new SyncTask();
            // executeOnExecutor exists only from Honeycomb on, so older devices use execute. Newer
            // ones queue the task on the shared serial executor, one AsyncTask at a time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                syncTask.execute();
            } else {
                syncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }

        // The service stops right away; the background work runs in the AsyncTask, not in the
        // started service.
        stopSelf();

        // If the system restarts the service, it passes a null intent, which this method never
        // reads.
        return START_STICKY;
    }

    /**
     * Send a BroadCast to inform that the synchronization was done and that the new mails are available to be shown.
     */
    private void broadcastSynchronized() {
        final Intent intent = new Intent(SYNCHRONIZED_ACTION);

        sendBroadcast(intent);
    }

    /**
     * Runs the whole pass off the main thread. It returns no result, and onPostExecute does
     * nothing beyond the default.
     */
    final private class SyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Per-account cap on queued content downloads, read from resources at the start of each
         * pass.
         */
        private int downloadLimit;

        @Override
        protected Void doInBackground(Void... params) {
            return syncAllAccounts();
        }

        /**
         * Failures inside one account are caught per account, so the others still sync. A failure
         * outside the loop skips the broadcast. The running flag is reset in every case.
         */
        private Void syncAllAccounts() {
            try {
                // When the application's resumed flag is false, the local configuration is
                // reloaded before any account is processed.
                if (EmailApplication.getInstance().resumed == false) {
                    RemoteConfigManager.getInstance().reloadLocalConfiguration(SynchronizationService.this);
                }

                downloadLimit =
                        SynchronizationService.this.getResources().getInteger(R.integer.sync_service_contents_to_download_per_account);

                final UserBusiness userBusiness = new UserBusiness();
                Collection<User> users = userBusiness.getAllUsers();
                for (final User user : users) {
                    final String userEmail = user.email;
                    // Only accounts for which AccountStore.isActive returns true are synced
                    // here.
                    if (AccountStore.isActive(userEmail)) {

                        // This blank-address check comes after the isActive call, so isActive can
                        // receive a blank address.
                        if (StringUtils.isBlank(userEmail)) {
                            continue;
                        }

                        try {
                            final FolderBO folderBO = new FolderBO();
                            // Folders are loaded before the inbox lookup. An account with no inbox
                            // is skipped without queuing downloads or posting a notification.
                            folderBO.loadFolders(userEmail);

                            final Folder2 inbox = FolderBO.getFolderByType(userEmail, FolderType.INBOX);

                            if (inbox != null) {
                                final MessageManager mMessageManager = new MessageManager();
                                final List<Message2> messages = mMessageManager.getMessagePage(userEmail, inbox.name, false);

                                final DownloadQueueManager downloadQueueManager = new DownloadQueueManager();

                                // Queues the page's contents at background-service priority, with
                                // at most downloadLimit items for this account.
                                downloadQueueManager.queueDownloads(messages, BlockPriority.BACKGROUND_SERVICE, false, downloadLimit);

                                final List<Message2> unNotifiedUnread = mMessageManager.getUnnotifiedUnreadMessages(userEmail, inbox.name);
                                // The title counts only the newly notified messages, while the
                                // body counts all unread inbox messages. For example, 3 new and 12
                                // unread give a title for 3 and a body for 12.
                                final int unreadCount = FolderBO.getUnreadCount(userEmail, inbox.name);

                                if (unNotifiedUnread != null && !unNotifiedUnread.isEmpty()) {
                                    final int newMessagesCount = unNotifiedUnread.size();
                                    // getQuantityString picks the plural form for the count and
                                    // also passes the count as the format argument.
                                    final String titleMessage = getResources().getQuantityString(R.plurals.notification_title,
                                            newMessagesCount, newMessagesCount);
                                    final String bodyMessage =
                                            getResources().getQuantityString(R.plurals.notification_body, unreadCount, unreadCount);

                                    final NotificationCompat.Builder builder =
                                            new NotificationCompat.Builder(SynchronizationService.this.getApplicationContext());
                                    builder.setSmallIcon(R.drawable.ic_notification);
                                    builder.setContentTitle(titleMessage);
                                    builder.setContentText(bodyMessage);
                                    builder.setPriority(Notification.PRIORITY_HIGH);

                                    final Intent intent =
                                            new Intent(SynchronizationService.this.getApplicationContext(),
                                                    SplashActivity.class);

                                    // Request code 0 with FLAG_UPDATE_CURRENT gives every
                                    // notification the same PendingIntent, which opens
                                    // SplashActivity.
                                    final PendingIntent pendingIntent =
                                            PendingIntent.getActivity(SynchronizationService.this.getApplicationContext(), 0, intent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);

                                    builder.setContentIntent(pendingIntent);

                                    final Notification notification = builder.build();

                                    // Sound and vibration are added to the built notification's
                                    // defaults.
                                    notification.defaults |= Notification.DEFAULT_SOUND;
                                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                                    final NotificationManager manager =
                                            (NotificationManager) SynchronizationService.this.getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Every account uses notification id 1, so when several
                                    // accounts have new mail, each notification replaces the
                                    // previous one.
                                    manager.notify(1, notification);

                                    // Reached only after notify succeeds. If anything before it
                                    // throws, these messages are not passed to updateMessages.
                                    MessageManager.updateMessages(unNotifiedUnread);
                                }
                            }
                        } catch (Exception e) {
                            // skip this account and continue with the next one
                        }
                    }
                }

                // Sent after every account has been tried, including when some of them failed
                // inside the loop.
                broadcastSynchronized();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing the flag in finally lets the next alarm start a new pass even after an
                // error.
                running.set(false);
            }

            return null;
        }

        /**
         * Runs the same per-account steps as the loop above, but leaves early on a blank address,
         * a missing inbox or no new messages. It writes the notified list through the message DAO
         * only after the notification is posted.
         */
        private void syncAccount(final String userEmail) {
            if (StringUtils.isBlank(userEmail)) {
                return;
            }

            List<Message2> unNotifiedUnread;

            try {
                final FolderBO folderBO = new FolderBO();
                folderBO.loadFolders(userEmail);

                final Folder2 inbox = FolderBO.getFolderByType(userEmail, FolderType.INBOX);
                if (inbox == null) {
                    return;
                }

                final MessageManager mMessageManager = new MessageManager();
                final List<Message2> messages = mMessageManager.getMessagePage(userEmail, inbox.name, false);

                final DownloadQueueManager downloadQueueManager = new DownloadQueueManager();

                downloadQueueManager.queueDownloads(messages, BlockPriority.BACKGROUND_SERVICE, false, downloadLimit);

                unNotifiedUnread = mMessageManager.getUnnotifiedUnreadMessages(userEmail, inbox.name);
                final int unreadCount = FolderBO.getUnreadCount(userEmail, inbox.name);

                if (unNotifiedUnread == null || unNotifiedUnread.isEmpty()) {
                    return;
                }

                final int newMessagesCount = unNotifiedUnread.size();
                final String titleMessage =
                        getResources().getQuantityString(R.plurals.notification_title, newMessagesCount, newMessagesCount);
                final String bodyMessage = getResources().getQuantityString(R.plurals.notification_body, unreadCount, unreadCount);

                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(SynchronizationService.this.getApplicationContext());
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setContentTitle(titleMessage);
                builder.setContentText(bodyMessage);
                builder.setPriority(Notification.PRIORITY_HIGH);

                final Intent intent =
                        new Intent(SynchronizationService.this.getApplicationContext(), SplashActivity.class);

                final PendingIntent pendingIntent =
                        PendingIntent.getActivity(SynchronizationService.this.getApplicationContext(), 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(pendingIntent);

                final Notification notification = builder.build();

                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                final NotificationManager manager =
                        (NotificationManager) SynchronizationService.this.getSystemService(Context.NOTIFICATION_SERVICE);

                manager.notify(1, notification);
            } catch (Exception e) {
                // Any failure up to and including notify returns here, so nothing is written to
                // the database.
                return;
            }

            try {
                // Every earlier path that leaves unNotifiedUnread unset returns first, so the list
                // is assigned here. updateInTx writes all of its messages in one transaction.
                DaoManager.getInstance(MessageManager.getApplicationContext()).daoSession.getMessageDao().updateInTx(unNotifiedUnread);
            } catch (Exception e) {
                // persisting the notified state is best effort
            }
        }

        /**
         * Builds and posts the same high-priority notification as above from the two counts alone,
         * again with id 1.
         */
        private void notifyUser(int newMessagesCount, int unreadCount) {

            final String titleMessage =
                    getResources().getQuantityString(R.plurals.notification_title, newMessagesCount, newMessagesCount);
            final String bodyMessage = getResources().getQuantityString(R.plurals.notification_body, unreadCount, unreadCount);

            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(SynchronizationService.this.getApplicationContext());
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle(titleMessage);
            builder.setContentText(bodyMessage);
            builder.setPriority(Notification.PRIORITY_HIGH);

            final Intent intent = new Intent(SynchronizationService.this.getApplicationContext(), SplashActivity.class);

            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(SynchronizationService.this.getApplicationContext(), 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);

            final Notification notification = builder.build();

            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            final NotificationManager manager =
                    (NotificationManager) SynchronizationService.this.getSystemService(Context.NOTIFICATION_SERVICE);

            manager.notify(1, notification);
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }
}
