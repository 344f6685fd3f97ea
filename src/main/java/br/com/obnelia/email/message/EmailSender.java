/*
 * A lazily created singleton that sends one EmailData at a time on a background AsyncTask while a
 * progress dialog is shown, then reports the outcome to callback on the main thread. init must run
 * before send, because the task's onPreExecute reads appContext and progressHelper. send does
 * nothing while the previous task is still running according to TaskExecutor.isRunning. Queueing
 * goes through MessageManager.queueMessage, and a BusinessException becomes the
 * BusinessErrorResource passed to callback.onError.
 */
package br.com.obnelia.email.message;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Support to request the email send.
 */
public class EmailSender {

    private static final String TAG = EmailSender.class.getSimpleName();

    private static EmailSender instance = null;

    /**
     * Monitor that getInstance locks while it creates instance.
     */
    private static Object LOCK = new Object();

    /** Application Context */
    private WeakReference<Context> appContext = null;

    /**
     * Public and read only in onPostExecute; when it is null, the result of a send is silently
     * dropped.
     */
    public TaskListener callback = null;

    /**
     * Latest task started by send; send checks it to refuse overlapping sends, and cancelSending
     * cancels it.
     */
    public SendEmailTask sendTask = null;

    /** Dialog manager */
    private DialogManager progressHelper = null;

    // ----------------------- CONSTRUCTOR -----------------------

    private EmailSender() { }

    // -----------------------------------------------------------

    /**
     * Get instance of this class.
     *
     * @return this instance
     */
    public static EmailSender getInstance() {
        // The lock is taken only while instance is still null; the second check stops two threads
        // that both saw null from creating two objects.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new EmailSender();
                }
            }
        }
        return instance;
    }

    /**
     * Set callback to receive result and errors.
     *
     * @param callback to handle task listeners
     */
    private void setCallback(TaskListener callback) {
        this.callback = callback;
    }

    /**
     * Initialize class with activity context.
     *
     * @param activity to use as context
     */
    public final void init(FragmentActivity activity) {
        // Keeps the application context weakly rather than the activity; onPreExecute uses it for
        // the progress message string.
        appContext = new WeakReference<Context>(activity.getApplicationContext());
        // The DialogManager is built from the activity itself, so progress dialogs belong to the
        // activity from the latest init call.
        progressHelper = new DialogManager(activity);
    }

    /**
     * Checks if any task is running.
     *
     * @return true if any task is running
     */
    private boolean isTaskRunning() {
        return TaskExecutor.isRunning(sendTask);
    }

    /**
     * Request to send message with data provided
     *
     * @param data to be sent
     */
    public final void send(final EmailData data) {
        final ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
        // If the previous task is still running, this data is dropped without any callback.
        if (!TaskExecutor.isRunning(sendTask)) {
            sendTask = new SendEmailTask();
            // executeOnExecutor exists only from API 11, so older devices use plain execute; newer
            // ones run on the shared pool executor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                sendTask.execute(data);
            } else {
                sendTask.executeOnExecutor(executor, data);
            }
        }
    }

    /**
     * Cancels the currently running task.
     */
    public final void cancelSending() {
        if (sendTask != null) {
            // Dismissed here because a cancelled AsyncTask calls onCancelled instead of
            // onPostExecute, which would otherwise close the dialog; the tag matches the one used
            // there.
            progressHelper.dismissProgress("LibProgress");
            sendTask.cancel(true);
        }
    }

    /**
     * Task to send the message.
     */
    public final class SendEmailTask extends AsyncTask<EmailData, String, Boolean> {

        /**
         * Set only when queueMessage throws a BusinessException, and read by onPostExecute when
         * success is false.
         */
        private BusinessErrorResource error = null;

        SendEmailTask() { }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            final Context context = appContext.get();
            progressHelper.showProgress(context.getString(R.string.new_email_sending_message));
        }

        @Override
        protected final Boolean doInBackground(final EmailData... emails) {
            // Only the first element is used; send always passes exactly one EmailData.
            final EmailData email = emails[0];
            final MessageManager messageManager = new MessageManager();
            Boolean success = true;
            try {
                // The argument order here differs from the field order in EmailData.
                MessageManager.queueMessage(email.draftId, email.accountEmail, email.recipient,
                        email.copyRecipient, email.blindCopyRecipient, email.subject, email.body,
                        email.attachments, email.originalUid, email.originalFolderName, email.isReply);
            } catch (BusinessException e) {
                // Only a BusinessException turns into false plus an error; any other exception is
                // not caught here.
                success = false;
                error = BusinessErrorResource.fromException(e);
            }
            return success;
        }

        @Override
        protected final void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progressHelper.dismissProgress("LibProgress");

            // On success onResult receives null, so the listener learns nothing beyond the outcome
            // itself.
            if (callback != null) {
                if (success) {
                    callback.onResult(null);
                } else {
                    callback.onError(error);
                }
            }
        }

    }
}
