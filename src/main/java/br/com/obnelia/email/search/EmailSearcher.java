/*
 * Runs message searches in the background for a single shared instance and reports them to a
 * SearchListener. Each search call cancels any running SearchTask and starts a new one, so
 * normally only the latest search reports back. The static LOCK serialises task bodies, so a new
 * task waits for an older one to leave its critical section and then skips the work if it was
 * itself cancelled meanwhile. A database search queries local messages for the current user's
 * email. A server search looks up the folder, sorts the matches newest first and publishes them as
 * progress before onPostExecute delivers the result or onEmpty.
 */
package br.com.obnelia.email.search;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.mailbox.drawer.AccountItem;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class EmailSearcher {

    private static final String TAG = EmailSearcher.class.getSimpleName();
    private static final String SEARCH_ON_SERVER = "search_on_server";
    private static final String SEARCH_ON_DATABASE = "search_on_database";
    /**
     * Static, so every SearchTask of the instance contends for the same monitor.
     */
    private static final Object LOCK = new Object();
    private static EmailSearcher instance;

    public SearchTask task = null;
    public SearchListener listener = null;

    private EmailSearcher() {
    }

    /**
     * Created lazily on first call; all callers share this instance with its task and listener
     * fields.
     */
    public static EmailSearcher getInstance() {
        if (instance == null) {
            instance = new EmailSearcher();
        }
        return instance;
    }

    private void setListener(SearchListener l) {
        listener = l;
    }

    private void searchOnServer(String account, String text, String folderName) {
        this.search(account, text, SEARCH_ON_SERVER, folderName);
    }

    private void searchOnDatabase(String account, String text, String folderName) {
        this.search(account, text, SEARCH_ON_DATABASE, folderName);
    }

    /**
     * searchBy should be one of the two constants. Any other value runs a task that matches
     * neither branch, ending with a null result and no error, so the listener gets onResult(null,
     * false).
     */
    public final void search(String account, String text, String searchBy, String folderName) {

        ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

        // Cancelling with interruption stops the older task from reaching onPostExecute, so its
        // results are not delivered over the new search.
        if (TaskExecutor.isRunning(task)) {
            task.cancel(true);
        }

        task = new SearchTask();

        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(account, text, searchBy, folderName);
            } else {
                task.executeOnExecutor(executor, account, text, searchBy, folderName);
            }

        } catch (RejectedExecutionException e) {

            // A rejected task is reported as an empty search, not as an error.
            if (listener != null) {
                listener.onEmpty();
            }

        }
    }

    private void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public final class SearchTask extends AsyncTask<String, List<Message2>, List<Message2>> {

        private BusinessErrorResource error = null;
        /**
         * Kept on the task so deliverResult can tell the listener whether the results came from
         * the server.
         */
        private String searchBy = null;

        SearchTask() {
        }

        @Override
        protected final List<Message2> doInBackground(String... params) {
            return this.searchInBackground(params);
        }

        @Override
        protected final void onPostExecute(List<Message2> result) {
            this.deliverResult(result);
        }

        @Override
        protected final void onProgressUpdate(List<Message2>... values) {
            this.deliverProgress(values);
        }

        private List<Message2> searchInBackground(String... params) {

            // Positions match the argument order used by search().
            String account = params[0];
            String text = params[1];
            searchBy = params[2];
            String folderName = params[3];

            List<Message2> result = null;

            // A task cancelled while waiting here skips all work and returns null.
            synchronized (LOCK) {

                if (!isCancelled()) {

                    try {

                        MessageManager msgManager = new MessageManager();

                        if (SEARCH_ON_DATABASE.equals(searchBy)) {

                            AccountStore.getInstance();
                            AccountItem modelAccount = AccountStore.getCurrentUser();
                            // The database search uses the current user's email rather than the
                            // account argument.
                            final String userName = modelAccount.user.email;

                            result = msgManager.searchMessagesByText(userName, folderName, text);

                        } else {

                            if (SEARCH_ON_SERVER.equals(searchBy)) {

                                FolderBO folderBO = new FolderBO();
                                // A null folder means no search is made and the result stays null.
                                Folder2 folder = folderBO.getFolder(account, folderName);

                                // The outbox is never searched on the server
                                if (folder != null && !folder.name.equals("Caixa de saída")) {

                                    List<Message2> matchedMessages = msgManager.searchMessages(account, folder.name, text);

                                    // With no matches the result stays null, and nothing is
                                    // published.
                                    if (matchedMessages != null && !matchedMessages.isEmpty()) {

                                        // Sorting a new list leaves the list returned by the
                                        // manager in its original order.
                                        result = new ArrayList<>();
                                        result.addAll(matchedMessages);

                                        Collections.sort(result, new Comparator<Message2>() {
                                            @Override
                                            public final int compare(Message2 message1, Message2 message2) {
                                                return compareByDate(message1, message2);
                                            }

                                            private int compareByDate(Message2 message1, Message2 message2) {
                                                // The arguments are reversed, so a later date sorts
                                                // before an earlier one.
                                                return message2.date.compareTo(message1.date);
                                            }
                                        });

                                        // The same list is later returned to onPostExecute, so the
                                        // listener receives server matches first in onProgress and
                                        // then in onResult.
                                        this.publishProgress(result);
                                    }

                                }
                            }
                        }
                    } catch (BusinessException e) {
                        // When the failing call is the one that would have set result, result
                        // stays null.
                        this.error = BusinessErrorResource.fromException(e);
                    }

                }
            }// Sync block end

            return result;
        }

        private void deliverProgress(List<Message2>... values) {

            super.onProgressUpdate(values);

            // Only the first published list is forwarded.
            if (values != null && values.length > 0) {

                List<Message2> result = values[0];

                if (listener != null) {
                    listener.onProgress(result);
                }

            }

        }

        private void deliverResult(List<Message2> result) {

            if (listener != null) {

                // A non-empty result outweighs a recorded error. An error with a null or empty
                // result gives onEmpty, while no error with a null result still gives
                // onResult(null, ...).
                if (this.error == null || (result != null && !result.isEmpty())) {
                    listener.onResult(result, SEARCH_ON_SERVER.equals(searchBy));
                } else {
                    listener.onEmpty();
                }

            }

        }

    }

}
