/*
 * Builds a session over an open SQLiteDatabase from a map of prepared per-DAO configs. Each config
 * is cloned, given an identity scope of the requested type, and used to build one DAO that also
 * holds this session. Each DAO is then registered under an entity class, so the base session's
 * entity-level calls find the right DAO. The configs are kept so that clear can empty every cache
 * later; clear never touches stored rows.
 */
package br.com.obnelia.emailstorage.persistence.dao.model;

import android.database.sqlite.SQLiteDatabase;

import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Label;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.entity.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per table, each with its own copy of the master's config, so the identity scopes
 * belong to this session.
 */
public class DaoSession extends AbstractDaoSession
{
    /**
     * Each field is this session's clone, kept after construction only so clear can reach its
     * identity scope.
     */
    private final DaoConfig messageDaoConfig;
    private final DaoConfig folderDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig configDaoConfig;
    private final DaoConfig messageContentDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig contactsDaoConfig;

    /**
     * Built once in the constructor and returned unchanged by the getters, so every caller of one
     * session shares these DAOs and their caches.
     */
    private final MessageDao messageDao;
    private final FolderDao folderDao;
    private final UserDao userDao;
    private final ConfigDao configDao;
    private final MessageContentDao messageContentDao;
    private final AttachmentDao attachmentDao;
    private final ContactsDao contactsDao;

    /**
     * daoConfigMap needs an entry for each of the seven DAO classes; a missing one makes get
     * return null and the clone call throw NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap)
    {
        super(db);

        // Cloning first keeps the scope off the shared map entry, so sessions built from the same
        // map never share cached entities.
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        folderDaoConfig = daoConfigMap.get(FolderDao.class).clone();
        folderDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        configDaoConfig = daoConfigMap.get(ConfigDao.class).clone();
        configDaoConfig.initIdentityScope(type);

        messageContentDaoConfig = daoConfigMap.get(MessageContentDao.class).clone();
        messageContentDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        contactsDaoConfig = daoConfigMap.get(ContactsDao.class).clone();
        contactsDaoConfig.initIdentityScope(type);

        // All configs are prepared before any DAO exists, because each DAO takes its identity
        // scope from its config when it is constructed.
        messageDao = new MessageDao(messageDaoConfig, this);
        folderDao = new FolderDao(folderDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        configDao = new ConfigDao(configDaoConfig, this);
        messageContentDao = new MessageContentDao(messageContentDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        contactsDao = new ContactsDao(contactsDaoConfig, this);

        // The base session looks up these registrations whenever it is given an entity or an
        // entity class instead of a DAO.
        registerDao(Message2.class, messageDao);
        registerDao(Folder2.class, folderDao);
        registerDao(User.class, userDao);
        registerDao(Draft.class, configDao);
        registerDao(MessageContent.class, messageContentDao);
        registerDao(Attachment.class, attachmentDao);
        registerDao(Label.class, contactsDao);
    }

    /**
     * Empties the identity scopes, so the next loads read fresh entities from the database.
     */
    public void clear()
    {
        // With IdentityScopeType.None the config holds no scope, so getIdentityScope returns null
        // and this call throws; clear needs a session built with a scope type.
        messageDaoConfig.getIdentityScope().clear();
        folderDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        configDaoConfig.getIdentityScope().clear();
        messageContentDaoConfig.getIdentityScope().clear();
        attachmentDaoConfig.getIdentityScope().clear();
        contactsDaoConfig.getIdentityScope().clear();
    }

    public MessageDao getMessageDao()
    {
        return messageDao;
    }

    public FolderDao getFolderDao()
    {
        return folderDao;
    }

    public UserDao getUserDao()
    {
        return userDao;
    }

    public ConfigDao getConfigDao()
    {
        return configDao;
    }

    public MessageContentDao getMessageContentDao()
    {
        return messageContentDao;
    }

    public AttachmentDao getAttachmentDao()
    {
        return attachmentDao;
    }

    public ContactsDao getContactsDao()
    {
        return contactsDao;
    }
}
