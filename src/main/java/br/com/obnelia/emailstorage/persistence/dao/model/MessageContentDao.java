/*
 * Maps MessageContent entities, an id plus one text column, to TB_MESSAGE_CONTENT for greenDAO.
 * bindValues and the two readEntity methods convert between entity and row by column position, and
 * the row id of an insert becomes the entity's key. This DAO keeps no session reference and does
 * not override attachEntity, so its entities get no session links.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.obnelia.emailstorage.entity.MessageContent;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The message content table, keyed by the row id that TB_MESSAGE's contentReference points to.
 */
public class MessageContentDao extends AbstractDao<MessageContent, Long>
{
    public static class Properties
    {

        /**
         * The ordinal of each property is its column index, which must match the order in
         * createTable and the cursor offsets used in readEntity.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property Content = new Property(1, String.class, "content", false, "content");

    }


    public static final String TABLENAME = "TB_MESSAGE_CONTENT";

    public MessageContentDao(DaoConfig config)
    {
        super(config);
    }

    public MessageContentDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists false, a second call fails because the table already exists.
        db.execSQL((new StringBuilder("CREATE TABLE ")).append(constraint).append("'TB_MESSAGE_CONTENT' ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'content' TEXT);").toString());
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = (new StringBuilder("DROP TABLE ")).append(ifExists ? "IF EXISTS " : "").append("'TB_MESSAGE_CONTENT'").toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MessageContent entity)
    {
        // The statement is reused, and a null content is skipped rather than bound; clearing first
        // keeps the previous entity's text out of this row.
        stmt.clearBindings();
        Long id = entity.id;
        if(id != null)
            stmt.bindLong(1, id.longValue());
        String content = entity.content;
        if(content != null)
            stmt.bindString(2, content);
    }

    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public MessageContent readEntity(Cursor cursor, int offset)
    {
        // NULL content reads back as null, not as an empty string; offset is where this table's
        // columns start in the cursor row.
        MessageContent entity = new MessageContent(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MessageContent entity, int offset)
    {
        entity.id = cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
        entity.content = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    @Override
    protected Long updateKeyAfterInsert(MessageContent entity, long rowId)
    {
        // Until this runs after the insert, a new entity's id may be null, so a message can only
        // store this id as its contentReference once the insert has returned.
        entity.id = Long.valueOf(rowId);
        return entity.id;
    }

    @Override
    public Long getKey(MessageContent entity)
    {
        return entity == null ? null : entity.id;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }
}
