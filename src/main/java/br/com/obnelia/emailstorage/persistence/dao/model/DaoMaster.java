/*
 * Entry point for the greenDAO schema. Its static methods create or drop all seven tables in one
 * fixed order. An instance registers each DAO class against one open database and opens
 * DaoSessions that share those DAO configs.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Knows every table of the schema: creates and drops them all, and hands out sessions over one
 * database.
 */
public class DaoMaster extends AbstractDaoMaster
{
    /**
     * Passed to AbstractDaoMaster together with the database; it identifies the table layout that
     * createAllTables produces.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists)
    {
        MessageDao.createTable(db, ifNotExists);
        FolderDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        ConfigDao.createTable(db, ifNotExists);
        MessageContentDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        ContactsDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists)
    {
        MessageDao.dropTable(db, ifExists);
        FolderDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        ConfigDao.dropTable(db, ifExists);
        MessageContentDao.dropTable(db, ifExists);
        AttachmentDao.dropTable(db, ifExists);
        ContactsDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db)
    {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MessageDao.class);
        registerDaoClass(FolderDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(ConfigDao.class);
        registerDaoClass(MessageContentDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(ContactsDao.class);
    }

    public DaoSession newSession()
    {
        // The default Session identity scope returns the same entity object for the same row key
        // within one session, rather than a fresh copy on each read.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type)
    {
        return new DaoSession(db, type, daoConfigMap);
    }
}
