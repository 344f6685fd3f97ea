/*
 * Opens the named database with the default cursor factory, and passes only version numbers, never
 * the database itself, to the upgrade callback.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database at DaoMaster.SCHEMA_VERSION: a new database gets every table, and an upgrade
 * is handed to the application, which may be null.
 */
public class ProdOpenHelper extends SQLiteOpenHelper
{
    /**
     * Called by the helper when the stored schema version is older than the current one.
     */
    public interface ApplicationUpdate
    {
        void onUpgrade(int currentVersion, int newVersion);
    }

    private ApplicationUpdate applicationUpdate;

    public ProdOpenHelper(Context context, String dbName, ApplicationUpdate applicationUpdate)
    {
        super(context, dbName, null, DaoMaster.SCHEMA_VERSION);
        this.applicationUpdate = applicationUpdate;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // ifNotExists false is enough here, because SQLiteOpenHelper calls onCreate only for a
        // database without a schema version, which holds none of these tables.
        DaoMaster.createAllTables(db, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // With a null callback the tables stay unchanged, while SQLiteOpenHelper still records
        // newVersion once this returns.
        if(applicationUpdate != null)
            applicationUpdate.onUpgrade(oldVersion, newVersion);
    }
}
