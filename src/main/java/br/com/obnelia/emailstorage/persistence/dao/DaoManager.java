package br.com.obnelia.emailstorage.persistence.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.obnelia.emailstorage.persistence.dao.model.DaoMaster;
import br.com.obnelia.emailstorage.persistence.dao.model.DaoSession;
import br.com.obnelia.emailstorage.persistence.dao.model.ProdOpenHelper;

/**
 * This class is responsible to manage all repositories of the database.
 * 
 */
public final class DaoManager {

	//	Data-store name
	private static final String DATABASE_NAME = "uolemail.db";
	/**
	 * Not synchronized: concurrent first calls to getInstance can build separate managers, each
	 * opening the database.
	 */
	private static DaoManager instance = null;
	private SQLiteDatabase database = null;
	private DaoMaster daoMaster = null;
	public DaoSession daoSession = null;
	private SQLiteOpenHelper openHelper = null;

	/**
	 * Base constructor.
	 * 
	 * @param context - Context of the current activity.
	 * @param applicationUpdate - DAO callback methods.
	 */
	private DaoManager(Context context, ProdOpenHelper.ApplicationUpdate applicationUpdate) {
		this.openHelper = new ProdOpenHelper(context, DATABASE_NAME, applicationUpdate);
		// Opens or creates the database during construction, so the first getInstance or init call
		// does disk work on the calling thread.
		this.database = openHelper.getWritableDatabase();
		this.daoMaster = new DaoMaster(database);
		this.daoSession = daoMaster.newSession();
	}

	/**
	 * Base constructor.
	 * 
	 * @param context - Context of the current activity.
	 */
	private DaoManager(Context context) {
		// Passes no update callback to ProdOpenHelper.
		this(context, null);
	}

	/**
	 * Init the singleton.
	 * 
	 * @param context - Context of the current activity.
	 * @param applicationUpdate - DAO callback methods.
	 */
	public static void init(Context context, ProdOpenHelper.ApplicationUpdate applicationUpdate) {
		// Replaces any existing instance without closing it, so the earlier database handle stays
		// open.
		instance = new DaoManager(context, applicationUpdate);
	}

	/**
	 * Build and return a DaoManager object.
	 * 
	 * @param context - Context of the current activity.
	 * @return DaoManager object.
	 */
	public static DaoManager getInstance(Context context) {
		// Once an instance exists, the context argument is ignored.
		if (instance == null) {
			instance = new DaoManager(context);
		}
		return instance;
	}

	/**
	 * Getter method for daoMaster.
	 * 
	 * @return daoMaster object.
	 */
	private DaoMaster getDaoMaster() {
		return daoMaster;
	}

	/**
	 * Getter method for daoSession.
	 * 
	 * @return daoSession object.
	 */
	private DaoSession getDaoSession() {
		return daoSession;
	}

	/**
	 * Getter method for openHelper.
	 * 
	 * @return openHelper object.
	 */
	private SQLiteOpenHelper getOpenHelper() {
		return openHelper;
	}

	/**
	 * Clear daoSession, close the database and drop the singleton.
	 */
	private void close() {
		if (daoSession != null) {
			daoSession.clear();
		}
		if (database != null) {
			database.close();
		}
		// Dropping the instance makes the next getInstance open a new database.
		instance = null;
	}

	/**
	 * Builds a user repository and return a UserQuery object.
	 * 
	 * @return UserQuery object.
	 */
	public UserQuery getUserRepository() {
		// Every repository getter builds a new wrapper around the session's DAO, so repositories
		// share the session and hold no state of their own.
		return new UserQuery(this.daoSession.getUserDao());
	}
	
	/**
	 * Builds a config repository and return a ConfigRepository object.
	 * 
	 * @return ConfigRepository object.
	 */
	public ConfigRepository getConfigRepository() {
		return new ConfigRepository(this.daoSession.getConfigDao());
	}

	/**
	 * Builds a folder repository and return a FolderRepository object.
	 * 
	 * @return FolderRepository object.
	 */
	public FolderRepository getFolderRepository() {
		return new FolderRepository(this.daoSession.getFolderDao());
	}

	/**
	 * Builds a message repository and return a MessageQuery object.
	 * 
	 * @return MessageQuery object.
	 */
	public MessageQuery getMessageRepository() {
		return new MessageQuery(this.daoSession.getMessageDao());
	}

	/**
	 * Builds a message content repository and return a MessageContentRepository object.
	 * 
	 * @return MessageContentRepository object.
	 */
	public MessageContentRepository getMessageContentRepository() {
		return new MessageContentRepository(this.daoSession.getMessageContentDao());
	}
	
	/**
	 * Builds a attachment repository and return a AttachmentRepository object.
	 * 
	 * @return AttachmentRepository object.
	 */
	public AttachmentRepository getAttachmentRepository() {
		return new AttachmentRepository(this.daoSession.getAttachmentDao());
	}

}
