/*
 * Maps Folder2 entities to rows of TB_FOLDER for greenDAO. createTable and dropTable manage the
 * schema, bindValues copies an entity's fields into an insert or update statement by parameter
 * position, and the two readEntity methods build or refill an entity from a cursor, starting at a
 * column offset. After an insert, the SQLite row id becomes the entity's key, and attachEntity
 * links each entity the base DAO hands over to the session. The column order is the single
 * contract shared by Properties, the CREATE statement, the bind indices and the cursor offsets.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.obnelia.emailstorage.entity.Folder2;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The Folder table, keyed by the row id; type holds the FolderType code and userReference points
 * to TB_USER.
 */
public class FolderDao extends AbstractDao<Folder2, Long>
{
    /**
     * Several columns carry different names from the entity fields they hold: messageCount stores
     * totalCount, level stores depth and userReference stores userId. Queries must therefore use
     * these Property constants rather than field names.
     */
    public static class Properties
    {

        /**
         * The ordinal of each property is its column index, which must match the order in
         * createTable and the cursor offsets used in readEntity.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property Name = new Property(1, String.class, "name", false, "name");
        public static final Property UnreadCount = new Property(2, Integer.class, "unreadCount", false, "unreadCount");
        public static final Property Type = new Property(3, Integer.class, "type", false, "type");
        public static final Property DisplayName = new Property(4, String.class, "displayName", false, "displayName");
        public static final Property Position = new Property(5, Integer.class, "position", false, "position");
        public static final Property MessageCount = new Property(6, Integer.class, "messageCount", false, "messageCount");
        public static final Property HasChildren = new Property(7, Boolean.class, "hasChildren", false, "hasChildren");
        public static final Property Level = new Property(8, Integer.class, "level", false, "level");
        public static final Property Separator = new Property(9, String.class, "separator", false, "separator");
        /**
         * Plain INTEGER holding entity.userId; the table declares no foreign key constraint on it.
         */
        public static final Property UserReference = new Property(10, Long.class, "userReference", false, "userReference");

    }


    public static final String TABLENAME = "TB_FOLDER";
    /**
     * Null when the one-argument constructor was used; attachEntity then gives entities null
     * session links.
     */
    private DaoSession daoSession;

    public FolderDao(DaoConfig config)
    {
        super(config);
    }

    public FolderDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * With ifNotExists false the statement fails if TB_FOLDER already exists; with ifNotExists
     * true a repeated call does nothing.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL((new StringBuilder("CREATE TABLE ")).append(constraint).append("'TB_FOLDER' ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'name' TEXT,'unreadCount' INTEGER,'type' INTEGER,'displayName' TEXT,'position' INTEGER,'messageCount' INTEGER,'hasChildren' INTEGER,'level' INTEGER,'separator' TEXT,'userReference' INTEGER);").toString());
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = (new StringBuilder("DROP TABLE ")).append(ifExists ? "IF EXISTS " : "").append("'TB_FOLDER'").toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Folder2 entity)
    {
        // The compiled statement is reused between entities, and null fields are skipped rather
        // than bound; clearing first makes each skipped parameter NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
        // The parameter index is the property ordinal plus one, because SQLite counts from 1: Id,
        // ordinal 0, binds at 1, and UserReference, ordinal 10, binds at 11. A null id binds as
        // NULL, so SQLite picks the new row id.
        Long id = entity.id;
        if(id != null)
            stmt.bindLong(1, id.longValue());
        String name = entity.name;
        if(name != null)
            stmt.bindString(2, name);
        Integer unreadCount = entity.unreadCount;
        if(unreadCount != null)
            stmt.bindLong(3, unreadCount.intValue());
        Integer type = entity.type;
        if(type != null)
            stmt.bindLong(4, type.intValue());
        String displayName = entity.displayName;
        if(displayName != null)
            stmt.bindString(5, displayName);
        Integer position = entity.position;
        if(position != null)
            stmt.bindLong(6, position.intValue());
        Integer messageCount = entity.totalCount;
        if(messageCount != null)
            stmt.bindLong(7, messageCount.intValue());
        Boolean hasChildren = entity.hasChildren;
        // Stored as 1 or 0 in an INTEGER column; a null Boolean stays NULL, which keeps all three
        // states.
        if(hasChildren != null)
            stmt.bindLong(8, hasChildren.booleanValue() ? 1L : 0L);
        Integer level = entity.depth;
        if(level != null)
            stmt.bindLong(9, level.intValue());
        String separator = entity.separator;
        if(separator != null)
            stmt.bindString(10, separator);
        Long userReference = entity.userId;
        if(userReference != null)
            stmt.bindLong(11, userReference.longValue());
    }

    /**
     * Runs for each entity the base DAO attaches after a load or insert. The DAO link is taken
     * from the session, so without a session both links stay null.
     */
    @Override
    protected void attachEntity(Folder2 entity)
    {
        super.attachEntity(entity);
        entity.daoSession = daoSession;
        entity.folderDao = daoSession != null ? daoSession.getFolderDao() : null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        // Reads only the id at offset, so the base DAO can return an already cached entity for
        // that key before building a new one.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public Folder2 readEntity(Cursor cursor, int offset)
    {
        // Arguments follow column order. Each SQL NULL becomes null rather than 0, false or an
        // empty string, and any nonzero hasChildren value reads as true. offset lets the same code
        // read a Folder2 from the middle of a joined cursor row.
        Folder2 entity = new Folder2(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : Integer.valueOf(cursor.getInt(offset + 2)), cursor.isNull(offset + 3) ? null : Integer.valueOf(cursor.getInt(offset + 3)), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : Integer.valueOf(cursor.getInt(offset + 5)), cursor.isNull(offset + 6) ? null : Integer.valueOf(cursor.getInt(offset + 6)), cursor.isNull(offset + 7) ? null : Boolean.valueOf(cursor.getShort(offset + 7) != 0), cursor.isNull(offset + 8) ? null : Integer.valueOf(cursor.getInt(offset + 8)), cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), cursor.isNull(offset + 10) ? null : Long.valueOf(cursor.getLong(offset + 10)));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Folder2 entity, int offset)
    {
        // Overwrites every field of an existing instance in place, as a refresh does; its offsets
        // must stay identical to the constructor call above.
        entity.id = cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
        entity.name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.unreadCount = cursor.isNull(offset + 2) ? null : Integer.valueOf(cursor.getInt(offset + 2));
        entity.type = cursor.isNull(offset + 3) ? null : Integer.valueOf(cursor.getInt(offset + 3));
        entity.displayName = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.position = cursor.isNull(offset + 5) ? null : Integer.valueOf(cursor.getInt(offset + 5));
        entity.totalCount = cursor.isNull(offset + 6) ? null : Integer.valueOf(cursor.getInt(offset + 6));
        entity.hasChildren = cursor.isNull(offset + 7) ? null : Boolean.valueOf(cursor.getShort(offset + 7) != 0);
        entity.depth = cursor.isNull(offset + 8) ? null : Integer.valueOf(cursor.getInt(offset + 8));
        entity.separator = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.userId = cursor.isNull(offset + 10) ? null : Long.valueOf(cursor.getLong(offset + 10));
    }

    @Override
    protected Long updateKeyAfterInsert(Folder2 entity, long rowId)
    {
        // rowId is what SQLite returned for the insert. For example, a folder inserted with a null
        // id into a table that never held a row gets 1, which then also becomes its identity scope
        // key.
        entity.id = Long.valueOf(rowId);
        return entity.id;
    }

    @Override
    public Long getKey(Folder2 entity)
    {
        // Both a null entity and an unsaved one with a null id give null.
        return entity == null ? null : entity.id;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }
}
