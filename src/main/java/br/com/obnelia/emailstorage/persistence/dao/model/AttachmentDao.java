/*
 * Maps Attachment objects to the TB_ATTACHMENT table for greenDAO, keyed by the text attachmentId.
 * A column's Properties ordinal is its cursor offset in readKey and readEntity and its bind index
 * minus one in bindValues, so all three must change together. The deep-load path builds a cached
 * SELECT that joins each attachment to its message. It reads the attachment columns first and the
 * message columns right after, then fills in the message link. The session given to the second
 * constructor supplies the message DAO for that join and is handed to each attached entity.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Message2;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDao extends AbstractDao<Attachment, String>
{
    public static class Properties
    {

        public static final Property AttachmentId = new Property(0, String.class, "attachmentId", true, "attachmentId");
        public static final Property MessageUid = new Property(1, Long.class, "messageUid", false, "messageUid");
        public static final Property Name = new Property(2, String.class, "name", false, "name");
        public static final Property Size = new Property(3, Integer.class, "size", false, "size");
        public static final Property Type = new Property(4, String.class, "type", false, "type");
        public static final Property FilePath = new Property(5, String.class, "filePath", false, "filePath");
        public static final Property IsInline = new Property(6, Boolean.class, "isInline", false, "isInline");
        public static final Property MessageReference = new Property(7, Long.class, "messageReference", false, "messageReference");

    }


    public static final String TABLENAME = "TB_ATTACHMENT";
    private String selectDeep;
    private DaoSession daoSession;

    public AttachmentDao(DaoConfig config)
    {
        super(config);
    }

    public AttachmentDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        // With ifNotExists true, the SQL becomes CREATE TABLE IF NOT EXISTS, so running it against
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL((new StringBuilder("CREATE TABLE ")).append(constraint).append("'TB_ATTACHMENT' ('attachmentId' TEXT PRIMARY KEY NOT NULL ,'messageUid' INTEGER,'name' TEXT,'size' INTEGER,'type' TEXT,'filePath' TEXT,'isInline' INTEGER,'messageReference' INTEGER);").toString());
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = (new StringBuilder("DROP TABLE ")).append(ifExists ? "IF EXISTS " : "").append("'TB_ATTACHMENT'").toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Attachment entity)
    {
        // The statement is reused, and a null field skips its bind; clearing first leaves that
        // parameter NULL instead of the previous row's value.
        stmt.clearBindings();
        String name = entity.attachmentId;
        if(name != null)
            stmt.bindString(1, name);
        Long messageUid = entity.messageUid;
        if(messageUid != null)
            stmt.bindLong(2, messageUid.longValue());
        String subject = entity.name;
        if(subject != null)
            stmt.bindString(3, subject);
        Integer size = entity.fileSize;
        if(size != null)
            stmt.bindLong(4, size.intValue());
        String from = entity.mimeType;
        if(from != null)
            stmt.bindString(5, from);
        String senderName = entity.filePath;
        if(senderName != null)
            stmt.bindString(6, senderName);
        Boolean toAddress = entity.inline;
        // Stored as 1 for true and 0 for false; readEntity turns any nonzero value back into true.
        if(toAddress != null)
            stmt.bindLong(7, !toAddress.booleanValue() ? 0L : 1L);
        Long messageId = entity.messageId;
        if(messageId != null)
            stmt.bindLong(8, messageId.longValue());
    }

    @Override
    protected void attachEntity(Attachment entity)
    {
        super.attachEntity(entity);
        entity.daoSession = daoSession;
        // Without a session, both references are set to null.
        entity.attachmentDao = daoSession != null ? daoSession.getAttachmentDao() : null;
    }

    @Override
    public String readKey(Cursor cursor, int offset)
    {
        // The key is column 0, read relative to offset so it also works on joined cursors.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Attachment readEntity(Cursor cursor, int offset)
    {
        // Constructor arguments follow column order 0 to 7, and each NULL column becomes a null
        // field rather than 0 or false.
        Attachment entity = new Attachment(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : Long.valueOf(cursor.getLong(offset + 1)), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? null : Integer.valueOf(cursor.getInt(offset + 3)), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.isNull(offset + 6) ? null : Boolean.valueOf(cursor.getShort(offset + 6) != 0), !cursor.isNull(offset + 7) ? Long.valueOf(cursor.getLong(offset + 7)) : null);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset)
    {
        entity.attachmentId = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        entity.messageUid = cursor.isNull(offset + 1) ? null : Long.valueOf(cursor.getLong(offset + 1));
        entity.name = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.fileSize = cursor.isNull(offset + 3) ? null : Integer.valueOf(cursor.getInt(offset + 3));
        entity.mimeType = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.filePath = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.inline = cursor.isNull(offset + 6) ? null : Boolean.valueOf(cursor.getShort(offset + 6) != 0);
        entity.messageId = !cursor.isNull(offset + 7) ? Long.valueOf(cursor.getLong(offset + 7)) : null;
    }

    @Override
    protected String updateKeyAfterInsert(Attachment entity, long rowId)
    {
        // The SQLite row id is ignored because the key is the attachmentId string already set on
        // the entity.
        return entity.attachmentId;
    }

    @Override
    public String getKey(Attachment entity)
    {
        return entity == null ? null : entity.attachmentId;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }

    protected String getSelectDeep()
    {
        // The SQL depends only on the two column lists, so it is built once; building it needs a
        // non-null daoSession.
        if(selectDeep == null)
        {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getMessageDao().getAllColumns());
            builder.append(" FROM TB_ATTACHMENT T");
            // LEFT JOIN keeps attachments whose messageReference matches no message, and their
            // message columns come back NULL.
            builder.append(" LEFT JOIN TB_MESSAGE T0 ON T.'messageReference'=T0.'id'");
            // The trailing space lets loadDeep and queryDeep append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }

    protected Attachment loadCurrentDeep(Cursor cursor, boolean lock)
    {
        Attachment entity = loadCurrent(cursor, 0, lock);
        // Message columns start right after the attachment's; with eight attachment columns, the
        // message is read from offset 8.
        int offset = getAllColumns().length;
        Message2 message = loadCurrentOther(daoSession.getMessageDao(), cursor, offset);
        // The message, messageId and message_Id fields are set together under the entity's
        // lock so readers see them as one consistent set.
        synchronized(entity)
        {
            entity.message = message;
            // When no message was joined, messageId is cleared even if the messageReference column
            // held a value.
            entity.messageId = message == null ? null : message.id;
            entity.message_Id = entity.messageId;
        }
        return entity;
    }

    public Attachment loadDeep(String key)
    {
        // Deep loading by key needs exactly one primary-key column, which attachmentId is.
        assertSinglePk();
        if(key == null)
            return null;
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        // The key fills the single ? that appendColumnsEqValue writes for the T alias.
        String args[] = {
            key.toString()
        };
        Cursor cursor = db.rawQuery(sql, args);
        try
        {
            if(cursor.moveToFirst())
            {
                // A first row that is not also the last means the key matched more than once, and
                // this is reported instead of picking one.
                if(!cursor.isLast())
                    throw new IllegalStateException((new StringBuilder("Expected unique result, but count was ")).append(cursor.getCount()).toString());
                // With lock true, loadCurrent takes the identity-scope lock itself for this one
                // row.
                return loadCurrentDeep(cursor, true);
            }
        }
        finally
        {
            cursor.close();
        }
        return null;
    }

    public List<Attachment> loadAllDeepFromCursor(Cursor cursor)
    {
        int count = cursor.getCount();
        List<Attachment> list = new ArrayList<>(count);
        // An empty cursor returns an empty list without touching the identity scope.
        if(cursor.moveToFirst())
        {
            if(identityScope != null)
            {
                // The scope is locked once for the whole batch and sized for count entries, so
                // each row loads with lock false; the finally block unlocks it even if a row
                // fails.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try
            {
                do
                    list.add(loadCurrentDeep(cursor, false));
                while(cursor.moveToNext());
            }
            finally
            {
                if(identityScope != null)
                    identityScope.unlock();
            }
        }
        return list;
    }

    protected List<Attachment> loadDeepAllAndCloseCursor(Cursor cursor)
    {
        List<Attachment> list;
        try
        {
            list = loadAllDeepFromCursor(cursor);
        }
        finally
        {
            cursor.close();
        }
        return list;
    }


    public List<Attachment> queryDeep(String where, String... selectionArg)
    {
        // where is appended verbatim, so it must start with WHERE or another clause and may use
        // the T and T0 aliases; selectionArg fills its ? marks in order.
        Cursor cursor = db.rawQuery((new StringBuilder(String.valueOf(getSelectDeep()))).append(where).toString(), selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
}
