package br.com.obnelia.email.async;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This class is responsible for loading messages when the user navigates between folders. It uses
 * the {@link LoadTask} to do the asynchronous work.
 */
public class MessageListLoader {

    private final static String TAG = MessageListLoader.class.getSimpleName();


    /**
     * Responsible for keeping track of listeners and fire some events like {@link
     * MessageListCallback#onLoaded(List)}.
     */
    public MessageListCallback callback = null;

    /**
     * An instance of the worker thread.
     */
    public LoadTask task = null;

    /**
     * Instantiates this class.
     *
     * @param callback the listener to be fired when events occur.
     */
    public MessageListLoader(final MessageListCallback callback) {
        this.callback = callback;
    }

    /**
     * Loads a list of messages.
     *
     * @param accountEmail the account to be queried.
     * @param folder    the folder to be queried.
     * @param offset    the first message sequence of the range.
     * @param limit     the last message sequence of the range.
     * @param threshold the minimum amount of elements found on database not matter the number
     *                  of downloaded
     *                  messages.
     */
    public void load(final String accountEmail, final String folder, final int offset, final int limit, final int threshold) {
        // Fetched on every call, but used only on API 11 and above.
        final ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

        // Only one load runs at a time; a call made while one is running is ignored.
        if (!TaskExecutor.isRunning(task)) {
            this.task = new LoadTask();

            try {
                if (Build.VERSION.SDK_INT < 11) {
                    //Pre-Honeycomb solution (easy way)
                    this.task.execute(accountEmail, folder, offset, limit, threshold);

                } else {
                    //For Honeycomb+, run on the shared executor
                    this.task.executeOnExecutor(executor, accountEmail, folder, offset, limit, threshold);
                }
            } catch (RejectedExecutionException exc) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exc").append(": ").append(exc);

                if (callback != null) {
                    callback.onError();
                }
            }
        }// else we keep the current background task running
    }


    /**
     * Cancels the running task.
     */
    private void cancelLoad() {
        if (this.task != null) {
            this.task.cancel(true);
        }
    }

    /**
     * {@link android.os.AsyncTask} responsible for loading folder content.
     */
    public final class LoadTask extends AsyncTask<Object, List<Message2>, List<Message2>> {

        /**
         * Stores an error message to be displayed to the user in case of failure.
         */
        private BusinessErrorResource error = null;

        /**
         * {@inheritDoc}
         */
        @Override
        protected final List<Message2> doInBackground(final Object... params) {
            return loadInBackground(params);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(final List<Message2> result) {
            if (callback != null) {
                // A partial list loaded before the error is discarded; the callback only gets
                // onError.
                if (error != null) {
                    callback.onError();
                } else {
                    callback.onLoaded(result);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onProgressUpdate(final List<Message2>... values) {
            super.onProgressUpdate(values);
            // Only the first published list is used; each publishProgress call in this task passes
            // exactly one.
            final List<Message2> result = values[0];

            if (callback != null) {
                callback.onProgress(result);
            }
        }

        /**
         * Recovers the list of {@link Message2} to be shown.
         *
         * @param params the list of parameters passed in the form of an array of objects.
         * @return the recovered list of {@link Message2}.
         */
        private List<Message2> loadInBackground(final Object... params) {
            final String accountEmail = (String) params[0];
            final String folder = (String) params[1];
            final int offset = (Integer) params[2];
            final int limit = (Integer) params[3];
            // The parameters are unboxed from Integer; their order must match the call in load.
            final int threshold = (Integer) params[4];
            List<Message2> downloaded = null;

            try {
                // check if the loader was cancelled
                if (isCancelled()) {
                    return null;
                }

                final MessageManager manager = new MessageManager();

                // first try to get a downloaded message list from the database
                downloaded = manager
                    .getDownloadedMessageList(accountEmail, folder, offset, limit);

                // A null list (no local folder) is left as is for the null check below.
                decryptBodies(downloaded);
                // The cached list is shown at once, before any network fill-in.
                publishProgress(downloaded);

                if (downloaded == null) {
                    // but if this was unsuccessful, download a list of uncached messages
                    return manager.getMessageList(accountEmail, folder, offset, limit);

                } else {
                    // The threshold decides whether to top up; the top-up fetches the whole range
                    // from the server and reads it back from the database.
                    if (downloaded.size() < threshold) {
                        // now, if the number of messages downloaded isn't enough
                        // download the rest
                        final int missing = limit - downloaded.size();

                        if (missing > 0) {
                            // Fetches the same range as the cached query, so the fetched page can
                            // overlap the cached rows.
                            final List<Message2> queued =
                                manager.getMessageList(accountEmail, folder, offset, limit);

                            // join the downloaded messages with queued
                            decryptBodies(queued);
                            // A new list is grown, since the UI thread may still read the one
                            // sent through publishProgress.
                            downloaded = new ArrayList<>(downloaded);
                            downloaded.addAll(queued);
                        }
                    }

                    return downloaded;
                }
            } catch (BusinessException e) {
                // keep the error string to display to the user
                error = BusinessErrorResource.fromException(e);

                return downloaded;
            }
        }

        private void decryptBodies(List<Message2> list) {
            if (list == null) {
                return;
            }
            for (
                Message2 msg :
                list) {
                // Reads the encrypted text from digest and writes the decrypted result into
                // preview, leaving digest unchanged.
                if(msg != null && msg.digest != null){
                    String body = msg.digest;
                    try {
                        body = AesCrypto.decrypt(body);
                        // When decryption fails, preview keeps its previous value.
                        msg.preview = body;
                    }catch (CryptographyException e){}
                }
            }
        }

        /**
         * Notifies the listener about the progress.
         *
         * @param result the current state of mailbox.
         */
        private void reportProgress(final List<Message2>... result) {
            super.onProgressUpdate(result);
            final List<Message2> r = result[0];

            if (callback != null) {
                callback.onProgress(r);
            }
        }

        /**
         * Notifies the listener that the download is done.
         *
         * @param result the result of the download.
         */
        private void deliverResult(final List<Message2> result) {
            if (callback != null) {
                if (error == null) {
                    callback.onLoaded(result);
                } else {
                    callback.onError();
                }
            }
        }
    }
}
