/*
 * Represents a persisted email attachment for the greenDAO layer, with public columns for id,
 * message uid, name, size, MIME type, file path, inline flag and owning message id. A DaoSession
 * attached through attachSession lets getMessage lazily load the owning Message2 and lets the DAO
 * helpers delete, update or refresh the row. The message is cached together with the key it was
 * loaded for, and it is reloaded when messageId no longer matches that key.
 */
package br.com.obnelia.emailstorage.entity;

import br.com.obnelia.emailstorage.persistence.dao.model.AttachmentDao;
import br.com.obnelia.emailstorage.persistence.dao.model.DaoSession;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class Attachment implements Serializable {

    /**
     * Both session fields are transient, so a deserialized instance is detached until a session is
     * attached again.
     */
    public transient DaoSession daoSession;

    public transient AttachmentDao attachmentDao;

    public Attachment() {
    }

    private Attachment(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Attachment(String attachmentId, Long messageUid, String name, Integer fileSize, String mimeType, String filePath, Boolean inline, Long messageId) {
        this.attachmentId = attachmentId;
        this.messageUid = messageUid;
        this.name = name;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.filePath = filePath;
        this.inline = inline;
        this.messageId = messageId;
    }

    private void attachSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears the DAO, which makes the DAO helpers below throw
        // DaoException.
        attachmentDao = daoSession != null ? daoSession.getAttachmentDao() : null;
    }

    private String getAttachmentId() {
        return attachmentId;
    }

    private void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    private Long getMessageUid() {
        return messageUid;
    }

    private void setMessageUid(Long messageUid) {
        this.messageUid = messageUid;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private Integer getFileSize() {
        return fileSize;
    }

    private void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    private String getMimeType() {
        return mimeType;
    }

    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    private String getFilePath() {
        return filePath;
    }

    private void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private Boolean getInline() {
        return inline;
    }

    private void setInline(Boolean inline) {
        this.inline = inline;
    }

    private Long getMessageId() {
        return messageId;
    }

    private void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Message2 getMessage() {
        Long __key = this.messageId;
        // A reload happens only when nothing has been cached yet or when messageId has changed
        // since the last load. For example, when messageId changes from 5 to 7, message_Id still
        // holds 5, so message 7 is loaded.
        if (message_Id == null || !message_Id.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Message2 messageNew = daoSession.getMessageDao().load(__key);
            // The load runs outside the lock. Only the paired assignment of message and its key is
            // synchronized, so readers never see one field updated without the other.
            synchronized (this) {
                message = messageNew;
                message_Id = __key;
            }
        }
        return message;
    }

    private void setMessage(Message2 message) {
        synchronized (this) {
            this.message = message;
            // Keeps messageId, the cached key and the cached message in step, so a following
            // getMessage returns this object without a database load.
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

    public String attachmentId;

    public Long messageUid;

    public String name;

    public Integer fileSize;

    public String mimeType;

    public String filePath;

    public Boolean inline;

    public Long messageId;

    /**
     * The messageId value that message was loaded for, not a separate column.
     */
    public Long message_Id;
    public Message2 message;
}
