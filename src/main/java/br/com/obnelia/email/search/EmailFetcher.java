/*
 * Loads stored messages for a list of ids off the main thread and hands them to a TaskListener.
 * fetchEmails starts an EmailFetchTask on the shared thread pool, or with plain execute() before
 * Honeycomb. The task queries MessageManager in the background and keeps any BusinessException as
 * an error, then onPostExecute calls either onResult or onError. A listener has to be set before
 * the task finishes, or the outcome is dropped.
 */
package br.com.obnelia.email.search;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class EmailFetcher {

    private static final String TAG = EmailFetcher.class.getSimpleName();

    /**
     * Each fetchEmails call replaces this reference without cancelling the previous task, so
     * cancel() reaches only the latest one.
     */
    public EmailFetchTask task = null;
    public TaskListener listener = null;


    private void setListener(TaskListener l){
        listener = l;
    }

    private void fetchEmails(List<Long> ids){

        ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
        task = new EmailFetchTask();

        try {

            // executeOnExecutor is available only from API 11.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(ids);
            } else {
                task.executeOnExecutor(executor, ids);
            }

        } catch(RejectedExecutionException e){

            // If the pool refuses the task, the listener gets a generic error instead of a result.
            if(listener != null){
                listener.onError(BusinessErrorResource.GENERIC_ERROR);
            }

        }

    }
    /**
     * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener receives
     * nothing.
     */
    private void cancel(){
        if(task!=null){
            task.cancel(true);
        }
    }

    public final class EmailFetchTask extends AsyncTask<List<Long>, Void, List<Message2>> {

        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes the write
         * visible on the main thread.
         */
        private BusinessErrorResource error = null;

        @Override
        protected final List<Message2> doInBackground(List<Long>... ids) {
            return this.loadEmails(ids);
        }

        @Override
        protected final void onPostExecute(List<Message2> result) {
            this.deliverResult(result);
        }

        private List<Message2> loadEmails(List<Long>... ids){

            // Only the first vararg is used, because fetchEmails passes a single list.
            List<Long> messageIds = ids[0];

            List<Message2> emails = null;

            try {
                MessageManager msgManager = new MessageManager();
                emails = msgManager.getMessagesByIds(messageIds);
            } catch (BusinessException e) {
                this.error = BusinessErrorResource.fromException(e);
            }

            return emails;
        }

        private void deliverResult(List<Message2> result) {

            if(listener != null){
                // An error takes precedence; with no error, the list is passed on as returned,
                // even if it is empty.
                if(this.error == null ){
                    listener.onResult(result);
                } else {
                    listener.onError(error);
                }
            }

        }

    }

}
