package br.com.obnelia.emailstorage.entity;

import br.com.obnelia.emailstorage.persistence.dao.model.AttachmentDao;
import br.com.obnelia.emailstorage.persistence.dao.model.DaoSession;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * Persisted entity whose to-one link to its message is resolved lazily through the attached
 * DaoSession.
 */
public class Attachment implements Serializable {

    /**
     * Transient, so a serialized copy comes back detached and DAO operations on it throw
     * DaoException.
     */
    public transient DaoSession daoSession;

    public transient AttachmentDao attachmentDao;

    public Attachment() {
    }

    private Attachment(String name) {
        this.name = name;
    }

    public Attachment(String name, Long fileSize, String mimeType, Integer status, String path, String url, Boolean downloaded, Long messageId) {
        this.name = name;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.status = status;
        this.path = path;
        this.url = url;
        this.downloaded = downloaded;
        this.messageId = messageId;
    }

    /**
     * Passing null detaches the entity, clearing the DAO as well.
     */
    private void attachSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        attachmentDao = daoSession != null ? daoSession.getAttachmentDao() : null;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private Long getFileSize() {
        return fileSize;
    }

    private void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    private String getMimeType() {
        return mimeType;
    }

    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    private Integer getStatus() {
        return status;
    }

    private void setStatus(Integer status) {
        this.status = status;
    }

    private String getPath() {
        return path;
    }

    private void setPath(String path) {
        this.path = path;
    }

    private String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private Boolean getDownloaded() {
        return downloaded;
    }

    private void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    private Long getMessageId() {
        return messageId;
    }

    private void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    /**
     * The loaded message is cached under message_Id and reloaded only when messageId has changed
     * since; a detached entity throws unless the cache already matches.
     */
    public Message2 getMessage() {
        Long __key = this.messageId;
        // A null messageId always fails this check, so each call loads again with a null key.
        if (message_Id == null || !message_Id.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Message2 messageNew = daoSession.getMessageDao().load(__key);
            synchronized (this) {
                message = messageNew;
                message_Id = __key;
            }
        }
        return message;
    }

    /**
     * Keeps messageId and the cache key in step so the next getMessage does not reload.
     */
    private void setMessage(Message2 message) {
        synchronized (this) {
            this.message = message;
            messageId = message == null ? null : message.id;
            message_Id = messageId;
        }
    }

    private void deleteFromDao() {
        if (attachmentDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        attachmentDao.delete(this);
    }

    private void updateInDao() {
        if (attachmentDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        attachmentDao.update(this);
    }

    private void refreshFromDao() {
        if (attachmentDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        attachmentDao.refresh(this);
    }

    public String name;

    public Long fileSize;

    public String mimeType;

    public Integer status;

    public String path;

    public String url;

    public Boolean downloaded;

    public Long messageId;

    /**
     * Cache key of the last resolved message, compared against messageId.
     */
    public Long message_Id;
    public Message2 message;
}
