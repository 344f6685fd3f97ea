/*
 * Keeps the chosen mail account and per-folder last-sync times in the private
 * "account_preferences" SharedPreferences file, and checks an account's status against the remote
 * configuration. setCurrentAccount stores an account name together with a refresh flag.
 * consumeRefreshFlag reads that flag once and then clears it. getCurrentUser turns the stored name
 * into an AccountItem. Every preference method goes through the application context and does
 * nothing, or returns its default, when that context is null.
 */
package br.com.obnelia.email.controller.account;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.presentation.mailbox.drawer.AccountItem;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;

/**
 * Every member except getInstance is static, and the singleton holds no instance state.
 */
public class AccountStore {

    //***************************************************************************************************************************************

    private static final String TAG = AccountStore.class.getSimpleName();

    //***************************************************************************************************************************************

    private static AccountStore instance = null;

    //***************************************************************************************************************************************

    private static final String PREFERENCES_NAME = "account_preferences";
    private static final String KEY_USER_ACCOUNT = "user_account";
    private static final String KEY_USER_ACCOUNT_REFRESH = "user_account_refresh";
    /**
     * Each sync key is this prefix followed directly by the user name and then the folder name,
     * with no separator.
     */
    private static final String KEY_LAST_SYNC_PREFIX = "last_synchronization_";


    /**
     * Stored in place of an email address to mean that all accounts are shown together;
     * getCurrentUser compares the stored name against this value.
     */
    public static final String MULTIPLE_ACCOUNTS_KEY = "multiple_accounts";

    //***************************************************************************************************************************************

    private AccountStore() {
    }

    //***************************************************************************************************************************************

    public static AccountStore getInstance() {

        // The instance is created on the first call and reused after that.
        if (instance == null) {

            instance = new AccountStore();
        }

        return instance;
    }



	//***************************************************************************************************************************************
    //***************************************************************************************************************************************

    private static void setCurrentAccountName(final String userName) {

        // Selects an account without asking for a refresh.
        setCurrentAccount(userName, false);
    }
    
    public static void setCurrentAccount(final String userName, final boolean refresh) {

        final Context context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            final SharedPreferences.Editor editor =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

            // Both keys are written by the same editor, so one apply() saves the name and its flag
            // together.
            editor.putString(KEY_USER_ACCOUNT, userName);
            editor.putBoolean(KEY_USER_ACCOUNT_REFRESH, refresh);
            editor.apply();
        }
    }
    

    //***************************************************************************************************************************************

    private static void selectMultipleAccounts() {

        // The key is saved as if it were an account name; getCurrentUser only treats it as a
        // multiple-account choice when more than one user exists.
        setCurrentAccount(MULTIPLE_ACCOUNTS_KEY, false);
    }

	//***************************************************************************************************************************************

	public static boolean consumeRefreshFlag() {
		
		boolean refresh = false;
		
		final Context context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

        	final SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        	// Defaults to false when no account has been saved yet.
        	refresh = preferences.getBoolean(KEY_USER_ACCOUNT_REFRESH, false);
        	
        	final SharedPreferences.Editor editor = preferences.edit();
        	// The flag is cleared right after it is read, so a refresh requested by
        	// setCurrentAccount(name, true) is reported once; a second call returns false until
        	// the account is set again.
        	editor.putBoolean(KEY_USER_ACCOUNT_REFRESH, false);
        	editor.apply();
        }
		
		return refresh;
	}
	
	//***************************************************************************************************************************************

    public static AccountItem getCurrentUser() {

        // Both fields stay at their defaults if the context is null or either business call
        // throws.
        final AccountItem item = new AccountItem();

        final Context context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            final SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            
            // This is null when nothing has been stored yet.
            final String name = preferences.getString(KEY_USER_ACCOUNT, null);
            
            try {
            	final UserBusiness userBusiness = new UserBusiness();

            	int usersCount = userBusiness.getAllUsers().size();
                // The MULTIPLE kind needs two conditions: at least two users exist and the
                // multiple-accounts key is stored. With a single user and that key stored, the
                // code falls to the else branch.
                if (usersCount > 1 && MULTIPLE_ACCOUNTS_KEY.equals(name)) {
                	
                	item.user = null;
                	item.kind = AccountItem.AccountKind.MULTIPLE;

                } else {

                	// The stored name, which may be null or the multiple-accounts key, is looked
                	// up as an email address.
                	User user = userBusiness.getUserByEmail(name);
                	
                	if (user == null) {
                        // If the lookup finds no user, the primary user is used instead.
                        user = userBusiness.getPrimaryUser();
                    }
                	
                	item.user = user;
                	item.kind = AccountItem.AccountKind.SINGLE;
                }

            } catch (BusinessException e) {

                /*
                 * do nothing
                 */

            } catch (Exception e) {

                /*
                 * ignored, the empty item is returned
                 */
            }
        }

        return item;
    }

    //*******************************************************************************************

    public static void setLastSync(final String userName, final String folder, final long timestamp) {

        final Context context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            final SharedPreferences.Editor editor =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

            final String key = KEY_LAST_SYNC_PREFIX + userName + folder;

            editor.putLong(key, timestamp);
            editor.apply();
        }
    }

    //***********************************************************************************************************

    public static long getLastSync(final String userName, final String folder) {

        long sync = 0;

        final Context context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            final SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            final String key = KEY_LAST_SYNC_PREFIX + userName + folder;

            // Returns 0 when no sync has been recorded for this pair, or when the context is null.
            sync = preferences.getLong(key, 0);
        }

        return sync;
    }

    //*******************************************************************************************

    public static void clearLastSync(final String userName, final String folder) {

        final Context context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            final SharedPreferences.Editor editor =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

            final String key = KEY_LAST_SYNC_PREFIX + userName + folder;

            // After removal, getLastSync returns 0 for this pair again.
            editor.remove(key);
            editor.apply();
        }
    }

    //***************************************************************************************************************************************

    public static RemoteConfiguration.ServerConfig findAccountConfig(final String account) {

        RemoteConfiguration.ServerConfig accountConfig = null;

        // The search returns null when there is no remote config or it has no app email section.
        final RemoteConfiguration config = RemoteConfigManager.getInstance().getConfig();

        if (config != null && config.getAppEmail() != null) {

            for (final RemoteConfiguration.ServerConfig serverConfig : config.getAppEmail().servers) {

                // Returns the first server config that allows this account, so the order of the
                // servers list decides which one wins when several match.
                if (MailboxState.isAccountAllowed(account, serverConfig)) {

                    accountConfig = serverConfig;
                    break;
                }
            }
        }

        return accountConfig;
    }

    //***************************************************************************************************************************************

    public static boolean isActive(final String albatrozAccountName) {

        boolean active = false;

        // A null account name is never active, even though a non-null name with no matching config
        // is active.
        if (albatrozAccountName != null) {

            final RemoteConfiguration.ServerConfig accountConfig = findAccountConfig(albatrozAccountName);

            // An account with no matching config counts as active; a config with no status
            // counts as not active.
            active = accountConfig == null || accountConfig.statusAccount != null && accountConfig.statusAccount.getActive();
        }

        return active;
    }

    //***************************************************************************************************************************************

    public static boolean isEmailActive(final Message2 message) {

        // Any null along the message, folder, user and email chain, or any exception thrown on the
        // way, leaves the result false.
        boolean active = false;

        try {
            String account = null;

            if (message != null) {

                final Folder2 folder = message.getFolder();

                if (folder != null) {

                    final User user = folder.getUser();

                    if (user != null) {

                        account = user.email;
                    }
                }
            }

            if (account != null) {

                // For a found address the result follows isActive, so an address with no matching
                // server config counts as active.
                active = isActive(account);
            }

        } catch (Exception e) {

        }

        return active;
    }

    //***************************************************************************************************************************************

    public static boolean isFlagged(final RemoteConfiguration.ServerConfig config) {

        // True only when the config and its status both exist and the status asks for an alert.
        return config != null && config.statusAccount != null && config.statusAccount.getShowAlert();
    }

    //***************************************************************************************************************************************
}
