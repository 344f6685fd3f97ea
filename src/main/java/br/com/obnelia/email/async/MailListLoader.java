/*
 * Loads the message list for every configured account in two passes on a background AsyncTask and
 * reports each pass to a MessageListFlagListener. The singleton keeps at most one MailListTask
 * running through startLoad. The task first reads the locally stored inbox messages, decrypts each
 * digest into preview and publishes them as a partial result with the flag false. When the network
 * is available, it then gathers inbox messages for each account, sorts them newest first, decrypts
 * them and returns them, and onPostExecute delivers that list with the flag true. Both passes
 * share the task's error field: once it is set, later callbacks report onError instead of a list.
 */
package br.com.obnelia.email.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;

public class MailListLoader {

    private static final String TAG = MailListLoader.class.getSimpleName();

    private static MailListLoader instance = null;

    /** Task reference for static use. */
    public MailListTask task = null;

    /** Listener para as mensagens carregadas. */
    public MessageListFlagListener listener = null;

    /**
     * Construtor privado para singleton.
     */
    private MailListLoader() {
    }

    /**
     * Returns the unique instance of the MailListLoader class.
     *
     * @return instance The unique instance of the class.
     */
    public static MailListLoader getInstance() {
        // The single instance is created lazily on the first call, with no locking around the
        // check.
        if (instance == null) {
            instance = new MailListLoader();
        }
        return instance;
    }

    /**
     * Seta o listener que vai receber as mensagens carregadas.
     *
     * @param ml Listener.
     */
    private void setListener(final MessageListFlagListener ml) {
        listener = ml;
    }

    private void startLoad() {
        ThreadPoolExecutor sharedPool = ThreadPoolManager.getSharedExecutor();

        // A new task is started only when TaskExecutor.isRunning says the current one is not
        // running; otherwise the call does nothing and the running load keeps its listener.
        if (!TaskExecutor.isRunning(task)) {
            task = new MailListTask();
            // Before Honeycomb, execute is the only way to start the task; from Honeycomb on, it
            // runs on the shared pool instead of the default serial executor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute();
            } else {
                task.executeOnExecutor(sharedPool);
            }
        }
    }

    private void cancelLoad() {
        if (task != null) {
            // cancel(true) may interrupt the background thread, and AsyncTask then skips
            // onPostExecute, so the listener gets no final callback for that load.
            task.cancel(true);
        }
    }

    /**
     * The progress type and the result type are both message lists: the local pass arrives through
     * progress and the remote pass through the result.
     */
    public final class MailListTask extends AsyncTask<Void, List<Message2>, List<Message2>> {
        /**
         * Written on the background thread and read in the UI-thread callbacks; it is never
         * cleared, so one failure turns every later callback of this task into onError.
         */
        private BusinessErrorResource error = null;

        @Override
        protected final List<Message2> doInBackground(final Void[] params) {
            return loadInBackground();
        }

        @Override
        protected final void onPostExecute(final List<Message2> result) {
            // Final delivery always passes true as the flag, to tell it apart from the partial
            // list sent from onProgressUpdate.
            if (listener != null) {
                if (error == null) {
                    listener.onMessagesLoaded(result, true);
                } else {
                    listener.onError(this.error);
                }
            }
        }

        @Override
        protected final void onProgressUpdate(final List<Message2>... values) {
            if (listener != null) {
                // A partial null list is dropped silently, but an error already recorded is
                // reported even during the partial pass.
                if (error == null) {
                    List<Message2> messages = values[0];
                    if (messages != null) {
                        listener.onMessagesLoaded(messages, false);
                    }
                } else {
                    listener.onError(this.error);
                }
            }
            super.onProgressUpdate(values);
        }

        /**
         * Returns null for a blank account, for an account with no inbox, or after any failure;
         * the caller treats null and empty the same way.
         */
        private List<Message2> loadAccountMessages(final String account) {
            List<Message2> messages = null;

            if (StringUtils.isBlank(account)) {
                // no account selected.
            } else {
                try {
                    // get inbox.
                    Folder2 folder = new FolderBO().getFolderByType(account, FolderType.INBOX);
                    // The folder name is read only when the inbox exists, so a missing inbox
                    // leaves the list null.
                    String folderName = folder != null ? folder.name : null;
                    if (folder != null) {
                        messages = new MessageManager().getMessagePage(account, folderName, true);
                    }
                } catch (Exception exception) {
                    // Every exception, runtime ones included, maps to UNKNOWN_ERROR. The loop in
                    // loadAllAccounts keeps going with the next account, but the shared error
                    // makes the final callback an error.
                    this.error = BusinessErrorResource.UNKNOWN_ERROR;
                }
            }
            return messages;
        }

        /**
         * Merges inbox messages from all accounts into one list. A BusinessException ends the loop
         * early but keeps the messages gathered so far, which are still sorted and returned.
         */
        private List<Message2> loadAllAccounts() {
            List<User> accountList = null;
            List<Message2> messages = new ArrayList<Message2>();
            List<Message2> accountMessages = null;

            try {

                UserBusiness userBusiness = new UserBusiness();
                accountList = userBusiness.getAllUsers();
                // The branch choice depends only on AccountStore.isActive: a true result fetches
                // a page through loadAccountMessages, otherwise only stored messages are read.
                for (User account : accountList) {
                    String email = account.email;
                    if (AccountStore.isActive(email)) {
                        accountMessages = loadAccountMessages(email);
                        if (accountMessages != null && !accountMessages.isEmpty()) {
                            messages.addAll(accountMessages);
                        }
                    } else {
                        // get inbox.
                        Folder2 folder = new FolderBO().getFolderByType(email, FolderType.INBOX);
                        // An account that has no inbox adds nothing and does not set an error.
                        if (folder == null) {
                            continue;
                        }
                        String folderName = folder.name;
                        accountMessages = new MessageManager().getStoredMessageList(
                                email, folderName);
                        if (!accountMessages.isEmpty()) {
                            messages.addAll(accountMessages);
                        }
                    }
                }
            } catch (BusinessException businessException) {
                this.error = BusinessErrorResource.fromException(businessException);
            }

            // ordena os emails de todas as contas pela data.
            Collections.sort(messages, new Comparator<Message2>() {
                @Override
                public int compare(Message2 lhs, Message2 rhs) {
                    // Comparing rhs with lhs reverses the natural date order, so a 10:00 message
                    // sorts ahead of a 09:00 one and the newest comes first.
                    return rhs.date.compareTo(lhs.date);
                }
            });

            return messages;
        }

        /**
         * Falls back to the empty list when the task is already cancelled or the call throws, so
         * the caller never gets null from here.
         */
        private List<Message2> loadInboxMessages() {
            List<Message2> inboxMessages = new ArrayList<Message2>();
            MessageManager messageManager = new MessageManager();
            try {
                if (!isCancelled()) {
                    inboxMessages = messageManager.getAllInboxMessages();
                }
            } catch (BusinessException businessException) {
                this.error = BusinessErrorResource.fromException(businessException);
            }
            return inboxMessages;
        }

        private List<Message2> loadInBackground() {
            List<Message2> messages = null;
            Context appContext = EmailApplication.getInstance().getApplicationContext();
            // Records whether the local pass ran, so a cancellation before it also skips the
            // remote pass.
            boolean running = true;

            // Carrega local.
            if (!isCancelled()) {
                messages = loadInboxMessages();
                // DECRYPT MESSAGES.
                decryptMessages(messages);
                // send progress.
                publishProgress(messages);
            } else {
                running = false;
            }

            // Carrega remoto de todas as contas adicionadas.
            if (running && !isCancelled() && NetworkUtils.isNetworkAvailable(appContext)) {
                // The merged list replaces the local one, so the final result holds only what the
                // remote pass gathered, not the two lists combined.
                messages = loadAllAccounts();
                // DECRYPT MESSAGES.
                decryptMessages(messages);
            } else {
                // Reached both when there is no network and when the task was cancelled. Only the
                // error assignment has an effect, because the exception is caught at once. The
                // local list is still returned, but onPostExecute reports INTERNET_UNAVAILABLE
                // instead.
                try {
                    this.error = BusinessErrorResource.INTERNET_UNAVAILABLE;
                    throw new BusinessException("Error internet not available!",
                            BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
                } catch (BusinessException e) {
                    // ignore.
                }
            }
            return messages;
        }

        /**
         * Writes the result into preview, decrypted from digest; failures leave preview
         * unchanged.
         */
        private void decryptMessages(final List<Message2> messages) {
            if (messages != null) {
                for (Message2 message : messages) {
                    // Null entries and null digests are skipped. An existing preview is
                    // overwritten, so a message decrypted earlier is decrypted again.
                    if (message != null && message.digest != null) {
                        String cryptobody = message.digest;
                        try {
                            message.preview = AesCrypto.decrypt(cryptobody);
                        } catch (CryptographyException cryptographyException) {
                            // ignore.
                        }
                    }
                }
            }
        }

        @SuppressWarnings({"unchecked", "unused"})
        private void publishPartial(final List<Message2>... messageList) {
            if (listener != null) {
                if (error == null) {
                    List<Message2> messages = messageList[0];
                    if (messages != null) {
                        listener.onMessagesLoaded(messages, false);
                    }
                } else {
                    listener.onError(this.error);
                }
            }
            super.onProgressUpdate(messageList);
        }

        /**
         * Applies the same rules as onPostExecute when called directly.
         */
        private void deliverResult(final List<Message2> messageList) {
            if (listener != null) {
                if (error == null) {
                    listener.onMessagesLoaded(messageList, true);
                } else {
                    listener.onError(this.error);
                }
            }
        }
    }

}
