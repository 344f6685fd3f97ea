package br.com.obnelia.email.folders;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.exceptions.ImapException;
import br.com.obnelia.email.mechanism.imap.ImapConnection;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.tools.log.model.business.UOLLog;

/**
 * Keeps a folder's unread count in step with the server's.
 */
public class UnreadCountManager {

    private static final String TAG = UnreadCountManager.class.getSimpleName();

    public static final String ACTION_UNREAD_MESSAGES_UPDATED = "br.com.obnelia.mail.intent.action.UNREAD_MESSAGES_UPDATED";
    public static final String EXTRA_UNREAD_MESSAGES_UPDATED_FOLDER = "br.com.obnelia.mail.intent.extra.UNREAD_MESSAGES_UPDATED_FOLDER";

    /**
     * Fetches the folder's unread count from the server in a worker thread, stores it in the folder
     * and broadcasts the update; an unknown folder or a failure leaves the stored count alone.
     */
    public void refresh(String account, String folderName) {
        new RefreshTask().executeOnExecutor(ThreadPoolManager.getSharedExecutor(), account, folderName);
    }

    private static final class RefreshTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String account = params[0];
            String folderName = params[1];
            Context context = EmailApplication.getInstance().getApplicationContext();
            try {
                Folder2 folder = FolderBO.getFolder(account, folderName);
                User user = new UserBusiness().getUserByEmail(account);
                if (context != null && folder != null && user != null && user.getConfig() != null) {
                    ImapConnection imapConnection = ImapConnection.getInstance(account, AesCrypto.decrypt(user.password), user.getConfig());
                    folder.unreadCount = imapConnection.getUnreadCount(folderName);
                    DaoManager.getInstance(context).daoSession.getFolderDao().update(folder);
                    return folderName;
                }
            } catch (BusinessException | CryptographyException | ImapException e) {
                UOLLog.error(TAG, "Error refreshing unread count of " + folderName + ": " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String folderName) {
            if (folderName != null) {
                Intent intent = new Intent(ACTION_UNREAD_MESSAGES_UPDATED);
                intent.putExtra(EXTRA_UNREAD_MESSAGES_UPDATED_FOLDER, folderName);
                EmailApplication.getInstance().sendBroadcast(intent);
            }
        }
    }
}
