/*
 * Builds greenDAO queries over the message table, most of them scoped to one folder through the
 * FolderReference column. Each method starts a fresh query builder from the shared messageDao and
 * adds equality, range, IN or LIKE conditions. It then picks a sort order and lists the matching
 * rows, or runs a delete or a count. Methods that check messageDao for null return null, or -1 for
 * the sequence bounds, when it is missing; the others call it without that check. Sent-state
 * filters compare against the SendState codes stored in MessageSentState.
 */
package br.com.obnelia.emailstorage.persistence.dao;

import android.text.TextUtils;

import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.Collection;
import java.util.List;

public final class MessageQuery {

    /**
     * Public and reassignable, so every query uses whatever instance the field holds when the
     * method runs.
     */
    public MessageDao messageDao;

    /**
     * The null assignment is overwritten at once, so the field ends up holding the argument, which
     * may itself be null.
     */
    public MessageQuery(MessageDao messageDao){
        this.messageDao = null;
        this.messageDao = messageDao;
    }

    /**
     * Messages of one folder whose sent state is not PENDING_TO_SAVE.code (2), ordered by
     * MessageSeq, descending.
     */
    public final List<Message2> findMessagesNotPendingToSave(long folderId)
    {
        // Stays null when there is no DAO, so callers get null rather than an empty list in that
        // case.
        java.util.List<Message2> messages = null;
        // Both conditions are ANDed: rows with codes -1, 0, 1 and 3 are kept, highest sequence
        // first, and a NULL sent state fails notEq in SQL, so such rows are dropped too.
        if(messageDao != null)
            messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference
                    .eq(Long.valueOf(folderId)), new WhereCondition[] {
                MessageDao.Properties.MessageSentState.notEq(Integer.valueOf(SendState.PENDING_TO_SAVE.code))
            }).orderDesc(MessageDao.Properties.MessageSeq).build().list();
        return messages;
    }

    /**
     * Folder messages ordered by MessageSentState ascending, the counterpart of the descending
     * order used by the other finders.
     */
    public final List<Message2> findMessagesOrderedBySentState(long folderId)
    {
        List<Message2> messages = null;
        // Example: with codes -1, 0 and 2 present, NONE rows come first, then PENDING_TO_SEND,
        // then PENDING_TO_SAVE.
        if(messageDao != null)
            messages = messageDao.queryBuilder()
                    .where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)))
                    .orderAsc(MessageDao.Properties.MessageSentState).build().list();
        return messages;
    }

    // Builds the COUNT(*) statement for the folder's messages and runs it
    private long countMessages(long folderId)
    {
        // The count reuses the builder's WHERE clause and its bound values, so the folder
        // filter here is what the count applies to.
        de.greenrobot.dao.query.QueryBuilder<Message2> qb = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)));
        // An empty folder counts as 0.
        return qb.buildCount().count();
    }

    /**
     * Both sequence bounds are inclusive, ge(fromSeq) and le(toSeq), joined to the folder filter;
     * results are ordered by MessageSeq.
     */
    public final List<Message2> findMessagesInSeqRange(long folderId, int fromSeq, int toSeq)
    {
        java.util.List<Message2> messages = null;
        // Example: fromSeq 5 and toSeq 8 return whichever of sequences 8, 7, 6 and 5 exist,
        // highest first; fromSeq greater than toSeq matches nothing.
        if(messageDao != null)
            messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)), new WhereCondition[] {
                    MessageDao.Properties.MessageSeq.ge(Integer.valueOf(fromSeq)), MessageDao.Properties.MessageSeq.le(Integer.valueOf(toSeq))
            }).orderDesc(MessageDao.Properties.MessageSeq).build().list();
        return messages;
    }

    public final Message2 findMessageByUid(long folderId, long uid)
    {
        Message2 message = null;
        if(messageDao != null)
        {
            // Every row with this UID in the folder is loaded and the first is kept; there is no
            // ORDER BY, so among duplicates the database's row order decides.
            java.util.List<Message2> messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)), new WhereCondition[] {
                    MessageDao.Properties.MessageUid.eq(Long.valueOf(uid))
            }).build().list();
            if(messages != null && !messages.isEmpty())
                message = messages.get(0);
        }
        return message;
    }

    private List<Message2> findMessagesByUids(long folderId, List<Long> uids)
    {
        // The IN condition gets one bound placeholder per UID in the list.
        List<Message2> messages = messageDao.queryBuilder()
                .where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)), new WhereCondition[] {MessageDao.Properties.MessageUid.in(uids)}).build().list();
        return messages;
    }

    private Message2 findMessageByRowId(long folderId, long rowId)
    {
        Message2 message = null;
        if(messageDao != null)
        {
            // Matches the primary key Id but also requires the folder, so an id that belongs to
            // another folder yields null.
            java.util.List<Message2> messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)), new WhereCondition[] {
                    MessageDao.Properties.Id.eq(Long.valueOf(rowId))
            }).build().list();
            if(messages != null && !messages.isEmpty())
                message = messages.get(0);
        }
        return message;
    }

    private void deleteFolderMessages(long folderId)
    {
        de.greenrobot.dao.query.DeleteQuery<Message2> deleteQuery = messageDao.queryBuilder()
                .where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId))).buildDelete();
        // Rows are removed, but Message2 objects already cached in the session's identity scope
        // stay there and may be handed out stale.
        deleteQuery.executeDeleteWithoutDetachingEntities();
    }

    private void deleteMessageById(long folderId, int messageId)
    {
        // Filters on MessageId, the message's own id column, not the row key Id, and only inside
        // the given folder.
        de.greenrobot.dao.query.DeleteQuery<Message2> deleteQuery = messageDao.queryBuilder()
                .where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)), new WhereCondition[] {
                MessageDao.Properties.MessageId.eq(Integer.valueOf(messageId))
        }).buildDelete();
        deleteQuery.executeDeleteWithoutDetachingEntities();
    }

    private List<Message2> searchMessages(Long folderId, String query)
    {
        // Example: " bob " becomes "%bob%", so a column matches when it contains bob anywhere; an
        // empty or null query skips the wrapping and goes to like unchanged.
        if(!TextUtils.isEmpty(query))
            query = String.format("%%%s%%", new Object[] {
                query.trim()
            });
        // The four name and subject columns are ORed, so a match in any one of them is enough.
        WhereCondition searchCondition = messageDao.queryBuilder().or(MessageDao.Properties.ToNames.like(query), MessageDao.Properties.SenderName.like(query),

                new WhereCondition[] {
                MessageDao.Properties.CarbonCopyNames.like(query), MessageDao.Properties.Subject.like(query)
        });
        // IN over a one-element array selects the same rows as an equality on folderId; results
        // come newest Date first.
        return messageDao.queryBuilder().where(searchCondition, new WhereCondition[] {
                MessageDao.Properties.FolderReference.in(new Object[] {
                folderId
        })
        }).orderDesc(MessageDao.Properties.Date).build().list();
    }

    private List<Message2> findMessagesByIds(List<Long> messageIds)
    {
        // Looks up by row key across every folder, with no ordering.
        List<Message2> list = messageDao.queryBuilder().where(MessageDao.Properties.Id.in(messageIds)).build().list();
        return list;
    }

    /**
     * The first row is taken after ordering by MessageSeq ascending; the value returned is the
     * message's messageSeq field; -1 means no DAO or an empty folder.
     */
    public final int getMinSeq(long folderId)
    {
        // Example: sequences 3, 7 and 9 give 3; the whole folder is loaded to read that one row.
        int minSeq = -1;
        if(messageDao != null)
        {
            java.util.List<Message2> messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference
                    .eq(Long.valueOf(folderId))).orderAsc(MessageDao.Properties.MessageSeq).build().list();
            if(messages != null && !messages.isEmpty())
                minSeq = messages.get(0).messageSeq;
        }
        return minSeq;
    }

    /**
     * Same as getMinSeq with the descending order; returns messageSeq of the first row, or -1.
     */
    public final int getMaxSeq(long folderId)
    {
        // Sequences 3, 7 and 9 give 9 here.
        int maxSeq = -1;
        if(messageDao != null)
        {
            List<Message2> messages = messageDao.queryBuilder()
                    .where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId))).orderDesc(MessageDao.Properties.MessageSeq)
                    .build().list();
            if(messages != null && !messages.isEmpty())
                maxSeq = messages.get(0).messageSeq;
        }
        return maxSeq;
    }

    private void deleteMessagesInSeqRange(long folderId, int fromSeq, int toSeq)
    {
        // The three conditions are combined with and(...) here, whereas elsewhere they are chained
        // with where(...).
        WhereCondition whereCondition = messageDao.queryBuilder().and(
                MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)), MessageDao.Properties.MessageSeq.ge(Integer.valueOf(fromSeq)), MessageDao.Properties.MessageSeq.le(Integer.valueOf(toSeq))
        );
        // Deletes rows of the folder with fromSeq <= MessageSeq <= toSeq, so 5 and 8 remove 5, 6,
        // 7 and 8; cached entities stay attached, as in deleteFolderMessages.
        de.greenrobot.dao.query.DeleteQuery<Message2> deleteQuery = messageDao.queryBuilder().where(whereCondition).buildDelete();
        deleteQuery.executeDeleteWithoutDetachingEntities();
    }

    public final List<Message2> findMessagesInFolders(Collection<Long> folderIds)
    {
        // Takes any number of folders through IN; rows that share a Date are ordered by
        // MessageSeq, highest first.
        java.util.List<Message2> messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference.in(folderIds))
                .orderDesc(MessageDao.Properties.Date, MessageDao.Properties.MessageSeq).build().list();
        return messages;
    }

    private List<Message2> findMessagesExceptSentState(long folderId, int sentState)
    {
        // Unlike findMessagesNotPendingToSave, this takes any sent-state code and orders by Date
        // instead of MessageSeq.
        java.util.List<Message2> messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference.eq(Long.valueOf(folderId)), new WhereCondition[] {
                MessageDao.Properties.MessageSentState.notEq(Integer.valueOf(sentState))
        }).orderDesc(MessageDao.Properties.Date).build().list();
        return messages;
    }

    /**
     * The lookup matches on MessageSentState and the update writes the sendState field that holds
     * it; all matches are written back in one transaction.
     */
    private void updateSentState(int sentStateParam, int newSentState){
        final List<Message2> messagesFound = messageDao.queryBuilder()
                .where(MessageDao.Properties.MessageSentState.eq(Integer.valueOf(sentStateParam))).build().list();
        // Only the in-memory field changes here; nothing reaches the database until the write
        // below.
        for (Message2 message : messagesFound) {
            message.sendState = newSentState;
        }
         // insertOrReplace keys each row by its primary key, so the changed messages overwrite
         // their existing rows.
         messageDao.insertOrReplaceInTx(messagesFound);
    }

    private List<Message2> findUnreadNotNotifiedMessages(long folderId)
    {
        java.util.List<Message2> messages = null;
        // Both flags must be stored as false; a NULL IsRead or WasNotified is not equal to false
        // in SQL, so those rows are skipped.
        if(messageDao != null)
            messages = messageDao.queryBuilder().where(MessageDao.Properties.FolderReference
                    .eq(Long.valueOf(folderId)), new WhereCondition[] {
                        MessageDao.Properties.IsRead.eq(Boolean.valueOf(false)),
                        MessageDao.Properties.WasNotified.eq(Boolean.valueOf(false))
                    }).orderDesc(MessageDao.Properties.MessageSeq).build().list();
        return messages;
    }

    private Message2 findMessageById(long messageId)
    {
        Message2 message = null;
        if(messageDao != null)
        {
            // Unlike findMessageByRowId there is no folder filter, so the row is found by key
            // wherever it lives.
            java.util.List<Message2> messages = messageDao.queryBuilder().where(MessageDao.Properties.Id.eq(Long.valueOf(messageId))).build().list();
            if(messages != null && messages.size()> 0)
                message = messages.get(0);
        }
        return message;
    }

    private boolean hasSendingMessages()
    {
        boolean anySending = false;
        if(messageDao != null)
        {
            // SENDING has code 1; the check spans all folders and loads every matching row just to
            // test whether any exist.
            List<Message2> messages = messageDao.queryBuilder()
                    .where(MessageDao.Properties.MessageSentState.eq(Integer.valueOf(SendState.SENDING.code))).build().list();
            anySending = messages != null && !messages.isEmpty();
        }
        return anySending;
    }
}
