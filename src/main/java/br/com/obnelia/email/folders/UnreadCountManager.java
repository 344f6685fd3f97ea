package br.com.obnelia.email.folders;

import android.content.Context;
import android.content.Intent;

import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageDao;
import br.com.obnelia.tools.log.model.business.UOLLog;

/**
 * Keeps a folder's unread count in step with its stored messages.
 */
public class UnreadCountManager {

    private static final String TAG = UnreadCountManager.class.getSimpleName();

    public static final String ACTION_UNREAD_MESSAGES_UPDATED = "br.com.obnelia.mail.intent.action.UNREAD_MESSAGES_UPDATED";
    public static final String EXTRA_UNREAD_MESSAGES_UPDATED_FOLDER = "br.com.obnelia.mail.intent.extra.UNREAD_MESSAGES_UPDATED_FOLDER";

    /**
     * Recounts the folder's unread stored messages into the folder and broadcasts the update; an
     * unknown folder is left alone.
     */
    public void refresh(String account, String folderName) {
        Context context = EmailApplication.getInstance().getApplicationContext();
        try {
            Folder2 folder = FolderBO.getFolder(account, folderName);
            if (context != null && folder != null) {
                DaoManager daoManager = DaoManager.getInstance(context);
                long unread = daoManager.daoSession.getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.FolderReference.eq(folder.id),
                                MessageDao.Properties.IsRead.eq(false))
                        .count();

                folder.unreadCount = (int) unread;
                daoManager.daoSession.getFolderDao().update(folder);

                Intent intent = new Intent(ACTION_UNREAD_MESSAGES_UPDATED);
                intent.putExtra(EXTRA_UNREAD_MESSAGES_UPDATED_FOLDER, folderName);
                context.sendBroadcast(intent);
            }
        } catch (BusinessException e) {
            UOLLog.error(TAG, "Error refreshing unread count of " + folderName + ": " + e.getMessage());
        }
    }
}
