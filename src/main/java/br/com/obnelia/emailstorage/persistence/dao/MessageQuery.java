package br.com.obnelia.emailstorage.persistence.dao;

import android.text.TextUtils;

import br.com.obnelia.emailstorage.entity.Message;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageDao;

import de.greenrobot.dao.c.i;

import java.util.Collection;
import java.util.List;

/**
 * Query helpers over MessageDao; public finders return null (or -1 for sequence bounds) when no
 * DAO was supplied, while the private helpers dereference messageDao directly and require it
 * non-null.
 */
public final class MessageQuery {

    public MessageDao messageDao;

    public MessageQuery(MessageDao messageDao){
        this.messageDao = null;
        this.messageDao = messageDao;
    }

    /**
     * Messages of one folder whose sent state matches PENDING_TO_SAVE.code (2), ordered by
     * MessageSeq through the builder's b(...) ordering call.
     */
    public final List<Message> findPendingToSaveMessages(long folderId)
    {
        // Stays null when messageDao is null, so callers must tell "no DAO" apart from an empty
        // result list.
        java.util.List<Message> messages = null;
        if(messageDao != null)
            messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference
                    .a(Long.valueOf(folderId)), new i[] {
                MessageDao.Properties.MessageSentState.b(Integer.valueOf(SendState.PENDING_TO_SAVE.code))
            }).b(MessageDao.Properties.MessageSeq).a().b();
        return messages;
    }

    /**
     * Folder messages ordered by MessageSentState through the builder's a(...) ordering call, the
     * counterpart of the b(...) used by the other finders.
     */
    public final List<Message> findMessagesOrderedBySentState(long folderId)
    {
        List<Message> messages = null;
        if(messageDao != null)
            messages = messageDao.queryBuilder()
                    .a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)))
                    .a(MessageDao.Properties.MessageSentState).a().b();
        return messages;
    }

    // Builds the COUNT(*) statement for the folder's messages and runs it
    private long countMessages(long folderId)
    {
        // The count reuses the builder's WHERE clause and its bound values (qb.c), so the folder
        // filter here is what the count applies to.
        de.greenrobot.dao.c.h qb = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)));
        String tableName = qb.d_3.getTablename();
        String tablePrefix = qb.e_3;
        java.lang.StringBuilder builder = new java.lang.StringBuilder("SELECT COUNT(*) FROM ");
        builder.append(tableName).append(' ');
        // The prefix is appended only when set, giving "SELECT COUNT(*) FROM TB_X T " with a
        // prefix or "SELECT COUNT(*) FROM TB_X " without one.
        if(tablePrefix != null)
            builder.append(tablePrefix).append(' ');
        StringBuilder countQuery = new StringBuilder(builder.toString());
        qb.a(countQuery, qb.e_3);
        String countSql = countQuery.toString();
        // The builder is created but never logged or used; only the statement below has an effect.
        if(de.greenrobot.dao.c.h.b)
        {
            new StringBuilder("Values for count query: ").append(qb.c);
        }
        // The bound values go in the same order they were collected in qb.c, matching the
        // placeholders written by qb.a.
        return de.greenrobot.dao.c.d.a(qb.d_3, countSql, qb.c.toArray()).b();
    }

    /**
     * Both sequence bounds go through their own comparison calls, c(fromSeq) and d(toSeq), joined
     * to the folder filter; results are ordered by MessageSeq.
     */
    public final List<Message> findMessagesInSeqRange(long folderId, int fromSeq, int toSeq)
    {
        java.util.List<Message> messages = null;
        if(messageDao != null)
            messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)), new i[] {
                    MessageDao.Properties.MessageSeq.c(Integer.valueOf(fromSeq)), MessageDao.Properties.MessageSeq.d(Integer.valueOf(toSeq))
            }).b(MessageDao.Properties.MessageSeq).a().b();
        return messages;
    }

    public final Message findMessageByUid(long folderId, long uid)
    {
        Message message = null;
        if(messageDao != null)
        {
            java.util.List<Message> messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)), new i[] {
                    MessageDao.Properties.MessageUid.a(Long.valueOf(uid))
            }).a().b();
            // Only the first row is returned if several share the uid in this folder; null when
            // none match.
            if(messages != null && !messages.isEmpty())
                message = messages.get(0);
        }
        return message;
    }

    /**
     * An empty uid list yields an IN () condition whose result depends on the library.
     */
    private List<Message> findMessagesByUids(long folderId, List<Long> uids)
    {
        List<Message> messages = messageDao.queryBuilder()
                .a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)), new i[] {MessageDao.Properties.MessageUid.a(uids)}).a().b();
        return messages;
    }

    /**
     * Also filters by folder, so a row id that belongs to another folder yields null.
     */
    private Message findMessageByRowId(long folderId, long rowId)
    {
        Message message = null;
        if(messageDao != null)
        {
            java.util.List<Message> messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)), new i[] {
                    MessageDao.Properties.Id.a(Long.valueOf(rowId))
            }).a().b();
            if(messages != null && !messages.isEmpty())
                message = messages.get(0);
        }
        return message;
    }

    private void deleteFolderMessages(long folderId)
    {
        // Runs as a bulk delete query.
        de.greenrobot.dao.c.g deleteQuery = messageDao.queryBuilder()
                .a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId))).b();
        deleteQuery.b();
    }

    private void deleteMessageById(long folderId, int messageId)
    {
        de.greenrobot.dao.c.g deleteQuery = messageDao.queryBuilder()
                .a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)), new i[] {
                MessageDao.Properties.MessageId.a(Integer.valueOf(messageId))
        }).b();
        deleteQuery.b();
    }

    /**
     * Wraps the trimmed text as %text% for a substring LIKE match on recipients, sender, CC names
     * and subject, e.g. " foo " becomes "%foo%". An empty or null query is passed through
     * unchanged.
     */
    private List<Message> searchMessages(Long folderId, String query)
    {
        if(!TextUtils.isEmpty(query))
            query = String.format("%%%s%%", new Object[] {
                query.trim()
            });
        // These four conditions are joined into a single condition so the folder filter below is
        // applied alongside the whole group.
        i searchCondition = messageDao.queryBuilder().a(MessageDao.Properties.ToNames.a(query), MessageDao.Properties.SenderName.a(query),

                new i[] {
                MessageDao.Properties.CarbonCopyNames.a(query), MessageDao.Properties.Subject.a(query)
        });
        // The search results are ordered by Date.
        return messageDao.queryBuilder().a(searchCondition, new i[] {
                MessageDao.Properties.FolderReference.a(new Object[] {
                folderId
        })
        }).b(MessageDao.Properties.Date).a().b();
    }

    private List<Message> findMessagesByIds(List<Long> messageIds)
    {
        List<Message> list = messageDao.queryBuilder().a(MessageDao.Properties.Id.a(messageIds)).a().b();
        return list;
    }

    /**
     * The first row is taken after ordering by MessageSeq with a(...), but the value returned is
     * the message's status field, not its sequence; -1 means no DAO or an empty folder.
     */
    public final int getMinSeq(long folderId)
    {
        int minSeq = -1;
        if(messageDao != null)
        {
            java.util.List<Message> messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference
                    .a(Long.valueOf(folderId))).a(MessageDao.Properties.MessageSeq).a().b();
            if(messages != null && !messages.isEmpty())
                minSeq = messages.get(0).status;
        }
        return minSeq;
    }

    /**
     * Same as getMinSeq with the b(...) ordering; returns status of the first row, or -1.
     */
    public final int getMaxSeq(long folderId)
    {
        int maxSeq = -1;
        if(messageDao != null)
        {
            List<Message> messages = messageDao.queryBuilder()
                    .a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId))).b(MessageDao.Properties.MessageSeq)
                    .a().b();
            if(messages != null && !messages.isEmpty())
                maxSeq = messages.get(0).status;
        }
        return maxSeq;
    }

    private void deleteMessagesInSeqRange(long folderId, int fromSeq, int toSeq)
    {
        // The three conditions are combined with b(...) here, whereas elsewhere they are chained
        // with a(...).
        i whereCondition = messageDao.queryBuilder().b(
                MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)), MessageDao.Properties.MessageSeq.c(Integer.valueOf(fromSeq)), MessageDao.Properties.MessageSeq.d(Integer.valueOf(toSeq))
        );
        de.greenrobot.dao.c.g deleteQuery = messageDao.queryBuilder().a(whereCondition).b();
        deleteQuery.b();
    }

    /**
     * Ordered by Date, then MessageSeq; an empty collection gives an empty IN ().
     */
    public final List<Message> findMessagesInFolders(Collection<Long> folderIds)
    {
        java.util.List<Message> messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference.a(folderIds))
                .b(MessageDao.Properties.Date, MessageDao.Properties.MessageSeq).a().b();
        return messages;
    }

    private List<Message> findMessagesBySentState(long folderId, int sentState)
    {
        java.util.List<Message> messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference.a(Long.valueOf(folderId)), new i[] {
                MessageDao.Properties.MessageSentState.b(Integer.valueOf(sentState))
        }).b(MessageDao.Properties.Date).a().b();
        return messages;
    }

    /**
     * The lookup matches on MessageSentState but the update writes the priority field; all matches
     * are written back in one transaction.
     */
    private void updateSentState(int sentStateParam, int newSentState){
        final List<Message> messagesFound = messageDao.queryBuilder()
                .a(MessageDao.Properties.MessageSentState.a(Integer.valueOf(sentStateParam))).a().b();
        for (Message message : messagesFound) {
            message.priority = newSentState;
        }
         messageDao.insertOrReplaceInTx(messagesFound);
    }

    private List<Message> findUnreadNotNotifiedMessages(long folderId)
    {
        java.util.List<Message> messages = null;
        if(messageDao != null)
            messages = messageDao.queryBuilder().a(MessageDao.Properties.FolderReference
                    .a(Long.valueOf(folderId)), new i[] {
                        MessageDao.Properties.IsRead.a(Boolean.valueOf(false)),
                        MessageDao.Properties.WasNotified.a(Boolean.valueOf(false))
                    }).b(MessageDao.Properties.MessageSeq).a().b();
        return messages;
    }

    private Message findMessageById(long messageId)
    {
        Message message = null;
        if(messageDao != null)
        {
            java.util.List<Message> messages = messageDao.queryBuilder().a(MessageDao.Properties.Id.a(Long.valueOf(messageId))).a().b();
            // Returns the first match by primary key, or null.
            if(messages != null && messages.size()> 0)
                message = messages.get(0);
        }
        return message;
    }

    /**
     * True when at least one message in any folder has SENDING.code (1); false also when
     * messageDao is null.
     */
    private boolean hasSendingMessages()
    {
        boolean anySending = false;
        if(messageDao != null)
        {
            List<Message> messages = messageDao.queryBuilder()
                    .a(MessageDao.Properties.MessageSentState.a(Integer.valueOf(SendState.SENDING.code))).a().b();
            anySending = messages != null && !messages.isEmpty();
        }
        return anySending;
    }
}
