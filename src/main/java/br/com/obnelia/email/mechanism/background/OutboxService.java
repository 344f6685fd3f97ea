/*
 * Drains the outbox folders of every account on a background task. Each stored message in state
 * PENDING_TO_SEND is handed to the send path. Each message in state PENDING_TO_SAVE is built as a
 * MIME message, appended to the account's sent folder over IMAP and then removed from the outbox.
 * Retries made while online are capped by attempt counters stored on the message. The static
 * sendingInProgress flag is set when a task is launched and cleared when its work ends or it is
 * cancelled. ACTION_OUTBOX is broadcast around each send, and ACTION_INVALID_RECIPIENTS is
 * broadcast once per run if any send hit a recipient error.
 */
package br.com.obnelia.email.mechanism.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.transfer.MailboxBundle;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.exceptions.ExceptionMapper;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.exceptions.SmtpException;
import br.com.obnelia.email.mechanism.imap.ImapConnection;
import br.com.obnelia.email.mechanism.imap.SmtpMailer;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.SendState;

import com.sun.mail.imap.IMAPMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Message;

public class OutboxService extends Service {

    private static final String TAG = OutboxService.class.getSimpleName();

    public static final String ACTION_OUTBOX = "br.com.obnelia.mail.intent.ACTION_OUTBOX";
    public static final String ACTION_INVALID_RECIPIENTS = "br.com.obnelia.mail.intent.INTENT_ACTION_OUTBOX_INVALID_RECIPIENTS";

    /**
     * While online, a message is tried only when its stored count is 0, 1 or 2. Each such try
     * raises the count, so after the third try it reads 3 and is skipped on every later run.
     */
    private static final int MAX_SEND_ATTEMPTS = 3;
    private static final int MAX_SAVE_ATTEMPTS = 3;

    /**
     * One flag is shared by all service instances. It is set when a task is launched and cleared
     * in processOutbox's finally block or in onCancelled.
     */
    private static volatile AtomicBoolean sendingInProgress = new AtomicBoolean(false);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MessageManager messageManager = new MessageManager();
        boolean hasMessagesSending = messageManager.hasMessagesSending();
        // A new task is skipped only when the flag says a task is running and the store also
        // reports a message in the sending state. Every other combination launches another task.
        if (!sendingInProgress.get() || !hasMessagesSending) {
            sendingInProgress.set(true);

            OutboxTask task = new OutboxTask();
            // SERIAL_EXECUTOR queues this task behind earlier tasks on that executor, so outbox
            // runs launched back to back do not overlap. executeOnExecutor exists only from
            // Honeycomb on, hence the version check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                task.execute();
            } else {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
        // The service stops right away. The AsyncTask keeps running on its executor thread after
        // stopSelf.
        stopSelf();
        return START_STICKY;
    }

    /**
     * Decides whether a PENDING_TO_SEND message may be tried. Offline it returns true without
     * counting an attempt. Online it returns true only while the stored count is below
     * MAX_SEND_ATTEMPTS, and first writes the count plus one to the message row. A null message or
     * any other state returns false.
     */
    private boolean canRetrySend(Message2 message) {
        boolean retry = false;
        if (message != null) {
            if (message.sendState == SendState.PENDING_TO_SEND.code) {
                if (NetworkUtils.isOffline(this)) {
                    retry = true;
                } else {
                    MessageManager messageManager = new MessageManager();
                    int sendAttempt = messageManager.getSendAttempts(message);
                    new StringBuilder("Message ").append(message.id).append(" attempt: ").append(
                            sendAttempt).append(" / ").append(MAX_SEND_ATTEMPTS);
                    // With a stored count of 2, the check passes, 3 is written and the send goes
                    // ahead. The next run reads 3 and returns false.
                    if (sendAttempt < MAX_SEND_ATTEMPTS) {
                        try {
                            Context context = messageManager.getApplicationContext();
                            // The raised count is stored in the sendAttempts field; a failed update
                            // is ignored and the retry still goes ahead.
                            message.sendAttempts = messageManager.getSendAttempts(message) + 1;
                            DaoManager.getInstance(context).daoSession.getMessageDao().update(
                                    message);
                        } catch (Exception e) {

                        }

                        retry = true;
                    }
                }
            } else {
                new StringBuilder("Invalid state. Expected PENDING_TO_SEND but received ").append(
                        message.sendState.toString());
            }
        }

        return retry;
    }

    /**
     * Same rule as canRetrySend, but for PENDING_TO_SAVE, with the count kept in saveAttempts.
     */
    private boolean canRetrySave(Message2 message) {
        boolean retry = false;
        if (message != null) {
            if (message.sendState == SendState.PENDING_TO_SAVE.code) {
                // An offline check spends no attempt, so only online tries move the count toward
                // MAX_SAVE_ATTEMPTS.
                if (NetworkUtils.isOffline(this)) {
                    retry = true;
                } else {
                    MessageManager messageManager = new MessageManager();
                    int saveAttempt = messageManager.getSaveAttempts(message);
                    new StringBuilder("Message ").append(message.id).append(" attempt: ").append(
                            saveAttempt).append(" / ").append(MAX_SAVE_ATTEMPTS);
                    if (saveAttempt < MAX_SAVE_ATTEMPTS) {
                        try {
                            Context context = messageManager.getApplicationContext();
                            // The save attempt count is held in saveAttempts; if the update fails,
                            // retry is still allowed.
                            message.saveAttempts = messageManager.getSaveAttempts(message) + 1;

                            DaoManager.getInstance(context).daoSession.getMessageDao().update(
                                    message);
                        } catch (Exception e) {
                        }
                        retry = true;
                    }
                }
            } else {
                new StringBuilder("Invalid state. Expected PENDING_TO_SAVE but received ").append(
                        message.sendState.toString());
            }
        }

        return retry;
    }

    /**
     * Runs the outbox walk off the main thread. invalidRecipientsFound gathers recipient errors
     * from every message in the run, so that a single broadcast can be sent at the end.
     */
    private final class OutboxTask extends
            AsyncTask<Void, Void, Void> {

        private boolean invalidRecipientsFound;

        @Override
        protected final Void doInBackground(Void... voids) {
            return processOutbox();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Does nothing without an application context or a network. Folders with no user or no
         * user email are skipped. Each message takes at most one branch, chosen by its sendState.
         */
        private Void processOutbox() {
            Context context = EmailApplication.getInstance().getApplicationContext();
            if (context != null && NetworkUtils.isNetworkAvailable(context)) {
                try {
                    FolderBO folderBO = new FolderBO();
                    MessageManager messageManager = new MessageManager();
                    List<Folder2> outboxFolders = folderBO.getFoldersByType(FolderType.OUTBOX);
                    // Cleared before the walk. sendMessage sets it when a send fails with the
                    // recipient error code.
                    invalidRecipientsFound = false;
                    for (Folder2 folder : outboxFolders) {
                        User user = folder.getUser();
                        if (user != null && user.email != null) {
                            List<Message2> messageList = messageManager.getStoredMessagesByFolder(
                                    user.email,
                                    folder.name);
                            new StringBuilder("OUTBOX SERVICE :: Outbox folder for account ").append(
                                    user.email);
                            new StringBuilder("OUTBOX SERVICE :: Has: ").append(
                                    messageList.size()).append(
                                    " messages waiting");

                            for (Message2 message : messageList) {

                                new StringBuilder("OUTBOX SERVICE :: [1] [").append(
                                        message.subject).append(
                                        "] [ STATE: ").append(
                                        message.sendState).append(
                                        " ]");

                                // The state test comes before the canRetry call, and &&
                                // short-circuits. So a message in another state, such as SENDING,
                                // never reaches canRetrySend or canRetrySave and never has its
                                // attempt count raised.
                                if (message.sendState == SendState.PENDING_TO_SEND.code && canRetrySend(
                                        message)) {
                                    sendMessage(user.email, folder.name, message);
                                } else if (message.sendState == SendState.PENDING_TO_SAVE.code && canRetrySave(
                                        message)) {
                                    saveMessage(user.email, folder.name, message);
                                }
                            }
                        }
                    }
                    if (invalidRecipientsFound) {
                        broadcastInvalidRecipients();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even when a send or save throws, so the next onStartCommand can
                    // launch a new task.
                    sendingInProgress.set(false);
                }
            }

            return null;
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            sendingInProgress.set(false);
        }

        /**
         * Marks the message SENDING and announces it, then reloads the stored message with its
         * attachments and passes both to sendOutboxMessage. A BusinessException with the recipient
         * error code sets invalidRecipientsFound. Any other failure is dropped after the log text
         * is built. ACTION_OUTBOX is broadcast again whether or not the send worked.
         */
        private void sendMessage(String messageSender, String messageFolder, Message2 message) {
            try {
                new StringBuilder("Outbox folder for account ").append(messageSender).append(
                        " try to send message: ").append(
                        message.subject);

                MessageManager messageManager = new MessageManager();
                messageManager.updateSentState(message, SendState.SENDING);

                broadcastOutboxChanged();

                MailboxBundle storedMessage = messageManager.getStoredMessage(
                        messageSender,
                        messageFolder,
                        message.uid);
                messageManager.sendOutboxMessage(
                        storedMessage.message,
                        storedMessage.attachments);
            } catch (BusinessException be) {
                if (be.code == BusinessException.ErrorCode.MAIL_MESSAGE_SEND_RECIPIENT_ERROR) {
                    invalidRecipientsFound = true;
                }
            } catch (Exception e) {
                new StringBuilder("Failed to send message ").append(e.getMessage());
            }

            broadcastOutboxChanged();
        }

        /**
         * Rebuilds and files a PENDING_TO_SAVE message. Each failure path first resets the stored
         * state and then throws a BusinessException, which the outer catch drops. The state goes
         * back to PENDING_TO_SAVE for a missing network or a build or IMAP failure. It goes to
         * PENDING_TO_SEND for a missing account config or a failed password decrypt.
         */
        private void saveMessage(
                String messageSender,
                String messageFolder,
                Message2 message) {
            try {
                new StringBuilder("Outbox folder for account ").append(messageSender).append(
                        " try to save message: ").append(
                        message.subject);

                MessageManager messageManager = new MessageManager();

                MailboxBundle storedMessage = messageManager.getStoredMessage(
                        messageSender,
                        messageFolder,
                        message.uid);
                Message2 outboxMessage = storedMessage.message;
                List<Attachment> messageAttachments = storedMessage.attachments;

                // The message's sender is the sending account.
                String from = outboxMessage.sender;
                String to = outboxMessage.recipient;
                String cc = outboxMessage.cc;
                String bcc = outboxMessage.bcc;
                String subject = outboxMessage.subject;
                String htmlContent = outboxMessage.getContent().content;

                Context context = messageManager.getApplicationContext();
                // The account is looked up by the message's sender address, and its config and
                // password feed the IMAP and SMTP sessions below.
                User user = messageManager.getAccount(from);

                if (!NetworkUtils.isNetworkAvailable(context)) {
                    messageManager.updateSentState(outboxMessage, SendState.PENDING_TO_SAVE);
                    throw new BusinessException("No network available.",
                            BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
                }

                Draft userConfig = user.getConfig();
                if (userConfig == null) {
                    String logError = "Error getting user configuration: " + from;
                    messageManager.updateSentState(outboxMessage, SendState.PENDING_TO_SEND);
                    throw new BusinessException(logError,
                            BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
                }

                String password;
                try {
                    // The account password is stored encrypted and is decrypted here only to open
                    // the IMAP and SMTP sessions.
                    password = AesCrypto.decrypt(user.password);
                } catch (CryptographyException e) {
                    String logError = "Error when decrypt password: " + e.getMessage();
                    messageManager.updateSentState(outboxMessage, SendState.PENDING_TO_SEND);
                    throw new BusinessException(logError,
                            BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
                }

                try {
                    Message mail = null;
                    // A forwardMessageUid makes a forward, a replyMessageUid makes a reply with the
                    // original's attachments, and otherwise a new message is built.
                    if (outboxMessage.forwardMessageUid != null) {
                        ImapConnection imapConnection = ImapConnection.getInstance(from,
                                password,
                                userConfig);
                        IMAPMessage messageToForward = imapConnection.getImapMessage(
                                outboxMessage.originalFolderName,
                                outboxMessage.forwardMessageUid);

                        mail = SmtpMailer.getInstance(from, password, userConfig).createForwardMessage(
                                to,
                                cc,
                                bcc,
                                subject,
                                htmlContent,
                                messageAttachments,
                                messageToForward);
                    } else if (outboxMessage.replyMessageUid != null) {
                        ImapConnection imapConnection = ImapConnection.getInstance(from,
                                password,
                                userConfig);
                        IMAPMessage messageToReply = imapConnection.getImapMessage(
                                outboxMessage.originalFolderName,
                                outboxMessage.replyMessageUid);
                        // The original's From address goes to createReplyMessage. So do its
                        // attachments, fetched by Message-ID and UID, next to the outbox message's
                        // own attachments.
                        String sender = imapConnection.getFromAddress(messageToReply);
                        String messageId = messageToReply.getMessageID();
                        List<Attachment> mailReplyMessageAttachments = imapConnection.getAttachments(
                                messageId,
                                outboxMessage.replyMessageUid,
                                messageToReply);

                        mail = SmtpMailer.getInstance(from, password, userConfig).createReplyMessage(
                                to,
                                cc,
                                bcc,
                                subject,
                                htmlContent,
                                messageAttachments,
                                mailReplyMessageAttachments,
                                sender);
                    } else {
                        mail = SmtpMailer.getInstance(from, password, userConfig).createMessage(to,
                                cc,
                                bcc,
                                subject,
                                htmlContent,
                                messageAttachments);
                    }

                    if (mail != null) {
                        // Save created message on sent folder
                        FolderBO folderBO = new FolderBO();
                        // The sent folder is found by FolderType.SENT for this account. The outbox
                        // copy is removed only after the append returns, so a failed append leaves
                        // the outbox entry in place for a later save attempt.
                        String sentFolder = folderBO.getFolderByType(user.email,
                                FolderType.SENT).name;
                        ImapConnection.getInstance(from, password, userConfig).appendMessage(sentFolder, mail);
                        messageManager.removeMessage(from,
                                "Caixa de saída",
                                outboxMessage.uid,
                                context);
                    } else {
                        messageManager.updateSentState(outboxMessage, SendState.PENDING_TO_SAVE);
                        throw new BusinessException(
                                "Error sending message, cannot create on sent folder",
                                BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
                    }
                } catch (ImapException ie) {
                    String errorMessage = "Error creating message on sent folder using IMAP: " + ie.getMessage();
                    messageManager.updateSentState(outboxMessage, SendState.PENDING_TO_SAVE);
                    throw ExceptionMapper.fromImapException(errorMessage, ie);
                } catch (SmtpException se) {
                    String errorMessage = "Error creating message using SMTP: " + se.getMessage();
                    messageManager.updateSentState(outboxMessage, SendState.PENDING_TO_SAVE);
                    throw ExceptionMapper.fromSmtpException(errorMessage, se);
                } catch (Exception mex) {
                    String errorMessage = "Error creating message using SMTP: " + mex.getMessage();
                    messageManager.updateSentState(outboxMessage, SendState.PENDING_TO_SAVE);
                    throw new BusinessException(errorMessage,
                            BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
                }
            } catch (Exception e) {
                new StringBuilder("Failed to save message ").append(e.getMessage());
            }
        }

        private void finishPost(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Sends through the enclosing service's context, with no extras, so receivers only learn
         * that the outbox changed.
         */
        private void broadcastOutboxChanged() {
            Intent outboxIntent = new Intent(ACTION_OUTBOX);
            sendBroadcast(outboxIntent);
        }

        private void broadcastInvalidRecipients() {
            Intent invalidRecipientsIntent = new Intent(ACTION_INVALID_RECIPIENTS);
            sendBroadcast(invalidRecipientsIntent);
        }
    }
}
