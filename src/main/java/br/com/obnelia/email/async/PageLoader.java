package br.com.obnelia.email.async;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads a single page of messages from the account and then calls back a listener.
 *
 */
public class PageLoader {

    /** Tag for debug. */
    private static final String TAG = PageLoader.class.getSimpleName();

    /** Static instance. */
    private static PageLoader instance = null;

    /** Listener interface registered to receive a result. */
    public MessageListListener listener = null;

    /** Listener interface registered to receive partial results and errors. */
    public MessageListFlagListener localPageListener = null;

    /** Reference to the async task object for pagination. */
    private PageLoadTask task = null;

    /**
     * Constructs the page loader.
     */
    private PageLoader() {
    }

    /**
     * Retrieve or create the PageLoader instance.
     *
     * @return Page loader instance.
     */
    public static PageLoader getInstance() {
        if (instance == null) {
            instance = new PageLoader();
        }
        return instance;
    }

    /**
     * Sets a listener implementation to receive callbacks upon
     * pagination requests.
     *
     * @param ml Listener implementation.
     */
    private void setListener(final MessageListListener ml) {
        this.listener = ml;
    }

    /**
     * Sets the general error listener to receive error callbacks.
     *
     * @param ml Error listener.
     */
    private void setLocalPageListener(final MessageListFlagListener ml) {
        this.localPageListener = ml;
    }

    /**
     * Starts a pagination request that returns a result to a listener object.<br/>
     * The parameter fetchRemote indicates whether it should load only the stored messages
     * from the local storage or if it should update the contents from the server as well.
     *
     * @param account Account.
     * @param folder Folder.
     * @param fetchRemote Indicates whether should retrieve mail from the server.
     * @param offset Offset within the folder.
     */
    public final void startPageLoad(final String account,
                              final String folder,
                              final boolean fetchRemote,
                              final int offset) {

        ThreadPoolExecutor sharedPool = ThreadPoolManager.getSharedExecutor();

        boolean taskRunning = false;
        // Already running.
        if (task != null) {
            // PENDING counts as running, so a task queued but not started is also cancelled and
            // replaced.
            if (task.getStatus() == AsyncTask.Status.PENDING ||
                    task.getStatus() == AsyncTask.Status.RUNNING) {
                taskRunning = true;
            } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
                taskRunning = false;
            }
        }

        // Each new request cancels the previous one, so only the latest page request delivers
        // results.
        if (taskRunning && task != null) {
            task.cancel(true);
        }

        task = new PageLoadTask();

        try {

            // start task.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(account, folder, fetchRemote, offset);
            } else {
                // Offset is boxed explicitly because the task parameters are Object varargs and
                // are cast back with (Integer) in loadPage.
                task.executeOnExecutor(sharedPool, account, folder, fetchRemote, Integer.valueOf(offset));
            }
        } catch (RejectedExecutionException executionException) {
            if (localPageListener != null) {
                localPageListener.onError(BusinessErrorResource.GENERIC_ERROR);
            }
        }
    }

    /**
     * Same status test as startPageLoad: PENDING or RUNNING means running.
     */
    private boolean isRunning() {
        boolean taskRunning = false;
        // Already running.
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.PENDING ||
                    task.getStatus() == AsyncTask.Status.RUNNING) {
                taskRunning = true;
            } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
                taskRunning = false;
            }
        }
        return taskRunning;
    }

    private void cancelLoad() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Pagination task.
     */
    final class PageLoadTask extends AsyncTask<Object, List<Message2>, List<Message2>> {
        private BusinessErrorResource error = null;
        /**
         * Kept apart from error so a local read failure does not hide a successful server fetch,
         * and vice versa.
         */
        private BusinessErrorResource remoteError = null;
        private boolean fetchRemote = false;

        @Override
        protected final List<Message2> doInBackground(final Object[] params) {
            return loadPage(params);
        }

        @Override
        protected final void onPostExecute(final List<Message2> result) {
            // With fetchRemote false the final result is dropped; callers get only the local
            // progress update.
            if (listener != null && fetchRemote) {
                if (remoteError == null) {
                    listener.onMessagesLoaded(result);
                } else {
                    listener.onError(remoteError);
                }
            }
        }

        @Override
        protected final void onProgressUpdate(final List<Message2>... values) {
            if (localPageListener != null) {
                if (error == null) {
                    List<Message2> messages = values[0];
                    // Unlike MailListLoader, a null list is passed through here.
                    localPageListener.onMessagesLoaded(messages, fetchRemote);
                } else {
                    localPageListener.onError(this.error);
                }
            }
            super.onProgressUpdate(values);
        }

        private List<Message2> loadPage(final Object... params) {
            String account = (String) params[0];
            String folder = (String) params[1];
            // Unboxing throws if the third or fourth parameter is null or of another type; the
            // order must match startPageLoad.
            boolean fetch = (Boolean) params[2];
            int position = (Integer) params[3];
            // Stored in the field so the main-thread callbacks see the flag chosen for this
            // request.
            fetchRemote = fetch;

            List<Message2> messages = null;
            boolean running = true;

            MessageManager mgr = new MessageManager();

            try {
                if (!isCancelled()) {
                    messages = mgr.getLatestDownloadedMessages(account, folder, position);
                    // lista cifrada.
                    decryptMessages(messages);
                    // envia progresso.
                    publishProgress(messages);
                } else {
                    // Cancelling before the local read also suppresses the remote fetch.
                    running = false;
                }
            } catch (BusinessException businessException) {
                this.error = BusinessErrorResource.fromException(businessException);
            }
            
            if (fetchRemote) {
                try {
                    if (running && !isCancelled()) {
                        // The offset is not passed here; the server call always requests a page
                        // for the folder as a whole.
                        messages = mgr.getMessagePage(account, folder, true);
                        decryptMessages(messages);

                    }
                } catch (BusinessException businessException) {
                    this.remoteError = BusinessErrorResource.fromException(businessException);
                }
            }
            return messages;
        }

        /**
         * Skips messages that already have a preview, so lists decrypted earlier are not
         * decrypted again.
         */
        private void decryptMessages(final List<Message2> messages) {
            if (messages != null) {
                for (Message2 message : messages) {
                    if (message != null
                            && StringUtils.isNotEmpty(message.digest)
                            && StringUtils.isEmpty(message.preview)) {
                        try {
                            message.preview =  AesCrypto.decrypt(message.digest);
                        } catch (CryptographyException cryptographyException) {
                            // ignore.
                        }
                    }
                }
            }
        }

        @SuppressWarnings({"unused"})
        private void publishPartial(final List<Message2>... messageList) {
            if (localPageListener != null) {
                if (error == null) {
                    List<Message2> messages = messageList[0];
                    localPageListener.onMessagesLoaded(messages, fetchRemote);
                } else {
                    localPageListener.onError(this.error);
                }
            }
            super.onProgressUpdate(messageList);
        }
        
        private void deliverResult(final List<Message2> messageList) {
            if (listener != null && fetchRemote) {
                if (remoteError == null) {
                    listener.onMessagesLoaded(messageList);
                } else {
                    listener.onError(remoteError);
                }
            }
        }
    }

}
