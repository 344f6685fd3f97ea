package br.com.obnelia.email.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.AttachmentManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.tools.log.model.business.UOLLog;

import java.lang.ref.WeakReference;

/**
 * This class is responsible for downloading one attachment at a time. It uses the {@link
 * DownloadTask} to do the asynchronous work.
 */
public class AttachmentDownloader {

    private final static String TAG = AttachmentDownloader.class.getSimpleName();

    /**
     * Responsible for keeping track of listeners and fire some events like {@link
     * TaskListener#onResult(Object)}.
     */
    private TaskListener callback = null;

    /**
     * An instance of the worker thread.
     */
    private DownloadTask downloadTask = null;

    /**
     * Contains all dialogs used in this activity.
     */
    private DialogManager progress = null;

    /**
     * The activity's mContext.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Whether to show the download message or not.
     */
    private boolean showProgress = true;

    /**
     * Creates a downloader bound to the calling activity.
     *
     * @param context  the calling activity mContext.
     * @param callback the listener notified about the result of the download.
     */
    public AttachmentDownloader(final Context context, final TaskListener callback) {
        // The context must be a FragmentActivity, or the cast in the next lines throws
        // ClassCastException.
        this.callback = callback;
        // A weak reference, so the downloader does not keep the activity from being collected.
        this.contextRef = new WeakReference<>(context);
        this.progress = new DialogManager((FragmentActivity) context);
    }


    /**
     * Downloads the attachment and then notifies the listener.
     */
    public final void download(final String accountEmail, final String storageFolder, final br.com.obnelia.emailstorage.entity.Message2
            message, final String cid) {
        // One download at a time; a call made while one is running is ignored, and its arguments
        // are lost.
        if (!TaskExecutor.isRunning(downloadTask)) {
            this.downloadTask = new DownloadTask();
            // Reset to false on every download, so no progress dialog is shown or dismissed for
            // these downloads.
            this.showProgress = false;

            // Below API 11 execute uses the default executor; from API 11 on the download runs on
            // the platform thread pool.
            if (Build.VERSION.SDK_INT < 11) {
                // Pre-Honeycomb solution (easy way)
                this.downloadTask.execute(accountEmail, storageFolder, message, cid);
            } else {
                // For Honeycomb+, run on the thread pool executor
                this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        accountEmail, storageFolder, message, cid);
            }
        }// else we keep the current background task running
    }

    /**
     * Cancels the running task.
     */
    private void cancelDownload() {
        if (this.downloadTask != null) {
            if (showProgress) {
                progress.dismissProgress("LibProgress");
            }

            // Cancelling means onPostExecute is skipped, so the callback is never notified.
            this.downloadTask.cancel(true);
        }
    }

    /**
     * {@link android.os.AsyncTask} responsible for downloading an attachment.
     */
    final class DownloadTask extends AsyncTask<Object, Void, Attachment> {

        /**
         * Stores an error message to be displayed to the user in case of failure.
         */
        private BusinessErrorResource error = null;

        /**
         * {@inheritDoc}
         */
        @Override
        protected final Attachment doInBackground(final Object... params) {
            // download in background
            return fetchAttachment(params);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(final Attachment attachment) {
            if (showProgress && progress != null) {
                progress.dismissProgress("LibProgress");
            }

            if (callback != null) {
                // A null attachment with no error, for example after cancellation, still calls
                // onError with a null error.
                if ((error != null) || (attachment == null)) {
                    callback.onError(error);
                } else {
                    callback.onResult(attachment);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            if (showProgress) {
                // when doing background work is a nice place to update the UI
                progress.showProgress(
                        contextRef.get().getString(R.string.attachment_downloading));
            }
        }

        /**
         * Fetches the single attachment from the storage or host. ATTENTION: SHOULD NOT BE
         * CALLED ON
         * UI THREAD!
         *
         * @param params the account id, the folder, the message and the complete id of the
         *               attachment.
         * @return the message attachment contents or null in case of any error.
         */
        private Attachment fetchAttachment(final Object... params) {
            // The parameter order must match the call in download: account id, folder, message,
            // cid.
            final String accountEmail = (String) params[0];
            final String folder = (String) params[1];
            final br.com.obnelia.emailstorage.entity.Message2 message = (br.com.obnelia.emailstorage.entity.Message2) params[2];
            final String cid = (String) params[3];

            try {
                // check if the loader was cancelled
                if (isCancelled()) {
                    return null;
                }

                final AttachmentManager manager = new AttachmentManager();

                return manager.downloadAttachment(accountEmail, folder, message, cid);
            } catch (BusinessException e) {
                UOLLog.errorWithException(TAG, e.getMessage(), e);

                // return nothing i.e., error string to display to the user
                error = BusinessErrorResource.fromException(e);

                return null;
            }
        }

        /**
         * Notifies the listener that the download is done.
         *
         * @param result the result of the download.
         */
        private void deliverResult(final Attachment result) {
            if (showProgress && progress != null) {
                progress.dismissProgress("LibProgress");
            }

            if (callback != null) {
                if ((error != null) || (result == null)) {
                    callback.onError(error);
                } else {
                    callback.onResult(result);
                }
            }
        }
    }
}
