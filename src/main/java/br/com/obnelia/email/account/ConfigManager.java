/*
 * Stores server connection settings as Draft rows and keeps them in step with the server list from
 * the remote configuration. syncConfigs walks that list and looks up each entry by server name
 * with findConfig. It then updates the existing row in place or inserts a new one, marking it as
 * not custom either way. Methods lock on the instance; Java monitors are reentrant, so nested
 * calls from syncConfigs run under the same lock. DAO failures are rethrown as BusinessException.
 */
package br.com.obnelia.email.account;

import android.content.Context;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.persistence.dao.ConfigRepository;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.model.ConfigDao;
import br.com.obnelia.remote.RemoteConfiguration;

import java.util.List;

/**
 *  The Class ConfigManager responsible to manage automatic configurations.
 */
public class ConfigManager {

    /**
     * TAG
     */
    private static final String TAG = ConfigManager.class.getSimpleName();

    /**
     * Returns the first row whose ServerName equals where, or null; a null or empty where returns
     * null without querying. Any query error, including a missing configDao, is rethrown with
     * LOGIN_GENERIC_ERROR.
     */
    public final synchronized Draft findConfig(String where, Context context) throws BusinessException {

        if (context == null) {
            throw new BusinessException("Received invalid context to access DAO", BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }

        try {
            ConfigRepository repository = DaoManager.getInstance(context).getConfigRepository();
            Draft config = null;

            if (where != null && where.length() > 0) {
                List<Draft> list = repository.configDao.queryBuilder()
                        .where(ConfigDao.Properties.ServerName.eq((Object) where)).build().list();

                if (list != null && !list.isEmpty()) {
                    config = list.get(0);
                }
            }

            return config;
        } catch (Exception e) {
            throw new BusinessException("Error retrieving autenticated users", BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }

    }

    /**
     * Create a new user configuration
     *
     * @param config the configuration to added on database.
     * @param context the application context
     *
     * @return the id returned by the insert, or 0 when config is null.
     * @throws BusinessException
     */
    public final synchronized long insertConfig(Draft config, Context context) throws BusinessException {

        long result = 0;

        if (context == null) {
            throw new BusinessException("Received invalid context to access DAO", BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }

        try {
            if (config != null) {
                // The DAO's insert adds a new row and its return value becomes the result; a
                // database error becomes LOGIN_DATABASE_ERROR.
                result = DaoManager.getInstance(context).daoSession.getConfigDao().insert(config);
            }
        } catch (Exception e) {
            throw new BusinessException("Error inserting configuration.", BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }

        return result;
    }

    /**
     * Updates an existing configuration
     *
     * @param config the configuration
     * @param context the application context
     *
     * @throws BusinessException
     */
    private synchronized void updateConfig(Draft config, Context context) throws BusinessException {

        if (context == null) {
            throw new BusinessException("Received invalid context to access DAO", BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }

        try {
            if (config != null) {
                // update writes over the row the entity was loaded from, so config must be a row
                // taken from the database, as it is in syncConfigs.
                DaoManager.getInstance(context).daoSession.getConfigDao().update(config);
            }
        } catch (Exception e) {
            throw new BusinessException("Error updating configuration.", BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }

    /**
     * Delete a configuration
     *
     * @param config the configuration
     * @param context the application context
     *
     * @throws BusinessException
     */
    public final synchronized void deleteConfig(Draft config, Context context) throws BusinessException {

        if (context == null) {
            throw new BusinessException("Received invalid context to access DAO", BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }

        try {
            if (config != null) {
                // A null config is a no-op, like in insert and update.
                DaoManager.getInstance(context).daoSession.getConfigDao().delete(config);
            }
        } catch (Exception e) {
            throw new BusinessException("Error updating configuration.", BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
        }
    }

    /**
     * Finds all not custom configurations.
     *
     * @return a configuration list.
     */
    private synchronized List<Draft> findCustomConfigs() throws BusinessException {

        // Uses the application context rather than one passed in; a null context throws with
        // MAIL_MESSAGE_ERROR.
        Context context = getAppContext();
        try {

            ConfigRepository repository = DaoManager.getInstance(context).getConfigRepository();
            List<Draft> list = null;

            if (repository.configDao != null) {
                // Filters for IsCustomConfig false, the value syncConfigs writes on every row it
                // stores; the result is null when the repository has no DAO.
                list = repository.configDao.queryBuilder().
                        where(ConfigDao.Properties.IsCustomConfig.eq(false)).build().list();
            }

            return list;

        } catch (Exception e) {
            throw new BusinessException("Error retrieving config list not custom", BusinessException.ErrorCode.LOGIN_GENERIC_ERROR);
        }
    }

    /**
     * Synchronizes the database with configurations list from server.
     * @param listAutomatic the configurations list from server
     * @throws BusinessException
     */
    public final synchronized void syncConfigs(Context context, List<RemoteConfiguration.ServerConfig> listAutomatic) throws BusinessException {

        // A null list does nothing, and rows whose server name no longer appears in the list stay
        // in the database.
        if (listAutomatic != null) {
            for (RemoteConfiguration.ServerConfig serverCfg : listAutomatic) {

                // Server name is the match key: a name already stored updates that row, and a new
                // name inserts one. A null or empty serverName makes findConfig return null, so
                // that entry is always inserted.
                Draft cfgDb = findConfig(serverCfg.serverName, context);

                if (cfgDb != null) {
                    cfgDb.serverName = serverCfg.serverName;
                    cfgDb.incomingHost = serverCfg.incomingHost;
                    // Ports are stored as strings in the incomingPort and outgoingPort fields.
                    cfgDb.incomingPort = serverCfg.incomingPort + "";
                    cfgDb.incomingSsl = serverCfg.incomingSsl;
                    cfgDb.outgoingHost = serverCfg.outgoingHost;
                    cfgDb.outgoingPort = serverCfg.outgoingPort + "";
                    cfgDb.outgoingSsl = serverCfg.outgoingSsl;
                    // authEnabled copies the incoming SSL flag, the same value as incomingSsl.
                    cfgDb.authEnabled = serverCfg.incomingSsl;
                    // Each synced row is marked as not custom, so an update also clears a
                    // previous custom mark.
                    cfgDb.customConfig = false;
                    cfgDb.domain = serverCfg.domain;
                    cfgDb.passwordRecoveryUrl = serverCfg.passwordRecoveryUrl;
                    cfgDb.connectionTimeout = serverCfg.connectionTimeout;

                    // Writes the whole row back. A failure throws and stops the loop, leaving the
                    // earlier entries already saved.
                    updateConfig(cfgDb, context);
                } else {

                    // New rows get the same field mapping as the update branch, so an incoming
                    // port of 143 is stored as "143".
                    Draft cfg = new Draft();

                    cfg.serverName = serverCfg.serverName;
                    cfg.incomingHost = serverCfg.incomingHost;
                    cfg.incomingPort = serverCfg.incomingPort + "";
                    cfg.incomingSsl = serverCfg.incomingSsl;
                    cfg.outgoingHost = serverCfg.outgoingHost;
                    cfg.outgoingPort = serverCfg.outgoingPort + "";
                    cfg.outgoingSsl = serverCfg.outgoingSsl;
                    cfg.authEnabled = serverCfg.incomingSsl;
                    cfg.domain = serverCfg.domain;
                    cfg.passwordRecoveryUrl = serverCfg.passwordRecoveryUrl;
                    cfg.connectionTimeout = serverCfg.connectionTimeout;
                    cfg.customConfig = false;

                    insertConfig(cfg, context);
                }
            }
        }
    }

    private static Context getAppContext() throws BusinessException {
        Context context = EmailApplication.getInstance().getApplicationContext();

        if (context == null) {
            throw new BusinessException("invalid application context", BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
        }

        return context;
    }
}
