/*
 * Keeps one IMAP connection object per account address and runs every mailbox operation for the
 * app through it. getInstance caches instances in a static map and refreshes their settings.
 * connect builds JavaMail session properties and opens the IMAPStore. The public operations cover
 * folder lists, message ranges, a single message with content and attachments, flags, append,
 * move, delete, search and counts. Each one connects if needed, opens a folder through openFolder,
 * maps server data into Message2, Folder2, Attachment or MailboxBundle, then closes the folder.
 * Most operations retry in a loop bounded by maxRetries and turn JavaMail failures into
 * ImapException codes, with authentication failures classified by mapAuthError. Attachment keys
 * built by getAttachments are rebuilt the same way by saveAttachmentFromPart to find the part to
 * download.
 */
package br.com.obnelia.email.mechanism.imap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.AttachmentManager;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.transfer.MailboxBundle;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.exceptions.ServerErrorCategory;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.mechanism.storage.StorageUtils;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.persistence.dao.SendState;
import br.com.obnelia.tools.log.model.business.LogDestination;
import br.com.obnelia.tools.log.model.business.UOLLog;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.ReadOnlyFolderException;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper for IMAP connections. This class implements function to
 * connect to IMAPStore. This helper also implements function to get Folders and
 * emails from server.
 */
public final class ImapConnection {

    /**
     * flag $forwarded used by imap server
     */
    public static final String FORWARDED_FLAG = "$forwarded";
    /**
     * Compared case-insensitively against a folder's full name in getUserFolders to mark it as the
     * inbox with position 1.
     */
    public static final String INBOX_FOLDER = "INBOX";
    /**
     * IMAP special-use attributes as they appear in a LIST response, compared case-insensitively
     * in getUserFolders to pick a folder type and display position.
     */
    public static final String SENT_ATTRIBUTE = "\\Sent";
    public static final String TRASH_ATTRIBUTE = "\\Trash";
    public static final String DRAFTS_ATTRIBUTE = "\\Drafts";
    public static final String JUNK_ATTRIBUTE = "\\Junk";
    /**
     * Treated exactly like the Junk attribute: both map to the quarantine type and position 5.
     */
    public static final String SPANS_ATTRIBUTE = "\\Spans";
    /**
     * The two children attributes only set hasChildren. HasChildren also sets position 999, which
     * a type attribute appearing later in the same attribute array would overwrite.
     */
    public static final String NO_CHILDREN_ATTRIBUTE = "\\HasNoChildren";
    public static final String HAS_CHILDREN_ATTRIBUTE = "\\HasChildren";

    /**
     * Shared by every instance and read by each retry loop. The loops test attempts <= maxRetries,
     * but most handlers throw once attempts >= maxRetries. With 5, attempts 1 to 4 retry and the
     * fifth failure throws. Loops that only continue without throwing, such as the empty-list path
     * in getUserFolders, run six times.
     */
    public static int maxRetries = 5;
    /**
     * A separate monitor from the instance monitor used by the synchronized methods. Only
     * setMessageFlag holds it, around opening the folder, changing the flag and closing the
     * folder.
     */
    public final Object lock;

    /**
     * Created lazily by getInstance and keyed by the address string exactly as passed. Nothing in
     * this class removes entries, so an instance lives for the rest of the process once created.
     */
    private static HashMap<String, ImapConnection> connections;
    private static final String LOG_TAG = "ImapConnection";
    @NonNull
    private static final String MIME_MULTIPART_ALTERNATIVE = "multipart/alternative";
    /**
     * A subtype wildcard: it matches both text/plain and text/html, which is why isPlainText also
     * checks for html.
     */
    @NonNull
    private static final String MIME_TEXT_ANY = "text/*";
    @NonNull
    private static final String MIME_TEXT_PLAIN = "text/plain";
    @NonNull
    private static final String MIME_TEXT_HTML = "text/html";
    @NonNull
    private static final String MIME_MULTIPART_ANY = "multipart/*";
    /**
     * The content of a message/rfc822 part is itself a Part, which getAttachments and
     * saveAttachmentFromPart recurse into to reach attachments of forwarded messages.
     */
    @NonNull
    private static final String MIME_MESSAGE_RFC822 = "message/rfc822";
    /**
     * Pause between attempts in connect, getMessageList, getMessage, getUnreadCount and
     * getImapMessage. The other retry loops start their next attempt at once.
     */
    private static int RETRY_DELAY_MS = 100;
    // start imap variables
    private Session session;
    /**
     * Null until the first connect. Each connect attempt replaces it with a new store from a new
     * Session, and every operation reads folders from whatever store is current.
     */
    public IMAPStore store;
    /**
     * Read on every chunk by saveAttachmentFromPart. Setting it to false aborts the running
     * download, which then resets the flag to true itself.
     */
    public boolean downloadActive = true;
    private String userEmail;
    private String password;
    private String host;
    // end imap variables
    private String port;
    /**
     * Chooses between the imaps and imap store protocols in connect. authEnabled is only applied
     * in the SSL branch.
     */
    private boolean sslEnabled;
    private boolean authEnabled;
    private String serverName;

    /**
     * Kept as a String because Properties values are strings. getInstance builds it from seconds,
     * so a 30 second setting becomes "30000".
     */
    private String timeoutMillis;
    private static final int MILLIS_PER_SECOND = 1000;

    /**
     * 200 * 1024 = 204800 bytes. It is passed as the JavaMail fetchsize only on devices above
     * LARGE_MEMORY_THRESHOLD.
     */
    private static int FETCH_SIZE = 200 * 1024;
    /**
     * Compared with totalMemoryKb, so the unit is kilobytes: 512 * 1024 KB means devices with more
     * than 512 MiB of total memory.
     */
    private static int LARGE_MEMORY_THRESHOLD = 512 * 1024;

    private static final String TEMP_LOG_TAG = "LogTemp";

    /**
     * 1740 * 1024 = 1781760 bytes. getMessage compares the message size minus the summed
     * attachment sizes against it before loading the body.
     */
    private static final long MAX_CONTENT_SIZE = 1740 * 1024;

    /**
     * Returns the cached instance for userEmail, or creates one on first use. On a cached instance
     * the fields are overwritten but the open store is left alone, so a changed host or password
     * only takes effect the next time connect runs, which happens after isConnected reports false.
     */
    public static ImapConnection getInstance(String userEmail, String password, Draft serverConfig) {
        String incomingHost = serverConfig.incomingHost;
        String incomingPort = serverConfig.incomingPort;
        String serverName = serverConfig.serverName;
        boolean ssl = serverConfig.incomingSsl;
        boolean auth = serverConfig.authEnabled;
        // Connection timeout in seconds turned into milliseconds, e.g. 20 gives "20000". The same
        // value serves as both connect timeout and read timeout.
        String timeout = String.valueOf(serverConfig.connectionTimeout * MILLIS_PER_SECOND);

        if (serverConfig.serverName != null && serverConfig.serverName.equals(MailProvider.UOLHOST.toString())) {
            int atUOL = userEmail.indexOf("@");
            incomingHost = incomingHost + "." + userEmail.substring(atUOL + 1, userEmail.length());
        }

        if (connections == null) {
            connections = new HashMap<>();
        }

        // The lookup is by the exact string, so addresses differing only in case get separate
        // instances and separate stores.
        ImapConnection connection = connections.get(userEmail);

        if (connection == null) {
            connection = new ImapConnection(userEmail, password, incomingHost, serverName, incomingPort, ssl, auth, timeout);
            connections.put(userEmail, connection);
        } else {
            // Settings are replaced in place rather than by building a new instance, so callers
            // holding the old reference and the lock object stay valid.
            connection.userEmail = userEmail;
            connection.password = password;
            connection.host = incomingHost;
            connection.port = incomingPort;
            connection.sslEnabled = ssl;
            connection.authEnabled = auth;
            connection.serverName = serverName;
            connection.timeoutMillis = timeout;
        }
        return connection;
    }

    /**
     * Only reachable through getInstance. The lock object is created here once per instance and
     * never replaced.
     */
    private ImapConnection(String userEmail, String password, String host, String serverName,
                           String port, boolean sslEnabled, boolean authEnabled, String timeoutMillis) {
        this.userEmail = userEmail;
        this.password = password;
        this.host = host;
        this.port = port;
        this.sslEnabled = sslEnabled;
        this.authEnabled = authEnabled;
        this.serverName = serverName;
        this.timeoutMillis = timeoutMillis;
        lock = new Object();
    }

    /**
     * Check if store is connected to server.
     *
     * @return boolean that represents if store is connected or not.
     */
    public synchronized boolean isConnected() {
        // Reports false before the first connect. Otherwise it asks the current store, and it is
        // synchronized on the instance so it cannot observe the store while connect is replacing
        // it.
        boolean connection = false;
        if (store != null) {
            connection = store.isConnected();
            UOLLog.debug(LOG_TAG, "isConnected:: connection: " + connection);
        }
        return connection;
    }

    /**
     * Connect to IMAPStore using the {@code userEmail}, {@code host},
     * {@code password}, {@code ssl}, {@code auth}, {@code timeout} and {@code port}
     * parameters defined on {@code getInstance} method.
     */
    public synchronized void connect() throws ImapException {
        // Retry loop for opening the store. AuthenticationFailedException is never retried. Other
        // failures sleep RETRY_DELAY_MS and try again until connectionAttempts reaches maxRetries,
        // then throw. With maxRetries 5 that is at most five store connections.
        int connectionAttempts = 0;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            UOLLog.debug(LOG_TAG, "connect:: Try to establish connection, attempt: " + connectionAttempts);
            try {
                // Properties and Session are rebuilt on every attempt, so each retry starts from
                // fresh settings and a fresh store.
                Properties properties = new Properties();
                // The imaps keys are set even when SSL is off. The plain imap branch below adds
                // its own port and timeout keys, and the host reaches the store through the
                // connect call instead.
                properties.setProperty("mail.imaps.host", host);
                properties.setProperty("mail.imaps.port", port);
                properties.setProperty("mail.imaps.connectiontimeout", timeoutMillis);
                properties.setProperty("mail.imaps.timeout", timeoutMillis);

                String store;
                // Total device memory is measured once and cached in the MailboxState singleton.
                // It stays 0 below Jelly Bean or when no ActivityManager is available, and then
                // the fetch size is left at the JavaMail default.
                MailboxState mailboxState = MailboxState.getInstance();
                if (mailboxState.totalMemoryKb == null) {
                    mailboxState.totalMemoryKb = 0l;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        ActivityManager activityManager = (ActivityManager) EmailApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
                        if (null != activityManager) {
                            activityManager.getMemoryInfo(mi);
                            // totalMem is in bytes, so a 2 GiB device gives 2097152 KB, which is
                            // above the 524288 KB threshold.
                            mailboxState.totalMemoryKb = mi.totalMem / 1024L;
                        }
                    }
                }

                // Both the imaps and imap keys get the larger fetch size, so it applies whichever
                // protocol is chosen below.
                if (mailboxState.totalMemoryKb > LARGE_MEMORY_THRESHOLD) {
                    properties.setProperty("mail.imaps.fetchsize", String.valueOf(FETCH_SIZE));
                    properties.setProperty("mail.imap.fetchsize", String.valueOf(FETCH_SIZE));
                }

                // SSL uses the imaps protocol with server identity checking and the configured
                // auth flag. Without SSL, plain imap is used with its own port and timeout keys.
                if (sslEnabled) {
                    store = "imaps";
                    properties.setProperty("mail.store.protocol", "imaps");
                    properties.setProperty("mail.imaps.ssl.enable", String.valueOf(sslEnabled));
                    properties.setProperty("mail.imaps.ssl.checkserveridentity", "true");
                    properties.setProperty("mail.imaps.auth", String.valueOf(authEnabled));
                } else {
                    store = "imap";
                    properties.setProperty("mail.store.protocol", "imap");
                    properties.setProperty("mail.imap.port", port);
                    properties.setProperty("mail.imap.connectiontimeout", timeoutMillis);
                    properties.setProperty("mail.imap.timeout", timeoutMillis);
                }
                // Session.getInstance builds a new session from these properties, not the shared
                // default session, so settings never carry over between accounts or attempts.
                session = Session.getInstance(properties);
                UOLLog.debug(LOG_TAG, "Connecting mEmail: " + userEmail);
                session.setDebug(false);
                // The field is set before connecting so that closeStore in the handlers below
                // closes this attempt's store. The local variable named store shadows the field,
                // hence this.store.
                this.store = (IMAPStore) session.getStore(store);
                // Host, address and password come from the fields last written by getInstance.
                this.store.connect(host, userEmail, password);
                UOLLog.debug(LOG_TAG, "connect:: Connection Success!");
                break;
            } catch (AuthenticationFailedException e) {
                // A rejected login is thrown at once without retrying. The error code is chosen by
                // mapAuthError from text that includes the server's message.
                closeStore();
                String message = "Error authenticating with imap server, message: " + e.getMessage() + ", Attempt: " + connectionAttempts;
                throw new ImapException(message, e, mapAuthError(message));
            } catch (MessagingException e) {
                closeStore();
                String message = "Error connecting with imap server, message: " + e.getMessage() + ", Attempt: " + connectionAttempts;
                UOLLog.errorWithException(LOG_TAG, "mEmail " + userEmail + " " + message, e);
                // Sleeps only while more attempts remain. On the last attempt it throws instead,
                // with a code from mapAuthError based on the message text.
                if (connectionAttempts < maxRetries) {
                    sleep(RETRY_DELAY_MS);
                } else {
                    throw new ImapException(message, e, mapAuthError(message));
                }
            } catch (Exception e) {
                closeStore();
                String message = "Generic error connecting with imap server, message: " + e.getMessage() + ", Attempt: " + connectionAttempts;
                UOLLog.errorWithException(LOG_TAG, "mEmail " + userEmail + " " + message, e);
                if (connectionAttempts < maxRetries) {
                    sleep(RETRY_DELAY_MS);
                } else {
                    // An ImapException thrown inside the try keeps its own code; any other
                    // exception is wrapped with a code from mapAuthError.
                    throw e instanceof ImapException ? (ImapException) e : new ImapException(message, e, mapAuthError(message));
                }
            }
        }
    }

    /**
     * Closes the current store and ignores a MessagingException, so a failed close never stops the
     * connect retry loop from moving on to a fresh store.
     */
    private void closeStore() {
        try {
            store.close();
        } catch (MessagingException exception) {
            String message = "Error on close Imap Store: " + exception.getMessage();
        }
    }

    /**
     * Closes without expunging, and only if the folder is open. Any exception is printed and
     * swallowed, so finally blocks can call it with a null or already closed folder.
     */
    private static void closeFolderQuietly(Folder folder) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the folder using the {@code folderName} passed as parameter.
     *
     * @param folderName name of the folder being opened.
     * @return {@link com.sun.mail.imap.IMAPFolder} representing the folder being opened.
     */
    public IMAPFolder openFolder(String folderName, int mode) throws ImapException {

        // Not synchronized and does not connect: callers must connect first.
        // ReadOnlyFolderException fails at once with FOLDER_READ_ONLY. Other failures retry
        // immediately, without a delay, until the attempt count reaches maxRetries.
        IMAPFolder folder = null;
        int connectionAttempts = 0;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            try {
                // The folder object is looked up again on every attempt, so a retry never reuses a
                // folder whose open failed.
                folder = (IMAPFolder) store.getFolder(folderName);
                // Callers pass Folder.READ_ONLY for reads and Folder.READ_WRITE when they change
                // flags, append or expunge.
                folder.open(mode);
                break;
            } catch (AuthenticationFailedException exception) {
                String message = "Authentication failed";
                UOLLog.error(LOG_TAG, message);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, mapAuthError(message));
                }
            } catch (FolderNotFoundException exception) {
                String message = "Folder not found: " + folderName;
                UOLLog.error(LOG_TAG, message);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.FOLDER_NOT_FOUND);
                }
            } catch (ReadOnlyFolderException exception) {
                String message = "Folder cannot be opened: " + folderName;
                UOLLog.error(LOG_TAG, message);
                throw new ImapException(message, exception, ImapException.ImapErrorCode.FOLDER_READ_ONLY);
            } catch (Exception exception) {
                String message = "Error opening folder: " + folderName + " : " + exception.getMessage();
                UOLLog.error(LOG_TAG, message);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.FOLDER_ERROR);
                }
            }
        }
        // Returned open. The caller owns it and must close it, which the callers do in finally
        // blocks or explicit close calls.
        return folder;
    }

    /**
     * Decode string type (only for Base64 or Quoted-Printable formats) from
     * data {@code string} passed as parameter.
     *
     * @param string data that must be decoded.
     * @return decoded string.
     */
    private String decodeHeader(String string) {
        // Takes the span from the first "=?" to the last "?=" and decodes it as one encoded word
        // with MimeUtility.decodeWord, e.g. "Ana =?UTF-8?Q?abc?= x" becomes "Ana abc x". It
        // recurses while "=?" remains. Any exception is logged and the string is returned as it
        // stood at that point.
        try {
            if (string != null && !string.isEmpty() && string.contains("=?")) {
                int start = string.indexOf("=?");
                // Using lastIndexOf means several encoded words in one header are passed to
                // decodeWord as a single span. If decodeWord rejects that span, the catch returns
                // the text with that span still encoded.
                int end = string.lastIndexOf("?=") + 2;
                String encoded = string.substring(start, end);
                String decoded = MimeUtility.decodeWord(encoded);
                string = string.substring(0, start) + decoded + string.substring(end, string.length());

                // Recursion handles text in which an encoded word remains after the first pass.
                if (string.contains("=?")) {
                    return decodeHeader(string);
                }
            }
        } catch (Exception exception) {
            UOLLog.error(LOG_TAG, "Error decoding string: " + string);
        }
        return string;
    }

    /**
     * Changes the encoding of a subject received from IMAP: when the subject can be
     * represented in ISO-8859-1, it is read as UTF-8 and converted to ISO-8859-1, unless
     * that produces replacement characters. An empty subject is replaced by the
     * localized "message without subject" text.
     *
     * @param subject the subject in the wrong encoding
     * @return the re-encoded subject
     */
    @NonNull
    private static String normalizeSubject(String subject) {
        // If the subject is empty, get the message without subject message of respective language
        if (subject != null && !subject.isEmpty()) {
            // Only subjects that ISO-8859-1 can represent are rewritten. Subjects with characters
            // outside Latin-1 are returned unchanged.
            Charset latin1Charset = Charset.forName("ISO-8859-1");
            CharsetEncoder latin1Encoder = latin1Charset.newEncoder();

            if (latin1Encoder.canEncode(subject)) {
                String fixedSubject;
                try {
                    // The subject's bytes in the platform default charset are read as UTF-8,
                    // encoded to ISO-8859-1, then decoded again with the default charset. A pure
                    // ASCII subject passes through unchanged.
                    fixedSubject = new String(new String(subject.getBytes(), "UTF-8")
                            .getBytes("ISO-8859-1"));
                } catch (UnsupportedEncodingException ex) {
                    UOLLog.error(LOG_TAG, "Cannot decode string value: " + ex.getMessage());
                    fixedSubject = subject;
                }

                // The rewritten text is kept only when it contains no U+FFFD replacement
                // character. Otherwise the subject received from the server is returned as it was.
                if (!fixedSubject.contains("\uFFFD")) {
                    subject = fixedSubject;
                }
            }
        } else {
            // A null or empty subject becomes the localized "without subject" resource text, or ""
            // when no application context is available, so callers never get null.
            Context context = EmailApplication.getInstance().getApplicationContext();
            subject = context != null ? context.getResources().getString(R.string.message_without_subject) : "";
        }
        return subject;
    }

    /**
     * Map message received from IMAPStore to {@link Message2}.
     *
     * @param folder  folder that the user is in
     * @param message message received from IMAPStore.
     * @return message mapped to {@link Message2}.
     */
    private Message2 mapMessage(IMAPFolder folder, IMAPMessage message) throws ImapException {
        // Maps one message of an already open folder. Failures retry at once, with no delay, until
        // maxRetries attempts. The result is null only if an attempt ends without reaching the
        // break, which the throwing handlers prevent.
        int connectionAttempts = 0;
        Message2 mappedMessage = null;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            try {
                // getUID needs the folder that owns the message. The UID, unlike the sequence
                // number, stays stable across sessions.
                long uid = folder.getUID(message);
                UOLLog.verbose(LOG_TAG, "+-----------------------------------------------------------------------------------------------+");
                UOLLog.verbose(LOG_TAG, "SYNC:: SEQ: " + message.getMessageNumber() + " MESSAGE UID: " + uid + " MESSAGE ID: " + message.getMessageID());
                UOLLog.verbose(LOG_TAG, "SYNC:: SENT DATE: " + message.getSentDate());
                UOLLog.verbose(LOG_TAG, "SYNC:: RECEIVED DATE: " + message.getReceivedDate());

                mappedMessage = new Message2();

                boolean isAnswered = message.getFlags().contains(Flags.Flag.ANSWERED);
                // $forwarded is a user keyword rather than a system flag, so it is tested by
                // wrapping it in its own Flags object.
                boolean isForward = message.getFlags().contains(new Flags(FORWARDED_FLAG));
                boolean isFlagged = message.getFlags().contains(Flags.Flag.FLAGGED);

                // The seen flag is stored in read.
                boolean isSeen = message.getFlags().contains(Flags.Flag.SEEN);

                mappedMessage.answered = isAnswered;
                mappedMessage.forwarded = isForward;
                mappedMessage.flagged = isFlagged;
                mappedMessage.read = isSeen;

                mappedMessage.subject = normalizeSubject(message.getSubject());

                // A missing Date header falls back to the current time, so date is never null.
                Date sentDate = message.getSentDate();
                if (sentDate == null)
                    sentDate = new Date();

                mappedMessage.date = sentDate;
                mappedMessage.sender = getFromAddress(message);
                mappedMessage.recipient = getRecipientsString(message, Message.RecipientType.TO);
                mappedMessage.cc = getRecipientsString(message, Message.RecipientType.CC);
                mappedMessage.bcc = getRecipientsString(message, Message.RecipientType.BCC);

                // Messages without a Message-ID get a deterministic one from generateMessageId, so
                // the same UID in the same folder maps to the same id on every sync.
                String originMessageId = message.getMessageID();
                String messageId;
                if (originMessageId == null || originMessageId.isEmpty()) {
                    messageId = generateMessageId(session, uid, folder.getName());
                    UOLLog.verbose(LOG_TAG, "SYNC:: NEW MESSAGE ID: " + messageId);
                } else {
                    messageId = originMessageId;
                    UOLLog.verbose(LOG_TAG, "SYNC:: OLD MESSAGE ID: " + originMessageId);
                }

                mappedMessage.messageSeq = message.getMessageNumber();
                mappedMessage.messageId = messageId;
                mappedMessage.uid = uid;
                // Server messages are never waiting to be sent, so the send state is always NONE
                // here.
                mappedMessage.sendState = SendState.NONE.code;

                // The attachment list is only used to set hasAttachments. Building it still walks
                // the MIME structure and runs a local attachment lookup for every attachment part.
                List<Attachment> attachments = getAttachments(messageId, uid, message);
                boolean hasAttachment = attachments != null && !attachments.isEmpty();

                mappedMessage.hasAttachments = hasAttachment;
                break;
            } catch (AuthenticationFailedException exception) {
                String errorMessage = "Authentication failed";
                UOLLog.error(LOG_TAG, errorMessage);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(errorMessage, exception, mapAuthError(errorMessage));
                }
            } catch (MessagingException exception) {
                String errorMessage = "Error getting messages from folder: " + exception.getMessage();
                UOLLog.error(LOG_TAG, errorMessage);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(errorMessage, exception, ImapException.ImapErrorCode.MESSAGE_ERROR);
                }
            } catch (Exception exception) {
                String errorMessage = "Error getting messages from folder: " + exception.getMessage();
                UOLLog.error(LOG_TAG, errorMessage);
                exception.printStackTrace();
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(errorMessage, exception, ImapException.ImapErrorCode.MESSAGE_ERROR);
                }
            }
        }
        return mappedMessage;
    }

    /**
     * Builds "<uid.base64(folderName).JavaMail.domain>". For uid 42 in INBOX with no local address
     * this gives "<42.SU5CT1g=.JavaMail.javamailuser@localhost>", so equal uid and folder always
     * give the same id.
     */
    private static String generateMessageId(Session session, long uid, @NonNull String folder) {
        String domain;
        // The domain part is the full local address that JavaMail derives from the session, or the
        // fixed fallback when it cannot find one.
        final InternetAddress ia = InternetAddress.getLocalAddress(session);
        if (ia != null) {
            domain = ia.getAddress();
        } else
            domain = "javamailuser@localhost";

        // NO_WRAP keeps the Base64 text on one line, so the id never contains line breaks.
        String folderAppend = Base64.encodeToString(folder.getBytes(), Base64.NO_WRAP);
        StringBuffer sb = (new StringBuffer()).append('<').
                append(uid).append('.').
                append(folderAppend).append('.').
                append("JavaMail").append('.').
                append(domain).append('>');

        return sb.toString();
    }


    /**
     * Get list of messages ({@link Message2}) from folder {@code folderName} passed as parameter.
     *
     * @param folderName name of the folder that will be used in the search.
     * @param initialSeq initial mail sequence number
     * @return list of messages retrieved from specific folder.
     */
    @SneakyThrows
    public List<Message2> getMessageList(String folderName, int initialSeq, int finalSeq) throws ImapException {
        // Start time for the total duration logged at the end.
        long timer = System.currentTimeMillis();

        // Each attempt reconnects if needed and reopens the folder read-only. The finally block
        // closes the folder after every attempt, so nothing stays open between retries.
        int connectionAttempts = 0;
        List<Message2> messageList = null;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            if (!isConnected()) {
                connect();
            }
            UOLLog.error(LOG_TAG, "getMessageListFromFolder: " + folderName + " - connected: " + isConnected());
            // Runs outside the try, so an ImapException from opening the folder leaves this method
            // at once without the retries below.
            IMAPFolder folder = openFolder(folderName, Folder.READ_ONLY);
            UOLLog.debug(LOG_TAG, "getMessageListFromFolder:: Try to sync mail list from folder, attempt number: " + connectionAttempts);
            UOLLog.debug(LOG_TAG, "getMessageListFromFolder:: Mail initialSeq: " + initialSeq + " finalSeq: " + finalSeq);
            try {
                Message[] messages = null;
                if (folder != null && folder.isOpen()) {
                    // Sequence numbers are 1-based and the range is inclusive. A range past the
                    // folder's current size throws IndexOutOfBoundsException, which is handled
                    // below.
                    messages = folder.getMessages(initialSeq, finalSeq);

                    // UID, envelope, flags and content info are fetched for the whole range in one
                    // request instead of per message. mapMessage then mostly reads cached data,
                    // though its attachment scan still loads message content.
                    FetchProfile profile = new FetchProfile();
                    profile.add(UIDFolder.FetchProfileItem.UID);
                    profile.add(FetchProfile.Item.ENVELOPE);
                    profile.add(FetchProfile.Item.FLAGS);
                    profile.add(FetchProfile.Item.CONTENT_INFO);
                    folder.fetch(messages, profile);
                    // The list exists only when the folder was open. If it was not, the attempt
                    // still breaks out and the method returns null. An empty range gives an empty
                    // list.
                    if (messages != null) {
                        messageList = new ArrayList<>();
                    }
                }
                if (messages != null && messages.length > 0) {
                    for (Message message : messages) {
                        messageList.add(mapMessage(folder, (IMAPMessage) message));
                    }
                }
                UOLLog.debug(LOG_TAG, "getMessageListFromFolder:: result: success!");
                break;
            } catch (IndexOutOfBoundsException exception) {
                // The range is shrunk to the folder's current message count and retried after a
                // delay. Example: asking 1..120 when the folder now holds 100 sets finalSeq to 100
                // for the next attempt. It gives up when attempts reach maxRetries or when the
                // range becomes empty, such as 0 < 1.
                String message = "Error getting messages range from folder: " + exception.getMessage();
                UOLLog.error(LOG_TAG, message);
                exception.printStackTrace();
                int maxTries = ImapConnection.maxRetries;
                if (folder != null) {
                    try {
                        if (folder.isOpen()) {
                            // Reading the count needs the folder still open, which is why this
                            // runs before the finally block closes it.
                            int updatedFinalSeq = folder.getMessageCount();
                            UOLLog.error(LOG_TAG, "Update the final range from: " + finalSeq + " to: " + updatedFinalSeq);
                            finalSeq = updatedFinalSeq;
                        }
                    } catch (MessagingException mex) {
                        throw new ImapException("Update final range failed", mex, ImapException.ImapErrorCode.MESSAGE_ERROR);
                    }
                }
                // Reads the maxRetries value into a local before comparing; the range check stops
                // further attempts once finalSeq falls below initialSeq.
                if (connectionAttempts >= maxTries || finalSeq < initialSeq) {
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.MESSAGE_ERROR);
                } else {
                    sleep(RETRY_DELAY_MS);
                }
            } catch (AuthenticationFailedException exception) {
                String message = "Authentication failed";
                UOLLog.error(LOG_TAG, message);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, mapAuthError(message));
                }
            } catch (ImapException imapException) {
                // An ImapException from mapMessage is passed on unchanged and ends the loop, since
                // mapMessage has already done its own retries.
                throw imapException;
            } catch (Exception exception) {
                String message = "Error getting messages from folder: " + exception.getMessage();
                UOLLog.error(LOG_TAG, message);
                exception.printStackTrace();
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.MESSAGE_ERROR);
                } else {
                    sleep(RETRY_DELAY_MS);
                }
            } finally {
                // Closes without expunging, because the folder was opened read-only.
                try {
                    folder.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        UOLLog.debug(LOG_TAG, "getMessageListFromFolder:: total timer: " + (System.currentTimeMillis() - timer) + " ms");

        return messageList;
    }

    /**
     * Get message from server with the same externalId passed as parameter.
     *
     * @param folderName name of the folder that will be used in the search.
     * @param messageUid message externalId used in getting the message on server.
     * @return message bundle from the message requested.
     */
    public MailboxBundle getMessage(String folderName, long messageUid) throws ImapException {
        // Loads one message by UID with a read-write folder and returns it as a MailboxBundle
        // holding the mapped Message2, the encrypted body and the attachment list. Each attempt
        // reconnects and reopens the folder.
        UOLLog.debug(LOG_TAG, "getMessage:: request messageUid: " + messageUid + " from folder: " + folderName);
        int connectionAttempts = 0;
        MailboxBundle messageBundle = null;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            // Declared inside the loop so the finally block closes only this attempt's folder, and
            // so a failed open leaves it null for closeFolderQuietly.
            IMAPFolder folder = null;
            try {
                if (!isConnected()) {
                    connect();
                }
                UOLLog.error(LOG_TAG, "getMessage connected: " + isConnected());
                // Opened read-write so the seen flag can be written back further down.
                folder = openFolder(folderName, Folder.READ_WRITE);
                if (folder.isOpen()) {
                    IMAPMessage imapMessage = (IMAPMessage) folder.getMessageByUID(messageUid);
                    // An unknown UID throws MESSAGE_NOT_FOUND, but the ImapException handler below
                    // catches it and retries at once until maxRetries attempts, then rethrows it.
                    if (imapMessage == null) {
                        folder.close(false);
                        String message = "Message not found on folder";
                        UOLLog.error(LOG_TAG, message);
                        throw new ImapException(message, ImapException.ImapErrorCode.MESSAGE_NOT_FOUND);
                    }
                    Message2 mailMessage = new Message2();

                    boolean isSeen = imapMessage.getFlags().contains(Flags.Flag.SEEN);
                    boolean isAnswered = imapMessage.getFlags().contains(Flags.Flag.ANSWERED);
                    boolean isForward = imapMessage.getFlags().contains(new Flags(FORWARDED_FLAG));
                    boolean isFlagged = imapMessage.getFlags().contains(Flags.Flag.FLAGGED);

                    mailMessage.answered = isAnswered;
                    mailMessage.forwarded = isForward;
                    mailMessage.flagged = isFlagged;
                    mailMessage.read = isSeen;

                    String subject = normalizeSubject(imapMessage.getSubject());
                    mailMessage.subject = subject;

                    Date sentDate = imapMessage.getSentDate();
                    if (sentDate == null)
                        sentDate = new Date();

                    mailMessage.date = sentDate;
                    mailMessage.sender = getFromAddress(imapMessage);
                    mailMessage.recipient = getRecipientsString(imapMessage, Message.RecipientType.TO);
                    mailMessage.cc = getRecipientsString(imapMessage, Message.RecipientType.CC);
                    mailMessage.bcc = getRecipientsString(imapMessage, Message.RecipientType.BCC);

                    String originalMessageId = imapMessage.getMessageID();
                    String messageId;
                    if (originalMessageId == null || originalMessageId.isEmpty()) {
                        messageId = generateMessageId(session, messageUid, folder.getName());
                    } else {
                        messageId = originalMessageId;
                    }

                    // Sum of the attachment sizes JavaMail reports, which getSize gives as the
                    // transfer-encoded size, or -1 when it is unknown.
                    long attachmentSize = 0;
                    List<Attachment> attachmentList = getAttachments(messageId, messageUid, imapMessage);
                    boolean hasAttachment = attachmentList != null && !attachmentList.isEmpty();

                    if (hasAttachment) {
                        for (Attachment attachment : attachmentList) {
                            attachmentSize += attachment.fileSize;
                        }
                        mailMessage.hasAttachments = true;
                    } else {
                        mailMessage.hasAttachments = false;
                    }

                    String messageContent = "";
                    List<Attachment> attachments = null;
                    // Worked case: a 2,000,000 byte message with 500,000 bytes of attachments
                    // leaves 1,500,000, which is below 1,781,760, so body and attachments load.
                    // Without attachments, 2,000,000 is not below the limit, so the body becomes
                    // the "too big" text and attachments stays null while hasAttachments can still
                    // be true.
                    if (imapMessage.getSize() - attachmentSize < MAX_CONTENT_SIZE) {
                        messageContent = getMessageContent(imapMessage);
                        attachments = attachmentList;
                    } else {
                        Context context = EmailApplication.getInstance().getApplicationContext();
                        if (context != null) {
                            messageContent = context.getString(R.string.email_content_too_big);
                        }
                    }

                    UOLLog.debug(TEMP_LOG_TAG, "getMessage:: subject loaded");
                    UOLLog.debug(TEMP_LOG_TAG, "getMessage:: content loaded");

                    // The body, or the placeholder text, is passed through AesCrypto.encrypt
                    // before it goes into the bundle. An empty body is still passed through.
                    String encryptedContent = AesCrypto.encrypt(messageContent);

                    mailMessage.plainText = isPlainText(imapMessage);
                    // Writes back the seen state read before the content was fetched. IMAP marks a
                    // message \Seen when its body is fetched without peek, so this leaves the flag
                    // where it started.
                    imapMessage.setFlag(Flags.Flag.SEEN, isSeen);
                    mailMessage.messageSeq = imapMessage.getMessageNumber();
                    mailMessage.messageId = messageId;
                    mailMessage.uid = messageUid;
                    mailMessage.sendState = SendState.NONE.code;

                    messageBundle = new MailboxBundle();
                    messageBundle.message = mailMessage;
                    // Only the encrypted body is supplied; the first constructor argument is left
                    // null here.
                    messageBundle.content = new MessageContent(null, encryptedContent);
                    messageBundle.attachments = attachments;

                    UOLLog.debug(LOG_TAG, "getMessage:: request messageUid: " + messageUid + " from folder: " + folderName);
                    break;
                }
            } catch (AuthenticationFailedException exception) {
                String message = "Authentication failed";
                UOLLog.error(LOG_TAG, message);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, mapAuthError(message));
                }
            } catch (ImapException imapException) {
                // ImapExceptions, including message not found and failures from connect or
                // openFolder, retry at once without a delay. Only the last one is logged and
                // rethrown.
                if (connectionAttempts >= maxRetries) {
                    UOLLog.errorWithException(LOG_TAG, imapException.getMessage(), imapException);
                    throw imapException;
                } else {
                    continue;
                }
            } catch (Exception exception) {
                String message = "Error getting single user message: " + exception.getMessage() +
                        " connection attemps: " + connectionAttempts;
                UOLLog.error(LOG_TAG, message);
                exception.printStackTrace();
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.MESSAGE_ERROR);
                } else {
                    sleep(RETRY_DELAY_MS);
                }
            } finally {
                // Runs after every attempt, including the break path and attempts where openFolder
                // threw and folder is still null.
                closeFolderQuietly(folder);
            }
        }
        return messageBundle;
    }

    private boolean isPlainText(Part p) {
        boolean plainText = true;
        try {
            if (p.isMimeType(MIME_TEXT_ANY) && !p.isMimeType(MIME_TEXT_HTML)) {
                return true;
            }

            if (p.isMimeType(MIME_MULTIPART_ANY)) {
                Multipart mp = (Multipart) p.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    Part part = mp.getBodyPart(i);
                    String disposition = part.getDisposition();

                    if (disposition != null && disposition.toLowerCase().equals(Part.ATTACHMENT)) {
                        continue;
                    }

                    // plainText can only go from true to false: once any child is not plain, later
                    // plain children cannot restore it. Each child is still checked recursively.
                    if (isPlainText(part) && plainText) {
                        plainText = true;
                    } else {
                        plainText = false;
                    }
                }
            } else {
                // Types such as images or message/rfc822 at the top level count as not plain.
                plainText = false;
            }
        } catch (Exception e) {
            UOLLog.dispatchWarn(LogDestination.ALL, LOG_TAG, "isPlainText: failed to check the mime type.", e);
        }
        return plainText;
    }


    /**
     * Get the message sender from message.
     *
     * @param message email source of data.
     * @return message sender.
     */
    public String getFromAddress(Message message) throws MessagingException {
        // Returns "" when the message is null or has no From header, so callers never receive
        // null.
        String fromAddress = "";
        if (message != null) {
            Address[] addresses = message.getFrom();
            if (addresses != null && addresses.length > 0) {
                // Only the first From address is used. Its string form can contain an encoded
                // personal name, hence the decodeHeader pass.
                fromAddress = decodeHeader(addresses[0].toString());
            }
        }
        return fromAddress;
    }

    /**
     * Get the message receivers from message. If {@code recipientType} is {@code Message.RecipientType.TO}
     * the method will get the {@code to} field, if is {@code Message.RecipientType.CC} the method will
     * get the {@code cc} field and if is {@code Message.RecipientType.BCC} the method will
     * get the {@code bcc} field.
     *
     * @param message       email source of data.
     * @param recipientType type of the receiver.
     * @return {@link String} representing the list of emails receivers.
     */
    @NonNull
    private String getRecipientsString(Message message, Message.RecipientType recipientType) throws MessagingException {
        StringBuilder string = new StringBuilder("");
        if (message != null) {
            Address[] addresses = message.getRecipients(recipientType);
            if (addresses != null && addresses.length > 0) {
                for (Address address : addresses) {
                    String email = decodeHeader(address.toString());
                    // The separator is added only once the builder holds non-blank text, so the
                    // result never starts with a comma.
                    if (string.toString().trim().length() > 0) {
                        string.append(", ");
                    }
                    string.append(email.trim());
                }
            }
        }
        return string.toString();
    }


    /**
     * Get number of unread messages on folder.
     *
     * @param folderName name of the folder that will be used in the search.
     * @return number of unread messages on folder.
     */
    public int getUnreadCount(String folderName) throws ImapException {
        // Reads the unread count without opening the folder, so nothing needs closing. Only
        // exceptions that are not MessagingException retry, with a delay. A missing folder or any
        // other MessagingException throws at once.
        int connectionAttempts = 0;
        int messageCount = 0;

        while (connectionAttempts <= maxRetries) {
            // connect runs before the attempt is counted and outside the try, so its ImapException
            // goes straight to the caller.
            if (!isConnected()) {
                connect();
            }
            connectionAttempts++;
            try {
                UOLLog.error(LOG_TAG, "getUnreadMessagesFromFolder connected: " + isConnected());
                Folder folder = store.getFolder(folderName);
                // getUnreadMessageCount works on a folder that is not open, so no close is needed
                // afterwards.
                messageCount = folder.getUnreadMessageCount();
                break;
            } catch (AuthenticationFailedException exception) {
                String message = "Authentication failed";
                UOLLog.error(LOG_TAG, message);
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, exception, mapAuthError(message));
                }
            } catch (FolderNotFoundException exception) {
                // Thrown without a retry or a log entry, unlike the generic handler below.
                String message = "Folder not found: " + folderName;
                throw new ImapException(message, exception, ImapException.ImapErrorCode.FOLDER_NOT_FOUND);
            } catch (MessagingException exception) {
                String message = "Failed to get UnreadMessageCount from folder " + folderName;
                throw new ImapException(message, exception, ImapException.ImapErrorCode.MESSAGE_ERROR);
            } catch (Exception exception) {
                String message = "Error getting user folders: " + exception.getMessage();
                exception.printStackTrace();
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(message, ImapException.ImapErrorCode.FOLDER_ERROR);
                } else {
                    sleep(RETRY_DELAY_MS);
                }
            }
        }
        return messageCount;
    }

    /**
     * Get the user folders from the IMAPStore.
     *
     * @return list of user folders ({@link Folder2})
     */
    public List<Folder2> getUserFolders() throws ImapException {
        // Lists every folder on the server and maps those that hold messages into Folder2 with
        // type, position, counts and separator. If no folders come back, the loop goes on with no
        // delay. After six attempts with maxRetries 5 it returns null.
        int connectionAttempts = 0;
        List<Folder2> folderList = null;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            try {
                if (!isConnected()) {
                    connect();
                }
                String debugMessage = "getUserFolders connected: " + isConnected();
                Folder defaultFolder = store.getDefaultFolder();
                Folder[] folders = null;
                if (defaultFolder != null) {
                    // The "*" pattern lists folders at every depth, not just the top level.
                    folders = defaultFolder.list("*");
                }

                if (folders != null && folders.length > 0) {
                    folderList = new ArrayList<>();
                    for (Folder folder : folders) {
                        // Folders that only hold subfolders are skipped, since there are no counts
                        // to read for them.
                        boolean isHoldsMessage = ((folder.getType() & Folder.HOLDS_MESSAGES) != 0);
                        if (isHoldsMessage) {
                            Folder2 localFolder = new Folder2();

                            try {
                                // A MessagingException while reading one folder's details is
                                // logged and that folder is left out; the remaining folders are
                                // still mapped.
                                localFolder.unreadCount = folder.getUnreadMessageCount();
                                localFolder.name = folder.getFullName();
                                localFolder.totalCount = folder.getMessageCount();
                                localFolder.type = null;
                                localFolder.hasChildren = false;

                                // Positions order the special folders: Inbox 1, Sent 2, Drafts 3,
                                // Trash 4, Junk 5, and 999 for parents. Other folders keep
                                // Folder2's default position.
                                if (folder.getFullName().equalsIgnoreCase(INBOX_FOLDER)) {
                                    localFolder.type = FolderType.INBOX.code;
                                    localFolder.position = 1;
                                }

                                IMAPFolder imapFolder = (IMAPFolder) folder;
                                String[] attributes = imapFolder.getAttributes();
                                for (String attribute : attributes) {
                                    // Attributes are read in server order and a later match
                                    // overwrites type and position from an earlier one.
                                    if (attribute.equalsIgnoreCase(SENT_ATTRIBUTE)) {
                                        localFolder.type = FolderType.SENT.code;
                                        localFolder.position = 2;
                                    } else if (attribute.equalsIgnoreCase(TRASH_ATTRIBUTE)) {
                                        localFolder.type = FolderType.DELETED.code;
                                        localFolder.position = 4;
                                    } else if (attribute.equalsIgnoreCase(DRAFTS_ATTRIBUTE)) {
                                        localFolder.type = FolderType.DRAFT.code;
                                        localFolder.position = 3;
                                    } else if (attribute.equalsIgnoreCase(JUNK_ATTRIBUTE) ||
                                            attribute.equalsIgnoreCase(SPANS_ATTRIBUTE)) {
                                        localFolder.type = FolderType.QUARANTINE.code;
                                        localFolder.position = 5;
                                    } else if (attribute.equalsIgnoreCase(NO_CHILDREN_ATTRIBUTE)) {
                                        localFolder.hasChildren = false;
                                    } else if (attribute.equalsIgnoreCase(HAS_CHILDREN_ATTRIBUTE)) {
                                        localFolder.hasChildren = true;
                                        localFolder.position = 999;
                                    }
                                }

                                // The hierarchy separator char, such as '/' or '.', is stored as a
                                // one-character string so callers can split full names.
                                localFolder.separator = String.valueOf(imapFolder.getSeparator());

                                String folderMessage = "| Folder Name: " + imapFolder.getFullName() +
                                        " Type: " + localFolder.type;
                                // draft folders are not listed
                                if (localFolder.type == null || localFolder.type != null && localFolder.type.intValue() != FolderType.DRAFT.code)
                                    folderList.add(localFolder);
                            } catch (MessagingException exception) {
                                UOLLog.error(LOG_TAG, "Error getting folder: " + folder.getFullName() + " - " + exception.getMessage());
                            }
                        }
                    }
                } else {
                    continue;
                }
                break;
            } catch (AuthenticationFailedException exception) {
                String message = "Authentication failed";
                if (connectionAttempts >= maxRetries)
                    throw new ImapException(message, exception, mapAuthError(message));
                else continue;
            } catch (Exception exception) {
                String message = "Error getting user folders: " + exception.getMessage();
                exception.printStackTrace();
                // Every generic failure is reported through reportAuthFailure with operation
                // "Retry". The last one is reported again as "MaxAttempts" before the throw.
                reportAuthFailure(exception, message, "Retry", "getUserFolders");
                if (connectionAttempts >= maxRetries) {
                    reportAuthFailure(exception, message, "MaxAttempts", "getUserFolders");
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.FOLDER_ERROR);
                } else continue;
            }

        }
        return folderList;
    }

    /**
     * Get the {@link Message} message content. This content can be in HTML
     * or plain text format.
     *
     * @param message {@link Message} message that will be readed to get content.
     * @return {@link String} representing message content.
     */
    public String getMessageContent(Part message) throws MessagingException, IOException {
        String debugMessage = "getMessageContent " + message.getContentType().replaceAll("\\r", "").replaceAll("\"", "");
        debugMessage = "isMimeType text/*? " + message.isMimeType(MIME_TEXT_ANY);
        debugMessage = "isMimeType multipart/alternative? " + message.isMimeType(MIME_MULTIPART_ALTERNATIVE);
        debugMessage = "isMimeType multipart/*? " + message.isMimeType(MIME_MULTIPART_ANY);
        debugMessage = "isMimeType text/html? " + message.isMimeType(MIME_TEXT_HTML);
        debugMessage = "isMimeType text/plain? " + message.isMimeType(MIME_TEXT_PLAIN);

        // Dispatch order matters: text first, then alternative, then any other multipart. Other
        // types, such as message/rfc822 or images, return null, which the multipart callers skip
        // or append.
        String messageContent = null;
        if (message.isMimeType(MIME_TEXT_ANY)) {
            messageContent = getTextContent(message);
        } else if (message.isMimeType(MIME_MULTIPART_ALTERNATIVE)) {
            messageContent = getAlternativeContent(message);
        } else if (message.isMimeType(MIME_MULTIPART_ANY)) {
            messageContent = getMultipartContent(message);
        }

        debugMessage = "" + messageContent;
        return messageContent;
    }

    @NonNull
    private String getMultipartContent(Part message) throws MessagingException, IOException {
        // Concatenates the bodies of all non-attachment parts in order. Example: mixed with a text
        // part and an inline image gives the text only, because the image returns null and is
        // skipped.
        String messageContent;
        Multipart mp = (Multipart) message.getContent();

        String debugMessage = "getMessageContent MIME_TYPE_MULTIPART mp.getCount() " + mp.getCount();

        messageContent = "";
        for (int i = 0; i < mp.getCount(); i++) {
            Part part = mp.getBodyPart(i);
            String disposition = part.getDisposition();

            // Parts with no disposition or an inline one are treated as body; attachment parts are
            // left to getAttachments.
            if (disposition == null || !disposition.toLowerCase().equals(Part.ATTACHMENT)) {
                String content = getMessageContent(part);
                if (content != null) {
                    messageContent += content;
                }
            }
        }
        return messageContent;
    }

    @NonNull
    private String getAlternativeContent(Part message) throws MessagingException, IOException {
        // Collects plain, html and other non-attachment children separately and returns one group:
        // html if any, else plain, else the rest. Example: text/plain "Hi" with text/html
        // "<p>Hi</p>" returns the html.
        String messageContent;
        Multipart mp = (Multipart) message.getContent();

        String debugMessage = "getMessageContent MIME_TYPE_MULTIPART_ALTERNATIVE mp.getCount() " + mp.getCount();

        String otherContent = "";
        String htmlContent = "";
        String plainContent = "";
        // Each child is read through getMessageContent, so a nested multipart inside the
        // alternative is handled recursively and lands in otherContent.
        for (int i = 0; i < mp.getCount(); i++) {
            Part part = mp.getBodyPart(i);
            String disposition = part.getDisposition();

            if (disposition == null || !disposition.toLowerCase().equals(Part.ATTACHMENT)) {
                if (part.isMimeType(MIME_TEXT_PLAIN)) {
                    plainContent += getMessageContent(part);
                } else if (part.isMimeType(MIME_TEXT_HTML)) {
                    htmlContent += getMessageContent(part);
                } else {
                    otherContent += getMessageContent(part);
                }
            }
        }

        // Prefer html text over plain text
        if (StringUtils.isEmpty(htmlContent)) {
            if (!StringUtils.isEmpty(plainContent)) {
                messageContent = plainContent;
            } else {
                messageContent = otherContent;
            }
        } else {
            messageContent = htmlContent;
        }
        return messageContent;
    }

    @NonNull
    private static String getTextContent(Part message) throws MessagingException, IOException {
        // getContent usually returns an already decoded String for text parts. The InputStream
        // branch covers other cases, and any other object type gives "".
        String messageContent;
        Object messageObject = message.getContent();

        String debugMessage = "getMessageContent MIME_TYPE_TEXT class " + messageObject.getClass();

        // The String case is returned exactly as getContent decoded it, with no changes to line
        // endings.
        if (messageObject instanceof String) {
            messageContent = (String) messageObject;
        } else if (messageObject instanceof InputStream) {
            // The stream is read with the platform default charset, since no charset is given to
            // the reader.
            InputStreamReader inputStreamReader = new InputStreamReader((InputStream) messageObject);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder contentBuilder = new StringBuilder();
            try {
                String line;
                // readLine drops the line terminators and each line is appended with "\n". This
                // normalizes CRLF endings and always adds a trailing newline: "a\r\nb" becomes
                // "a\nb\n".
                while ((line = bufferedReader.readLine()) != null) {
                    contentBuilder.append(line);
                    contentBuilder.append("\n");
                }
                messageContent = contentBuilder.toString();
            } catch (IOException ioe) {
                throw new MessagingException("Failed to read data from the source", ioe);
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    String closeMessage = "Exception closing BufferedReader" + ioe;
                }
                try {
                    inputStreamReader.close();
                } catch (IOException ioe) {
                    String closeMessage = "Exception closing InputStream" + ioe;
                }
            }
        } else {
            messageContent = "";
        }
        return messageContent;
    }

    /**
     * Set {@code Flags.Flag} flag on message.
     *
     * @param folderName name of the folder that will be used in the search.
     * @param messageUid message externalId that will have the flag modified.
     * @param flag       {@code Flags.Flag} that will be modified in the message.
     * @param value      {@code true} if we want to set the flag or {@code false} if we want to remove the flag.
     */
    public void setMessageFlag(String folderName, long messageUid, Flags.Flag flag, boolean value)
            throws ImapException {
        // connect runs outside the lock and each attempt opens the folder read-write inside it.
        // Every failure, including message not found, retries at once with no delay until
        // maxRetries attempts.
        int connectionAttempts = 0;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            try {
                if (!isConnected()) {
                    connect();
                }
                // Holding lock keeps two flag updates on this instance from opening and closing
                // the folder at the same time.
                synchronized (lock) {
                    String debugMessage = "setMessageFlag connected: " + isConnected();
                    IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
                    folder.open(Folder.READ_WRITE);
                    if (folder.isOpen()) {
                        IMAPMessage imapMessage = (IMAPMessage) folder.getMessageByUID(messageUid);
                        if (imapMessage == null) {
                            folder.close(false);
                            String message = "Message not found on folder";
                            throw new ImapException(message, ImapException.ImapErrorCode.MESSAGE_NOT_FOUND);
                        }

                        // Flags.Flag.USER is used as a signal to add the $forwarded keyword. value
                        // is ignored in that case, so passing false still adds the keyword.
                        if (flag != Flags.Flag.USER) {
                            imapMessage.setFlag(flag, value);
                        } else {
                            Flags flags = new Flags(FORWARDED_FLAG);
                            imapMessage.setFlags(flags, true);
                        }
                        folder.close(false);
                    }
                }
                break;
            } catch (AuthenticationFailedException exception) {
                String errorMessage = "Authentication failed";
                if (connectionAttempts >= maxRetries)
                    throw new ImapException(errorMessage, exception, mapAuthError(errorMessage));
                continue;
            } catch (ImapException imapException) {
                if (connectionAttempts >= maxRetries)
                    throw imapException;
            } catch (Exception exception) {
                if (connectionAttempts >= maxRetries) {
                    String message = "Error updating message flag: " + exception.getMessage();
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.MESSAGE_ERROR);
                } else
                    continue;
            }
        }
    }

    /**
     * Download message attachment from server.
     *
     * @param messageId     message id that will be used in the search.
     * @param folderName    name of the folder that will be used in the search.
     * @param messageUid    message externalId.
     * @param attachmentKey key of the attachment that will be downloaded.
     * @return {@link Attachment} representing the downloaded attachment.
     */
    public Attachment downloadAttachment(String messageId, String folderName, long messageUid, String attachmentKey)
            throws ImapException {
        // connect and openFolder run outside the try, so their failures skip the retries here.
        // Inside, failures retry at once. A cancelled download returns null, and the folder is
        // closed after every attempt.
        int connectionAttempts = 0;
        Attachment attachment = null;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            if (!isConnected()) {
                connect();
            }
            String debugMessage = "downloadAttachment connected: " + isConnected();
            // Read-only access is enough here, since only part content is read.
            IMAPFolder folder = openFolder(folderName, Folder.READ_ONLY);
            try {
                if (folder.isOpen()) {
                    IMAPMessage imapMessage = (IMAPMessage) folder.getMessageByUID(messageUid);
                    if (imapMessage == null) {
                        folder.close(false);
                        String message = "Message not found on folder";
                        throw new ImapException(message, ImapException.ImapErrorCode.MESSAGE_NOT_FOUND);
                    }
                    // Matches the key by rebuilding it from the part tree in the same way
                    // getAttachments built it. No match gives null.
                    attachment = saveAttachmentFromPart(messageId, attachmentKey, imapMessage);
                    if (attachment != null) {
                        attachment.messageUid = messageUid;
                    }
                    break;
                }
            } catch (AuthenticationFailedException exception) {
                String message = "Authentication failed";
                if (connectionAttempts >= maxRetries)
                    throw new ImapException(message, exception, mapAuthError(message));
            } catch (ImapException imapException) {
                if (connectionAttempts >= maxRetries)
                    throw imapException;
            } catch (Exception exception) {
                String message = "Error getting attachment: " + attachmentKey + ": " + exception.getMessage();
                if (connectionAttempts >= maxRetries) {
                    exception.printStackTrace();
                    throw new ImapException(message, exception, ImapException.ImapErrorCode.ATTACHMENT_ERROR);
                }
            } finally {
                closeFolderQuietly(folder);
            }
        }
        return attachment;
    }

    /**
     * Get list of attachment from message if the {@code message} passed as parameter has
     * attachments.
     *
     * @param messageId   mail messageId
     * @param messageUid  mail externalId
     * @param messagePart messagePart with the attachment data
     * @return {@link List} of {@link Attachment} retrieved from the message.
     */
    public List<Attachment> getAttachments(String messageId, long messageUid, Part messagePart) throws ImapException {
        // Walks the MIME tree and returns an Attachment for each attachment part, or null rather
        // than an empty list when there are none. Nested multiparts and message/rfc822 parts are
        // searched recursively.
        try {
            List<Attachment> attachments = null;

            // Single-part messages never produce attachments, even if the whole body is a file.
            if (messagePart.isMimeType(MIME_MULTIPART_ANY)) {
                Multipart multiPart = (Multipart) messagePart.getContent();
                for (int i = 0; i < multiPart.getCount(); i++) {
                    IMAPBodyPart part = (IMAPBodyPart) multiPart.getBodyPart(i);
                    String disposition = part.getDisposition();

                    // A part counts as an attachment when its disposition is attachment, or when
                    // it is inline and has a non-blank file name. Inline parts without a file name
                    // are treated as body.
                    if (disposition != null && (disposition.toLowerCase().equals(Part.ATTACHMENT) ||
                            (disposition.toLowerCase().equals(Part.INLINE) &&
                                    part.getFileName() != null && !part.getFileName().trim().isEmpty()))) {
                        if (attachments == null) {
                            attachments = new ArrayList<>();
                        }
                        String contentId = part.getContentID();
                        Attachment attachment = new Attachment();
                        attachment.messageUid = messageUid;
                        // Parts without a file name get the fixed default name shown here.
                        String fileName = "Anexo";
                        if (part.getFileName() != null && !part.getFileName().trim().isEmpty()) {
                            fileName = part.getFileName();
                        }
                        // Only names that start with an encoded word are decoded, and the whole
                        // raw file name is passed to decodeWord.
                        if (fileName != null && !fileName.isEmpty() && fileName.startsWith("=?")) {
                            fileName = MimeUtility.decodeWord(part.getFileName());
                        }
                        if (fileName != null) {
                            // Slashes are removed so the name cannot add directory levels when it
                            // is joined to a path in uniqueFile.
                            fileName = fileName.replace("/", "");
                        }
                        attachment.name = fileName;
                        // JavaMail's getSize is the transfer-encoded size, or -1 when unknown, and
                        // the same value goes into the key below.
                        attachment.fileSize = part.getSize();
                        attachment.inline = disposition.toLowerCase().equals(Part.INLINE);
                        attachment.mimeType = part.getContentType();

                        // Inline parts keep their Content-ID as the key. All others get
                        // name#size#index#messageId. Example: "report.pdf", 20480 bytes, index 1
                        // and "<m1@x>" give "report.pdf#20480#1#<m1@x>". The index is the position
                        // within the immediate multipart only.
                        if (!attachment.inline || contentId == null) {
                            contentId = joinKey(
                                    fileName,
                                    Integer.toString(part.getSize()),
                                    Integer.toString(i),
                                    messageId
                            );
                        }
                        attachment.attachmentId = contentId;

                        AttachmentManager attachmentManager = new AttachmentManager();
                        // When an attachment with this id is already stored locally, its file path
                        // is copied so an existing file can be used without downloading it again.
                        Attachment a = attachmentManager.findAttachmentById(contentId, EmailApplication.getInstance().getApplicationContext());
                        // Reuse the local file of an attachment that is already stored
                        if (a != null && a.filePath != null) {
                            attachment.filePath = a.filePath;
                        }

                        attachments.add(attachment);
                    } else if (part.isMimeType(MIME_MULTIPART_ANY)) {
                        // Attachments from nested multiparts are appended after the ones already
                        // found, keeping document order.
                        List<Attachment> subAttachments = getAttachments(messageId, messageUid, part);
                        if (subAttachments != null) {
                            if (attachments == null) {
                                attachments = new ArrayList<>();
                            }
                            attachments.addAll(subAttachments);
                        }
                    }
                }
            } else if (messagePart.isMimeType(MIME_MESSAGE_RFC822)) {
                // The embedded message's attachments keep the outer messageId and messageUid, so
                // keys are built with the outer ids.
                Part embeddedPart = (Part) messagePart.getContent();
                List<Attachment> subAttachments = getAttachments(messageId, messageUid, embeddedPart);
                if (subAttachments != null) {
                    attachments = new ArrayList<>();
                    attachments.addAll(subAttachments);
                }
            }
            return attachments;
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (IOException e) {
            String message = "Error getting message content: " + e.getMessage();
            throw new ImapException(message, e, ImapException.ImapErrorCode.ATTACHMENT_ERROR);
        } catch (MessagingException e) {
            String message = "Error when check if message has attachments: " + e.getMessage();
            throw new ImapException(message, e, ImapException.ImapErrorCode.ATTACHMENT_ERROR);
        }
    }

    /**
     * Only called from the cancel path below, to re-arm the flag after a cancelled download.
     */
    private void setDownloadActive(boolean downloadActive) {
        this.downloadActive = downloadActive;
    }

    /**
     * Save attachment from {@code part} passed as parameter and using the
     * {@code fileName} to name the attachment file.
     *
     * @param messageId     mail messageId
     * @param attachmentKey attachment key
     * @param messagePart   part containing the attachment data.
     * @return {@link Attachment} representing the saved attachment.
     */
    private Attachment saveAttachmentFromPart(String messageId, String attachmentKey, Part messagePart) throws ImapException {
        // Walks the same tree as getAttachments, rebuilds each attachment's key with the same
        // rules, and saves the part whose key equals attachmentKey. Any change to the key rules
        // must be made in both methods, or downloads stop finding their part.
        try {
            if (messagePart.isMimeType(MIME_MULTIPART_ANY)) {
                Multipart multiPart = (Multipart) messagePart.getContent();
                Attachment returnAttachment = null;
                for (int i = 0; i < multiPart.getCount(); i++) {
                    IMAPBodyPart part = (IMAPBodyPart) multiPart.getBodyPart(i);
                    String disposition = part.getDisposition();
                    if (disposition != null && (disposition.toLowerCase().equals(Part.ATTACHMENT) ||
                            (disposition.toLowerCase().equals(Part.INLINE) &&
                                    part.getFileName() != null && !part.getFileName().trim().isEmpty()))) {
                        String fileName = "Anexo";
                        if (part.getFileName() != null && !part.getFileName().trim().isEmpty()) {
                            fileName = part.getFileName();
                        }
                        if (fileName != null && !fileName.isEmpty() && fileName.startsWith("=?")) {
                            fileName = MimeUtility.decodeWord(part.getFileName());
                        }
                        if (fileName != null) {
                            fileName = fileName.replace("/", "");
                        }
                        boolean isInline = disposition.toLowerCase().equals(Part.INLINE);
                        String contentId = part.getContentID();

                        // Same key rule as in getAttachments: Content-ID for inline parts that
                        // have one, otherwise joinKey of name, size, index and messageId.
                        if (!isInline || contentId == null) {
                            contentId = joinKey(
                                    fileName,
                                    Integer.toString(part.getSize()),
                                    Integer.toString(i),
                                    messageId
                            );
                        }

                        // only the part whose key matches attachmentKey is saved
                        if (!attachmentKey.equals(contentId)) {
                            continue;
                        }

                        // Regular attachments go to the directory from
                        // StorageUtils.getDownloadsDirectory. Inline ones go to the app cache
                        // directory when a context is available.
                        File downloadDir = StorageUtils.getDownloadsDirectory();
                        if (isInline) {
                            // store an attachment that is inline to cache instead of Downloads
                            Context context = EmailApplication.getInstance().getApplicationContext();
                            if (context != null) {
                                downloadDir = context.getCacheDir();
                            }
                        }
                        // uniqueFile only picks a name that is free, without creating the file, so
                        // a file already on disk is never overwritten.
                        File newFile = uniqueFile(downloadDir.getAbsolutePath(), fileName);

                        int totalFileSize = part.getSize();
                        // The whole part is read into memory first and written to disk only after
                        // the last chunk, so a cancelled download leaves no partial file.
                        InputStream fileUI = part.getInputStream();

                        // byte array output stream to save all data chunks temporally instead of writing to file
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // Reads 4096-byte chunks; the cancel flag and the progress broadcast are
                        // checked once per chunk.
                        byte[] buffer = new byte[4096];
                        int bytesRead;

                        int total = 0;
                        Long startTime = System.nanoTime();
                        while ((bytesRead = fileUI.read(buffer)) != -1) {
                            Long startTimeChunk = System.nanoTime();
                            //check if the user canceled the download
                            if (!downloadActive) {
                                // Cancellation closes the buffer, re-arms downloadActive for the
                                // next download, deletes the target path if it exists, and returns
                                // null.
                                bos.close();
                                setDownloadActive(true);
                                newFile.delete();
                                return null;
                            }
                            bos.write(buffer, 0, bytesRead);
                            total += bytesRead;
                            // progress is measured against 72.5% of the part size
                            int progress = total * 100 / (int) (totalFileSize * 0.725);
                            // Worked number: reported size 100,000 gives a divisor of 72,500, so
                            // 36,250 bytes read is 50 percent. When the decoded bytes reach 72.5%
                            // of the reported size the value is 100, and it can go above 100.
                            Intent intent = new Intent();
                            intent.setAction("br.com.obnelia.imap.DownloadProgressChanged");
                            // Listeners tell concurrent downloads apart by the attachmentId extra,
                            // which carries the requested key.
                            intent.putExtra("percent", progress);
                            intent.putExtra("attachmentId", attachmentKey);
                            EmailApplication.getInstance().getApplicationContext().
                                    sendBroadcast(intent);

                            //Calculate time spent to download the current buffer chunk
                            Long endTimeChunk = System.nanoTime();
                            double downSpeedKB = bytesRead / 1024 / ((endTimeChunk - startTimeChunk) / 1E09);
                            String speedMessage = "Attachment download speed: " + downSpeedKB + " KB/S";

                        }

                        //Total calculated download time
                        Long endTime = System.nanoTime();
                        double downSpeedKB = bytesRead / 1024 / ((startTime - endTime) / 1E09);
                        String speedMessage = "Attachment final download speed: " + downSpeedKB + " KB/S";

                        // inline attachments are written encoded
                        FileOutputStream outputStream = new FileOutputStream(newFile);
                        if (isInline) {
                            // Inline content goes through AesCrypto.encodeMasked before it is
                            // written; regular attachments are written as received.
                            outputStream.write(AesCrypto.encodeMasked(bos.toByteArray()));
                        } else {
                            outputStream.write(bos.toByteArray());
                        }
                        bos.close();
                        outputStream.close();

                        returnAttachment = new Attachment();
                        returnAttachment.name = fileName;
                        returnAttachment.fileSize = totalFileSize;
                        returnAttachment.filePath = newFile.getAbsolutePath();
                        returnAttachment.mimeType = part.getContentType();
                        returnAttachment.inline = isInline;
                        // contentId is never null at this point because of the key rule above, so
                        // the id always equals the matched key.
                        returnAttachment.attachmentId = contentId != null ? contentId : fileName;
                    } else if (part.isMimeType(MIME_MULTIPART_ANY)) {
                        // The loop goes on after a match, so a later match in a nested part
                        // replaces returnAttachment.
                        Attachment nestedAttachment = saveAttachmentFromPart(messageId, attachmentKey, part);
                        if (nestedAttachment != null) {
                            returnAttachment = nestedAttachment;
                        }
                    }
                }
                // Null when no part in this multipart, or in its nested multiparts, matched the
                // key.
                return returnAttachment;
            } else if (messagePart.isMimeType(MIME_MESSAGE_RFC822)) {
                Part embeddedPart = (Part) messagePart.getContent();
                return saveAttachmentFromPart(messageId, attachmentKey, embeddedPart);
            }
            // Parts that are neither multipart nor message/rfc822 cannot hold attachments, so
            // there is nothing to save.
            return null;
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (IOException e) {
            String message = "Error downloading attachment: " + e.getMessage();
            throw new ImapException(message, e, ImapException.ImapErrorCode.ATTACHMENT_ERROR);
        } catch (MessagingException e) {
            String message = "Error when check if message has attachments: " + e.getMessage();
            throw new ImapException(message, e, ImapException.ImapErrorCode.ATTACHMENT_ERROR);
        }
    }

    /**
     * Get IMAPMessage message from server using the {@code messageUid} passed as parameter.
     *
     * @param messageUid  message externalId.
     * @param folderName name of the folder that will be used in the search.
     * @return {@link IMAPMessage} representing retrieved message.
     */
    public IMAPMessage getImapMessage(String folderName, long messageUid) throws ImapException {
        // Returns the message for a UID from a read-only folder after forcing its content to load
        // with getContent. The folder is not closed here, so the returned message stays attached
        // to an open folder.
        IMAPMessage message = null;
        int connectionAttempts = 0;
        while (connectionAttempts <= maxRetries) {
            connectionAttempts++;
            if (!isConnected()) {
                connect();
            }
            String debugMessage = "getImapMessage connected: " + isConnected();
            IMAPFolder folder = openFolder(folderName, Folder.READ_ONLY);
            try {
                if (folder.isOpen()) {
                    message = (IMAPMessage) folder.getMessageByUID(messageUid);
                    // The content is loaded now so that it is fetched inside this method's error
                    // handling, not later by the caller.
                    message.getContent();
                    break;
                }
            } catch (AuthenticationFailedException e) {
                String errorMessage = "Authentication failed";
                throw new ImapException(errorMessage, e, mapAuthError(errorMessage));
            } catch (MessagingException e) {
                // Only MessagingException retries, after a delay. Authentication and generic
                // failures throw on the first occurrence.
                String errorMessage = "Error getting message: " + e.getMessage();
                if (connectionAttempts >= maxRetries) {
                    throw new ImapException(errorMessage, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
                }
                sleep(RETRY_DELAY_MS);
            } catch (Exception e) {
                String errorMessage = "Generic error getting message: " + e.getMessage();
                e.printStackTrace();
                throw new ImapException(errorMessage, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
            }
        }
        return message;
    }


    /**
     * Create new message on server from {@code mimeMessage} passed as parameter on folder
     * with the name {@code folderName} passed as parameter.
     *
     * @param folderName name of the folder that will be used in the search.
     * @param mimeMessage mail to add to the folder.
     */
    public synchronized void appendMessage(String folderName, final javax.mail.Message mimeMessage)
            throws ImapException {
        // A single attempt with no retry, synchronized on the instance like connect. An
        // ImapException from openFolder is caught by the last handler and rewrapped with
        // MESSAGE_ERROR.
        if (!isConnected()) {
            connect();
        }
        try {
            // Read-write access is needed because appending changes the folder.
            IMAPFolder folder = openFolder(folderName, Folder.READ_WRITE);
            try {
                if (folder.isOpen()) {
                    // the appended message is marked as read
                    mimeMessage.setFlag(Flags.Flag.SEEN, true);
                    folder.addMessages(new javax.mail.Message[]{mimeMessage});
                }
            } finally {
                closeFolderQuietly(folder);
            }
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (MessagingException e) {
            String message = "Error creating message on folder: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        } catch (Exception e) {
            String message = "Generic error creating message on folder: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        }
    }

    /**
     * Mark the message with the {@code messageId} from the folder with the name {@code folderName}
     * as deleted and expunge.
     *
     * @param folderName name of the folder that will be used in the search.
     * @param messageId message externalId.
     */
    @SuppressWarnings("unused")
    @SneakyThrows
    private void deleteMessage(String folderName, long messageUid) {
        // Flags the message as deleted and then closes with expunge, which removes it from the
        // server. An unknown UID throws MESSAGE_NOT_FOUND.
        String debugMessage = "deleteMessage:: request to delete messageUid: " + messageUid + " from folder: " + folderName;
        if (!isConnected()) {
            connect();
        }
        debugMessage = "deleteMessage connected: " + isConnected();
        IMAPFolder folder = openFolder(folderName, Folder.READ_WRITE);
        try {
            if (folder.isOpen()) {
                IMAPMessage imapMessage = (IMAPMessage) folder.getMessageByUID(messageUid);
                if (imapMessage == null) {
                    folder.close(false);
                    String message = "Message not found on folder";
                    throw new ImapException(message, ImapException.ImapErrorCode.MESSAGE_NOT_FOUND);
                }
                // Setting the flag alone does not remove the message; the close(true) below
                // expunges it.
                imapMessage.setFlag(Flags.Flag.DELETED, true);
            }
            // close(true) also runs when the folder did not open, and any failure there goes to
            // the handlers below.
            folder.close(true);
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (ImapException imapException) {
            throw imapException;
        } catch (MessagingException e) {
            String message = "Error deleting message from folder: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        } catch (Exception e) {
            String message = "Generic error deleting message from folder: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        }
    }

    /**
     * Delete all the message from the folder with the name {@code folderName} passed as parameter.
     *
     * @param folderName name of the folder that will be emptied.
     */
    public void deleteAllMessages(String folderName) throws ImapException {
        // Flags every message in the folder as deleted and expunges them all when the folder
        // closes. An empty folder is just closed. There is no retry.
        if (!isConnected()) {
            connect();
        }
        String debugMessage = "deleteMessage connected: " + isConnected();
        IMAPFolder folder = openFolder(folderName, Folder.READ_WRITE);
        try {
            if (folder.isOpen()) {
                // getMessages with no range returns every message currently in the folder.
                Message[] messages = folder.getMessages();
                for (Message message : Arrays.asList(messages)) {
                    message.setFlag(Flags.Flag.DELETED, true);
                }
            }
            // The expunge happens here. If anything fails before this line, the flags set so far
            // stay on the server without an expunge.
            folder.close(true);
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (MessagingException e) {
            String message = "Error deleting message from folder: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        } catch (Exception e) {
            String message = "Generic error deleting message from folder: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        }
    }

    /**
     * Set {@code Flags.Flag.DELETED} flag as {@code true} on message from {@code fromFolderName} folder
     * and then copy the message from {@code fromFolderName} to {@code toFolderName} folder.
     *
     * @param fromFolderName name of the folder where the message will be moved.
     * @param toFolderName   name of the folder where the message will be copied.
     * @param messageId      message externalId.
     */
    @SneakyThrows
    public void moveMessage(String fromFolderName, String toFolderName, long messageUid) throws ImapException {
        // Copies the message to the target folder, flags the source copy as deleted, then closes
        // both folders with expunge. A MessageRemovedException is caught and ignored, so the move
        // counts as done.
        String debugMessage = "moveMessage:: request to move messageUid: " + messageUid + ", from folder: " + fromFolderName +
                " to folder: " + toFolderName;

        if (!isConnected()) {
            connect();
        }

        debugMessage = "moveMessage connected: " + isConnected();

        // Both folders are opened read-write, the source for the delete flag and the target
        // because it receives the copy.
        IMAPFolder fromFolder = openFolder(fromFolderName, Folder.READ_WRITE);
        IMAPFolder toFolder = openFolder(toFolderName, Folder.READ_WRITE);

        try {
            try {
                if (fromFolder.isOpen() && toFolder.isOpen()) {
                    IMAPMessage imapMessage = (IMAPMessage) fromFolder.getMessageByUID(messageUid);
                    if (imapMessage == null) {
                        // Both folders are closed with expunge before the throw, so nothing stays
                        // open on the not-found path.
                        fromFolder.close(true);
                        toFolder.close(true);
                        String message = "Message not found on folder";
                        throw new ImapException(message, ImapException.ImapErrorCode.MESSAGE_NOT_FOUND);
                    }
                    // The copy comes before the delete flag, so a failed copy throws before the
                    // source is marked and the message stays in place.
                    fromFolder.copyMessages(new Message[]{imapMessage}, toFolder);
                    imapMessage.setFlag(Flags.Flag.DELETED, true);
                }
                fromFolder.close(true);
                toFolder.close(true);
            } catch (MessageRemovedException exception) {
                // the message was already removed from the source folder
            }
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (ImapException imapException) {
            throw imapException;
        } catch (MessagingException e) {
            String message = "Error moving message: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        } catch (Exception e) {
            String message = "Generic error moving message: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        }
    }

    /**
     * Search {@code query} on folder name {@code folderName}. The results does
     * not check if they are duplicated or not.
     *
     * @param folderName name of the folder that will be used in the search.
     * @param query      {@link String} representing query search.
     * @return {@link List} of {@link Message2} representing search result.
     */
    @SneakyThrows
    public List<Message2> searchOnFolder(final String folderName, final String query) throws ImapException {
        // Runs one raw UID SEARCH matching the query in subject, from, to or cc, then maps each
        // returned UID with mapMessage. Messages stays null if the folder was not open.
        String debugMessage = "searchOnFolder:: request to search: " + query +
                ", on from folder: " + folderName;

        if (!isConnected()) {
            connect();
        }

        debugMessage = "searchOnFolder connected: " + isConnected();

        IMAPFolder folder = openFolder(folderName, Folder.READ_ONLY);
        try {
            List<Message2> messages = null;
            if (folder.isOpen()) {
                // doCommand runs the block with the folder's protocol object, giving direct access
                // to a UID SEARCH with a custom argument list.
                Object result = folder.doCommand(new IMAPFolder.ProtocolCommand() {
                    @Override
                    public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                        Argument args = new Argument();
                        // IMAP search keys use prefix notation: three ORs before four criteria
                        // mean subject OR from OR to OR cc. Argument.writeString quotes or sends
                        // the query as a literal as needed.
                        args.writeString("OR");
                        args.writeString("OR");
                        args.writeString("OR");
                        args.writeString("SUBJECT");
                        args.writeString(query);
                        args.writeString("FROM");
                        args.writeString(query);
                        args.writeString("TO");
                        args.writeString(query);
                        args.writeString("CC");
                        args.writeString(query);

                        // UID SEARCH returns UIDs rather than sequence numbers, which is why
                        // getMessageByUID is used below.
                        Response[] r = protocol.command("UID SEARCH", args);
                        // The last response is the tagged completion; the ones before it are
                        // untagged data.
                        Response response = r[r.length - 1];

                        List result = new ArrayList();
                        // UIDs are collected only when the command completed OK. Otherwise the
                        // list stays empty and handleResult below reports the failure.
                        if (response.isOK()) { // command successful
                            for (int i = 0, len = r.length; i < len; i++) {
                                if (!(r[i] instanceof IMAPResponse))
                                    continue;

                                IMAPResponse ir = (IMAPResponse) r[i];
                                if (ir.keyEquals("SEARCH")) {
                                    String s;
                                    while ((s = ir.readAtomString()) != null) {
                                        System.out.println(s);
                                        result.add(Long.parseLong(s));
                                    }
                                    // Responses that were consumed are set to null so
                                    // notifyResponseHandlers passes on only the other untagged
                                    // responses, such as EXISTS or FETCH.
                                    r[i] = null;
                                }
                            }
                        }
                        // dispatch remaining untagged responses
                        protocol.notifyResponseHandlers(r);
                        // handleResult throws a ProtocolException for a NO or BAD completion, so a
                        // failed search surfaces as an exception rather than an empty list.
                        protocol.handleResult(response);
                        return result;
                    }
                });

                // Each UID is parsed into a Long, so the cast to long below unboxes it.
                if (result != null && result instanceof List) {
                    List resultList = (List) result;
                    messages = new ArrayList<>();
                    for (Object object : resultList) {
                        // Each match is fetched and mapped on its own, one message per call.
                        Message imapMessage = folder.getMessageByUID((long) object);
                        Message2 mappedMessage = mapMessage(folder, (IMAPMessage) imapMessage);
                        messages.add(mappedMessage);
                    }
                }
            }
            folder.close(true);
            return messages;
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (ImapException imapException) {
            throw imapException;
        } catch (MessagingException e) {
            String message = "Error searching message: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        } catch (Exception e) {
            String message = "Generic error moving message: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.MESSAGE_ERROR);
        }
    }

    /**
     * Get the number of messages in a folder with the {@code folderName}
     * passed as parameter.
     *
     * @param folderName name of the folder that will be used.
     * @return the number of messages in a folder.
     */
    public int getMessageCount(String folderName) throws ImapException {
        // A single attempt. The folder is never opened, so there is nothing to close.
        if (!isConnected()) {
            connect();
        }
        try {
            String debugMessage = "getMessageCount connected: " + isConnected();
            // getMessageCount can be called on a folder that is not open, so the count is read
            // without opening it.
            IMAPFolder f1 = (IMAPFolder) store.getFolder(folderName);
            return f1.getMessageCount();
        } catch (AuthenticationFailedException e) {
            String message = "Authentication failed";
            throw new ImapException(message, e, mapAuthError(message));
        } catch (FolderNotFoundException e) {
            String message = "Folder not found: " + e.getMessage();
            throw new ImapException(message, e, ImapException.ImapErrorCode.FOLDER_NOT_FOUND);
        } catch (MessagingException e) {
            String message = "Error getting message count from folder: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.FOLDER_ERROR);
        } catch (Exception e) {
            String message = "Generic error getting message count: " + e.getMessage();
            e.printStackTrace();
            throw new ImapException(message, e, ImapException.ImapErrorCode.FOLDER_ERROR);
        }
    }

    /**
     * An interrupt is printed and swallowed, so the retry loop that called it simply goes on to
     * its next attempt.
     */
    private static void sleep(long millisesconds) {
        try {
            Thread.sleep(millisesconds);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Turns message text into an auth error code, defaulting to CONNECTION_AUTH_ERROR when
     * ServerErrorCategory.classify gives another category. Most callers pass the fixed text
     * "Authentication failed"; connect passes text that includes the server's message.
     */
    public static ImapException.ImapErrorCode mapAuthError(String message) {
        ImapException.ImapErrorCode imapErrorCode = ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR;
        switch (ServerErrorCategory.classify(message)) {
            case LOGIN:
                imapErrorCode = ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR_LOGIN;
                break;
            case BLOCKED:
                imapErrorCode = ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR_BLOCKED;
                break;
            case TIMEOUT:
                imapErrorCode = ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR_TIMEOUT;
                break;
            default:
                break;
        }
        return imapErrorCode;
    }

    /**
     * Produces a joined string of the parts parameter
     * joining them by '#' character.
     *
     * @param parts list of strings to be joined
     * @return the result of the union of the elements in the given array
     */
    private static String joinKey(String... parts) {
        // StringUtils.join turns null elements into empty text, so a null messageId gives a key
        // ending in "#".
        return StringUtils.join(parts, "#");
    }

    /**
     * Returns a reference to a file with the given parameter user managed files
     * directory paths and appends a suffix number to the file name in case that a filename
     * with the same name already exists, having as a final result the format
     * [directoryName]/[fileName]_[suffixNumber][fileExtension]
     *
     * @param directoryName directory where the given file is supposed to exist
     * @param fileName      file name and extension of the file supposed to exist
     * @return a free file name in the given directory
     */
    private static File uniqueFile(String directoryName, String fileName) {
        // Example: if "a.pdf" exists it tries "a_1.pdf", then "a_2.pdf", and so on until a name is
        // free. Only existence is checked and nothing is created.
        File file = new File(directoryName + "/" + fileName);

        String name = fileName;
        String extension = "";

        int suffix = 1;

        // A dot at index 0 is not treated as an extension: ".profile" becomes ".profile_1". A name
        // with no dot becomes "name_1".
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex > 0) {
            name = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex, fileName.length());
        }

        // The check and a later write are separate steps, so the name is free only at the moment
        // of this check.
        while (file.exists()) {
            file = new File(directoryName + "/" + name + "_" + suffix + extension);
            suffix++;
        }
        return file;
    }

    /**
     * Logs the exception with operation, address and extra text, then records an event named
     * operation plus "AuthenticationFailedException" with the user, error label and method. It is
     * called for every failure handled in getUserFolders' generic handler.
     */
    public void reportAuthFailure(Exception exception, String extension, String operation, String method) {
        HashMap<String, String> eventAttributes = new HashMap<>();
        // The error label comes from classifying the exception's own message, not the message text
        // built by the caller.
        ServerErrorCategory category = ServerErrorCategory.classify(exception.getMessage());
        String error = category.label;

        UOLLog.setUserId(userEmail);

        String message = operation + " :: mEmail " + userEmail + " " + extension;
        UOLLog.errorWithException(LOG_TAG, message, exception);

        eventAttributes.put("User", userEmail);
        eventAttributes.put("Error", error);
        eventAttributes.put("Method", method);
        UOLLog.logEventWithAttributes(operation + "AuthenticationFailedException", eventAttributes);
        String eventMessage = operation + "AuthenticationFailedException :: Error: " + error + ", Method: " + method;
    }

}
