/*
 * Moves a list of messages from one folder to another for an account, on a background AsyncTask
 * that shows a progress dialog while it works. Each MessageMover holds its listener, its dialog
 * manager and at most one running MoveTask. setActivity must be called before moveMessages,
 * because onPreExecute uses the dialog manager. For each id, the task checks the network, loads
 * the account configuration, moves the message on the IMAP server and then deletes the local copy.
 * The first failure stops the loop, and onPostExecute dismisses the dialog and calls either
 * onResult(null) or onError.
 */
package br.com.obnelia.email.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.exceptions.ExceptionMapper;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.imap.ImapConnection;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task para mover mensagens entre diretorios.
 *
 *
 */
public class MessageMover {

    /** tag dos logs. */
    private static final String TAG = MessageMover.class.getSimpleName();

    /** Listener de resposta para o request do aplicativo. */
    private TaskListener listener = null;

    /** Task de movimentacao. */
    private MoveTask task = null;

    /** Objeto de dialog. */
    private DialogManager progressDialog = null;

    /**
     * Mover constructor.
     *
     * @param listener Listener interface object.
     */
    public MessageMover(final TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Seta o contexto da activity anfitriã e inicia o manager que cuida do dialog.
     *
     * @param activity Activity anfitria.
     */
    public final void setActivity(final FragmentActivity activity) {
        this.progressDialog = new DialogManager(activity);
    }

    /**
     * Inicia a movimentacao das mensagens entre diretorios.
     *
     * @param account Account.
     * @param fromFolder present folder.
     * @param toFolder target folder.
     * @param ids ids.
     */
    public final void moveMessages(final String account,
                                   final String fromFolder,
                                   final String toFolder,
                                   final List<Long> ids) {

        ThreadPoolExecutor sharedPool = ThreadPoolManager.getSharedExecutor();

        // A call made while a move is still running is ignored, and its ids are not queued.
        if (!TaskExecutor.isRunning(task)) {
            task = new MoveTask();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute(account, fromFolder, toFolder, ids);
            } else {
                task.executeOnExecutor(sharedPool, account, fromFolder, toFolder, ids);
            }
        }
    }

    private void cancelMove() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * AsyncTask para mover mensagens entre diretorios.
     *
     *
     */
    final class MoveTask extends AsyncTask<Object, Integer, Void> {

        /** Erro de negocio. */
        private BusinessErrorResource error = null;

        @Override
        protected final Void doInBackground(final Object[] params) {
            return moveInBackground(params);
        }

        @Override
        protected final void onPostExecute(final Void result) {
            hideProgress();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            Context appContext = EmailApplication.getInstance().getApplicationContext();
            if (appContext != null) {
                // progressDialog is null until setActivity has run, and this call would then throw
                // on the UI thread.
                progressDialog.showProgress(EmailApplication.getInstance().getString(R.string.dialog_moving_message));
            }
        }

        /**
         * Moves the messages on a background thread.
         *
         * @param params Account, From folder, To folder, ids.
         * @return nulo.
         */
        private Void moveInBackground(final Object... params) {

            String account = (String) params[0];
            String fromFolderName = (String) params[1];
            String toFolderName = (String) params[2];
            // The cast needs ids to be an ArrayList or null; any other List type throws
            // ClassCastException on the background thread.
            List<Long> containers = (ArrayList<Long>) params[3];

            Long container = null;

            try {
                // Cancellation is checked only once, before the loop, so a cancel that arrives
                // later does not skip the remaining ids.
                if (!isCancelled()) {
                    MessageManager manager = new MessageManager();
                    if (containers != null) {
                        for (long id : containers) {
                            container = id;
                            Context ctx = MessageManager.getApplicationContext();
                            User user = MessageManager.getAccount(account);

                            // The network is checked again for each id, so losing it partway
                            // through stops the loop after the ids already moved.
                            if (!NetworkUtils.isNetworkAvailable(ctx)) {
                                String msg = "unable to move message: no network available.";
                                throw new BusinessException(msg, BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
                            }

                            Draft config = user.getConfig();

                            if (config == null) {
                                String msg = "Error getting user configuration: " + account;
                                throw new BusinessException(msg, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                            }

                            try {
                                ImapConnection imapInstance = ImapConnection.getInstance(account, AesCrypto.decrypt(user.password), config);

                                // The server move happens first, so if it throws, the local copy
                                // is not removed and the two stores stay consistent for that id.
                                imapInstance.moveMessage(fromFolderName, toFolderName, container);

                                MessageManager.removeMessage(account, fromFolderName, container, ctx);

                            } catch (CryptographyException cryptographyException) {
                                // A throw inside a catch clause is not caught by its sibling catch
                                // clauses, so this exception and the mapped IMAP one reach the
                                // outer handler unchanged.
                                String msg = "Error when decrypt password: " + cryptographyException.getMessage();
                                throw new BusinessException(msg, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                            } catch (ImapException imapException) {
                                String msg = "Error moving message from folder: " + imapException.getMessage();

                                throw ExceptionMapper.fromImapException(msg, imapException);
                            } catch (Exception exception) {
                                String msg = "Generic error occurred when move message from folder: " + exception.getMessage();
                                exception.printStackTrace();

                                throw new BusinessException(msg, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                            }
                        }
                    }
                }
            } catch (BusinessException e) {
                // Only the first failure is recorded. With ids 5, 6 and 7 and a failure on 6,
                // message 5 stays moved, 6 and 7 are not moved, and the listener gets onError.
                this.error = BusinessErrorResource.fromException(e);
            }
            return null;
        }

        private void hideProgress() {
            // The dialog is dismissed before the listener is notified, whether the move succeeded
            // or failed.
            progressDialog.dismissProgress("LibProgress");
            if (listener != null) {
                if (error == null) {
                    listener.onResult(null);
                } else {
                    listener.onError(this.error);
                }
            }
        }
    }

}
