package br.com.obnelia.email.account;

import android.content.Context;

import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;

/**
 * Stores message contents.
 */
public class MessageContentStore {

    /**
     * Inserts the content, or replaces the one with the same id; the content's id is set after
     * the call.
     */
    public static void storeMessageContent(MessageContent messageContent, Context context) {
        DaoManager.getInstance(context).daoSession.getMessageContentDao().insertOrReplace(messageContent);
    }
}
