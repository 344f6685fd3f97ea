package br.com.obnelia.email.account;

import android.content.Context;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.exceptions.ExceptionMapper;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.exceptions.SmtpException;
import br.com.obnelia.email.mechanism.imap.ImapConnection;
import br.com.obnelia.email.mechanism.imap.SmtpMailer;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.UserQuery;
import br.com.obnelia.emailstorage.persistence.dao.model.UserDao;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.tools.log.model.business.UOLLog;

import java.util.List;

import lombok.SneakyThrows;

/**
 * Handles business rules and operations with all user related actions.
 */
public final class UserBusiness {

    private final static String TAG = "UserBO";

    /**
     * True only when a primary user exists with a non-empty email; any lookup failure becomes
     * LOGIN_GENERIC_ERROR instead of false.
     */
    public synchronized boolean hasAuthenticatedUser() throws BusinessException {

        Context context = UserBusiness.getValidContext();

        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            User user = daoManager.getUserRepository().getPrimaryUser();
                    
            return ( (user != null) && (user.email != null) && (!user.email.isEmpty()) );

        } catch (Exception e) {
            String errorMsg = "Error retrieving authenticated users: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }
    }

    /**
     * This method authenticates the user email address into the specified IMAP server,
     * it will not store anything on the database.
     * <p/>
     * User must provide all the IMAP server settings, including host address, port and security
     * type to build a valid connection.
     *
     * @param userEmail    String with user email address.
     * @param userPassword String with user password.
     * @param config Draft with email server configurations.
     * @throws BusinessException
     */
    public static void authenticateImap(final String userEmail, final String userPassword, final Draft config) throws BusinessException {

        ImapConnection imapConnection;

        imapConnection = ImapConnection.getInstance(userEmail, userPassword, config);

        try {
            imapConnection.connect();

        } catch (ImapException e) {
            String errorMsg = "Error connecting to IMAP server: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            // The auth failure is reported before rethrowing so the IMAP error reaches the
            // connection's reporting path.
            imapConnection.reportAuthFailure(e, errorMsg, "", "authenticateImap");

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR);

        } catch (Exception e) {
            String errorMsg = "Generic error connecting to IMAP server: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            e.printStackTrace();
            throw new BusinessException(errorMsg, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR);
        }
    }

    /**
     * This method authenticates the user email address into the specified SMTP server,
     * it will not store anything on the database.
     * <p/>
     * User must provide all the SMTP server settings, including host address, port and security
     * type to build a valid connection.
     *
     * @param userEmail    String with user full email address.
     * @param userPassword String with user password.
     * @param config    Draft with email server configurations.
     * @throws BusinessException
     */
    public static void authenticateSmtp(final String userEmail, final String userPassword, final Draft config) throws BusinessException {

        try {

            // Creating the mailer is inside the try, unlike the IMAP case, so failures while
            // building it are also mapped to BusinessException.
            SmtpMailer smtpMailer = SmtpMailer.getInstance(userEmail, userPassword, config);
            smtpMailer.connect();

        } catch (SmtpException e) {
            String errorMsg = "Error connecting to SMTP server: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);
            throw new BusinessException(errorMsg, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR);

        } catch (Exception e) {
            String errorMsg = "Generic error connecting to SMTP server: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);
            
            e.printStackTrace();
            throw new BusinessException(errorMsg, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR);
        }
    }

    /**
     * Add a new user to be managed and synched by the application.
     * <p/>
     * The server configuration is looked up by the given application type; the user is stored
     * only after a successful IMAP connection.
     *
     * @param email    String with user full email address.
     * @param password String with user password.
     * @param application String with the application type used to find the server config.
     * @throws BusinessException
     */
    @SneakyThrows
    public synchronized void addUser(final String email, final String password, String application) throws BusinessException {

        User user = null;
        UserDao userDao = null;

        Context context = UserBusiness.getValidContext();

        // get the server config for the given application type
        ConfigManager configManager = new ConfigManager();
        Draft serverConfig = configManager.findConfig(application, context);
        // Without a config for the application type no connection can be built, so this fails
        // before touching the network.
        if (serverConfig == null) {
            String errorMsg = "Invalid config for current application type";
            UOLLog.error(TAG, errorMsg);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }


        ImapConnection imapConnection = ImapConnection.getInstance(email, password, serverConfig);

        try {
            imapConnection.connect();

            // If connect() returns without being connected, nothing is stored and no error is
            // raised.
            if (imapConnection.isConnected()) {

                DaoManager daoManager = DaoManager.getInstance(context);
                userDao = daoManager.daoSession.getUserDao();

                // User authenticated, add it to the database
                String encryptedPassword = AesCrypto.encrypt(password);
                user = new User();
                user.autoSync = true;
                user.password = encryptedPassword;
                user.email = email;
                user.isPrimary = true;
                // The user's name holds the application type, not a personal name.
                user.name = application;
                user.setConfig(serverConfig);

                // put user signature
                RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
                user.signature = remoteConfigManager.getConfig().getAppEmail().signature;

                // The user is persisted before folders are loaded, so a folder failure below still
                // leaves the user row in the database.
                userDao.insertOrReplace(user);

                // Folder synch right after the first successful validation login
                FolderBO folderBO = new FolderBO();
                List<Folder2> folders = folderBO.loadFolders(email);
                if (folders == null) {
                    String errorMsg = "Can not retrieve user folders.";
                    UOLLog.error(TAG, errorMsg);
                    throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
                }
            }

        } catch (CryptographyException e) {
            String errorMsg = "Problem encrypting password: " + e.getMessage();
            UOLLog.error(TAG, errorMsg);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);

        } catch (ImapException e) {
            String errorMsg = "Error connecting to imap server: " + e.getMessage();
            UOLLog.error(TAG, errorMsg);

            imapConnection.reportAuthFailure(e, errorMsg, "", "authenticate");

            throw ExceptionMapper.fromImapException(errorMsg, e);

        } catch (BusinessException e) {
            throw e;

        } catch (Exception e) {
            String errorMsg = "Error storing user on database: " + e.getMessage();
            UOLLog.error(TAG, errorMsg);

            e.printStackTrace();
            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }

    // Stores the given user with its server config, then loads the user's folders
    @SneakyThrows
    public static void saveUserConfig(User user, Draft config) throws BusinessException {
        Context context = UserBusiness.getValidContext();

        try {
            // A config without an id is inserted first so the user row can reference it by
            // configId.
            if (config.id == null) {
                ConfigManager configManager = new ConfigManager();
                config.id = configManager.insertConfig(config, context);
            }
            // default the serverName to the domain of the user's email
            if (config.serverName == null || config.serverName.isEmpty()) {
                String email = user.email;
                config.serverName = email.substring(email.indexOf("@") + 1, email.length());
            }

            DaoManager daoManager = DaoManager.getInstance(context);
            UserDao userDao = daoManager.daoSession.getUserDao();

            // Expects user.password in plain text; calling this twice on the same object would
            // encrypt an already encrypted value.
            user.password = AesCrypto.encrypt(user.password);
            user.configId = config.id;
            userDao.insertOrReplace(user);

        } catch (BusinessException e) {
            throw e;

        } catch (Exception e) {
            String errorMsg = "Error storing user on database: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            e.printStackTrace();
            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }

        // Folder loading is best effort here: the user is already saved, and any failure is
        // swallowed.
        try {
            // Folder synch right after the first successful validation login
            FolderBO folderBO = new FolderBO();
            List<Folder2> folders = folderBO.loadFolders(user.email);
            if (folders == null) {
                String errorMsg = "Can not retrieve user folders.";
                UOLLog.error(TAG, errorMsg);
            }
        } catch (Exception e) {}
    }

    public synchronized User getPrimaryUser() throws BusinessException {
        Context context = UserBusiness.getValidContext();
        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            return daoManager.getUserRepository().getPrimaryUser();
        } catch (Exception e) {
            String errorMsg = "Error getting primary user: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }

    public synchronized List<User> getAllUsers() throws BusinessException {
        Context context = UserBusiness.getValidContext();
        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            UserQuery userQuery = daoManager.getUserRepository();
            // Returns null, not an empty list, when the repository has no DAO.
            return userQuery.userDao != null ? userQuery.userDao.queryBuilder().build().list() : null;

        } catch (Exception e) {
            String errorMsg = "Error getting all users: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }
    
    private void updateAllUsersSignature(String signature) throws BusinessException {
        List<User> users = getAllUsers();
        
        Context context = UserBusiness.getValidContext();
        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            UserDao userDao = daoManager.daoSession.getUserDao();

            // Throws if getAllUsers returned null.
            for (User user : users) {
                user.signature = signature;
                userDao.update(user);
            }
            
        } catch (Exception e) {
            String errorMsg = "Error updating all users: " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }

    /**
     * Get operation for user's entity. Since an user email is considered unique
     * into the application, us it as main key for this operation, so users could be searched uniquely
     * using email address.
     *
     * @param email user's email address.
     * @return <b>User</b> object with the user data.
     */
    public synchronized User getUserByEmail(String email) throws BusinessException {

        Context context = UserBusiness.getValidContext();
        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            return daoManager.getUserRepository().findUserByEmail(email);

        } catch (Exception e) {
            String errorMsg = "Error getting user by email: " + email + " - " + e.getMessage();
            UOLLog.errorWithException(TAG, errorMsg, e);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }

    /**
     * Remove an existing user from application.
     *
     * @param email user's email address.
     */
    public synchronized void removeUser(String email) throws BusinessException {

        Context context = UserBusiness.getValidContext();
        try {
            DaoManager daoManager = DaoManager.getInstance(context);
            UserDao userDao = daoManager.daoSession.getUserDao();
            UserQuery userQuery = daoManager.getUserRepository();

            // remove message folder data
            FolderBO folderBO = new FolderBO();
            // Each folder's last-sync marker and stored messages are cleared before the folders
            // themselves are removed.
            List<Folder2> folders = folderBO.getSortedFolders(email);
            for(Folder2 folder : folders) {

                // clear the last sync date before remove
                AccountStore accountStore = AccountStore.getInstance();
                accountStore.clearLastSync(email, folder.name);

                // remove the folder's stored messages
                MessageManager messageManager = new MessageManager();
                MessageManager.removeMessages(messageManager.getStoredMessagesByFolder(email, folder.name), context);
            }
            FolderBO.removeFolders(folders, context);

            // remove user related data
            User user = userQuery.findUserByEmail(email);

            // get config entity
            Draft serverConfig = user.getConfig();
            // The server config is deleted only when it is a custom config; otherwise it stays
            // for other users.
            if (serverConfig.customConfig) {
                ConfigManager configManager = new ConfigManager();
                configManager.deleteConfig(serverConfig, context);
            }

            // The user row is deleted last, after its folders and messages.
            userDao.delete(user);

        } catch (Exception e) {
            String errorMsg = "Error getting user by email: " + email + " - " + e.getMessage();
            UOLLog.error(TAG, errorMsg);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }

    /**
     * Every database operation here goes through this check so a null application context becomes
     * a BusinessException.
     */
    static Context getValidContext() throws BusinessException {
        Context context = EmailApplication.getInstance().getApplicationContext();
        if (context == null) {
            String errorMsg = "invalid application context";
            UOLLog.error(TAG, errorMsg);

            throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }

        return context;
    }
}
