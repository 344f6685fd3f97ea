/*
 * A lazily created singleton that queues a new message, described by MessageDetails, on a
 * background AsyncTask while a progress dialog is shown, then reports the outcome to callback. It
 * works like EmailSender, except that there is no original message: the reply-related queueMessage
 * arguments are null. init must run before startSending, because onPreExecute reads appContext and
 * progressHelper. A new request is ignored while the previous task still runs.
 */
package br.com.obnelia.email.sending;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.async.MessageDetails;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Singleton to send new email messages.
 */
public class NewEmailSender {

    private static final String TAG = NewEmailSender.class.getSimpleName();

    private static NewEmailSender instance = null;

    /**
     * Monitor that getInstance locks while it creates instance.
     */
    private static Object LOCK = new Object();

    /** Application Context */
    public WeakReference<Context> appContext = null;

    /**
     * Read only in onPostExecute; when it is null, the outcome of the send is dropped.
     */
    public TaskListener callback = null;

    /**
     * Latest task started by startSending; it is checked to refuse overlapping sends and is
     * cancelled by cancelSending.
     */
    public SendNewEmailTask sendTask = null;

    /** Dialog manager */
    public DialogManager progressHelper = null;

    // ----------------------- CONSTRUCTOR -----------------------

    private NewEmailSender() { }

    // -----------------------------------------------------------

    /** Get instance of this class */
    public static NewEmailSender getInstance() {
        // The lock is taken only while instance is null; the second check stops racing threads
        // from creating two senders.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new NewEmailSender();
                }
            }
        }
        return instance;
    }

    /** Set callback to receive result and errors */
    private void setCallback(TaskListener callback) {
        this.callback = callback;
    }

    /** Initialize class with {@param activity } context */
    public final void init(FragmentActivity activity) {
        appContext = new WeakReference<Context>(activity.getApplicationContext());
        // Dialogs belong to the activity from the latest init call; only the application context
        // is kept, weakly.
        progressHelper = new DialogManager(activity);
    }

    /** Checks if any task is running. */
    private boolean isTaskRunning() {
        return TaskExecutor.isRunning(sendTask);
    }

    /** Runs a task to send message with the given {@param detail }. */
    public final void startSending(final MessageDetails detail) {
        final ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
        // While the earlier task still runs, this detail is dropped and no callback fires.
        if (!TaskExecutor.isRunning(sendTask)) {
            sendTask = new SendNewEmailTask();
            // executeOnExecutor exists only from API 11, so older devices use execute.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                sendTask.execute(detail);
            } else {
                sendTask.executeOnExecutor(executor, detail);
            }
        }
    }

    /** Explicit cancel task. */
    public final void cancelSending() {
        if (sendTask != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, so the dialog must be
            // closed here.
            progressHelper.dismissProgress("LibProgress");
            sendTask.cancel(true);
        }
    }

    /**
     * Task that sends the new email message.
     */
    public final class SendNewEmailTask extends AsyncTask<MessageDetails, String, Boolean> {

        private BusinessErrorResource error = null;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            final Context context = appContext.get();
            progressHelper.showProgress(context.getString(R.string.new_email_sending_message));
        }

        @Override
        protected final Boolean doInBackground(final MessageDetails... details) {
            // Only the first element is read; startSending always passes exactly one
            // MessageDetails.
            final MessageDetails detail = details[0];
            final MessageManager messageManager = new MessageManager();
            Boolean success = true;
            try {
                // The last three arguments, original uid, folder name and reply flag, are null
                // because a new message has no original. That compiles only because those
                // parameters are reference types, so EmailSender's long and boolean values are
                // boxed to fit them.
                MessageManager.queueMessage(detail.id, detail.sender, detail.recipient, detail.cc,
                        detail.bcc, detail.subject, detail.body, detail.attachments, null, null, null);
            } catch (BusinessException e) {
                // Only a BusinessException is turned into false plus an error resource.
                success = false;
                error = BusinessErrorResource.fromException(e);
            }
            return success;
        }

        @Override
        protected final void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progressHelper.dismissProgress("LibProgress");

            if (callback != null) {
                // On success onResult gets null; on failure onError gets the resource set in
                // doInBackground.
                if (success) {
                    callback.onResult(null);
                } else {
                    callback.onError(error);
                }
            }
        }

    }
}
