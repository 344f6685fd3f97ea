/*
 * Maps User entities to rows of TB_USER for greenDAO. bindValues copies an entity's nine fields
 * into an insert or update statement by parameter position, and the two readEntity methods build
 * or refill an entity from a cursor at a column offset. The row id of an insert becomes the
 * entity's key. Flags are stored as 1 or 0 and configReference as a plain row id; attachEntity
 * links each attached entity to the session.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.obnelia.emailstorage.entity.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The User table, keyed by the row id; configReference points to TB_CONFIG.
 */
public class UserDao extends AbstractDao<User, Long>
{
    /**
     * Column names match the entity fields except configReference, which holds entity.configId.
     */
    public static class Properties
    {

        /**
         * The ordinal of each property is its column index, which must match the order in
         * createTable and the cursor offsets used in readEntity.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property Name = new Property(1, String.class, "name", false, "name");
        public static final Property Email = new Property(2, String.class, "email", false, "email");
        /**
         * Stored as TEXT exactly as entity.password holds it; this DAO applies no transformation
         * on write or read.
         */
        public static final Property Password = new Property(3, String.class, "password", false, "password");
        public static final Property IsPrimary = new Property(4, Boolean.class, "isPrimary", false, "isPrimary");
        public static final Property AutoSync = new Property(5, Boolean.class, "autoSync", false, "autoSync");
        public static final Property DisplayName = new Property(6, String.class, "displayName", false, "displayName");
        public static final Property Signature = new Property(7, String.class, "signature", false, "signature");
        /**
         * Plain INTEGER holding entity.configId; the table declares no foreign key constraint on
         * it.
         */
        public static final Property ConfigReference = new Property(8, Long.class, "configReference", false, "configReference");

    }


    public static final String TABLENAME = "TB_USER";
    /**
     * Null when the one-argument constructor was used, which leaves loaded users without session
     * links.
     */
    private DaoSession daoSession;

    public UserDao(DaoConfig config)
    {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists false the statement fails if TB_USER already exists; isPrimary and
        // autoSync use INTEGER columns for their flags.
        db.execSQL((new StringBuilder("CREATE TABLE ")).append(constraint).append("'TB_USER' ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'name' TEXT,'email' TEXT,'password' TEXT,'isPrimary' INTEGER,'autoSync' INTEGER,'displayName' TEXT,'signature' TEXT,'configReference' INTEGER);").toString());
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = (new StringBuilder("DROP TABLE ")).append(ifExists ? "IF EXISTS " : "").append("'TB_USER'").toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity)
    {
        // The statement is reused, and null fields are skipped rather than bound; clearing first
        // stops a null field from inheriting the previous user's value.
        stmt.clearBindings();
        // The parameter index is the property ordinal plus one: Email, ordinal 2, binds at 3, and
        // ConfigReference, ordinal 8, binds at 9. A null id binds as NULL, so SQLite assigns the
        // row id.
        Long id = entity.id;
        if(id != null)
            stmt.bindLong(1, id.longValue());
        String name = entity.name;
        if(name != null)
            stmt.bindString(2, name);
        String email = entity.email;
        if(email != null)
            stmt.bindString(3, email);
        String password = entity.password;
        if(password != null)
            stmt.bindString(4, password);
        Boolean isPrimary = entity.isPrimary;
        // Bound as 1 or 0; a null flag stays NULL, so an unset flag is kept apart from false.
        if(isPrimary != null)
            stmt.bindLong(5, isPrimary.booleanValue() ? 1L : 0L);
        Boolean autoSync = entity.autoSync;
        if(autoSync != null)
            stmt.bindLong(6, autoSync.booleanValue() ? 1L : 0L);
        String displayName = entity.displayName;
        if(displayName != null)
            stmt.bindString(7, displayName);
        String signature = entity.signature;
        if(signature != null)
            stmt.bindString(8, signature);
        Long configReference = entity.configId;
        if(configReference != null)
            stmt.bindLong(9, configReference.longValue());
    }

    /**
     * Called for each user the base DAO attaches after a load or insert. The DAO link comes from
     * the session, and with no session both links stay null.
     */
    @Override
    protected void attachEntity(User entity)
    {
        super.attachEntity(entity);
        entity.daoSession = daoSession;
        entity.userDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        // Reads only the id, so a cached user with that key can be returned instead of a new one.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public User readEntity(Cursor cursor, int offset)
    {
        // Arguments follow column order 0 to 8; SQL NULL becomes null, and isPrimary and autoSync
        // read true for any nonzero value.
        User entity = new User(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.isNull(offset + 4) ? null : Boolean.valueOf(cursor.getShort(offset + 4) != 0), cursor.isNull(offset + 5) ? null : Boolean.valueOf(cursor.getShort(offset + 5) != 0), cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), cursor.isNull(offset + 8) ? null : Long.valueOf(cursor.getLong(offset + 8)));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset)
    {
        // Refills an existing user in place, as a refresh does; its offsets must match the
        // constructor call above.
        entity.id = cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
        entity.name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.email = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.password = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.isPrimary = cursor.isNull(offset + 4) ? null : Boolean.valueOf(cursor.getShort(offset + 4) != 0);
        entity.autoSync = cursor.isNull(offset + 5) ? null : Boolean.valueOf(cursor.getShort(offset + 5) != 0);
        entity.displayName = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.signature = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.configId = cursor.isNull(offset + 8) ? null : Long.valueOf(cursor.getLong(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId)
    {
        // Stores the row id SQLite assigned, so a user inserted with a null id gets its key right
        // after the insert.
        entity.id = Long.valueOf(rowId);
        return entity.id;
    }

    @Override
    public Long getKey(User entity)
    {
        // Gives null for a null user and for one not yet inserted.
        return entity == null ? null : entity.id;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }
}
