/*
 * Maps the Draft entity to the TB_CONFIG table through greenDAO's AbstractDao. createTable and
 * dropTable manage the table, bindValues writes a Draft's fields into an insert or update
 * statement, and the two readEntity methods rebuild a Draft from a cursor row. All of them rely on
 * one fixed column order, from id at 0 to connectionTimeout at 12. Adding or moving a column
 * therefore means changing Properties, the CREATE statement, the bind indexes and the cursor
 * offsets together.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.obnelia.emailstorage.entity.Draft;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The mail server configuration table, keyed by the row id; ports are stored as text and the
 * primitive flags as NOT NULL integers.
 */
public class ConfigDao extends AbstractDao<Draft, Long>
{
    public static class Properties
    {

        /**
         * The ordinal of each property is its column index, which must match the order in
         * createTable and the cursor offsets used in readEntity.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property ServerName = new Property(1, String.class, "serverName", false, "serverName");
        public static final Property IncomingHost = new Property(2, String.class, "incomingHost", false, "incomingHost");
        public static final Property IncomingPort = new Property(3, String.class, "incomingPort", false, "incomingPort");
        public static final Property IncomingSsl = new Property(4, boolean.class, "incomingSsl", false, "incomingSsl");
        public static final Property OutgoingHost = new Property(5, String.class, "outgoingHost", false, "outgoingHost");
        public static final Property OutgoingPort = new Property(6, String.class, "outgoingPort", false, "outgoingPort");
        public static final Property OutgoingSsl = new Property(7, boolean.class, "outgoingSsl", false, "outgoingSsl");
        public static final Property IsAuthEnabled = new Property(8, boolean.class, "isAuthEnabled", false, "isAuthEnabled");
        public static final Property IsCustomConfig = new Property(9, boolean.class, "isCustomConfig", false, "isCustomConfig");
        public static final Property Domain = new Property(10, String.class, "domain", false, "domain");
        public static final Property PasswordRecoveryUrl = new Property(11, String.class, "passwordRecoveryUrl", false, "passwordRecoveryUrl");
        public static final Property ConnectionTimeout = new Property(12, Integer.class, "connectionTimeout", false, "connectionTimeout");

    }


    /**
     * Must match the table name written literally in createTable and dropTable.
     */
    public static final String TABLENAME = "TB_CONFIG";

    public ConfigDao(DaoConfig config)
    {
        super(config);
    }

    public ConfigDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        // With ifNotExists true the statement does nothing when the table already exists, leaving
        // its columns and rows as they are. A changed column list is therefore not applied this
        // way.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL((new StringBuilder("CREATE TABLE ")).append(constraint).append("'TB_CONFIG' ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'serverName' TEXT,'incomingHost' TEXT,'incomingPort' TEXT,'incomingSsl' INTEGER NOT NULL,'outgoingHost' TEXT,'outgoingPort' TEXT,'outgoingSsl' INTEGER NOT NULL,'isAuthEnabled' INTEGER NOT NULL,'isCustomConfig' INTEGER NOT NULL,'domain' TEXT,'passwordRecoveryUrl' TEXT,'connectionTimeout' INTEGER);").toString());
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = (new StringBuilder("DROP TABLE ")).append(ifExists ? "IF EXISTS " : "").append("'TB_CONFIG'").toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Draft entity)
    {
        // Statement bindings persist between executions. Clearing them first makes every field
        // skipped below bind as NULL instead of keeping an earlier Draft's value.
        stmt.clearBindings();
        Long id = entity.id;
        // Bind indexes start at 1, one more than the column's ordinal in Properties. A null id
        // leaves the key unbound, so the INTEGER PRIMARY KEY AUTOINCREMENT column assigns a new
        // row id.
        if(id != null)
            stmt.bindLong(1, id.longValue());
        String serverName = entity.serverName;
        if(serverName != null)
            stmt.bindString(2, serverName);
        String incomingHost = entity.incomingHost;
        if(incomingHost != null)
            stmt.bindString(3, incomingHost);
        String incomingPort = entity.incomingPort;
        if(incomingPort != null)
            stmt.bindString(4, incomingPort);
        // The flags are always bound, as 1 or 0, which matches their NOT NULL columns.
        stmt.bindLong(5, entity.incomingSsl ? 1L : 0L);
        String outgoingHost = entity.outgoingHost;
        if(outgoingHost != null)
            stmt.bindString(6, outgoingHost);
        String outgoingPort = entity.outgoingPort;
        if(outgoingPort != null)
            stmt.bindString(7, outgoingPort);
        stmt.bindLong(8, entity.outgoingSsl ? 1L : 0L);
        stmt.bindLong(9, entity.authEnabled ? 1L : 0L);
        stmt.bindLong(10, entity.customConfig ? 1L : 0L);
        String domain = entity.domain;
        if(domain != null)
            stmt.bindString(11, domain);
        String passwordRecoveryUrl = entity.passwordRecoveryUrl;
        if(passwordRecoveryUrl != null)
            stmt.bindString(12, passwordRecoveryUrl);
        Integer connectionTimeout = entity.connectionTimeout;
        // A null timeout stays NULL in the row and comes back as null from readEntity.
        if(connectionTimeout != null)
            stmt.bindLong(13, connectionTimeout.intValue());
    }

    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        // offset is the cursor index of this table's first column. It is nonzero when the row is
        // part of a wider query, and the id sits at offset + 0.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public Draft readEntity(Cursor cursor, int offset)
    {
        // Arguments follow column order, so the Draft constructor must take them in the same order
        // as Properties. Nullable columns are checked with isNull first, because getLong or getInt
        // would give 0 for NULL. The flags need no check since their columns are NOT NULL, and any
        // nonzero value reads as true.
        Draft entity = new Draft(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.getShort(offset + 4) != 0, cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), cursor.getShort(offset + 7) != 0, cursor.getShort(offset + 8) != 0, cursor.getShort(offset + 9) != 0, cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), cursor.isNull(offset + 12) ? null : Integer.valueOf(cursor.getInt(offset + 12)));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Draft entity, int offset)
    {
        // Refills an existing Draft in place, using the same column mapping as the
        // constructor-based readEntity. Every field is overwritten, including those that come back
        // null.
        entity.id = cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
        entity.serverName = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.incomingHost = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.incomingPort = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.incomingSsl = cursor.getShort(offset + 4) != 0;
        entity.outgoingHost = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.outgoingPort = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.outgoingSsl = cursor.getShort(offset + 7) != 0;
        entity.authEnabled = cursor.getShort(offset + 8) != 0;
        entity.customConfig = cursor.getShort(offset + 9) != 0;
        entity.domain = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        entity.passwordRecoveryUrl = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        entity.connectionTimeout = cursor.isNull(offset + 12) ? null : Integer.valueOf(cursor.getInt(offset + 12));
    }

    @Override
    protected Long updateKeyAfterInsert(Draft entity, long rowId)
    {
        // Copies the row id that SQLite assigned back into the Draft, so the object can later be
        // updated or deleted by its key.
        entity.id = Long.valueOf(rowId);
        return entity.id;
    }

    @Override
    public Long getKey(Draft entity)
    {
        // A null entity and a Draft not yet inserted both give a null key.
        return entity == null ? null : entity.id;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        // True tells greenDAO that a Draft may be changed after insert, which updateKeyAfterInsert
        // needs in order to set its id.
        return true;
    }
}
