/*
 * Maps Message2 entities to the 26 columns of TB_MESSAGE for greenDAO. bindValues writes an entity
 * into an insert or update statement by parameter position, and the two readEntity methods rebuild
 * or refill an entity from a cursor at a column offset. readKey and getKey expose the id, and
 * updateKeyAfterInsert stores the row id SQLite assigns. Flags are stored as 1 or 0, the date as
 * epoch milliseconds, and the folder and content links as plain row ids. attachEntity gives each
 * attached entity a link to the session.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.obnelia.emailstorage.entity.Message2;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The Message table, keyed by the row id; folderReference and contentReference point to TB_FOLDER
 * and TB_MESSAGE_CONTENT, and TB_ATTACHMENT points here through its messageReference.
 */
public class MessageDao extends AbstractDao<Message2, Long>
{
    /**
     * Many columns carry different names from the entity fields they hold: messageUid stores uid,
     * senderName stores sender, toNames stores recipient, messageDigest stores digest and
     * messageSentState stores sendState. Queries must therefore go through these constants.
     */
    public static class Properties
    {

        /**
         * The ordinal of each property is its column index, which must match the order in
         * createTable and the cursor offsets used in readEntity.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property MessageId = new Property(1, String.class, "messageId", false, "messageId");
        public static final Property MessageUid = new Property(2, Long.class, "messageUid", false, "messageUid");
        public static final Property MessageSeq = new Property(3, Integer.class, "messageSeq", false, "messageSeq");
        public static final Property Subject = new Property(4, String.class, "subject", false, "subject");
        public static final Property SenderName = new Property(5, String.class, "senderName", false, "senderName");
        public static final Property ToNames = new Property(6, String.class, "toNames", false, "toNames");
        public static final Property CarbonCopyNames = new Property(7, String.class, "carbonCopyNames", false, "carbonCopyNames");
        public static final Property BlindCarbonCopyNames = new Property(8, String.class, "blindCarbonCopyNames", false, "blindCarbonCopyNames");
        public static final Property MessageDigest = new Property(9, String.class, "messageDigest", false, "messageDigest");
        public static final Property HasAttachment = new Property(10, Boolean.class, "hasAttachment", false, "hasAttachment");
        public static final Property IsAnswered = new Property(11, Boolean.class, "isAnswered", false, "isAnswered");
        public static final Property IsFlagged = new Property(12, Boolean.class, "isFlagged", false, "isFlagged");
        public static final Property IsPlainText = new Property(13, Boolean.class, "isPlainText", false, "isPlainText");
        public static final Property IsRead = new Property(14, Boolean.class, "isRead", false, "isRead");
        public static final Property IsForwarded = new Property(15, Boolean.class, "isForwarded", false, "isForwarded");
        /**
         * Stored as epoch milliseconds in an INTEGER column, so comparisons and ordering on Date
         * work on plain numbers.
         */
        public static final Property Date = new Property(16, java.util.Date.class, "date", false, "date");
        public static final Property ReplyMessageUid = new Property(17, Long.class, "replyMessageUid", false, "replyMessageUid");
        public static final Property ForwardMessageUid = new Property(18, Long.class, "forwardMessageUid", false, "forwardMessageUid");
        public static final Property OriginalFolderName = new Property(19, String.class, "originalFolderName", false, "originalFolderName");
        /**
         * An integer code whose values are set and read by callers; this DAO stores it unchanged.
         */
        public static final Property MessageSentState = new Property(20, Integer.class, "messageSentState", false, "messageSentState");
        public static final Property WasNotified = new Property(21, Boolean.class, "wasNotified", false, "wasNotified");
        /**
         * SendAttempts and SaveAttempts are plain counters stored as given; nothing here
         * increments or bounds them.
         */
        public static final Property SendAttempts = new Property(22, Integer.class, "sendAttempts", false, "sendAttempts");
        public static final Property SaveAttempts = new Property(23, Integer.class, "saveAttempts", false, "saveAttempts");
        /**
         * Holds entity.folderId, the folder's row id. The table declares no foreign key, so
         * filtering a folder's messages is a where clause on this column.
         */
        public static final Property FolderReference = new Property(24, Long.class, "folderReference", false, "folderReference");
        /**
         * Holds entity.contentId; the content row has to be inserted first for its id to exist.
         */
        public static final Property ContentReference = new Property(25, Long.class, "contentReference", false, "contentReference");

    }


    public static final String TABLENAME = "TB_MESSAGE";
    /**
     * Null when the one-argument constructor was used, which leaves entities without session
     * links.
     */
    private DaoSession daoSession;

    public MessageDao(DaoConfig config)
    {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Boolean and Date properties use INTEGER columns; with ifNotExists false the statement
        // fails if TB_MESSAGE already exists.
        db.execSQL((new StringBuilder("CREATE TABLE ")).append(constraint).append("'TB_MESSAGE' ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'messageId' TEXT,'messageUid' INTEGER,'messageSeq' INTEGER,'subject' TEXT,'senderName' TEXT,'toNames' TEXT,'carbonCopyNames' TEXT,'blindCarbonCopyNames' TEXT,'messageDigest' TEXT,'hasAttachment' INTEGER,'isAnswered' INTEGER,'isFlagged' INTEGER,'isPlainText' INTEGER,'isRead' INTEGER,'isForwarded' INTEGER,'date' INTEGER,'replyMessageUid' INTEGER,'forwardMessageUid' INTEGER,'originalFolderName' TEXT,'messageSentState' INTEGER,'wasNotified' INTEGER,'sendAttempts' INTEGER,'saveAttempts' INTEGER,'folderReference' INTEGER,'contentReference' INTEGER);").toString());
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = (new StringBuilder("DROP TABLE ")).append(ifExists ? "IF EXISTS " : "").append("'TB_MESSAGE'").toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Message2 entity)
    {
        // The cached statement is reused across entities, and null fields are skipped instead of
        // bound; clearing first turns every skipped parameter into NULL rather than leaving the
        // previous message's value.
        stmt.clearBindings();
        // The parameter index is always the property ordinal plus one: Id, ordinal 0, binds at 1,
        // and ContentReference, ordinal 25, binds at 26. Adding a column means shifting these
        // indices, the readEntity offsets and the Properties ordinals together.
        Long id = entity.id;
        if(id != null)
            stmt.bindLong(1, id.longValue());
        String messageId = entity.messageId;
        if(messageId != null)
            stmt.bindString(2, messageId);
        // uid is the entity field for the messageUid column. From here on, several bindings pair a
        // field and a column with different names, so match them by index, not by name.
        Long messageUid = entity.uid;
        if(messageUid != null)
            stmt.bindLong(3, messageUid.longValue());
        Integer messageSeq = entity.messageSeq;
        if(messageSeq != null)
            stmt.bindLong(4, messageSeq.intValue());
        String subject = entity.subject;
        if(subject != null)
            stmt.bindString(5, subject);
        String senderName = entity.sender;
        if(senderName != null)
            stmt.bindString(6, senderName);
        String toNames = entity.recipient;
        if(toNames != null)
            stmt.bindString(7, toNames);
        String carbonCopyNames = entity.cc;
        if(carbonCopyNames != null)
            stmt.bindString(8, carbonCopyNames);
        String blindCarbonCopyNames = entity.bcc;
        if(blindCarbonCopyNames != null)
            stmt.bindString(9, blindCarbonCopyNames);
        String messageDigest = entity.digest;
        if(messageDigest != null)
            stmt.bindString(10, messageDigest);
        // Each flag binds as 1 for true and 0 for false; a null flag stays NULL, so unknown is
        // kept apart from false.
        Boolean hasAttachment = entity.hasAttachments;
        if(hasAttachment != null)
            stmt.bindLong(11, hasAttachment.booleanValue() ? 1L : 0L);
        Boolean isAnswered = entity.answered;
        if(isAnswered != null)
            stmt.bindLong(12, isAnswered.booleanValue() ? 1L : 0L);
        Boolean isFlagged = entity.flagged;
        if(isFlagged != null)
            stmt.bindLong(13, isFlagged.booleanValue() ? 1L : 0L);
        Boolean isPlainText = entity.plainText;
        if(isPlainText != null)
            stmt.bindLong(14, isPlainText.booleanValue() ? 1L : 0L);
        Boolean isRead = entity.read;
        if(isRead != null)
            stmt.bindLong(15, isRead.booleanValue() ? 1L : 0L);
        Boolean isForwarded = entity.forwarded;
        if(isForwarded != null)
            stmt.bindLong(16, isForwarded.booleanValue() ? 1L : 0L);
        // getTime gives milliseconds since the epoch; for example, a Date one second after it
        // binds as 1000. readEntity turns the number back into a Date with new Date(long).
        java.util.Date date = entity.date;
        if(date != null)
            stmt.bindLong(17, date.getTime());
        Long replyMessageUid = entity.replyMessageUid;
        if(replyMessageUid != null)
            stmt.bindLong(18, replyMessageUid.longValue());
        Long forwardMessageUid = entity.forwardMessageUid;
        if(forwardMessageUid != null)
            stmt.bindLong(19, forwardMessageUid.longValue());
        String originalFolderName = entity.originalFolderName;
        if(originalFolderName != null)
            stmt.bindString(20, originalFolderName);
        // sendState is written to the messageSentState column without any check on its value.
        Integer messageSentState = entity.sendState;
        if(messageSentState != null)
            stmt.bindLong(21, messageSentState.intValue());
        Boolean wasNotified = entity.notified;
        if(wasNotified != null)
            stmt.bindLong(22, wasNotified.booleanValue() ? 1L : 0L);
        Integer sendAttempts = entity.sendAttempts;
        if(sendAttempts != null)
            stmt.bindLong(23, sendAttempts.intValue());
        Integer saveAttempts = entity.saveAttempts;
        if(saveAttempts != null)
            stmt.bindLong(24, saveAttempts.intValue());
        // folderId and contentId go last, to indices 25 and 26, matching the final two columns of
        // the CREATE statement.
        Long folderReference = entity.folderId;
        if(folderReference != null)
            stmt.bindLong(25, folderReference.longValue());
        Long contentReference = entity.contentId;
        if(contentReference != null)
            stmt.bindLong(26, contentReference.longValue());
    }

    /**
     * Called for each entity the base DAO attaches after a load or insert. The DAO link comes from
     * the session, which normally returns this instance, and both links stay null without a
     * session.
     */
    @Override
    protected void attachEntity(Message2 entity)
    {
        super.attachEntity(entity);
        entity.daoSession = daoSession;
        entity.messageDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        // Reads only the id at offset, so a cached entity with that key can be returned before a
        // new one is built.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public Message2 readEntity(Cursor cursor, int offset)
    {
        // Arguments follow column order 0 to 25. SQL NULL becomes null, a flag reads true for any
        // nonzero value, and the date column is rebuilt with new Date(long). offset lets the same
        // code read a message from inside a wider joined row.
        Message2 entity = new Message2(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : Long.valueOf(cursor.getLong(offset + 2)), cursor.isNull(offset + 3) ? null : Integer.valueOf(cursor.getInt(offset + 3)), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), cursor.isNull(offset + 10) ? null : Boolean.valueOf(cursor.getShort(offset + 10) != 0), cursor.isNull(offset + 11) ? null : Boolean.valueOf(cursor.getShort(offset + 11) != 0), cursor.isNull(offset + 12) ? null : Boolean.valueOf(cursor.getShort(offset + 12) != 0), cursor.isNull(offset + 13) ? null : Boolean.valueOf(cursor.getShort(offset + 13) != 0), cursor.isNull(offset + 14) ? null : Boolean.valueOf(cursor.getShort(offset + 14) != 0), cursor.isNull(offset + 15) ? null : Boolean.valueOf(cursor.getShort(offset + 15) != 0), cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)), cursor.isNull(offset + 17) ? null : Long.valueOf(cursor.getLong(offset + 17)), cursor.isNull(offset + 18) ? null : Long.valueOf(cursor.getLong(offset + 18)), cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), cursor.isNull(offset + 20) ? null : Integer.valueOf(cursor.getInt(offset + 20)), cursor.isNull(offset + 21) ? null : Boolean.valueOf(cursor.getShort(offset + 21) != 0), cursor.isNull(offset + 22) ? null : Integer.valueOf(cursor.getInt(offset + 22)), cursor.isNull(offset + 23) ? null : Integer.valueOf(cursor.getInt(offset + 23)), cursor.isNull(offset + 24) ? null : Long.valueOf(cursor.getLong(offset + 24)), cursor.isNull(offset + 25) ? null : Long.valueOf(cursor.getLong(offset + 25)));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message2 entity, int offset)
    {
        // Refills an existing instance in place, as a refresh does. Every offset here has to match
        // the constructor call above, or a refreshed message would differ from a freshly loaded
        // one.
        entity.id = cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
        entity.messageId = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.uid = cursor.isNull(offset + 2) ? null : Long.valueOf(cursor.getLong(offset + 2));
        entity.messageSeq = cursor.isNull(offset + 3) ? null : Integer.valueOf(cursor.getInt(offset + 3));
        entity.subject = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.sender = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.recipient = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.cc = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.bcc = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.digest = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.hasAttachments = cursor.isNull(offset + 10) ? null : Boolean.valueOf(cursor.getShort(offset + 10) != 0);
        entity.answered = cursor.isNull(offset + 11) ? null : Boolean.valueOf(cursor.getShort(offset + 11) != 0);
        entity.flagged = cursor.isNull(offset + 12) ? null : Boolean.valueOf(cursor.getShort(offset + 12) != 0);
        entity.plainText = cursor.isNull(offset + 13) ? null : Boolean.valueOf(cursor.getShort(offset + 13) != 0);
        entity.read = cursor.isNull(offset + 14) ? null : Boolean.valueOf(cursor.getShort(offset + 14) != 0);
        entity.forwarded = cursor.isNull(offset + 15) ? null : Boolean.valueOf(cursor.getShort(offset + 15) != 0);
        entity.date = cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16));
        entity.replyMessageUid = cursor.isNull(offset + 17) ? null : Long.valueOf(cursor.getLong(offset + 17));
        entity.forwardMessageUid = cursor.isNull(offset + 18) ? null : Long.valueOf(cursor.getLong(offset + 18));
        entity.originalFolderName = cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19);
        entity.sendState = cursor.isNull(offset + 20) ? null : Integer.valueOf(cursor.getInt(offset + 20));
        entity.notified = cursor.isNull(offset + 21) ? null : Boolean.valueOf(cursor.getShort(offset + 21) != 0);
        entity.sendAttempts = cursor.isNull(offset + 22) ? null : Integer.valueOf(cursor.getInt(offset + 22));
        entity.saveAttempts = cursor.isNull(offset + 23) ? null : Integer.valueOf(cursor.getInt(offset + 23));
        entity.folderId = cursor.isNull(offset + 24) ? null : Long.valueOf(cursor.getLong(offset + 24));
        entity.contentId = cursor.isNull(offset + 25) ? null : Long.valueOf(cursor.getLong(offset + 25));
    }

    @Override
    protected Long updateKeyAfterInsert(Message2 entity, long rowId)
    {
        // rowId is the id SQLite assigned or accepted for the insert; writing it back means a
        // message inserted with a null id can be updated or deleted by key right after.
        entity.id = Long.valueOf(rowId);
        return entity.id;
    }

    @Override
    public Long getKey(Message2 entity)
    {
        // Gives null for a null entity and for one not yet inserted.
        return entity == null ? null : entity.id;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }
}
