/*
 * Maps the Label entity, which holds an id and an address, to TB_CONTACTS for greenDAO. Properties
 * fixes the column order, bindValues writes a Label into a statement, and the readEntity methods
 * rebuild one from a cursor row at the given offset.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.obnelia.emailstorage.entity.Label;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The contacts table, keyed by the row id; an address is stored once, so inserting it again fails.
 */
public class ContactsDao extends AbstractDao<Label, Long>
{
    public static class Properties
    {

        /**
         * The ordinal of each property is its column index, which must match the order in
         * createTable and the cursor offsets used in readEntity.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "id");
        public static final Property Address = new Property(1, String.class, "address", false, "address");

    }


    /**
     * Must match the table name written literally in createTable and dropTable.
     */
    public static final String TABLENAME = "TB_CONTACTS";

    public ContactsDao(DaoConfig config)
    {
        super(config);
    }

    public ContactsDao(DaoConfig config, DaoSession daoSession)
    {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists)
    {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // UNIQUE makes a second insert of the same address fail with a constraint error. A null
        // address is stored as NULL, and SQLite lets several NULLs coexist under UNIQUE. The
        // comparison is exact, so addresses that differ only in case are separate rows.
        db.execSQL((new StringBuilder("CREATE TABLE ")).append(constraint).append("'TB_CONTACTS' ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'address' TEXT UNIQUE);").toString());
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists)
    {
        String sql = (new StringBuilder("DROP TABLE ")).append(ifExists ? "IF EXISTS " : "").append("'TB_CONTACTS'").toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Label entity)
    {
        // Clearing first makes a null address bind as NULL rather than keeping a previous Label's
        // value. A null id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();
        Long id = entity.id;
        if(id != null)
            stmt.bindLong(1, id.longValue());
        String address = entity.address;
        if(address != null)
            stmt.bindString(2, address);
    }

    @Override
    public Long readKey(Cursor cursor, int offset)
    {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }

    @Override
    public Label readEntity(Cursor cursor, int offset)
    {
        // Column 0 becomes the id and column 1 the address. A NULL address column gives a Label
        // whose address is null.
        Label entity = new Label(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Label entity, int offset)
    {
        entity.id = cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
        entity.address = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    @Override
    protected Long updateKeyAfterInsert(Label entity, long rowId)
    {
        // Stores the new row id so the Label can be updated or deleted by key afterwards.
        entity.id = Long.valueOf(rowId);
        return entity.id;
    }

    @Override
    public Long getKey(Label entity)
    {
        return entity == null ? null : entity.id;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }
}
