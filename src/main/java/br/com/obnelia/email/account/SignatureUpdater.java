/*
 * Copies the email signature from remote config onto every stored user, at most once per install,
 * guarded by a boolean flag in the private "config_preferences" file. When the flag is unset, it
 * fetches the signature and loads all users through UserBusiness. It then updates each user
 * through the UserDao and sets the flag only after that loop finishes. A database failure throws
 * BusinessException before the flag is written, so the next call tries the whole update again. A
 * null application context makes the call do nothing.
 */
package br.com.obnelia.email.account;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.model.UserDao;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.tools.log.model.business.UOLLog;

import java.util.List;

public class SignatureUpdater {

    private static final String PREFS_NAME = "config_preferences";
    private static final String SIGNATURE_UPDATED_KEY = "update_signature";
    
    private static final String TAG = SignatureUpdater.class.getSimpleName();

    public static void updateSignatures() throws BusinessException {

        Context context = EmailApplication.getInstance().getApplicationContext();

        if (context != null) {

            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean updateSignature = sharedPreferences.getBoolean(SIGNATURE_UPDATED_KEY, false);

            // A missing key reads as false, so the first run on a fresh install performs the
            // update.
            if (updateSignature == false) {

                RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
                String signature = remoteConfigManager.getConfig().getAppEmail().signature;

                UserBusiness userBusiness = new UserBusiness();
                List<User> users = userBusiness.getAllUsers();

                // Re-fetched through getValidContext, which throws BusinessException instead of
                // returning null.
                context = UserBusiness.getValidContext();

                try {
                    DaoManager daoManager = DaoManager.getInstance(context);
                    UserDao userDao = daoManager.daoSession.getUserDao();

                    for (User user : users) {
                        user.signature = signature;
                        userDao.update(user);
                    }

                } catch (Exception e) {
                    String errorMsg = "Error updating all users: " + e.getMessage();
                    UOLLog.errorWithException("UserBO", errorMsg, e);

                    // Throwing here skips the flag write below, leaving the update pending for the
                    // next call.
                    throw new BusinessException(errorMsg, BusinessException.ErrorCode.LOGIN_DATABASE_ERROR);
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(SIGNATURE_UPDATED_KEY, true);
                // apply() persists asynchronously; the in-memory preferences see true at once.
                editor.apply();
            }
        }
    }
}
