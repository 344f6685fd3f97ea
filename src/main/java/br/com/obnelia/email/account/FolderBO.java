package br.com.obnelia.email.account;

import android.content.Context;

import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.exceptions.ExceptionMapper;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.mechanism.imap.ImapConnection;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.FolderRepository;
import br.com.obnelia.remote.RemoteConfiguration;
import br.com.obnelia.tools.log.model.business.UOLLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles business rules and operations with the user's folders: the stored ones, through
 * FolderRepository, and the server ones, through the IMAP connection.
 */
public final class FolderBO {

    private final static String TAG = "FolderBO";

    /**
     * Typed folders come first by position (inbox, sent, drafts, trash, quarantine, outbox); the
     * common ones follow by name, so a subfolder comes right after its parent.
     */
    private static final Comparator<Folder2> FOLDER_ORDER = new Comparator<Folder2>() {
        @Override
        public int compare(Folder2 first, Folder2 second) {
            int result = Integer.compare(sortPosition(first), sortPosition(second));
            if (result == 0) {
                result = String.CASE_INSENSITIVE_ORDER.compare(first.name, second.name);
            }
            return result;
        }
    };

    /**
     * Returns the stored folder of the account with the given name, or null when there is none.
     */
    public static Folder2 getFolder(String account, String folderName) throws BusinessException {
        FolderRepository repository = getRepository();
        try {
            return repository.findByNameAndAccount(account, folderName);
        } catch (Exception e) {
            String errorMsg = "Error getting folder " + folderName + " of " + account + ": " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }

    /**
     * Returns the stored folder of the account with the given type, or null when there is none.
     */
    public static Folder2 getFolderByType(String account, FolderType type) throws BusinessException {
        FolderRepository repository = getRepository();
        try {
            return repository.findByAccountAndType(account, type.code);
        } catch (Exception e) {
            String errorMsg = "Error getting folder " + type + " of " + account + ": " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }

    /**
     * Returns the stored folders of the given type, of every account.
     */
    public List<Folder2> getFoldersByType(FolderType type) throws BusinessException {
        FolderRepository repository = getRepository();
        try {
            return repository.findByType(type.code);
        } catch (Exception e) {
            String errorMsg = "Error getting folders " + type + ": " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }
    }

    public boolean folderExists(String account, FolderType type) throws BusinessException {
        return getFolderByType(account, type) != null;
    }

    /**
     * Fetches the account's folders from the IMAP server and stores them: a folder already stored
     * keeps its id, a new one is inserted and a stored one the server no longer has is removed
     * with its messages. The local drafts and outbox folders, which the server does not list, are
     * created when missing.
     *
     * @param email user's email address.
     * @return the account's stored folders, sorted; null when the server returned no folders.
     */
    public List<Folder2> loadFolders(String email) throws BusinessException {
        Context context = UserBusiness.getValidContext();

        User user = new UserBusiness().getUserByEmail(email);
        if (user == null || user.getConfig() == null) {
            String errorMsg = "Error getting user configuration: " + email;
            UOLLog.error(TAG, errorMsg);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }

        List<Folder2> remoteFolders;
        try {
            ImapConnection imapConnection = ImapConnection.getInstance(email, AesCrypto.decrypt(user.password), user.getConfig());
            remoteFolders = imapConnection.getUserFolders();

        } catch (CryptographyException e) {
            String errorMsg = "Error when decrypt password: " + e.getMessage();
            UOLLog.error(TAG, errorMsg);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);

        } catch (ImapException e) {
            String errorMsg = "Error getting folders from imap server: " + e.getMessage();
            UOLLog.error(TAG, errorMsg);

            throw ExceptionMapper.fromImapException(errorMsg, e);
        }

        if (remoteFolders == null) {
            return null;
        }

        try {
            FolderRepository repository = DaoManager.getInstance(context).getFolderRepository();
            RemoteConfiguration.ServerConfig serverConfig = AccountStore.findAccountConfig(email);

            for (Folder2 folder : remoteFolders) {
                applyFolderConfig(folder, serverConfig);
                // folders with no special-use attribute are common ones
                if (folder.type == null) {
                    folder.type = FolderRepository.DEFAULT_FOLDER_TYPE;
                }
                // the separator is kept in separator, the display name in displayName and the level in
                // depth
                String separator = folder.separator;
                int level = 0;
                String displayName = folder.name;
                if (StringUtils.isNotEmpty(separator) && !"\u0000".equals(separator)) {
                    level = StringUtils.countMatches(folder.name, separator);
                    displayName = folder.name.substring(folder.name.lastIndexOf(separator) + separator.length());
                }
                if (StringUtils.isBlank(folder.displayName)) {
                    folder.displayName = displayName;
                }
                folder.depth = level;
                folder.userId = user.id;

                Folder2 stored = repository.findByNameAndAccount(email, folder.name);
                if (stored != null) {
                    folder.id = stored.id;
                    repository.folderDao.update(folder);
                } else {
                    repository.folderDao.insert(folder);
                }
            }

            List<Folder2> storedFolders = repository.findByUserId(user.id);
            for (Folder2 stored : storedFolders) {
                boolean local = stored.type != null && (stored.type == FolderType.DRAFT.code
                        || stored.type == FolderType.OUTBOX.code);
                if (!local && !remoteFolders.contains(stored)) {
                    AccountStore.clearLastSync(email, stored.name);
                    MessageManager.removeMessages(new MessageManager().getStoredMessagesByFolder(email, stored.name), context);
                    repository.folderDao.delete(stored);
                }
            }

            storeLocalFolder(repository, user, FolderRepository.DRAFTS_NAME, FolderType.DRAFT, 3);
            storeLocalFolder(repository, user, FolderRepository.OUTBOX_NAME, FolderType.OUTBOX, 6);

        } catch (Exception e) {
            String errorMsg = "Error storing folders of " + email + ": " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
        }

        return getSortedFolders(email);
    }

    /**
     * Returns the account's stored folders in menu order; an unknown account has none.
     */
    public List<Folder2> getSortedFolders(String email) throws BusinessException {
        List<Folder2> folders = new ArrayList<>();

        User user = new UserBusiness().getUserByEmail(email);
        if (user != null) {
            FolderRepository repository = getRepository();
            try {
                List<Folder2> stored = repository.findByUserId(user.id);
                if (stored != null) {
                    folders.addAll(stored);
                }
            } catch (Exception e) {
                String errorMsg = "Error getting folders of " + email + ": " + e.getMessage();
                UOLLog.errorWithException(TAG, errorMsg, e);

                throw new BusinessException(errorMsg, BusinessException.ErrorCode.MAIL_FOLDER_ERROR);
            }
        }

        Collections.sort(folders, FOLDER_ORDER);
        return folders;
    }

    public static void removeFolders(List<Folder2> folders, Context context) {
        if (folders != null && !folders.isEmpty()) {
            DaoManager.getInstance(context).daoSession.getFolderDao().deleteInTx(folders);
        }
    }

    /**
     * Returns the folder's unread count as last stored; an unknown folder has none.
     */
    public static int getUnreadCount(String account, String folderName) throws BusinessException {
        Folder2 folder = getFolder(account, folderName);
        return (folder != null && folder.unreadCount != null) ? folder.unreadCount : 0;
    }

    private static FolderRepository getRepository() throws BusinessException {
        Context context = UserBusiness.getValidContext();
        return DaoManager.getInstance(context).getFolderRepository();
    }

    /**
     * The server config may name a folder's type, display name and order by its imap name.
     */
    private static void applyFolderConfig(Folder2 folder, RemoteConfiguration.ServerConfig serverConfig) {
        if (serverConfig != null && serverConfig.folders != null) {
            for (RemoteConfiguration.FolderConfig folderConfig : serverConfig.folders) {
                if (folderConfig != null && StringUtils.equalsIgnoreCase(folderConfig.imapName, folder.name)) {
                    if (folderConfig.type != null) {
                        folder.type = folderConfig.type;
                    }
                    if (StringUtils.isNotBlank(folderConfig.viewName)) {
                        folder.displayName = folderConfig.viewName;
                    }
                    if (folderConfig.order != null) {
                        folder.position = folderConfig.order;
                    }
                    break;
                }
            }
        }
    }

    private static void storeLocalFolder(FolderRepository repository, User user, String name, FolderType type, int position) {
        if (repository.findByAccountAndType(user.email, type.code) == null) {
            Folder2 folder = new Folder2(null, name, 0, type.code, name, position, 0, false, 0, null, user.id);
            repository.folderDao.insert(folder);
        }
    }

    private static int sortPosition(Folder2 folder) {
        boolean common = FolderType.fromCode(folder.type) == FolderType.COMMON;
        return (common || folder.position == null) ? Integer.MAX_VALUE : folder.position;
    }
}
