package br.com.obnelia.email.send;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.presentation.dialogs.DialogManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Singleton that runs the send task in background and reports its result to the listener.
 */
public class SendController {

    /**
     * LOG-CAT
     */
    private static final String LOG_TAG = SendController.class.getSimpleName();

    /**
     * A static instance of this class in order to implement a singleton pattern.
     */
    private static SendController instance = null;

    /**
     * A synchronization lock to keep threads from colliding when they try to modify
     * the singleton instance.
     */
    private static Object instanceLock = new Object();

    /**
     * The mContext object of the calling activity.
     */
    public WeakReference<Context> contextRef = null;

    /**
     * The managed listener.
     */
    public TaskListener listener = null;

    /**
     * The background tasks.
     */
    public SendTask sendTask = null;

    /**
     * Contains all dialogs used in this activity.
     */
    public DialogManager progress = null;

    /**
     * Private constructor to assure that only one instance of this class can be created. Preventing
     * monostate behavior.
     */
    private SendController() {

    }

    /**
     * Returns the only instance of this class.
     *
     * @return the only instance of {@link SendController}.
     */
    public static SendController getInstance() {
        // create an instance if one doesn't exist
        if (instance == null) {
            // synchronize to avoid multithreading collisions
            synchronized (SendController.instanceLock) {
                // Checked again inside the lock so that two threads that both saw null create only
                // one instance.
                if (instance == null) {
                    // create a new instance
                    instance = new SendController();

                }
            }
        }
        // Returns the shared instance; callers must call init and setListener before send, since
        // the task reads contextRef and progress.
        return instance;
    }

    public void setListener(final TaskListener listener) {
        this.listener = listener;
    }

    public void init(final FragmentActivity activity) {
        // Keeps only the application context, weakly, so the controller does not hold the activity
        // alive.
        this.contextRef = new WeakReference<>(activity.getApplicationContext());
        // The dialog manager is built from the activity itself, so it needs a fresh init after the
        // activity is recreated.
        this.progress = new DialogManager(activity);
    }

    private boolean isTaskRunning() {
        return TaskExecutor.isRunning(sendTask);
    }

    public void send(
            final String email,
            final String password,
            final String applicationType) {

        // Fetched on every call, but used only on API 11 and above.
        final ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

        //defines the parameters
        final SendRequest request = new SendRequest();
        request.email = email;
        request.password = password;
        request.applicationType = applicationType;

        // At most one send runs at a time; a call made while one is running is dropped without
        // notice, and its request is lost.
        if (!TaskExecutor.isRunning(sendTask)) {
            this.sendTask = new SendTask();

            // Below API 11 execute uses the platform's default executor; from API 11 on the task
            // runs on the shared pool.
            if (Build.VERSION.SDK_INT < 11) {

                //pre-Honeycomb solution (easy way)
                this.sendTask.execute(request);
            } else {
                //for Honeycomb+, run on the shared executor

                this.sendTask.executeOnExecutor(executor, request);
            }
        }
    }

    public void cancelSend() {
        if (sendTask != null) {
            // The progress dialog is dismissed before cancelling, because a cancelled task never
            // reaches onPostExecute.
            progress.dismissProgress("LibProgress");
            sendTask.cancel(true);
        }
    }

    /**
     * AsyncTask that sends the messages.
     */
    public final class SendTask extends AsyncTask<SendRequest, Void, Boolean> {
        /**
         * Stores an error message to be displayed to the user in case of failure.
         */
        private BusinessErrorResource error = null;

        /**
         * {@inheritDoc}
         */
        @Override
        protected final Boolean doInBackground(final SendRequest... params) {
            return sendMessage(params);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            // first thing here is to remove the background process dialog
            progress.dismissProgress("LibProgress");

            // Without a listener the result is dropped, though the dialog has already been
            // dismissed.
            if (listener == null) {
                return;
            }

            // The result is never null here, since sendMessage always assigns sended on every
            // path.
            if (result) {
                listener.onResult(null);
            } else {
                listener.onError(error);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // when doing background work is a nice place to update the UI
            progress.showProgress(contextRef.get().getString(R.string.login_loading_message));
        }

        /**
         * Sends the message.
         *
         * @param params the {@link br.com.obnelia.email.send.SendRequest} object containing
         *               the necessary information to send a message.
         * @return true if the message was sent with no errors, false otherwise.
         */
        private Boolean sendMessage(final SendRequest... params) {
            boolean sended;

            // Only the first request is used; an empty params array throws here.
            final SendRequest request = params[0];
            try {
                // check whether the device has connectivity
                if (NetworkUtils.isConnected(contextRef.get())) {
                    new UserBusiness().addUser(
                            request.email,
                            request.password,
                            request.applicationType);
                    sended = true;

                } else {
                    // When there is no connectivity, no call is made and the listener gets this
                    // error.
                    error = BusinessErrorResource.INTERNET_UNAVAILABLE;
                    sended = false;
                }
            } catch (BusinessException ex) {
                // Business failures become a user-facing error; other runtime exceptions are not
                // caught here.
                error = BusinessErrorResource.fromException(ex);
                sended = false;
            }

            return sended;
        }

        /**
         * The routine responsible for master the results of the AsyncTask.
         *
         * @param result used to provide information for post-execution.
         */
        private void onSendFinished(final Boolean result) {
            progress.dismissProgress("LibProgress");

            if (listener == null) {
                return;
            }

            if (result) {
                listener.onResult(null);
            } else {
                listener.onError(error);
            }


        }
    }


}
