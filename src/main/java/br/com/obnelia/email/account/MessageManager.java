/*
 * Keeps a local message store, reached through DaoManager's greenDAO DAOs, in step with the IMAP
 * server and sends outgoing mail through SMTP. Read methods resolve a Folder2 by account and
 * folder name and query MessageQuery. Sync methods check the network, decrypt the account password
 * with AesCrypto, fetch a sequence range or a single message over ImapConnection, and merge the
 * result into the store by uid. Outgoing mail is queued first: queueMessage writes a
 * PENDING_TO_SEND row into a fixed outbox folder and starts OutboxService. sendOutboxMessage later
 * picks a plain, reply or forward send, moves sendState to PENDING_TO_SAVE once SMTP succeeds, and
 * removes the outbox row after the sent copy is handled. Flag, move and delete operations change
 * the server before the local copy, and failures reach callers as BusinessException with an error
 * code.
 */
package br.com.obnelia.email.account;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.transfer.MailboxBundle;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.exceptions.ExceptionMapper;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.exceptions.SmtpException;
import br.com.obnelia.email.mechanism.background.OutboxService;
import br.com.obnelia.email.mechanism.date.DateFormatter;
import br.com.obnelia.email.mechanism.imap.ImapConnection;
import br.com.obnelia.email.mechanism.imap.SmtpMailer;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.async.AttachmentListener;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.AttachmentRepository;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.FolderRepository;
import br.com.obnelia.emailstorage.persistence.dao.MessageContentRepository;
import br.com.obnelia.emailstorage.persistence.dao.MessageQuery;
import br.com.obnelia.emailstorage.persistence.dao.SendState;
import br.com.obnelia.emailstorage.persistence.dao.model.AttachmentDao;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageContentDao;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageDao;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

import lombok.SneakyThrows;

import org.jsoup.Jsoup;

/**
 * Holds no state besides one constant. Instance methods marked synchronized lock on the
 * MessageManager object, so threads sharing one instance cannot run getMessageList,
 * syncMessageList or the stored-list readers at the same time. The static methods take no lock at
 * all.
 */
public class MessageManager {

    /**
     * Read only in the failure branch of the background thread that notifyMessageDeleted starts.
     */
    private static final String logTag = MessageManager.class.getSimpleName();

    /**
     * Retrieve a list of messages from a given account and folder.
     *
     * <p>The sequence range to be synchronized is computed from the lowest sequence stored in
     * the database and the message count of the folder on the IMAP server, limited by the page
     * size and the maximum number of messages to sync.
     * </p>
     *
     * @param accountEmail The email address of the account to be queried.
     * @param folderName   The folder name.
     * @param fetchOld     Value stored on newly synchronized messages.
     * @return A list of {@link Message2} to be loaded on user interface if any.
     * @throws BusinessException If it cannot retrieve the folder from local storage,
     *                           retrieve the folder from the IMAP server, get a hold of the IMAP
     *                           connection, decrypt user password or persist it on local
     *                           storage.
     */
    public final List<Message2> getMessagePage(String accountEmail, String folderName, boolean fetchOld)
            throws BusinessException {

        int initialSeq;
        int finalSeq;

        Context context = MessageManager.getApplicationContext();

        // Page size from resources. It sets the first window when nothing is stored yet, and it is
        // also the minimum window length tested further down.
        int fetchSize = context.getResources().getInteger(R.integer.message_page_size);

        // Lowest stored sequence for this folder, or -1 when the account has no local Folder2 of
        // this name. The remote count read next throws when there is no network, so paging always
        // needs a connection.
        initialSeq = MessageManager.getFirstSequence(accountEmail, folderName);
        int msgCount = MessageManager.getRemoteMessageCount(accountEmail, folderName);

        // With no stored lower bound the window starts at the newest page. With msgCount 100 and
        // fetchSize 20, initialSeq becomes 81; with msgCount 10 it becomes 1.
        if (initialSeq < 0) {
            if(msgCount < fetchSize) initialSeq = 1;
            else{
                initialSeq = msgCount - fetchSize + 1;
            }
        }

        // A negative remote count is treated as an empty folder.
        finalSeq = msgCount > 0 ? msgCount : 0;

        // For an empty folder this sets initialSeq to 0 as well, and with finalSeq 0
        // fetchMessageRange later skips the server call.
        if (initialSeq > finalSeq) initialSeq = finalSeq;

        int startSeq = 1;

        // Trace with fetchSize 20, nothing stored and msgCount 100: initialSeq is 81 and finalSeq
        // 100. 100-81=19 is under 20 and 100 exceeds 20, so startSeq becomes 80. With a stored
        // minimum of 50, the first test fails because 50 is not under 20, and the second sets
        // startSeq to 50. When finalSeq is below fetchSize both tests fail and startSeq stays 1.
        if(finalSeq - initialSeq < fetchSize && finalSeq > fetchSize){
            startSeq = finalSeq - fetchSize;
        }
        else if(finalSeq >= fetchSize) {
            startSeq = initialSeq;
        }

        // Upper bound on how many sequences back from the newest message a sync may reach.
        int maxMessages = context.getResources().getInteger(R.integer.message_maximum_messages_to_sync);

        // With maxMessages 30 and a window of 50..100, 100-50=50 exceeds 30, so startSeq moves up
        // to 70 and the window shrinks to 70..100.
        if(finalSeq - startSeq > maxMessages){
            startSeq = finalSeq - maxMessages;
        }

        // syncMessageList deletes stored rows whose uid is not in the fetched window, so the
        // window chosen here decides which local messages survive. fetchOld is recorded as the
        // notified value of newly seen messages.
        return syncMessageList(accountEmail, folderName, startSeq, finalSeq, fetchOld);
    }

    /**
     * Highest stored MessageSeq for the folder, or -1 when the account has no local folder of that
     * name. Database failures become MAIL_FOLDER_ERROR. getLatestDownloadedMessages counts back
     * from this value.
     */
    private static int getLastSequence(String accountEmail, String folderName)
            throws BusinessException {

        int maxSequence = -1;

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        if(localFolder != null){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();

                maxSequence = messageQuery.getMaxSeq(localFolder.id);

            } catch (Exception ex) {
                String errorMessage = "Error getting message from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
            }
        }

        return maxSequence;
    }

    /**
     * Mirror of getLastSequence built on getMinSeq. getMessagePage reads a negative result as
     * nothing stored yet and falls back to the newest page.
     */
    private static int getFirstSequence(String accountEmail, String folderName)
            throws BusinessException {

        int minSequence = -1;

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        if(localFolder != null){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();

                minSequence = messageQuery.getMinSeq(localFolder.id);

            } catch (Exception ex) {
                String errorMessage = "Error getting message from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
            }
        }

        return minSequence;
    }


    /**
     * Retrieve the list of messages from the remote server using the IMAP
     * connection.
     *
     * @param accountEmail The account email.
     * @param folderName   The folder name.
     * @param initialSeq   Initial sequence of messages to be retrieved.
     * @param finalSeq     Final sequence of messages to be retrieved.
     * @return The list of {@link Message2} if any.
     * @throws BusinessException If it cannot get the current account,
     *                           get user configuration, establish a IMAP connection or decrypt user
     *                           password.
     */
    public final synchronized List<Message2> getMessageList(String accountEmail, String folderName, int initialSeq, int finalSeq)
            throws BusinessException {

        // Fetches a server sequence range and merges it into the store without deleting anything.
        // It returns the stored rows for that range, not the fetched objects.
        List<Message2> remoteList;

        new StringBuilder("getMessageList::")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName)
                .append(" initialSeq: ").append(initialSeq)
                .append(" finalSeq: ").append(finalSeq);

        // IMAP sequence numbers start at 1, so 0 or a negative start is raised to 1. A finalSeq of
        // 0 still reaches fetchMessageRange, which then skips the server and returns null.
        if (initialSeq <= 0) {
            initialSeq = 1;
        }

        Context context = MessageManager.getApplicationContext();
        // getAccount throws for a null, empty or unknown email, so those cases fail before the
        // network is tested.
        User account = MessageManager.getAccount(accountEmail);

        if (NetworkUtils.isNetworkAvailable(context)) {

            Draft accountConfig = account.getConfig();

            if (accountConfig != null) {
                try {
                    // The account password is kept encrypted in the User row. A decryption failure
                    // is reported as MAIL_MESSAGE_ERROR, and nothing is fetched or saved.
                    String password = AesCrypto.decrypt(account.password);
                    remoteList = fetchMessageRange(accountEmail, password, accountConfig, folderName, initialSeq, finalSeq);

                    // Merges by uid: fetched messages update matching stored rows or are inserted.
                    // Stored rows outside the range are left in place, unlike in syncMessageList.
                    saveMessagesToDatabase(accountEmail, folderName, remoteList, context);

                } catch (CryptographyException e) {
                    String error = "Error when decrypt password: " + e.getMessage();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
                }
            } else {
                String error = "Error getting user configuration: " + accountEmail;
                throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }

        } else {
            throw new BusinessException("unable to get message list: no network available.",
                    BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }

        // Reading back from the store gives rows with their local ids and contentIds. The result
        // is null when the account has no local folder of this name.
        List<Message2> localList = getDownloadedMessageList(accountEmail, folderName, initialSeq, finalSeq);

        return localList;
    }

    /**
     * Same steps as getMessageList, but the merge also deletes stored messages of the folder whose
     * uid was not fetched. The local folder ends up holding only the requested window plus the
     * rows that findMessagesNotPendingToSave leaves out.
     */
    private synchronized List<Message2> syncMessageList(String accountEmail, String folderName, int initialSeq, int finalSeq, boolean fetchOld)
            throws BusinessException {

        List<Message2> remoteList;

        new StringBuilder("getSyncMessageList::")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName)
                .append(" initialSeq: ").append(initialSeq)
                .append(" finalSeq: ").append(finalSeq);

        if (initialSeq <= 0) {
            initialSeq = 1;
        }

        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(accountEmail);

        if (NetworkUtils.isNetworkAvailable(context)) {

            Draft accountConfig = account.getConfig();

            if (accountConfig != null) {
                try {
                    String password = AesCrypto.decrypt(account.password);
                    remoteList = fetchMessageRange(accountEmail, password, accountConfig, folderName, initialSeq, finalSeq);

                    // Example: stored uids 10, 11 and 12 with fetched uids 11, 12 and 13 update 11
                    // and 12 and insert 13. Uid 10 is removed along with its content row, its
                    // attachment rows and any attachment files under the data directory.
                    saveMessagesAndRemoveOld(accountEmail, folderName, remoteList, context, fetchOld);

                } catch (CryptographyException e) {
                    String error = "Error when decrypt password: " + e.getMessage();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
                }
            } else {
                String error = "Error getting user configuration: " + accountEmail;
                throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }

        } else {
            throw new BusinessException("unable to get message list: no network available.",
                    BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }

        List<Message2> localList = getDownloadedMessageList(accountEmail, folderName, initialSeq, finalSeq);

        return localList;
    }


    /**
     * Get a list of downloaded (stored and persisted in the database) messages
     * from the folder and account.
     *
     * @param accountEmail The email of the account.
     * @param folderName   The name of the folder.
     * @param initialSeq   Initial sequence of the messages.
     * @param finalSeq     Final sequence of the messages.
     * @return A list of downloaded messages {@link Message2}.
     * @throws BusinessException If it cannot get the folder using the name, or
     *                           cannot retrieve the persisted messages from database.
     */
    public final synchronized List<Message2> getDownloadedMessageList(String accountEmail, String folderName, int initialSeq, int finalSeq)
            throws BusinessException {

        new StringBuilder()
                .append("getDownloadedMessageList: Start retrieve stored message list,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName)
                .append(" initialSeq: ").append(initialSeq)
                .append(" finalSeq: ").append(finalSeq);

        // Only negative starts are raised to 1 here; 0 is passed to the query as given, unlike in
        // the two fetching methods above.
        if (initialSeq < 0) {
            initialSeq = 1;
        }

        List<Message2> localList = null;

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        // An unknown folder makes the method return null instead of throwing.
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        if(localFolder != null){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();
                // Both bounds go to findMessagesInSeqRange unchanged, and that query decides how
                // the ends are compared.
                localList = messageQuery.findMessagesInSeqRange(localFolder.id, initialSeq, finalSeq);

            } catch (Exception ex) {
                String errorMessage = "Error getting message from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        }

        return localList;
    }

    /**
     * Returns the last quantityToFetch stored messages by sequence, counted back from the highest
     * stored sequence rather than from the server's message count.
     */
    public final synchronized List<Message2> getLatestDownloadedMessages(String accountEmail, String folderName, int quantityToFetch)
            throws BusinessException {

        new StringBuilder()
                .append("getDownloadedMessageList: Start retrieve stored message list,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName);

        List<Message2> localList = null;

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);
        // With maxSequence 150 and quantityToFetch 20 the query range is 131..150. If only
        // 140..150 are stored, those eleven rows come back.
        int maxSequence = MessageManager.getLastSequence(accountEmail, folderName);

        // The folder is looked up here and again inside getLastSequence. When it is unknown,
        // maxSequence is -1 and the method returns null without querying.
        if(localFolder != null){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();
                localList = messageQuery.findMessagesInSeqRange(localFolder.id, maxSequence - quantityToFetch + 1, maxSequence);

            } catch (Exception ex) {
                String errorMessage = "Error getting message from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        }

        return localList;
    }

    /**
     * Gathers the ids of the folders of type INBOX returned by getFoldersByType, which takes no
     * account argument, and loads their stored messages with one query. The result is null when no
     * such folder exists.
     */
    private static List<Message2> getInboxMessages()
            throws BusinessException {

        List<Message2> localList = null;

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        List<Folder2> localFolders = folderBO.getFoldersByType(FolderType.INBOX);

        if(localFolders != null && !localFolders.isEmpty()){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();

                Collection<Long> folderIds = new ArrayList<>(localFolders.size());

                for(int i = 0; i < localFolders.size(); i++){
                    folderIds.add(localFolders.get(i).id);
                }

                // One IN-style lookup over all collected folder ids instead of one query per
                // folder.
                localList = messageQuery.findMessagesInFolders(folderIds);

            } catch (Exception ex) {
                // The cause's message is not carried into this exception; only the fixed text and
                // MAIL_MESSAGE_ERROR reach the caller.
                throw new BusinessException("Error trying to get list of folders.",
                        BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        }

        return localList;
    }

    /**
     * Public form with the same body as getInboxMessages. INBOX-type folders are gathered without
     * an account filter, and their messages are read by a single folder-id list.
     */
    public static List<Message2> getAllInboxMessages()
            throws BusinessException {

        List<Message2> localList = null;

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        List<Folder2> localFolders = folderBO.getFoldersByType(FolderType.INBOX);

        if(localFolders != null && !localFolders.isEmpty()){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();

                Collection<Long> folderIds = new ArrayList<>(localFolders.size());

                for(int i = 0; i < localFolders.size(); i++){
                    folderIds.add(localFolders.get(i).id);
                }

                localList = messageQuery.findMessagesInFolders(folderIds);

            } catch (Exception ex) {
                throw new BusinessException("Error trying to get list of folders.",
                        BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        }

        return localList;
    }

    /**
     * Returns the stored messages of the folder that findMessagesNotPendingToSave yields. The
     * result is a fresh list that is empty, not null, for an unknown folder or a null query
     * result.
     */
    public final synchronized List<Message2> getStoredMessageList(String accountEmail, String folderName)
            throws BusinessException {

        new StringBuilder()
                .append("getDownloadedMessageList: Start retrieve stored message list,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName);

        List<Message2> localList = new ArrayList<>();

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        if(localFolder != null){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();

                List<Message2> storedList = messageQuery.findMessagesNotPendingToSave(localFolder.id);

                // Copying into localList keeps the method's empty-list result when the query
                // returns null.
                if(storedList != null){
                    localList.addAll(storedList);
                }

            } catch (Exception ex) {
                String errorMessage = "Error getting message from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        }

        return localList;
    }

    /**
     * Every stored message of the folder, in the order given by findMessagesOrderedBySentState. It
     * returns null when the folder is unknown. removeAllMessagesFromFolder uses the same query to
     * find what to delete.
     */
    public final synchronized List<Message2> getStoredMessagesByFolder(String accountEmail, String folderName)
            throws BusinessException {

        new StringBuilder()
                .append("getDownloadedMessageList: Start retrieve stored message list,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName);

        List<Message2> localList = null;

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        if(localFolder != null){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();

                localList = messageQuery.findMessagesOrderedBySentState(localFolder.id);

            } catch (Exception ex) {
                String errorMessage = "Error getting message from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        }

        return localList;
    }

    /**
     * Selects the folder's messages whose IsRead and WasNotified columns are both false. It
     * returns null when the folder is unknown or the repository has no message DAO.
     */
    public final synchronized List<Message2> getUnnotifiedUnreadMessages(String accountEmail, String folderName)
            throws BusinessException {

        List<Message2> localList = null;

        new StringBuilder()
                .append("getDownloadedMessageList: Start retrieve stored message list,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName);

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        if(localFolder != null){
            try {
                DaoManager daoManager = DaoManager.getInstance(context);
                MessageQuery messageQuery = daoManager.getMessageRepository();
                long folderId = localFolder.id;

                // unread and not yet notified messages of the folder, ordered by sequence
                if (messageQuery.messageDao != null) {
                    // greenDAO joins the first condition and the array entries with AND, and
                    // orderDesc puts the highest MessageSeq first.
                    localList = messageQuery.messageDao.queryBuilder()
                            .where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)),
                                    new de.greenrobot.dao.query.WhereCondition[]{MessageDao.Properties.IsRead.eq(Boolean.valueOf(false)),
                                            MessageDao.Properties.WasNotified.eq(Boolean.valueOf(false))})
                            .orderDesc(MessageDao.Properties.MessageSeq).build().list();
                }

            } catch (Exception ex) {
                String errorMessage = "Error getting message from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        }

        return localList;
    }

    /**
     * Downloads a message from the IMAP server based on the folder, account and
     * message UID passed.
     *
     * @param accountEmail Account email to download the message from,
     * @param folderName   The name of the folder that contains the message.
     * @param uid          The UID of the message.
     * @return The {@link MailboxBundle} object that contains the message and its
     * attachments if any.
     * @throws BusinessException If it could not get the account from the business layer,
     *                           no network available, could not get user configuration, decrypt
     *                           password, get an IMAP connection or save both the
     *                           message and its attachments.
     */
    public static MailboxBundle downloadMessage(String accountEmail, String folderName, long uid)
            throws BusinessException {

        MailboxBundle message;

        new StringBuilder()
                .append("downloadMessage: Start download single message, account: ").append(accountEmail)
                .append(" folder: ").append(folderName)
                .append(" messageUid: ").append(uid);

        // getStoredMessage wraps any lookup failure in a BusinessException, including a uid whose
        // lookup yields no row, so a message has to be in the store before it can be downloaded.
        message = getStoredMessage(accountEmail, folderName, uid);

        // The server is contacted when there is no stored message, when its content is not
        // stored, or when hasAttachments is set and it has no
        // stored attachments. Otherwise the stored copy is returned as is.
        if (message.message == null || !hasStoredContent(message.message) ||
                (message.message.hasAttachments && message.attachments.isEmpty())) {

            // Everything below runs only when the stored copy is incomplete. A complete copy is
            // returned without touching the network or the account.
            Context context = MessageManager.getApplicationContext();
            User account = MessageManager.getAccount(accountEmail);

            if (NetworkUtils.isNetworkAvailable(context)) {
                Draft accountConfig = account.getConfig();

                if (accountConfig != null) {
                    try {
                        String password = AesCrypto.decrypt(account.password);
                        // The fetched bundle replaces the stored one, so the caller receives the
                        // server's message, content and attachment objects.
                        message = MessageManager.fetchMessage(accountEmail, password, accountConfig, folderName,uid);

                        // Saving the message first gives it a local id, either copied from the row
                        // with the same uid or assigned on insert. saveAttachments then copies
                        // that id into each attachment. Passing the content also stores it and
                        // recomputes the digest from it.
                        saveMessageToDatabase(accountEmail, folderName, message.message, message.content, context);
                        saveAttachments(message);

                    } catch (CryptographyException e) {
                        String errorMessage = "Error when decrypt password: " + e.getMessage();
                        throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
                    }
                } else {
                    String errorMessage = "Error getting user configuration: " + accountEmail;
                    throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
                }
            } else {
                throw new BusinessException("unable to download message: no network available.",
                        BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
            }
        }
        return message;
    }

    /**
     * Retrieve an stored (persisted) message from the database. This method
     * will retrieve all attachments associated with the message too.
     *
     * @param accountEmail The email address of the source account.
     * @param folderName   The name of the folder.
     * @param uid          The UID of the message.
     * @return A {@link MailboxBundle} that contains the message and its
     * attachments if any.
     * @throws BusinessException If it cannot get the source folder, get messages by UID.
     */
    public static MailboxBundle getStoredMessage(String accountEmail, String folderName, long uid)
            throws BusinessException {

        MailboxBundle message = null;

        new StringBuilder()
                .append("getDownloadedMessage: Start retrieve stored single message,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName)
                .append(" messageUid: ").append(uid);

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        // An unknown folder is not checked here; dereferencing it inside the try turns into
        // MAIL_MESSAGE_ERROR.
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            MessageQuery messageQuery = daoManager.getMessageRepository();
            AttachmentRepository attachmentQuery = daoManager.getAttachmentRepository();

            Message2 localMessage = messageQuery.findMessageByUid(localFolder.id, uid);
            // Attachments are read by the message's local id, so a stored row for the uid is
            // required.
            List<Attachment> localAttachments = attachmentQuery.findByMessageId(localMessage.id);

            // Only message and attachments are filled in; the bundle's content field is not set
            // here.
            message = new MailboxBundle();
            message.message = localMessage;
            message.attachments = localAttachments;

        } catch (Exception ex) {
            String errorMessage = "Error getting message from database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }

        return message;
    }

    /**
     * Retrieve an stored (persisted) message from the database. This method will return
     * the message entity.
     *
     * @param accountEmail The email address of the source account.
     * @param folderName   The name of the folder.
     * @param uid          The UID of the message.
     * @return The stored {@link Message2}.
     * @throws BusinessException If it cannot get the source folder, get messages by UID.
     */
    public static Message2 getStoredMessageEntity(String accountEmail, String folderName, long uid)
            throws BusinessException {

        Message2 localMessage = null;

        new StringBuilder()
                .append("getMessage: Start retrieve stored single message,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName)
                .append(" messageUid: ").append(uid);

        Context context = MessageManager.getApplicationContext();

        FolderBO folderBO = new FolderBO();
        Folder2 localFolder = folderBO.getFolder(accountEmail, folderName);

        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            MessageQuery messageQuery = daoManager.getMessageRepository();
            AttachmentRepository attachmentQuery = daoManager.getAttachmentRepository();

            // Same lookup as getStoredMessage without loading attachments. An unknown folder is
            // reported as MAIL_MESSAGE_ERROR, and a missing row comes back as whatever
            // findMessageByUid yields.
            localMessage = messageQuery.findMessageByUid(localFolder.id, uid);

        } catch (Exception ex) {
            String errorMessage = "Error getting message from database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }

        return localMessage;
    }

    /**
     * Retrieve an stored (persisted) message from the database. This method will return
     * the message entity.
     *
     * @param localMessageId The database id of the message.
     * @return The stored {@link Message2}, or null if none.
     * @throws BusinessException If the message cannot be read from the database.
     */
    public static Message2 getMessageById(long localMessageId)
            throws BusinessException {

        Message2 localMessage = null;

        Context context = MessageManager.getApplicationContext();

        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            MessageQuery messageQuery = daoManager.getMessageRepository();

            // When the repository has no message DAO, the method returns null instead of failing.
            if (messageQuery.messageDao != null) {
                // Queries by primary key and keeps the first row; an id with no row gives null.
                List<Message2> list = messageQuery.messageDao.queryBuilder()
                        .where(MessageDao.Properties.Id.eq(Long.valueOf(localMessageId))).build().list();
                if (list != null && list.size() > 0) {
                    localMessage = list.get(0);
                }
            }

        } catch (Exception ex) {
            String errorMessage = "Error getting message from database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }

        return localMessage;
    }

    /**
     * Returns true when the content row for contentId is not empty. Any database error gives
     * false.
     */
    public static boolean hasStoredContent(Long contentId) {
        boolean contentNonEmpty = false;
        try {
            DaoManager daoManager = DaoManager.getInstance(MessageManager.getApplicationContext());
            MessageContentRepository messageContentQuery = daoManager.getMessageContentRepository();
            // A null contentId is passed through unchanged. isContentEmpty decides the answer, and
            // any exception it raises ends in false.
            boolean contentEmpty = messageContentQuery.isContentEmpty(contentId);
            if (!contentEmpty) {
                contentNonEmpty = true;
            }
        }
        catch (Exception ex) {
        }
        return contentNonEmpty;
    }

    /**
     * Resolves the folder and uid itself. An unknown folder throws inside the try, so it yields
     * false just like a missing message or empty content.
     */
    public static boolean hasStoredContent(String accountEmail, String folderName, long uid) {
        boolean contentNonEmpty = false;
        try {
            Context context = MessageManager.getApplicationContext();
            DaoManager daoManager = DaoManager.getInstance(context);
            FolderRepository folderQuery = daoManager.getFolderRepository();
            MessageQuery messageRepository = daoManager.getMessageRepository();

            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);
            Message2 inboxMessage = messageRepository.findMessageByUid(localFolder.id, uid);
            MessageContentRepository messageContentQuery = daoManager.getMessageContentRepository();
            if (inboxMessage != null && !messageContentQuery.isContentEmpty(inboxMessage.contentId)) {
                contentNonEmpty = true;
            }
        } catch (Exception ex) {
        }
        return contentNonEmpty;
    }


    /**
     * Verify whether the content of a specific message is stored in local storage.
     *
     * @param message The {@link Message2} to be checked.
     * @return True if the message content is stored on the database,
     * false otherwise.
     */
    private static boolean hasStoredContent(Message2 message) {
        boolean contentNonEmpty = false;
        try {
            DaoManager daoManager = DaoManager.getInstance(getApplicationContext());
            MessageContentRepository messageContentQuery = daoManager.getMessageContentRepository();
            // A null message gives false without asking the content repository.
            if (message != null && !messageContentQuery.isContentEmpty(message.contentId)) {
                contentNonEmpty = true;
            }
        } catch (Exception ex) {
        }
        return contentNonEmpty;
    }

    /**
     * Applies setMessageFlag to each uid in order. The first failure stops the loop, and flags
     * already changed for earlier uids stay changed on the server and in the store. A null list
     * does nothing.
     */
    private static void setFlagForMessages(String accountEmail, String folderName, List<Long> messagesUids, Flags.Flag flag, boolean value) throws BusinessException {
        if (messagesUids != null) {
            for (Long messageUid : messagesUids) {
                setMessageFlag(accountEmail, folderName, messageUid.longValue(), flag, value);
            }
        }
    }


    /**
     * Sets the message flag on the server, this is a useful method for setting the
     * message as read.
     *
     * @param accountEmail The source account email.
     * @param folderName   The name of the source folder.
     * @param messageUid   The message ID to be flagged.
     * @param flag         The flag to be flagged.
     * @param value        The value of the flag.
     * @throws BusinessException Cannot get the target account, check network availability, decrypt
     *                           user password or access IMAP.
     */
    public static void setMessageFlag(String accountEmail, String folderName,
                                      long messageUid, Flags.Flag flag, boolean value) throws BusinessException {

        new StringBuilder("setMessageFlag: Start to update flag for single message,")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName)
                .append(" messageUid: ").append(messageUid);

        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(accountEmail);
        // The stored row is read before the network check, so a uid that is not in the store fails
        // even when the device is offline.
        Message2 message = getStoredMessage(accountEmail, folderName, messageUid).message;

        if (NetworkUtils.isNetworkAvailable(context)) {

            Draft accountConfig = account.getConfig();
            if (accountConfig != null) {
                try {
                    String password = AesCrypto.decrypt(account.password);

                    // The local message fields are chosen by flag: FLAGGED sets flagged, SEEN sets
                    // read, ANSWERED sets answered, USER sets forwarded. The stored copy is
                    // rewritten only after the server call succeeds.
                    if(flag == Flags.Flag.FLAGGED){
                        message.flagged = value;
                    }
                    else if(flag == Flags.Flag.SEEN){
                        message.read = value;
                    }
                    else if(flag == Flags.Flag.ANSWERED){
                        message.answered = value;
                    }
                    else if(flag == Flags.Flag.USER){
                        message.forwarded = value;
                    }

                    //update flags on server
                    try {
                        // When getInstance returns null, the server step is skipped and the local
                        // row is still saved with the new value.
                        ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);
                        if (imapConnection != null) {
                            imapConnection.setMessageFlag(folderName, messageUid, flag, value);
                        }
                    } catch (ImapException ie) {
                        // The ImapException goes through ExceptionMapper, so callers see a
                        // BusinessException with a mapped code. The local row is not written in
                        // that case.
                        throw ExceptionMapper.fromImapException("Error updating message flags: " + folderName + ": "
                                + ie.getMessage(), ie);
                    }

                    // Passing null content leaves contentId as it is. saveMessageToDatabase copies
                    // digest and id from the existing uid row, so the preview is kept.
                    saveMessageToDatabase(accountEmail, folderName, message, null, context);

                } catch (CryptographyException ce) {
                    String errorMessage = "Error when decrypt password: " + ce.getMessage();
                    throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
                }
            } else {
                String errorMessage = "Error getting user configuration: " + accountEmail;
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        } else {
            throw new BusinessException("Network unreachable: ", BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }
    }

    /**
     * Queued messages carry the original UID in forwardMessageUid for forwards and in
     * replyMessageUid for replies, as set by queueMessage. forwardMessageUid is checked first, so a
     * message with both fields set is sent as a forward.
     */
    public static void sendOutboxMessage(Message2 message, List<Attachment> attachments) throws BusinessException {

        if (message.forwardMessageUid != null) {
            sendReplyOrForward(message, attachments, false);
        } else if (message.replyMessageUid != null) {
            sendReplyOrForward(message, attachments, true);
        } else {
            // Neither marker is set, so this is a new message and is sent without looking up an
            // original.
            sendMessageNow(message, attachments);
        }
    }

    /**
     * Sends out a queued message given a collection of attachments if any.
     *
     * @param messageData The queued {@link Message2}.
     * @param attachments A list of {@link Attachment} if any.
     * @throws BusinessException If it can't get the source account, is not connected to
     *                           the network, cannot get user configuration, decrypt user
     *                           password, send message using SMTP, update message on
     *                           database, create message on sent folder or delete from outbox.
     */
    private static void sendMessageNow(Message2 messageData, List<Attachment> attachments) throws BusinessException {

        // The fields here follow the layout written by queueMessage. sender holds the account
        // email, which is why the account is looked up from it.
        String accountEmail = messageData.sender;
        String recipient = messageData.recipient;
        String recipientCc = messageData.cc;
        String recipientBcc = messageData.bcc;
        String subject = messageData.subject;
        // The body is read from the queued row's MessageContent, which queueMessage stored with
        // it.
        String mailText = messageData.getContent().content;

        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(accountEmail);

        // Network, configuration, password and SMTP failures record PENDING_TO_SEND before
        // throwing. Only a successful send moves the row on to PENDING_TO_SAVE.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            updateSentState(messageData, SendState.PENDING_TO_SEND);
            throw new BusinessException("No network available.", BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }


        Draft accountConfig = account.getConfig();
        if (accountConfig == null) {
            String errorMessage = "Error getting user configuration: " + accountEmail;
            updateSentState(messageData, SendState.PENDING_TO_SEND);
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
        }

        String password = null;
        try {
            password = AesCrypto.decrypt(account.password);
        } catch (CryptographyException e) {
            String errorMessage = "Error when decrypt password: " + e.getMessage();
            updateSentState(messageData, SendState.PENDING_TO_SEND);
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
        }

        Message sentMessage = null;

        try {
            SmtpMailer smtpMailer = SmtpMailer.getInstance(accountEmail, password, accountConfig);

            // The returned Message is the copy appended to the sent folder below. The attachments
            // list is taken from the caller as given.
            sentMessage = smtpMailer.sendMessage(recipient, recipientCc, recipientBcc, subject, mailText, attachments);

            updateSentState(messageData, SendState.PENDING_TO_SAVE);

        } catch (SmtpException e) {
            String errorMessage = "Error sending message using SMTP: " + e.getMessage();
            updateSentState(messageData, SendState.PENDING_TO_SEND);
            throw ExceptionMapper.fromSmtpException(errorMessage, e);
        }

        try {

            FolderBO folderBO = new FolderBO();
            // Without a local SENT folder no copy is appended, yet the outbox row is still removed
            // below once sentMessage exists.
            if (folderBO.folderExists(account.email, FolderType.SENT)) {
                // This BusinessException is not an ImapException, so it passes the catch below and
                // leaves the method with the row marked PENDING_TO_SAVE.
                if (sentMessage == null) {
                    updateSentState(messageData, SendState.PENDING_TO_SAVE);
                    throw new BusinessException("Error sending message, cannot create on sent folder",
                            BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
                }

                String sentFolderName = folderBO.getFolderByType(account.email, FolderType.SENT).name;

                ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);
                // The append stores the sent message in the server's sent folder. An ImapException
                // here skips the outbox removal.
                imapConnection.appendMessage(sentFolderName, sentMessage);
            }

            if (sentMessage != null) {
                // The outbox entry is deleted locally by its uid. The folder named by this
                // literal is the one queueMessage saves into.
                removeMessage(accountEmail, "Caixa de sa\u00edda", messageData.uid, context);
            }
        } catch (ImapException e) {
            // An IMAP failure after a successful send is not rethrown. The method returns normally
            // and leaves the row in the outbox as PENDING_TO_SAVE.
            updateSentState(messageData, SendState.PENDING_TO_SAVE);
            new StringBuilder("Error creating message on sent folder using IMAP: ").append(e.getMessage());
        }
    }

    /**
     * Produces '<div>original</div><div><br></div><hr><div><br><br></div><div>attribution</div>',
     * where the attribution is reply_email_content_info formatted with the localized sent date and
     * the given subject.
     */
    private static String buildReplyContent(Context context, Message2 originalMessage, Date sentDate, String originalSubject){

        String replyContent = "";

        String originalContent = originalMessage.getContent().content;

        String replyFrom = String.format(context.getResources().getString(R.string.reply_email_content_info),
                DateFormatter.formatDateWithPattern(context, sentDate), originalSubject);

        replyContent = "<div>" + originalContent + "</div>" + "<div><br></div>" + "<hr>" +
                "<div><br><br></div><div>" + replyFrom + "</div>";

        return replyContent;
    }

    /**
     * Uses the same body, spacer and rule layout as buildReplyContent. The closing div is
     * forward_email_header formatted with four forward_email_* strings, one of which wraps the
     * formatted sent date.
     */
    private static String buildForwardContent(Context context, Message2 originalMessage, Date sentDate, String originalSubject, String originalFrom, String originalTo){
        String replyContent = "";

        String originalContent = originalMessage.getContent().content;
        String replyFrom = context.getResources().getString(R.string.forward_email_from, originalSubject);
        String replyTo = context.getResources().getString(R.string.forward_email_to, originalFrom);
        String replyDate = context.getResources().getString(R.string.forward_email_subject, originalTo);
        String replySubject = DateFormatter.formatDateWithPattern(context, sentDate);
        String replySentDate = context.getResources().getString(R.string.forward_email_sent_date, replySubject);

        //create header, date, from, to and subject
        replyContent = "<div>" + originalContent + "</div>" + "<div><br></div>" + "<hr>" +
                "<div><br><br></div><div>" + String.format(context.getResources().getString(R.string.forward_email_header),
                replyFrom, replySentDate, replyTo, replyDate) + "</div>";

        return replyContent;
    }

    /**
     * Sends a queued reply or forward. The original message is read from the local store using the
     * folder saved in originalFolderName and the UID saved in replyMessageUid (reply) or
     * forwardMessageUid (forward). If that field is null, the unboxing fails.
     */
    private static void sendReplyOrForward(Message2 messageData, List<Attachment> attachments, boolean isReply) throws BusinessException {

        String accountEmail = messageData.sender;
        String recipient = messageData.recipient;
        String recipientCc = messageData.cc;
        String recipientBcc = messageData.bcc;
        String subject = messageData.subject;
        String originalFolder = messageData.originalFolderName;
        long originalUid = isReply ? messageData.replyMessageUid : messageData.forwardMessageUid;

        Context context = MessageManager.getApplicationContext();

        // The original must be stored locally under the saved folder and uid. getStoredMessage
        // throws otherwise, before any change to sendState.
        MailboxBundle originalBundle = getStoredMessage(accountEmail, originalFolder, originalUid);

        String mailText;

        // For a reply, the user's text from the queued row comes first, followed by a rule and an
        // attribution line built from the original's date and sender.
        if(isReply){
            Date replyDate = originalBundle.message.date;
            String originalSender = originalBundle.message.sender;
            String originalContent = messageData.getContent().content;
            String attributionLine = String.format(context.getResources().getString(R.string.reply_email_content_info),
                    DateFormatter.formatDateWithPattern(context, replyDate), originalSender);

            mailText = "<div>" + originalContent + "</div>" + "<div><br></div>" + "<hr>" +
                    "<div><br><br></div><div>" + attributionLine + "</div>";
        }
        else {
            // For a forward, the header block shows the stored original's sender, recipient,
            // subject and sent date, each through its own forward_email_* resource.
            Date replyDate = originalBundle.message.date;
            String originalFrom = originalBundle.message.sender;
            String originalTo = originalBundle.message.recipient;
            String originalSubject = originalBundle.message.subject;
            String originalContent = messageData.getContent().content;
            String replyContentFrom = context.getResources().getString(R.string.forward_email_from, originalFrom);
            String replyContentTo = context.getResources().getString(R.string.forward_email_to, originalTo);
            String replyContentSubject = context.getResources().getString(R.string.forward_email_subject, originalSubject);
            String replyDateStr = DateFormatter.formatDateWithPattern(context, replyDate);
            String replySentDate = context.getResources().getString(R.string.forward_email_sent_date, replyDateStr);

            //create header, date, from, to and subject
            mailText = "<div>" + originalContent + "</div>" + "<div><br></div>" + "<hr>" +
                    "<div><br><br></div><div>" + String.format(context.getResources().getString(R.string.forward_email_header),
                    replyContentFrom, replySentDate, replyContentTo, replyContentSubject) + "</div>";
        }


        // Account and network checks come after the body is built, so failures while reading the
        // original or its content leave without any sendState change.
        User account = MessageManager.getAccount(accountEmail);

        // Failures before sending record PENDING_TO_SEND, as in sendMessageNow.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            updateSentState(messageData, SendState.PENDING_TO_SEND);
            throw new BusinessException("No network available.", BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }

        Draft accountConfig = account.getConfig();
        if (accountConfig == null) {
            String errorMessage = "Error getting user configuration: " + accountEmail;
            updateSentState(messageData, SendState.PENDING_TO_SEND);
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
        }

        String password = null;

        try {
            password = AesCrypto.decrypt(account.password);
        } catch (CryptographyException e) {
            String errorMessage = "Error when decrypt password: " + e.getMessage();
            updateSentState(messageData, SendState.PENDING_TO_SEND);
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
        }

        // Stays true unless an original attachment cannot be downloaded. A false value ends the
        // method after the loop without sending and without throwing.
        boolean sentAttachmentsOk = true;

        // on forward from UOL/BOL accounts the original attachments are attached too, downloading the missing ones
        if(!isReply && (account.name.equals(MailProvider.UOL.toString()) ||
                account.name.equals(MailProvider.BOL.toString()))){
            sentAttachmentsOk = true;
            // originalBundle.attachments comes from the original's local attachment rows, so only
            // attachments known to the store are carried into the forward.
            for (Attachment att : originalBundle.attachments) {
                // A local file that already exists is reused. Otherwise the attachment is
                // downloaded over IMAP, and its filePath is updated to point at the downloaded file.
                if(att.filePath != null && new File(att.filePath).exists()) {
                    // contains relies on Attachment.equals to judge whether the user already
                    // attached the same item.
                    if(!attachments.contains(att)) //if not already attached by user on forward
                        attachments.add(att);
                }
                else {
                    ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);
                    // A reader closed since may have left downloads cancelled; this one is wanted.
                    imapConnection.downloadActive = true;
                    try {
                        // The download is addressed by the original's Message-ID, its folder name,
                        // its uid and the attachment's id. A null result is treated as a cancelled
                        // download.
                        Attachment downloadedAtt = imapConnection.downloadAttachment(att.getMessage().messageId, att.getMessage().getFolder().name, att.messageUid.longValue(), att.attachmentId);
                        if (downloadedAtt != null) {
                            attachments.add(downloadedAtt);
                            // Only the in-memory attachment gets the new filePath; this method
                            // does not write it back to the database.
                            att.filePath = downloadedAtt.filePath;
                        } else {
                            ImapException ie = new ImapException("Error download was cancelled", ImapException.ImapErrorCode.ATTACHMENT_ERROR);
                            throw ie;
                        }
                    } catch (ImapException ie) {
                        // A failed download marks the row PENDING_TO_SEND and clears
                        // sentAttachmentsOk, but the loop goes on to the remaining attachments.
                        new StringBuilder("Error download was cancelled. ").append(ie.getMessage());
                        updateSentState(messageData, SendState.PENDING_TO_SEND);
                        sentAttachmentsOk = false;
                    }
                }
            }
        }

        // When any download failed, nothing is sent and the caller gets no exception; the row
        // stays PENDING_TO_SEND.
        if(sentAttachmentsOk){

            IMAPMessage originalMessage;
            Message sentMessage = null;

            try {
                ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);
                // The original is read from the server by its saved folder and uid. It supplies
                // the from-address and its attachments, or the forwarded content, below.
                originalMessage = imapConnection.getImapMessage(originalFolder, originalUid);

                SmtpMailer smtpMailer = SmtpMailer.getInstance(accountEmail, password, accountConfig);
                String fromAddress;

                // Replies, and forwards from the two providers matched above by account name, go
                // through sendReplyMessage with the original's attachments (attachments2) and its
                // from-address. Other forwards pass the IMAP message itself to sendForwardMessage.
                if(isReply || account.name.equals(MailProvider.UOL.toString()) ||
                        account.name.equals(MailProvider.BOL.toString())){
                    fromAddress = imapConnection.getFromAddress(originalMessage);
                    List<Attachment> attachments2 = imapConnection.getAttachments(originalMessage.getMessageID(), originalUid, originalMessage);

                    sentMessage = smtpMailer.sendReplyMessage(recipient, recipientCc, recipientBcc, subject, mailText, attachments, attachments2, fromAddress);
                }
                else {
                    sentMessage = smtpMailer.sendForwardMessage(recipient, recipientCc, recipientBcc, subject, mailText, attachments, originalMessage);
                }

                // Every failure after this point is recorded as PENDING_TO_SAVE, because the
                // message has already left through SMTP.
                updateSentState(messageData, SendState.PENDING_TO_SAVE);

            } catch (SmtpException e) {
                String errorMessage = "Error when send reply using SMTP: " + e.getMessage();
                updateSentState(messageData, SendState.PENDING_TO_SEND);
                throw ExceptionMapper.fromSmtpException(errorMessage, e);
            } catch (ImapException ie) {
                String errorMessage = "Error when retrieve message (IMAP) to send reply message: " + ie.getMessage();
                updateSentState(messageData, SendState.PENDING_TO_SEND);
                throw ExceptionMapper.fromImapException(errorMessage, ie);
            } catch (Exception e) {
                String errorMessage = "Generic Error when send reply message: " + e.getMessage();
                updateSentState(messageData, SendState.PENDING_TO_SEND);
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
            }

            try {

                FolderBO folderBO = new FolderBO();
                if (folderBO.folderExists(account.email, FolderType.SENT)) {
                    if (sentMessage == null) {
                        updateSentState(messageData, SendState.PENDING_TO_SAVE);
                        throw new BusinessException("Error when send reply message: ",
                                BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
                    }

                    ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);

                    // A reply sets ANSWERED on the outgoing copy and on the original. A forward
                    // sets the $forwarded keyword on the copy and passes USER for the original,
                    // which setMessageFlag stores locally as forwarded.
                    if(isReply) {
                        sentMessage.setFlag(Flags.Flag.ANSWERED, true);
                        // setMessageFlag needs the network again and throws BusinessException on
                        // failure. The generic catch below turns that into PENDING_TO_SAVE.
                        setMessageFlag(account.email, originalMessage.getFolder().getName(), originalUid, Flags.Flag.ANSWERED, true);
                    }
                    else {
                        sentMessage.setFlags(new Flags("$forwarded"),true);
                        setMessageFlag(account.email, originalMessage.getFolder().getName(), originalUid, Flags.Flag.USER, true);
                    }

                    // The flags are set on the in-memory copy before it is appended to the sent
                    // folder found by type.
                    ImapConnection.getInstance(accountEmail, password, accountConfig).appendMessage(folderBO.getFolderByType(account.email, FolderType.SENT).name, sentMessage);
                }

                if (sentMessage != null) {
                    // Removal uses the queued row's random uid in the same outbox folder literal
                    // that queueMessage writes to.
                    removeMessage(accountEmail, "Caixa de sa\u00edda", messageData.uid, context);
                }
            }
            catch (ImapException ie){
                String errorMessage = "Error store reply message on sent items: " + ie.getMessage();
                updateSentState(messageData, SendState.PENDING_TO_SAVE);
                throw ExceptionMapper.fromImapException(errorMessage, ie);
            }
            catch (Exception ie){
                String errorMessage = "Generic error occurred when store reply message on sent items: " + ie.getMessage();
                ie.printStackTrace();
                updateSentState(messageData, SendState.PENDING_TO_SAVE);
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
            }
        }
    }


    /**
     * Moves a set of messages by its messageUIDs and the source account and
     * folder.
     *
     * @param senderEmail  Email address that moved the message.
     * @param sourceFolder Folder which the message will be extracted.
     * @param targetFolder Destination folder.
     * @param messagesUids A collection of message UID.
     * @throws BusinessException If it cannot get the source account, no network available,
     *                           cannot get user configuration, decrypt user password, get an
     *                           IMAP connection or delete the message from the source
     *                           folder and then its local database too.
     */
    private static void moveMessages(final String senderEmail, final String sourceFolder,
                                     String targetFolder, List<Long> messagesUids) throws BusinessException {

        // Each uid repeats the account, network and password steps. The loop stops at the first
        // failure, and earlier uids stay moved on the server and removed locally.
        if (messagesUids != null) {
            for (Long messageUid : messagesUids) {
                long uid = messageUid;

                Context context = MessageManager.getApplicationContext();
                User account = MessageManager.getAccount(senderEmail);

                if (NetworkUtils.isNetworkAvailable(context)) {

                    Draft accountConfig = account.getConfig();

                    if (accountConfig != null) {
                        try {
                            String password = AesCrypto.decrypt(account.password);
                            ImapConnection.getInstance(senderEmail, password, accountConfig)
                                    .moveMessage(sourceFolder, targetFolder, uid);

                            // Only the source copy is removed locally; no row is created here for
                            // the target folder.
                            removeMessage(senderEmail, sourceFolder, uid, context);

                        } catch (CryptographyException e) {
                            String error = "Error when decrypt password: " + e.getMessage();
                            throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                        } catch (ImapException ie) {
                            throw ExceptionMapper.fromImapException("Error moving message from folder: " + ie.getMessage(), ie);
                        } catch (Exception e) {
                            String error = "Generic error occurred when move message from folder: " + e.getMessage();
                            e.printStackTrace();
                            throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                        }
                    } else {
                        String error = "Error getting user configuration: " + senderEmail;
                        throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                    }
                } else {
                    throw new BusinessException("unable to move message: no network available.",
                            BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
                }
            }
        }
    }

    /**
     * Moves a single message by its messageUID and the source account and
     * folder.
     *
     * @param senderEmail  Email address that moved the message.
     * @param sourceFolder Folder which the message will be extracted.
     * @param targetFolder Destination folder.
     * @param messageUid   The message UID.
     * @throws BusinessException If it cannot get the source account, no network available,
     *                           cannot get user configuration, decrypt user password, get an
     *                           IMAP connection or delete the message from the source
     *                           folder and then its local database too.
     */
    private static void moveMessage(final String senderEmail, final String sourceFolder,
                                    String targetFolder, long messageUid) throws BusinessException {

        // Single-uid form of moveMessages with the same order: server move first, then local
        // removal from the source folder.
        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(senderEmail);

        if (NetworkUtils.isNetworkAvailable(context)) {

            Draft accountConfig = account.getConfig();

            if (accountConfig != null) {
                try {
                    String password = AesCrypto.decrypt(account.password);
                    ImapConnection.getInstance(senderEmail, password, accountConfig)
                            .moveMessage(sourceFolder, targetFolder, messageUid);

                    removeMessage(senderEmail, sourceFolder, messageUid, context);

                } catch (CryptographyException e) {
                    String error = "Error when decrypt password: " + e.getMessage();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                } catch (ImapException ie) {
                    throw ExceptionMapper.fromImapException("Error moving message from folder: " + ie.getMessage(), ie);
                } catch (Exception e) {
                    String error = "Generic error occurred when move message from folder: " + e.getMessage();
                    e.printStackTrace();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
                }
            } else {
                String error = "Error getting user configuration: " + senderEmail;
                throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR);
            }
        } else {
            throw new BusinessException("unable to move message: no network available.",
                    BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }
    }


    /**
     * Queues a new message and starts the Outbox Service.
     *
     * @param localId        The database id of the message, or a negative value for a new one.
     * @param accountEmail   The email of the source account.
     * @param recipient      The recipient of the message.
     * @param recipientCc    CC recipient of the message.
     * @param recipientBcc   BCC recipient of the message.
     * @param subject        Value stored as the message subject.
     * @param messageContent The content of the message (HTML Format).
     * @param newAttachments A list of {@link Attachment} if any.
     * @throws BusinessException If it cannot get the original message or persist the
     *                           message on local storage.
     */
    private static void queueNewMessage(long localId, String accountEmail, String recipient,
                                        String recipientCc, String recipientBcc,
                                        String subject, String messageContent, List<Attachment> newAttachments)
            throws BusinessException {

        // Null originalUid, folder name and isReply make queueMessage skip the original lookup, so
        // sendOutboxMessage later sends the row through sendMessageNow.
        queueMessage(localId, accountEmail, recipient, recipientCc, recipientBcc, subject,
                messageContent, newAttachments, null, null, null);
    }

    /**
     * Builds the outbox row, links attachments to it and starts OutboxService. The row is the
     * hand-off to sendOutboxMessage, which reads the sender, recipients, subject, content and the
     * reply or forward markers set here.
     */
    public static void queueMessage(long localId, String accountEmail, String recipient,
                                    String recipientCc, String recipientBcc,
                                    String subject, String messageContent, List<Attachment> newAttachments,
                                    Long originalUid, String originalFolderName, Boolean isReply)
            throws BusinessException {

        Context context = MessageManager.getApplicationContext();

        // Each recipient string is handed to ContactManager.saveContacts before the message is
        // built.
        ContactManager.saveContacts(recipient);
        ContactManager.saveContacts(recipientCc);
        ContactManager.saveContacts(recipientBcc);

        // A non-negative localId reuses that row id, so insertOrReplace overwrites the earlier
        // queued version. A negative one leaves the id null and a new row is inserted.
        Message2 message = new Message2((localId >= 0) ? Long.valueOf(localId) : null);
        // The outbox entry gets a random uid from the UUID's high bits and a random messageId
        // string, because no server UID exists yet.
        Long randomUid = UUID.randomUUID().getMostSignificantBits();
        String virtualUid = UUID.randomUUID().toString();

        // A null or empty list gives noAttach true, and hasAttachments becomes false.
        boolean noAttach = newAttachments == null || newAttachments.isEmpty();

        message.uid = randomUid;
        message.messageId = virtualUid;
        message.recipient = recipient;
        message.sender = accountEmail;
        message.cc = recipientCc;
        message.bcc = recipientBcc;
        message.subject = subject;
        // digest holds the digest of the content (see computeDigest).
        message.digest = computeDigest(messageContent);

        // hasAttachments records whether the message has attachments.
        message.hasAttachments = !noAttach;
        message.forwarded = false;
        message.answered = false;
        message.read = true;
        message.flagged = false;

        // The date is the moment of queuing, not of sending.
        message.date = new Date(System.currentTimeMillis());


        // isReply null means a new message. Otherwise originalUid must be non-null because it is
        // unboxed, and the original must be stored, or getStoredMessage throws before any row is
        // written.
        if(isReply != null){
            Message2 originalMessage = getStoredMessage(accountEmail, originalFolderName, originalUid.longValue()).message;

            if(isReply) {
                originalMessage.answered = true;
                // replyMessageUid and forwardMessageUid are the markers that sendOutboxMessage uses
                // to pick reply or forward.
                message.replyMessageUid = originalUid; //replyMessageUid stores the original message id
            }
            else {
                originalMessage.forwarded = true;
                message.forwardMessageUid = originalUid; //forwardMessageUid stores the original message id
            }

            // The original's local state (answered for reply, forwarded for forward) is saved
            // before the outbox entry is created.
            saveMessageToDatabase(accountEmail, originalFolderName, originalMessage, null, context);
        }

        // sendReplyOrForward and sendAndStore read this to find the original again; it is null for
        // a new message.
        message.originalFolderName = originalFolderName; //the original folder name

        message.sendState = SendState.PENDING_TO_SEND.code; //set as pending to send state

        // saveLocalMessage returns -1 when the account has no local folder with this literal name,
        // and the attachment loop below is skipped on -1.
        long localMessageId = saveLocalMessage(accountEmail, "Caixa de sa\u00edda", message,
                new MessageContent(null, messageContent), context);

        //remove previous attachments from database
        DaoManager daoManager = DaoManager.getInstance(context);
        AttachmentRepository attachmentQuery = daoManager.getAttachmentRepository();
        daoManager.daoSession.getAttachmentDao().deleteInTx(attachmentQuery.findByMessageId(message.id.longValue()));

        if (localMessageId != -1 && newAttachments != null && !newAttachments.isEmpty()) {

            AttachmentManager attachmentManager = new AttachmentManager();
            for (Attachment attachment : newAttachments) {
                // Only attachments without a messageUid are stored. A missing attachmentId is replaced by a
                // random UUID string.
                if(attachment.messageUid == null)
                {
                    if(attachment.attachmentId == null)
                        attachment.attachmentId = UUID.randomUUID().toString(); //get unique id

                    // Attachments are linked to the returned row id. Those carrying a messageUid
                    // are skipped by the check above and are not stored again.
                    attachment.messageId = localMessageId;
                    AttachmentManager.storeAttachment(attachment, context);
                }
            }
        }

        // The service is started only after the row and its attachments are stored.
        context.startService(new Intent(context, OutboxService.class));
    }

    /**
     * Searches for a list of messages using the query text.
     *
     * @param accountEmail   The source account email.
     * @param folderName     The source folder name.
     * @param searchCriteria Search criteria.
     * @return A list of messages that matches the search criteria.
     * @throws BusinessException If it cannot get the source account, network is down, decrypt
     *                           user password, search messages on the IMAP server or persist
     *                           data on database.
     */
    public static List<Message2> searchMessages(String accountEmail, String folderName, String searchCriteria)
            throws BusinessException {

        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(accountEmail);
        List<Message2> messages;

        if (NetworkUtils.isNetworkAvailable(context)) {

            Draft accountConfig = account.getConfig();

            if (accountConfig != null) {
                try {
                    String password = AesCrypto.decrypt(account.password);
                    ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);

                    // The search runs on the server; the local store is not consulted for matches.
                    messages = imapConnection.searchOnFolder(folderName, searchCriteria);

                    if (messages != null && !messages.isEmpty()) {
                        for (Message2 localMessage : messages) {
                            // Each hit is saved without content. saveMessageToDatabase also sets
                            // its folderId and, for a known uid, its local id, so the returned
                            // objects carry local ids.
                            saveMessageToDatabase(accountEmail, folderName, localMessage, null, context);

                            // The stored copy is read back for each hit and the result is
                            // discarded, but a failed read aborts the search with an error.
                            getStoredMessage(accountEmail, folderName, localMessage.uid.longValue());
                        }
                    }

                } catch (CryptographyException e) {
                    String error = "Error when decrypt password: " + e.getMessage();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);
                } catch (ImapException ie) {
                    String errorMessage = "Error searching message from folder: " + ie.getMessage();
                    throw ExceptionMapper.fromImapException(errorMessage, ie);
                } catch (Exception e) {
                    String errorMessage = "Generic error occurred when delete message from folder: " + e.getMessage();
                    e.printStackTrace();
                    throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);
                }
            } else {
                String error = "Error getting user configuration: " + accountEmail;
                throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);
            }
        } else {
            String errorMessage = "Unable to search for message: no network available.";
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }
        return messages;
    }

    /**
     * Searches the stored messages of a folder whose recipients, sender, CC or subject
     * match the query text.
     *
     * @param accountEmail   The source account email.
     * @param folderName     The source folder name.
     * @param searchCriteria Search criteria.
     * @return A list of messages that matches the search criteria, ordered by date.
     * @throws BusinessException If the messages cannot be searched on the database.
     */
    public static List<Message2> searchMessagesByText(String accountEmail, String folderName, String searchCriteria)
            throws BusinessException {

        List<Message2> messages = null;
        try {
            Context context = MessageManager.getApplicationContext();

            DaoManager daoManager = DaoManager.getInstance(context);
            FolderRepository folderQuery = daoManager.getFolderRepository();

            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);
            // Unknown folders and the outbox folder literal return null rather than an empty list.
            if (localFolder == null || localFolder.name.equals("Caixa de sa\u00edda")) return messages;

            MessageQuery messageQuery = daoManager.getMessageRepository();
            Long id = localFolder.id;

            if (!TextUtils.isEmpty(searchCriteria)) {
                // Wraps the trimmed text for LIKE, so '  ana ' becomes '%ana%' and matches the
                // text anywhere in a field. Empty text is used without wrapping.
                searchCriteria = String.format("%%%s%%", searchCriteria.trim());
            }

            // One OR condition over ToNames, SenderName, CarbonCopyNames and Subject; greenDAO's
            // or takes two conditions plus an array for the rest.
            de.greenrobot.dao.query.WhereCondition searchCondition = messageQuery.messageDao.queryBuilder()
                    .or(MessageDao.Properties.ToNames.like(searchCriteria), MessageDao.Properties.SenderName.like(searchCriteria),
                            new de.greenrobot.dao.query.WhereCondition[]{MessageDao.Properties.CarbonCopyNames.like(searchCriteria),
                                    MessageDao.Properties.Subject.like(searchCriteria)});

            // The OR block is combined with the folder filter by AND, and rows come back newest
            // date first.
            messages = messageQuery.messageDao.queryBuilder()
                    .where(searchCondition, new de.greenrobot.dao.query.WhereCondition[]{MessageDao.Properties.FolderReference.in(new Object[]{id})})
                    .orderDesc(MessageDao.Properties.Date).build().list();

        } catch (Exception ex) {
            String errorMessage = "Error searching text from database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }
        return messages;
    }

    public static List<Message2> getMessagesByIds(List<Long> messageIds)
            throws BusinessException {

        List<Message2> messages = null;
        new StringBuilder()
                .append("searchMessagesOnDatabaseByIds:: ")
                .append("get ids from db: ").append(messageIds.size());

        try {
            Context context = MessageManager.getApplicationContext();

            DaoManager daoManager = DaoManager.getInstance(context);
            MessageQuery messageQuery = daoManager.getMessageRepository();

            // IN query by primary key. Ids with no row are left out and no order is requested, so
            // results need not follow the order of messageIds.
            messages = messageQuery.messageDao.queryBuilder()
                    .where(MessageDao.Properties.Id.in(messageIds)).build().list();

        } catch (Exception ex) {
            String errorMessage = "Error searching text from database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }

        return messages;
    }

    @SneakyThrows
    private static int getRemoteMessageCount(String accountEmail, String folderName) {
        new StringBuilder("getMessageCount::")
                .append(" account: ").append(accountEmail)
                .append(" folder: ").append(folderName);

        int messageCount = 0;
        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(accountEmail);

        if (NetworkUtils.isNetworkAvailable(context)) {

            Draft accountConfig = account.getConfig();

            if (accountConfig != null) {
                try {
                    String password = AesCrypto.decrypt(account.password);
                    messageCount = fetchMessageCount(accountEmail, password, accountConfig, folderName);

                } catch (CryptographyException e) {
                    String error = "Error when decrypt password: " + e.getMessage();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
                } catch (BusinessException be) {
                    throw be;
                } catch (Exception e) {
                    String error = "Generic error occurred when getting message count from folder: " + e.getMessage();
                    e.printStackTrace();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
                }
            } else {
                String error = "Error getting user configuration: " + accountEmail;
                throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
            }
        } else {
            String error = "Unable to get message count: no network available.";
            throw new BusinessException(error, BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }

        // 0 is returned when getInstance yields no connection, and getMessagePage treats that like
        // an empty folder.
        return messageCount;
    }

    /**
     * Passes each argument to ContactManager.saveContacts, the same call queueMessage uses on
     * recipient lists.
     */
    private static void validateFolderArguments(String accountEmail, String folderName, String messageContent) {
        ContactManager.saveContacts(accountEmail);
        ContactManager.saveContacts(folderName);
        ContactManager.saveContacts(messageContent);
    }

    /**
     * Merges fetched messages into one folder without deleting anything. Matched uids update the
     * stored row and the rest are inserted, all through one insertOrReplaceInTx.
     */
    private static void saveMessagesToDatabase(String accountEmail, String folderName, List<Message2> messageData,
                                               Context context) throws BusinessException {
        try {

            DaoManager daoManager = DaoManager.getInstance(context);
            MessageDao messageDao = daoManager.daoSession.getMessageDao();
            MessageQuery messageQuery = daoManager.getMessageRepository();

            FolderRepository folderQuery = daoManager.getFolderRepository();

            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);

            List<Message2> messagesToSave = new ArrayList<>();

            // Stored messages are indexed by uid, so that fetched messages update the stored
            // rows instead of adding new ones. If the folder is unknown, localFolder.id fails here
            // before the null check below.
            List<Message2> storedMessages = messageQuery.findMessagesNotPendingToSave(localFolder.id);
            HashMap<Long, Message2> storedByUid = new HashMap<>();
            for (Message2 message : storedMessages) {
                storedByUid.put(message.uid, message);
            }

            // A null or empty list leaves messagesToSave empty, and nothing is written.
            if (messageData != null && !messageData.isEmpty() && localFolder != null) {
                for (Message2 message : messageData) {

                    Message2 existing = storedByUid.get(message.uid);

                    Message2 newMessage;

                    // Only fields that come from the server are copied onto the stored row. Its
                    // id, folderId, contentId and digest are kept, so the replace preserves the
                    // link to downloaded content.
                    if (existing != null) {
                        newMessage = existing;
                        // A null read from the server is stored as false.
                        newMessage.read = message.read != null ? message.read.booleanValue() : false;
                        newMessage.messageId = message.messageId;
                        newMessage.messageSeq = message.messageSeq;
                        newMessage.uid = message.uid;
                        newMessage.flagged = message.flagged;
                        newMessage.hasAttachments = message.hasAttachments;
                        newMessage.date = message.date;
                        newMessage.answered = message.answered;
                        newMessage.forwarded = message.forwarded;
                        newMessage.sender = message.sender;
                        newMessage.subject = message.subject;

                        messagesToSave.add(newMessage);
                    } else {
                        // A new uid is stored as the fetched object, tied to this folder.
                        newMessage = message;
                        newMessage.folderId = localFolder.id;
                        messagesToSave.add(newMessage);
                    }
                }
            }

            if (!messagesToSave.isEmpty()) {
                // Example: stored uids 10 and 11 with fetched 11 and 12 write an updated 11 and a
                // new 12, and 10 stays as it was.
                messageDao.insertOrReplaceInTx(messagesToSave);

                new StringBuilder("saveOrUpdateMessageList:: Inserted/Updated ").append(messagesToSave.size()).append(" messages from database");
            }

        } catch (Exception ex) {
            String errorMessage = "Error storing folder on database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }

    /**
     * Like saveMessagesToDatabase, but stored rows whose uid is absent from the fetch are deleted
     * afterwards. notified is copied from the fetched message for known uids and taken from
     * fetchOld for new ones.
     */
    private static void saveMessagesAndRemoveOld(String accountEmail, String folderName, List<Message2> messageData,
                                               Context context, boolean fetchOld) throws BusinessException {
        try {

            DaoManager daoManager = DaoManager.getInstance(context);
            MessageDao messageDao = daoManager.daoSession.getMessageDao();
            MessageQuery messageQuery = daoManager.getMessageRepository();

            FolderRepository folderQuery = daoManager.getFolderRepository();

            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);

            List<Message2> messagesToSave = new ArrayList<>();

            // This list has two roles: a uid index for updates, and after removeAll the set of
            // rows to delete.
            List<Message2> storedMessages = messageQuery.findMessagesNotPendingToSave(localFolder.id);
            HashMap<Long, Message2> storedByUid = new HashMap<>();
            for (Message2 message : storedMessages) {
                storedByUid.put(message.uid, message);
            }

            if (messageData != null && !messageData.isEmpty() && localFolder != null) {
                for (Message2 message : messageData) {

                    Message2 existing = storedByUid.get(message.uid);

                    Message2 newMessage;

                    if (existing != null) {
                        newMessage = existing;
                        newMessage.read = message.read != null ? message.read.booleanValue() : false;
                        newMessage.messageId = message.messageId;
                        newMessage.messageSeq = message.messageSeq;
                        newMessage.uid = message.uid;
                        newMessage.flagged = message.flagged;
                        newMessage.hasAttachments = message.hasAttachments;
                        newMessage.date = message.date;
                        newMessage.answered = message.answered;
                        newMessage.forwarded = message.forwarded;
                        newMessage.sender = message.sender;
                        newMessage.subject = message.subject;
                        // Unlike saveMessagesToDatabase, an existing row's notified value is
                        // overwritten with the fetched one.
                        newMessage.notified = message.notified;

                        messagesToSave.add(newMessage);
                    } else {
                        newMessage = message;
                        newMessage.folderId = localFolder.id;
                        // Newly seen messages record the fetchOld argument in notified.
                        newMessage.notified = fetchOld;
                        messagesToSave.add(newMessage);
                    }
                }

                // Matched rows are the same objects as in storedMessages, so removeAll drops them
                // and leaves only the uids that were not fetched.
                storedMessages.removeAll(messagesToSave);//messages to be removed
            }

            if (!messagesToSave.isEmpty()) {
                messageDao.insertOrReplaceInTx(messagesToSave);

                new StringBuilder("saveOrUpdateMessageListRemoveOld:: Inserted/Updated ").append(messagesToSave.size()).append(" messages from database");
            }


            // This also runs when messageData was null or empty. storedMessages was then never
            // reduced, so every row from findMessagesNotPendingToSave for the folder is removed,
            // as when getMessagePage syncs an empty remote folder.
            removeMessages(storedMessages, context);//remove old messages

            new StringBuilder("saveOrUpdateMessageListRemoveOld:: Removed ").append(storedMessages.size()).append(" messages from database");


        } catch (Exception ex) {
            String errorMessage = "Error storing folder on database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }

    /**
     * Stores one message in the named folder; an unknown folder makes this a no-op. An existing
     * row with the same uid keeps its id and digest, and keeps its read value when the new
     * one is null.
     */
    private static void saveMessageToDatabase(String accountEmail, String folderName, Message2 messageData,
                                              MessageContent messageContent, Context context) throws BusinessException {
        new StringBuilder("saveOrUpdateMessage:: message: ")
                .append(messageData.subject).append(" :: read").append(messageData.read);

        try {

            DaoManager daoManager = DaoManager.getInstance(context);
            FolderRepository folderQuery = daoManager.getFolderRepository();
            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);

            if (localFolder != null) {

                // folderId is set on the caller's object, which is also the object that gets
                // written.
                messageData.folderId = localFolder.id;
                MessageDao messageDao = daoManager.daoSession.getMessageDao();
                MessageQuery messageQuery = daoManager.getMessageRepository();

                // The uid is unboxed, so a message with a null uid fails here and is reported as
                // MAIL_FOLDER_ERROR.
                Message2 existing = messageQuery.findMessageByUid(localFolder.id, messageData.uid.longValue());

                if (existing != null) {
                    messageData.digest = existing.digest;
                    messageData.id = existing.id;
                    messageData.read = messageData.read != null ? messageData.read : existing.read;
                }

                // When content is given, it is stored first so that its id can be linked, and the
                // digest is recomputed from it.
                if (messageContent != null) {
                    // The content id is read after storing, so the row points at the content just
                    // written.
                    MessageContentStore.storeMessageContent(messageContent, context);

                    messageData.contentId = messageContent.id;
                    messageData.digest = computeDigest(messageContent.content);
                }

                // With an id copied from a matching row, insertOrReplace overwrites that row.
                // Without a match the id stays as given, and a null id inserts a new row.
                messageDao.insertOrReplace(messageData);

            }

        } catch (Exception ex) {
            String errorMessage = "Error storing message on database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }

    /**
     * Stores a locally created message, such as the outbox row, together with its content. It
     * returns the row id from insertOrReplace, or -1 when the folder is unknown.
     */
    public static long saveLocalMessage(String accountEmail, String folderName, Message2 messageData,
                                        MessageContent messageContent, Context context) throws BusinessException {
        new StringBuilder("saveOrUpdateLocalMessage:: message: ")
                .append(messageData.subject).append(":: to: ").append(messageData.recipient);

        long messageId = -1;

        try {

            DaoManager daoManager = DaoManager.getInstance(context);
            FolderRepository folderQuery = daoManager.getFolderRepository();
            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);

            if (localFolder != null) {

                messageData.folderId = localFolder.id;
                MessageDao messageDao = daoManager.daoSession.getMessageDao();
                MessageQuery messageQuery = daoManager.getMessageRepository();

                // An existing row is looked up by id within the same folder. A matching row keeps
                // its digest and, for a null read, its read value.
                if (messageData.id != null) {
                    long folderId = localFolder.id;
                    long storedId = messageData.id;
                    Message2 existing = null;

                    // look for the message with the same id in the same folder
                    if (messageQuery.messageDao != null) {
                        List<Message2> list = messageQuery.messageDao.queryBuilder()
                                .where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)),
                                        new de.greenrobot.dao.query.WhereCondition[]{MessageDao.Properties.Id.eq(Long.valueOf(storedId))}).build()
                                .list();
                        if (list != null && !list.isEmpty()) {
                            existing = list.get(0);
                        }
                    }

                    if (existing != null) {
                        messageData.digest = existing.digest;
                        messageData.id = existing.id;
                        messageData.read = messageData.read != null ? messageData.read : existing.read;
                    }
                }

                // Content is required here. A null messageContent fails at this call or when its
                // id is read, and is reported as MAIL_FOLDER_ERROR.
                MessageContentStore.storeMessageContent(messageContent, context);

                messageData.contentId = messageContent.id;
                // The digest is recomputed from the new content, replacing the one copied from the
                // existing row above.
                messageData.digest = computeDigest(messageContent.content);

                messageId = messageDao.insertOrReplace(messageData);

            }

        } catch (Exception ex) {
            String errorMessage = "Error storing message on database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }

        return messageId;
    }

    /**
     * The send state is stored in sendState as the SendState code. The whole entity is rewritten
     * with insertOrReplace.
     */
    public static void updateSentState(Message2 messageData, SendState newState) throws BusinessException {

        new StringBuilder("updateMessageSentState:: message: ")
                .append(messageData.subject).append(":: old state: ").append(messageData.sendState).append(" new state: ").append(newState);

        try {
            Context context = MessageManager.getApplicationContext();
            DaoManager daoManager = DaoManager.getInstance(context);
            MessageDao messageDao = daoManager.daoSession.getMessageDao();

            messageData.sendState = newState.code;

            // Writes every field of messageData, not only sendState, so other in-memory changes on
            // the object are saved too.
            messageDao.insertOrReplace(messageData);

        } catch (Exception ex) {
            String errorMessage = "Error updating message state: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Deletes the given rows together with their content rows, attachment rows and local
     * attachment files. A null or empty list does nothing.
     */
    public static void removeMessages(List<Message2> messages, Context context) throws BusinessException {
        if (messages != null && !messages.isEmpty()) {
            new StringBuilder("removeMessageList:: remove count: ").append(messages.size());

            try {

                DaoManager daoManager = DaoManager.getInstance(context);
                MessageDao messageDao = daoManager.daoSession.getMessageDao();
                AttachmentRepository attachmentQuery = daoManager.getAttachmentRepository();
                MessageContentRepository messageContentQuery = daoManager.getMessageContentRepository();

                AttachmentDao attachmentDao = daoManager.daoSession.getAttachmentDao();
                MessageContentDao messageContentDao = daoManager.daoSession.getMessageContentDao();

                for (Message2 message : messages) {
                    try {
                        // Failures during one message's cleanup are swallowed, so one bad message
                        // stops neither the others nor the final delete.
                        if (message.contentId != null) {
                            messageContentDao.deleteByKey(message.contentId);
                        }
                        List<Attachment> toDeleteAttachments = attachmentQuery.findByMessageId(message.id);

                        for (Attachment attachment : toDeleteAttachments) {
                            // Only files whose path starts with Environment.getDataDirectory(),
                            // /data on Android, are deleted. Attachments that point elsewhere keep
                            // their files while their rows are still removed.
                            if (attachment.filePath != null && attachment.filePath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                                File attachmentFile = new File(attachment.filePath, "");
                                attachmentFile.delete();
                            }
                        }
                        attachmentDao.deleteInTx(toDeleteAttachments);

                    } catch (Exception e) {
                        new StringBuilder("Error removing messages from database: ").append(e.getMessage());
                    }

                }
                // The message rows are deleted in one transaction after all per-message cleanup.
                messageDao.deleteInTx(messages);

            } catch (Exception ex) {
                String errorMessage = "Error removing messages from database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
            }

            new StringBuilder("removeMessageList:: messages removed with success: ").append(messages.size());
        }
    }

    /**
     * Deletes one stored message by folder name and uid, along with its attachment files under the
     * data directory, its attachment rows and its content row. An unknown folder or uid throws
     * inside the try and becomes MAIL_FOLDER_ERROR.
     */
    public static void removeMessage(String accountEmail, String folderName, long messageUid, Context context)
            throws BusinessException {
        try {

            DaoManager daoManager = DaoManager.getInstance(context);
            MessageDao messageDao = daoManager.daoSession.getMessageDao();
            FolderRepository folderQuery = daoManager.getFolderRepository();
            MessageQuery messageQuery = daoManager.getMessageRepository();
            AttachmentRepository attachmentQuery = daoManager.getAttachmentRepository();

            AttachmentDao attachmentDao = daoManager.daoSession.getAttachmentDao();
            MessageContentDao messageContentDao = daoManager.daoSession.getMessageContentDao();

            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);
            Message2 messageToDelete = messageQuery.findMessageByUid(localFolder.id, messageUid);

            List<Attachment> toDeleteAttachments = attachmentQuery.findByMessageId(messageToDelete.id);

            for (Attachment attachment : toDeleteAttachments) {
                if (attachment.filePath != null && attachment.filePath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                    File attachmentFile = new File(attachment.filePath);
                    // A failed file delete is not reported, and the attachment row is removed
                    // regardless.
                    boolean deleted = attachmentFile.delete();
                    if (deleted) {
                        new StringBuilder("File deleted: ").append(attachmentFile.getAbsolutePath());
                    }
                }
            }
            attachmentDao.deleteInTx(toDeleteAttachments);

            if (messageToDelete.contentId != null) {
                messageContentDao.deleteByKey(messageToDelete.contentId);
            }
            messageDao.delete(messageToDelete);

        } catch (Exception ex) {
            String errorMessage = "Error removing messages from database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }

    /**
     * Deletes every stored message that findMessagesOrderedBySentState returns for the folder, one
     * at a time with its files, attachments and content. A failure partway leaves the earlier
     * messages deleted.
     */
    private static void removeAllMessagesFromFolder(String accountEmail, String folderName, Context context) throws BusinessException {
        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            MessageDao messageDao = daoManager.daoSession.getMessageDao();
            FolderRepository folderQuery = daoManager.getFolderRepository();

            MessageQuery messageQuery = daoManager.getMessageRepository();
            AttachmentRepository attachmentQuery = daoManager.getAttachmentRepository();

            AttachmentDao attachmentDao = daoManager.daoSession.getAttachmentDao();
            MessageContentDao messageContentDao = daoManager.daoSession.getMessageContentDao();

            Folder2 localFolder = folderQuery.findByNameAndAccount(accountEmail, folderName);
            List<Message2> messagesToDelete = messageQuery.findMessagesOrderedBySentState(localFolder.id);

            for (Message2 message : messagesToDelete) {

                List<Attachment> toDeleteAttachments = attachmentQuery.findByMessageId(message.id);

                for (Attachment attachment : toDeleteAttachments) {
                    if (attachment.filePath != null && attachment.filePath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                        File attachmentFile = new File(attachment.filePath, "");
                        attachmentFile.delete();
                    }
                }

                attachmentDao.deleteInTx(toDeleteAttachments);
                if (message.contentId != null) {
                    messageContentDao.deleteByKey(message.contentId);
                }
                messageDao.delete(message);
            }

        } catch (Exception ex) {
            String errorMessage = "Error removing messages from database: " + ex.getMessage();
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }


    /**
     * Static methods obtain their Context here from the EmailApplication singleton. A null context
     * becomes MAIL_MESSAGE_ERROR instead of a later NullPointerException.
     */
    public static Context getApplicationContext() throws BusinessException {
        Context context = EmailApplication.getInstance().getApplicationContext();

        if (context == null) {
            String errorMessage = "invalid application context";
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }
        return context;
    }

    /**
     * Validates the email before the lookup. Null, empty and unknown accounts all fail with
     * MAIL_MESSAGE_ERROR, so callers use the returned User without null checks.
     */
    public static User getAccount(String accountEmail) throws BusinessException {

        if (accountEmail == null || accountEmail.isEmpty()) {
            String errorMessage = "invalid email account";
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }

        UserBusiness userBiz = new UserBusiness();

        User account = userBiz.getUserByEmail(accountEmail);

        if (account == null) {
            String errorMessage = "Error getting user: " + accountEmail;
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }
        return account;
    }

    /**
     * Turns HTML content into a short encrypted preview: decrypt when possible, strip tags with
     * Jsoup, cut to 80 characters, trim, then encrypt.
     */
    private static String computeDigest(String messageDigest) {
        try {
            // Content that cannot be decrypted is kept as given and processed as plain text.
            messageDigest = AesCrypto.decrypt(messageDigest);
        } catch (CryptographyException e) {
        }

        try {
            if (messageDigest == null || messageDigest.isEmpty()) {
                messageDigest = "";
            } else {
                // Jsoup's text() drops the markup, so '<p>Hello <b>world</b></p>' becomes 'Hello
                // world'.
                messageDigest = Jsoup.parse(messageDigest).text();

                // A 200-character text keeps its first 80 characters. Trimming happens after the
                // cut, so the stored preview can be shorter than 80.
                if (messageDigest != null && messageDigest.length() > 80)
                    messageDigest = messageDigest.substring(0, 80);
            }
        } catch (Exception ex) {
            new StringBuilder("Error getting message digest: ").append(ex.getMessage());
            messageDigest = "";
        }

        try {
            // If encryption fails, the untrimmed plain text is returned, because the assignment
            // never happens.
            messageDigest = AesCrypto.encrypt(messageDigest.trim());
        } catch (CryptographyException e) {
        }
        return messageDigest;
    }


    /**
     * Persists the attachments of a downloaded message.
     *
     * @param bundle The {@link MailboxBundle} holding the message and its attachments.
     * @throws BusinessException If the Data Access Object cannot persist on the underlying
     *                           database.
     */
    private static void saveAttachments(MailboxBundle bundle) throws BusinessException {

        List<Attachment> attachments = bundle.attachments;
        Message2 message = bundle.message;
        Context context = MessageManager.getApplicationContext();

        if (attachments != null) {
            try {
                // message.id must already be set. downloadMessage saves the message before calling
                // this, and that sets the id.
                for (Attachment attachment : attachments) {
                    attachment.messageId = message.id;
                }

                DaoManager daoManager = DaoManager.getInstance(context);
                // insertOrReplaceInTx writes all attachments in one transaction, and rows with an
                // existing id are replaced.
                daoManager.daoSession.getAttachmentDao().insertOrReplaceInTx(attachments);

            } catch (Exception ex) {
                String errorMessage = "Error storing message on database: " + ex.getMessage();
                throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
            }
        }
    }

    private static List<Message2> fetchMessageRange (String accountEmail, String password, Draft accountConfig,
                                                      String folderName, int initialSeq, int finalSeq) throws BusinessException {

        List<Message2> messageList = null;
        try {
            ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);
            // Returns null, not an empty list, when there is no connection or either bound is 0;
            // both save methods accept null.
            if (imapConnection != null && initialSeq != 0 && finalSeq != 0) {

                messageList = imapConnection.getMessageList(folderName, initialSeq, finalSeq);

            }
        } catch (ImapException ie) {
            String error = "Error getting messages from folder: " + folderName + ": " + ie.getMessage();
            throw ExceptionMapper.fromImapException(error, ie);
        }
        return messageList;
    }

    /**
     * Gets a {@link ImapConnection} and retrieve a single message using it.
     *
     * @param accountEmail  The account email,
     * @param password      The password of the user.
     * @param accountConfig The user configuration structure.
     * @param folderName    The target folder name.
     * @param messageUid    UID of the desired message.
     * @return A {@link MailboxBundle} with the message, or null if no connection is available.
     * @throws BusinessException If it cannot retrieve or get the message from IMAP.
     */
    private static MailboxBundle fetchMessage(String accountEmail, String password, Draft accountConfig,
                                              String folderName, long messageUid) throws BusinessException {


        MailboxBundle messageObject = null;
        ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);

        if (imapConnection != null) {
            try {

                messageObject = imapConnection.getMessage(folderName, messageUid);

            } catch (ImapException ie) {
                String error = "Error getting user folder: " + accountEmail + ": " + ie.getMessage();
                // reportAuthFailure receives the raw ImapException before it is mapped to a
                // BusinessException and rethrown.
                imapConnection.reportAuthFailure(ie, error, "", "getMessageFromImap");
                BusinessException businessException = ExceptionMapper.fromImapException(error, ie);
                throw businessException;
            }
        }
        return messageObject;
    }

    private static int fetchMessageCount(String accountEmail, String password, Draft accountConfig, String folderName)
            throws BusinessException {

        int msgCount = 0;

        try {

            ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);

            if (imapConnection != null) {
                // With no connection the count stays 0 and no error is raised.
                msgCount = imapConnection.getMessageCount(folderName);
            }

        } catch (ImapException ie) {
            String error = "Error getting folder message count: " + accountEmail + ": " + ie.getMessage();
            throw ExceptionMapper.fromImapException(error, ie);
        }

        return msgCount;
    }

    /**
     * Sets one flag on one message over a direct folder session and retries on failure. USER is
     * stored as the $forwarded keyword.
     */
    private static void setFlagOnServer(String accountEmail, String password, Draft accountConfig,
                                        String folderName, long messageUid, Flags.Flag flag, boolean value)
            throws BusinessException {
        try {
            int count = 0;
            ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);
            if (imapConnection != null) {

                // With maxRetries 3, a failure on attempt 1 or 2 continues and a failure on
                // attempt 3 throws, so at most three attempts run when each fails. Success on any
                // attempt breaks out of the loop.
                while (count <= ImapConnection.maxRetries) {
                    count++;

                    try {
                        // Reconnects before an attempt when the session has dropped.
                        if (!imapConnection.isConnected()) {
                            imapConnection.connect();
                        }

                        // Folder work is done under the connection's shared lock, so it does not
                        // interleave with other code using the same store under that lock.
                        synchronized (imapConnection.lock) {
                            new StringBuilder("setMessageFlag connected: ")
                                    .append(imapConnection.isConnected());

                            IMAPFolder folder = (IMAPFolder) imapConnection.store.getFolder(folderName);
                            // READ_WRITE mode is needed to change flags.
                            folder.open(IMAPFolder.READ_WRITE);

                            if (folder.isOpen()) {
                                IMAPMessage localMessage = (IMAPMessage) folder.getMessageByUID(messageUid);

                                if (localMessage == null) {
                                    // The folder is closed before throwing, so the next attempt
                                    // opens it afresh.
                                    folder.close(false);
                                    throw new ImapException("Message not found on folder",
                                            ImapException.ImapErrorCode.MESSAGE_NOT_FOUND);
                                }

                                // For USER the value argument is ignored and the $forwarded
                                // keyword is set to true.
                                if(flag != Flags.Flag.USER)
                                    localMessage.setFlag(flag, value);
                                else {
                                    Flags flags = new Flags("$forwarded");
                                    localMessage.setFlags(flags, true);
                                }

                                // close(false) does not expunge, so messages marked deleted stay
                                // in the folder.
                                folder.close(false);
                            }

                        }
                        break;

                    } catch (AuthenticationFailedException afe) {
                        if (count < ImapConnection.maxRetries) continue;
                        // Authentication errors are mapped to an ImapException code through
                        // mapAuthError.
                        ImapException exception = new ImapException("Authentication failed", afe, ImapConnection.mapAuthError("Authentication failed"));
                        throw exception;
                    } catch (ImapException ie) {
                        if (count < ImapConnection.maxRetries) continue;
                        throw ie;
                    } catch (Exception e) {
                        if (count < ImapConnection.maxRetries) continue;
                        String errorMessage = "Error updating message flag: " + e.getMessage();
                        ImapException ie = new ImapException(errorMessage, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
                        throw ie;
                    }
                }
            }

        } catch (ImapException ie) {
            String error = "Error updating message flags: " + folderName + ": " + ie.getMessage();
            throw ExceptionMapper.fromImapException(error, ie);
        }
    }

    /**
     * Deletes a collection of messages in the given folder.
     *
     * @param accountEmail  The email address of the target account.
     * @param folderName    The name of the origin folder.
     * @param messagesUids  The {@link List} of message UIDs.
     * @param deleteListener Listener notified after each message is removed locally.
     * @throws BusinessException If the trash folder does not exist.
     */
    private void deleteMessages(final String accountEmail, String folderName,
                                List<Long> messagesUids, final AttachmentListener deleteListener) throws BusinessException {

        FolderBO folderBO = new FolderBO();
        // The trash folder is checked once for all uids. deleteMessage then moves each message
        // there, or expunges it when the source is the trash itself.
        if(!folderBO.folderExists(accountEmail, FolderType.DELETED)) {
            String errorMessage = "Error deleting message, trash folder not found.";
            BusinessException businessException = new BusinessException(errorMessage,
                    BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);

            throw businessException;
        }

        if (messagesUids != null) {
            for (Long uid : messagesUids) {
                // deleteMessage hides its checked exceptions with @SneakyThrows, yet the first
                // failure still propagates and stops the loop.
                deleteMessage(accountEmail, folderName, uid.longValue(), false, deleteListener);
            }
        }
    }

    /**
     * Delete all messages of the given folder.
     *
     * @param accountEmail The email address of the target account.
     * @param folderName   The name of the origin folder.
     */
    private void purgeFolder(final String accountEmail, String folderName) {
        // The uid 0 is ignored when purgeFolder is true; the whole folder is emptied on the server
        // and then locally.
        deleteMessage(accountEmail, folderName, 0L, true, null);
    }

    @SneakyThrows
    public final void deleteMessage(final String accountEmail, String folderName,
                                    long messageUid, boolean purgeFolder, final AttachmentListener deleteListener) {

        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(accountEmail);

        if (NetworkUtils.isNetworkAvailable(context)) {

            Draft accountConfig = account.getConfig();

            if (accountConfig != null) {
                //Retrieve the trash folder name from account information.
                FolderBO folderBO = new FolderBO();
                // The trash folder is found by type DELETED for the account, and its name decides
                // between the two deletion paths below.
                String trashFolderName = folderBO.getFolderByType(account.email, FolderType.DELETED).name;

                try {
                    String password = AesCrypto.decrypt(account.password);

                    ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);

                    if (!purgeFolder) {
                        // Deleting from the trash removes the message for good: DELETED is set and
                        // the folder is closed with expunge. From any other folder the message is
                        // moved to the trash instead.
                        if (folderName.equals(trashFolderName)) {
                            new StringBuilder()
                                    .append("deleteMessage:: request to delete messageUid: ").append(messageUid)
                                    .append(" from folder: ").append(folderName);

                            if (!imapConnection.isConnected()) {
                                imapConnection.connect();
                            }

                            new StringBuilder("deleteMessage connected: ").append(imapConnection.isConnected());

                            IMAPFolder folder = imapConnection.openFolder(folderName, IMAPFolder.READ_WRITE);
                            try {
                                if (folder.isOpen()) {
                                    IMAPMessage localMessage = (IMAPMessage) folder.getMessageByUID(messageUid);

                                    if (localMessage == null) {
                                        folder.close(false);
                                        throw new ImapException("Message not found on folder", ImapException.ImapErrorCode.MESSAGE_NOT_FOUND);
                                    }

                                    localMessage.setFlag(Flags.Flag.DELETED, true);
                                }

                                // close(true) expunges, which is what removes the message flagged
                                // DELETED above.
                                folder.close(true);


                            } catch (AuthenticationFailedException e) {
                                String error = "Authentication failed";
                                final ImapException exception = new ImapException(error, e, ImapConnection.mapAuthError(error));
                                throw exception;
                            } catch (ImapException ie) {
                                throw ie;
                            } catch (MessagingException me) {
                                String errorMessage = "Error deleting message from folder: " + me.getMessage();
                                me.printStackTrace();
                                throw new ImapException(errorMessage, me, ImapException.ImapErrorCode.MESSAGE_ERROR);
                            } catch (Exception e) {
                                String errorMessage = "Generic error deleting message from folder: " + e.getMessage();
                                e.printStackTrace();
                                throw new ImapException(errorMessage, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
                            }
                        } else {
                            imapConnection.moveMessage(folderName, trashFolderName, messageUid);
                        }

                        // Local removal and the listener call run on a separate thread after the
                        // server step returns.
                        notifyMessageDeleted(accountEmail, folderName, messageUid, deleteListener);
                    } else {
                        // Purging removes everything on the server and then locally on this
                        // thread; the listener is not called.
                        imapConnection.deleteAllMessages(folderName);

                        removeAllMessagesFromFolder(accountEmail, folderName, context);
                    }

                } catch (CryptographyException e) {
                    String error = "Error when decrypt password: " + e.getMessage();
                    throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);
                } catch (ImapException ie) {
                    String errorMessage = "Error deleting message from folder: " + ie.getMessage();
                    BusinessException businessException = ExceptionMapper.fromImapException(errorMessage, ie);

                    // A message the server no longer has is still removed locally and reported to
                    // the listener, and the exception is thrown to the caller as well.
                    if (BusinessErrorResource.fromException(businessException).equals(
                            BusinessErrorResource.MAIL_MESSAGE_NOT_FOUND_ERROR)) {
                        notifyMessageDeleted(accountEmail, folderName, messageUid, deleteListener);
                    }
                    throw businessException;
                } catch (Exception e) {
                    String errorMessage = "Generic error occurred when delete message from folder: " + e.getMessage();
                    e.printStackTrace();
                    throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);
                }
            } else {
                String error = "Error getting user configuration: " + accountEmail;
                throw new BusinessException(error, BusinessException.ErrorCode.MAIL_MESSAGE_DELETE_ERROR);
            }
        } else {
            throw new BusinessException("unable to delete message: no network available.",
                    BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }
    }

    /**
     * Starts a new thread on each call. The listener runs on that background thread, not the
     * caller's, and only after removeMessage succeeds.
     */
    private void notifyMessageDeleted(final String accountEmail, final String folderName, final long messageUid, final AttachmentListener deleteListener) {

        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    removeMessage(accountEmail, folderName, messageUid, getApplicationContext());

                    if (deleteListener != null) {
                        deleteListener.onMessageDeleted(messageUid);
                    }
                } catch (Exception ex) {
                    String tag = MessageManager.logTag;
                }
            }
        }).start();
    }

    /**
     * Trims each local folder of each user so that its sequence span from lowest to highest is at
     * most maxSize, deleting the lowest sequences.
     */
    public static void removeOldMessages(int maxSize) throws BusinessException {
        Context applicationContext = getApplicationContext();

        UserBusiness userBiz = new UserBusiness();

        List<User> users = userBiz.getAllUsers();
        DaoManager daoManager = DaoManager.getInstance(applicationContext);
        FolderRepository folderQuery = daoManager.getFolderRepository();
        MessageQuery messageQuery = daoManager.getMessageRepository();

        for(User user: users) {
            try {

                List<Folder2> localFolders = folderQuery.findByUserId(user.id.longValue());

                for(Folder2 folder: localFolders) {
                    int min = messageQuery.getMinSeq(folder.id);
                    int max = messageQuery.getMaxSeq(folder.id);

                    // Example: min 1, max 1200 and maxSize 1000 give a span of 1200. seqEnd is
                    // then 200, sequences 1..200 are deleted and 201..1200 remain.
                    if((max - min + 1) > maxSize){
                        int seqEnd = max - maxSize;
                        removeMessageRange(folder, min, seqEnd);
                    }
                }
            }
            catch(Exception e){
                new StringBuilder("Problem when try to get folder from user: ").append(user.name);
            }
        }
    }

    /**
     * Bulk-deletes message rows of one folder whose MessageSeq lies in seqStart..seqEnd, both ends
     * included.
     */
    private static void removeMessageRange (Folder2 folder, int seqStart, int seqEnd) throws BusinessException {
        Context applicationContext = getApplicationContext();
        DaoManager daoManager = DaoManager.getInstance(applicationContext);
        MessageQuery messageQuery = daoManager.getMessageRepository();

        try {
            long folderId = folder.id;
            // messages of the folder within the sequence range are deleted directly on the database
            de.greenrobot.dao.query.WhereCondition whereMessage = messageQuery.messageDao.queryBuilder()
                    .and(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)),
                            MessageDao.Properties.MessageSeq.ge(Integer.valueOf(seqStart)),
                            MessageDao.Properties.MessageSeq.le(Integer.valueOf(seqEnd)));

            // The delete runs as one statement on the message table only, so content rows,
            // attachment rows and attachment files of these messages are not touched. Entities
            // already loaded into the DAO's identity scope stay attached.
            messageQuery.messageDao.queryBuilder().where(whereMessage).buildDelete().executeDeleteWithoutDetachingEntities();

        }
        catch(Exception e){
            // Errors are swallowed, so the caller cannot tell whether any rows were deleted.
            new StringBuilder("Problem when try to remove range: ").append(seqStart).append(", ").append(seqEnd).append(" from database");
        }
    }

    /**
     * Builds the outgoing message for the queued row with SmtpMailer's create methods, testing
     * forward, then reply, then plain. It appends the result to the sent folder and removes the
     * outbox row.
     */
    private static void sendAndStore(Message2 message, List<Attachment> attachments) throws BusinessException {

        String accountEmail = message.sender;
        String recipient = message.recipient;
        String recipientCc = message.cc;
        String recipientBcc = message.bcc;
        String subject = message.subject;
        String mailText = message.getContent().content;

        Context context = MessageManager.getApplicationContext();
        User account = MessageManager.getAccount(accountEmail);

        if (!NetworkUtils.isNetworkAvailable(context)) {
            // Unlike the configuration and password checks below, a missing network records
            // PENDING_TO_SAVE here.
            updateSentState(message, SendState.PENDING_TO_SAVE);
            throw new BusinessException("No network available.", BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
        }

        Draft accountConfig = account.getConfig();
        if (accountConfig == null) {
            String errorMessage = "Error getting user configuration: " + accountEmail;
            updateSentState(message, SendState.PENDING_TO_SEND);
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
        }

        String password;

        try {
            password = AesCrypto.decrypt(account.password);
        } catch (CryptographyException e) {
            String errorMessage = "Error when decrypt password: " + e.getMessage();
            updateSentState(message, SendState.PENDING_TO_SEND);
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
        }

        try {

            IMAPMessage originalMessage;
            Message sentMessage = null;

            // forwardMessageUid is tested first, as in sendOutboxMessage.
            if(message.forwardMessageUid != null){ //Forward, forwardMessageUid stores the original uid

                originalMessage = ImapConnection.getInstance(accountEmail, password, accountConfig)
                        .getImapMessage(message.originalFolderName, message.forwardMessageUid.longValue());
                SmtpMailer smtpMailer = SmtpMailer.getInstance(accountEmail, password, accountConfig);
                sentMessage = smtpMailer.createForwardMessage(recipient, recipientCc, recipientBcc, subject,
                        mailText, attachments, originalMessage);
            }
            else if(message.replyMessageUid != null) { //Reply, replyMessageUid stores the original uid

                ImapConnection imapConnection = ImapConnection.getInstance(accountEmail, password, accountConfig);
                originalMessage = imapConnection.getImapMessage(message.originalFolderName, message.replyMessageUid.longValue());
                String fromAddress = imapConnection.getFromAddress(originalMessage);
                // For a reply, the original's attachments and from-address are passed to
                // createReplyMessage, as in sendReplyOrForward.
                List<Attachment> attachments2 = imapConnection.getAttachments(originalMessage.getMessageID(), message.replyMessageUid.longValue(), originalMessage);

                SmtpMailer smtpMailer = SmtpMailer.getInstance(accountEmail, password, accountConfig);
                sentMessage = smtpMailer.createReplyMessage(recipient, recipientCc, recipientBcc, subject, mailText, attachments, attachments2, fromAddress);
            }
            else {

                SmtpMailer smtpMailer = SmtpMailer.getInstance(accountEmail, password, accountConfig);
                sentMessage = smtpMailer.createMessage(recipient, recipientCc, recipientBcc, subject, mailText, attachments);
            }


            if (sentMessage != null) {

                FolderBO folderBO = new FolderBO();
                // The sent folder is resolved by type for the account. The append goes there, and
                // only then is the outbox row removed.
                String sentFolderName = folderBO.getFolderByType(account.email, FolderType.SENT).name;

                ImapConnection.getInstance(accountEmail, password, accountConfig).appendMessage(sentFolderName, sentMessage);

                removeMessage(accountEmail, "Caixa de sa\u00edda", message.uid, context);

            } else {
                updateSentState(message, SendState.PENDING_TO_SAVE);
                throw new BusinessException("Error sending message, cannot create on sent folder",
                        BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
            }

        } catch (ImapException e) {
            String errorMessage = "Error creating message on sent folder using IMAP: " + e.getMessage();
            updateSentState(message, SendState.PENDING_TO_SAVE);
            throw ExceptionMapper.fromImapException(errorMessage, e);
        } catch (SmtpException e) {
            String errorMessage = "Error creating message using SMTP: " + e.getMessage();
            updateSentState(message, SendState.PENDING_TO_SAVE);
            throw ExceptionMapper.fromSmtpException(errorMessage, e);
        }
        catch (Exception e) {
            String errorMessage = "Error creating message using SMTP: " + e.getMessage();
            updateSentState(message, SendState.PENDING_TO_SAVE);
            throw new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
        }
    }

    /**
     * Moves every row in oldState to newState in one transaction, for example all SENDING rows
     * back to PENDING_TO_SEND. Failures are swallowed.
     */
    public static void changeSentState(SendState oldState, SendState newState){
        try {
            DaoManager daoManager = DaoManager.getInstance(MessageManager.getApplicationContext());
            MessageQuery messageQuery = daoManager.getMessageRepository();

            int oldCode = oldState.code;
            int newCode = newState.code;

            List<Message2> messages = messageQuery.messageDao.queryBuilder()
                    .where(MessageDao.Properties.MessageSentState.eq(Integer.valueOf(oldCode))).build().list();

            for(Message2 message: messages){
                message.sendState = newCode;
            }

            messageQuery.messageDao.insertOrReplaceInTx(messages);

        } catch (Exception e){
            // DO NOTHING
        }
    }

    public static void updateMessages(List<Message2> messages){
        try {
            // updateInTx writes the rows by their existing ids in one transaction, and any failure
            // is ignored.
            DaoManager.getInstance(MessageManager.getApplicationContext()).daoSession.getMessageDao().updateInTx(messages);
        } catch (Exception e){
            // DO NOTHING
        }
    }

    /**
     * True when at least one row has sendState SENDING. It returns false when the DAO is missing
     * or the query fails.
     */
    public static boolean hasMessagesSending(){

        boolean hasSending = false;
        try {
            DaoManager daoManager = DaoManager.getInstance(MessageManager.getApplicationContext());
            MessageQuery messageQuery = daoManager.getMessageRepository();

            if(messageQuery.messageDao != null) {
                List<Message2> messages = messageQuery.messageDao.queryBuilder()
                        .where(MessageDao.Properties.MessageSentState.eq(Integer.valueOf(SendState.SENDING.code))).build().list();

                hasSending = messages != null && !messages.isEmpty();
            }
        }
        catch (Exception e){

        }

        return hasSending;
    }

    /**
     * The send attempt counter is stored in sendAttempts.
     */
    public static int getSendAttempts(Message2 message){
        int attempts = 0;

        try {
            // Any failure reading the counter gives 0.
            attempts = message.sendAttempts;
        }
        catch(Exception e){
            //By default it is zero
        }

        return attempts;
    }

    /**
     * Adds one to sendAttempts and saves it with update, which writes the whole entity and expects
     * an existing row. Failures leave the database unchanged without notice.
     */
    private static void incrementSendAttempts(Message2 message){
        try {
            Context context = MessageManager.getApplicationContext();
            int newAttempts = getSendAttempts(message) + 1;
            message.sendAttempts = newAttempts;
            DaoManager daoManager = DaoManager.getInstance(context);
            daoManager.daoSession.getMessageDao().update(message);

        }
        catch(Exception e){
            //DO NOTHING
        }
    }

    /**
     * Sets sendAttempts to 0 and saves it with update; failures are swallowed.
     */
    public static void resetSendAttempts(Message2 message){
        try {
            Context context = MessageManager.getApplicationContext();
            new StringBuilder("Before reset send: ")
                    .append(getSendAttempts(message));
            message.sendAttempts = 0;

            new StringBuilder("After reset send: ")
                    .append(getSendAttempts(message));

            DaoManager daoManager = DaoManager.getInstance(context);
            daoManager.daoSession.getMessageDao().update(message);

        }
        catch(Exception e){
            //DO NOTHING
        }
    }

    /**
     * The save attempt counter is stored in saveAttempts.
     */
    public static int getSaveAttempts(Message2 message){
        int attempts = 0;

        try {
            // Any failure reading the counter gives 0.
            attempts = message.saveAttempts;
        }
        catch(Exception e){
            //By default it is zero
        }

        return attempts;
    }

    /**
     * Increments saveAttempts and persists it. Failures are swallowed, so the counter may stay
     * unchanged in the database.
     */
    private static void incrementSaveAttempts(Message2 message){
        try {
            Context context = MessageManager.getApplicationContext();
            int newAttempts = getSaveAttempts(message) + 1;
            message.saveAttempts = newAttempts;
            DaoManager daoManager = DaoManager.getInstance(context);
            // update writes the whole entity, so other unsaved changes on message are written
            // along with the counter.
            daoManager.daoSession.getMessageDao().update(message);

        }
        catch(Exception e){
            //DO NOTHING
        }
    }

    /**
     * Mirror of resetSendAttempts for saveAttempts: the counter is set to 0 and saved with update,
     * and failures are swallowed.
     */
    public static void resetSaveAttempts(Message2 message){
        try {
            Context context = MessageManager.getApplicationContext();
            new StringBuilder("Before reset save: ")
                    .append(getSaveAttempts(message));
            message.saveAttempts = 0;

            new StringBuilder("After reset save: ")
                    .append(getSaveAttempts(message));

            DaoManager daoManager = DaoManager.getInstance(context);
            daoManager.daoSession.getMessageDao().update(message);

        }
        catch(Exception e){
            //DO NOTHING
        }
    }
}
