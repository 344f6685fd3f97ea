/*
 * Returns an attachment for a message, reusing a stored record whose file is still on disk, and
 * otherwise fetching it over IMAP and saving its record. downloadAttachment drives the flow: it
 * resolves the application context and the account, then looks up the record by local message id
 * and attachment id and checks the file. Only on a miss does it check connectivity, decrypt the
 * stored password, call downloadFromServer and save the record. Database lookups swallow their
 * errors and return null, which the download path treats as not cached. Failures on the download
 * side surface as BusinessException.
 */
package br.com.obnelia.email.account;

import android.content.Context;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.exceptions.ExceptionMapper;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.imap.ImapConnection;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.AttachmentRepository;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.model.AttachmentDao;

import java.io.File;
import java.util.List;

/**
 * Manages attachment downloads and their database records.
 */
public class AttachmentManager {

    /**
     * TAG
     */
    private static final String TAG = AttachmentManager.class.getSimpleName();

    /**
     * Download the informed attachment, or returns the cached one if its file exists.
     *
     * @param emailAddress
     * @param folderName
     * @param message
     * @param attachmentId
     * @return
     * @throws BusinessException
     */
    public final synchronized Attachment downloadAttachment(String emailAddress, String folderName, Message2 message, String attachmentId) throws BusinessException {
        Attachment result = null;
        // Resolved first, so a missing application context fails before any account or database
        // work.
        Context context = getAppContext();

        // Throws for a null or empty address or an unknown account, even when the attachment is
        // already cached.
        User user = loadAccount(emailAddress);

        Draft configuration;

        // message.id is the local database id matched against the MessageReference column; the
        // server-side message.messageId is what the download below uses.
        result = findAttachmentByMessage(message.id, attachmentId, context);
        // A record counts as cached only when its filePath is non-blank and the file exists; a record
        // whose file was deleted triggers a fresh download.
        boolean isInCache = isAttachmentCached(result);

        // On a cache hit the stored record is returned unchanged, with no network or password
        // work.
        if (!isInCache) {
            // Verify if device is connected to the internet
            if (!NetworkUtils.isConnected(context)) {
                // Connectivity is checked only when a download is needed, so cached attachments
                // still open offline.
                throw new BusinessException("No connection", BusinessException.ErrorCode.INTERNET_UNAVAILABLE);
            }

            configuration = user.getConfig();

            if (configuration == null) {
                throw new BusinessException("Error getting user configuration: " + emailAddress, BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
            }

            try {
                // The account password is stored encrypted; a decryption failure is rethrown below
                // as a BusinessException with MAIL_ATTACHMENT_ERROR.
                String passwd = AesCrypto.decrypt(user.password);
                result = downloadFromServer(message.messageId, emailAddress, passwd, configuration, folderName, message.uid, attachmentId);

                if (result != null) {
                    // Links the downloaded record to the local message id, the value
                    // findAttachmentByMessage filters on, so the next call for this attachment
                    // finds it.
                    result.messageId = message.id;
                }

                if (result != null) {
                    // A failed save throws BusinessException, so the caller gets no record even
                    // though the download itself succeeded.
                    saveAttachmentRecord(result, context);
                }
            } catch (CryptographyException e) {
                throw new BusinessException("Error when decrypt password: " + e.getMessage(), BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
            }
        }

        return result;
    }

    /**
     * Downloads the attachment from the server.
     *
     * @param messageId
     * @param emailAddress
     * @param password
     * @param configuration
     * @param folderName
     * @param messageUid
     * @param attachmentId
     * @return
     * @throws BusinessException
     */
    private static Attachment downloadFromServer(String messageId, String emailAddress, String password, Draft configuration,
                                                 String folderName, long messageUid, String attachmentId) throws BusinessException {
        Attachment result = null;

        try {
            ImapConnection connection = ImapConnection.getInstance(emailAddress, password, configuration);

            // A null connection makes this return null rather than throw; downloadAttachment then
            // returns null without saving anything.
            if (connection != null) {
                result = connection.downloadAttachment(messageId, folderName, messageUid, attachmentId);
            }
        } catch (ImapException e) {
            String msg = "Error downloading attachment: " + attachmentId + ": " + e.getMessage();
            // ExceptionMapper builds the BusinessException from the IMAP error, with the
            // attachment id in the message text.
            throw ExceptionMapper.fromImapException(msg, e);
        }

        return result;
    }

    /**
     * Finds attachment database record for the message.
     *
     * @param messageReference
     * @param attachmentId
     * @param context
     * @return
     */
    private static Attachment findAttachmentByMessage(long messageReference, String attachmentId, Context context) {
        Attachment result = null;

        // Any query error is swallowed and yields null, which downloadAttachment treats as not
        // cached, so it downloads again.
        try {
            AttachmentRepository repository = DaoManager.getInstance(context).getAttachmentRepository();

            if (repository.attachmentDao != null) {
                // Matches on both the local message reference and the attachment id; if several
                // rows match, only the first is used.
                List<Attachment> list = repository.attachmentDao.queryBuilder().where(
                        AttachmentDao.Properties.MessageReference.eq(messageReference),
                        AttachmentDao.Properties.AttachmentId.eq((Object) attachmentId)).build().list();

                if (list != null && !list.isEmpty()) {
                    result = list.get(0);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Checks if the attachment is in cache.
     *
     * @param attachment
     * @return
     */
    private static boolean isAttachmentCached(Attachment attachment) {
        boolean result = false;

        if (attachment != null) {
            // A null or whitespace-only path counts as not cached, and so does a path whose file
            // no longer exists.
            if (attachment.filePath != null && !attachment.filePath.trim().isEmpty()) {
                File file = new File(attachment.filePath);

                if (file.exists()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Save attachment database record.
     *
     * @param attachment
     * @param context
     * @throws BusinessException
     */
    private static void saveAttachmentRecord(Attachment attachment, Context context) throws BusinessException {
        if (attachment != null) {
            try {
                // Any DAO error here becomes a BusinessException with MAIL_ATTACHMENT_ERROR.
                DaoManager.getInstance(context).daoSession.getAttachmentDao().insertOrReplace(attachment);
            } catch (Exception e) {
                String msg = "Error storing message on database: " + e.getMessage();
                throw new BusinessException(msg, BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
            }
        }
    }

    /**
     * Insere o registro na base de dados, se ainda não existir.
     *
     * @param attachmentNew
     * @param context
     * @throws BusinessException
     */
    public static void storeAttachment(Attachment attachmentNew, Context context) throws BusinessException {

        if (attachmentNew != null) {
            try {

                DaoManager daoManager = DaoManager.getInstance(context);
                AttachmentDao dao = daoManager.daoSession.getAttachmentDao();
                AttachmentRepository repository = daoManager.getAttachmentRepository();
                Attachment attachment = null;

                long messageReference = attachmentNew.messageId;
                String url = attachmentNew.filePath;

                // If the repository has no DAO, no lookup runs and the record is always inserted.
                if (repository.attachmentDao != null) {
                    // Duplicates are found by message reference and file path, not by attachment
                    // id, so the same attachment stored at a different path adds a second row.
                    List<Attachment> list = repository.attachmentDao.queryBuilder().where(
                            AttachmentDao.Properties.MessageReference.eq(messageReference),
                            AttachmentDao.Properties.FilePath.eq((Object) url)).build().list();

                    if (list != null && !list.isEmpty()) {
                        attachment = list.get(0);
                    }
                }

                if (attachment == null) {
                    // Inserted only when no row matched; an existing match is left as it is, not
                    // updated.
                    dao.insertOrReplace(attachmentNew);
                }
            } catch (Exception e) {
                String msg = "Error storing attachment on database: " + e.getMessage();
                throw new BusinessException(msg, BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
            }
        }

    }

    /**
     * Gets application context.
     *
     * @return valid application context.
     * @throws BusinessException
     */
    private static Context getAppContext() throws BusinessException {
        Context context = EmailApplication.getInstance().getApplicationContext();

        if (context == null) {
            throw new BusinessException("invalid application context", BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
        }

        return context;
    }

    /**
     * Load account from database.
     * @param emailAddress email address.
     * @return a valid user instance.
     * @throws BusinessException
     */
    private static User loadAccount(String emailAddress) throws BusinessException {
        // An empty address is rejected before the database is queried.
        if (emailAddress == null || emailAddress.isEmpty()) {
            throw new BusinessException("invalid email account", BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
        }

        UserBusiness userBusiness = new UserBusiness();
        User user = userBusiness.getUserByEmail(emailAddress);

        // An address with no stored account becomes a BusinessException.
        if (user == null) {
            throw new BusinessException("Error getting user: " + emailAddress, BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
        }

        return user;
    }

    /**
     * Repeats the account, configuration and password steps of downloadAttachment to reach the
     * IMAP connection for the same credentials, then sets its downloadActive flag to active. Every
     * failure, including a missing account or configuration, is swallowed, so this never reports
     * an error.
     */
    public static void cancelDownload(String emailAddress, boolean active) {
        try {
            User user = loadAccount(emailAddress);
            Draft configuration = user.getConfig();

            if (configuration == null) {
                // Thrown only to leave the try block; the catch below ignores it.
                throw new BusinessException("Error getting user configuration: " + emailAddress, BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR);
            }

            String passwd = AesCrypto.decrypt(user.password);
            ImapConnection connection = ImapConnection.getInstance(emailAddress, passwd, configuration);

            if (connection != null) {
                connection.downloadActive = active;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up by attachment id alone, across all messages, and returns the first row, or null
     * when nothing matches or the query fails.
     */
    public static Attachment findAttachmentById(String attachmentId, Context context) {
        Attachment result = null;

        try {
            AttachmentRepository repository = DaoManager.getInstance(context).getAttachmentRepository();

            if (repository.attachmentDao != null) {
                List<Attachment> list = repository.attachmentDao.queryBuilder().where(
                        AttachmentDao.Properties.AttachmentId.eq((Object) attachmentId)).build().list();

                if (list != null && !list.isEmpty()) {
                    result = list.get(0);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }
}
