package br.com.obnelia.emailstorage.entity;

import br.com.obnelia.emailstorage.persistence.dao.model.DaoSession;
import br.com.obnelia.emailstorage.persistence.dao.model.FolderDao;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageContentDao;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a message.
 * 
 */
public class Message2 implements Serializable {

	/**
	 * Primary key of the row; getFolder and getContent load related rows by folderId and
	 * contentId, not by this value.
	 */
	public Long id;
	/**
	 * Sole field used by equals, so two instances with the same localId compare equal even when
	 * their other fields differ.
	 */
	public Long localId;
	public String serverId;
	public String messageId;
	
	public Date date;
	public String subject;
	public String sender;
	public String recipient;
	public String cc;
	public String bcc;
	public String replyTo;
	
	public Boolean read;
	public Boolean deleted;
	public Boolean flagged;
	public Boolean answered;
	public Boolean draft;	
	public Boolean starred;

	public Long size;
	public String preview;
	public Boolean hasAttachments;
	
	public Long threadId;
	public Integer priority;
	public Integer importance;
	public Integer sortOrder;
	
	public Integer status;
	
	public Long folderId;
	public Long contentId;

	/** Used for active entity operations. */
	public transient DaoSession daoSession;
	public transient MessageDao messageDao;

	public Message2() {
	}

	public Message2(Long id) {
		this.id = id;
	}

	/**
	 * Parameter order differs from field declaration order, so callers must pass values by this
	 * signature, not by the field layout.
	 */
	public Message2(Long id, String messageId, Long localId, Integer status, String sender, String recipient, String cc, String bcc, String replyTo, String subject, Boolean read, Boolean starred, Boolean deleted, Boolean answered, Boolean draft, Boolean flagged, Date date, Long size, Long threadId, String preview, Integer priority, Boolean hasAttachments, Integer importance, Integer sortOrder, Long folderId, Long contentId) {
        this.id = id;
        this.messageId = messageId;
        this.localId = localId;
        this.status = status;
        this.sender = sender;
        this.recipient = recipient;
        this.cc = cc;
        this.bcc = bcc;
        this.replyTo = replyTo;
        this.subject = subject;
        this.read = read;
        this.starred = starred;
        this.deleted = deleted;
        this.answered = answered;
        this.draft = draft;
        this.flagged = flagged;
        this.date = date;
        this.size = size;
        this.threadId = threadId;
        this.preview = preview;
        this.priority = priority;
        this.hasAttachments = hasAttachments;
        this.importance = importance;
        this.sortOrder = sortOrder;
        this.folderId = folderId;
        this.contentId = contentId;
    }

    /** called by internal mechanisms, do not call yourself. */
    private void attachSession(DaoSession session) {
        this.daoSession = session;
        // A null session also clears messageDao, which makes delete, update and refresh throw
        // until a session is attached again.
        messageDao = session != null ? session.getMessageDao() : null;
    }

    private Long getId() {
		return id;
	}

	private void setId(Long id) {
		this.id = id;
	}

	private String getMessageId() {
		return messageId;
	}

	private void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	private Long getLocalId() {
		return localId;
	}

	private void setLocalId(Long localId) {
		this.localId = localId;
	}

	private Integer getStatus() {
		return status;
	}

	private void setStatus(Integer status) {
		this.status = status;
	}

	private String getSender() {
		return sender;
	}

	private void setSender(String sender) {
		this.sender = sender;
	}

	private String getRecipient() {
		return recipient;
	}

	private void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	private String getCc() {
		return cc;
	}

	private void setCc(String cc) {
		this.cc = cc;
	}

	private String getBcc() {
		return bcc;
	}

	private void setBcc(String bcc) {
		this.bcc = bcc;
	}

	private String getReplyTo() {
		return replyTo;
	}

	private void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	private String getSubject() {
		return subject;
	}

	private void setSubject(String subject) {
		this.subject = subject;
	}

	private Boolean getRead() {
		return read;
	}

	private void setRead(Boolean read) {
		this.read = read;
	}

	private Boolean getStarred() {
		return starred;
	}

	private void setStarred(Boolean starred) {
		this.starred = starred;
	}

	private Boolean getDeleted() {
		return deleted;
	}

	private void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	private Boolean getAnswered() {
		return answered;
	}

	private void setAnswered(Boolean answered) {
		this.answered = answered;
	}

	private Boolean getDraft() {
		return draft;
	}

	private void setDraft(Boolean draft) {
		this.draft = draft;
	}

	private Boolean getFlagged() {
		return flagged;
	}

	private void setFlagged(Boolean flagged) {
		this.flagged = flagged;
	}

	private Date getDate() {
		return date;
	}

	private void setDate(Date date) {
		this.date = date;
	}

	private Long getSize() {
		return size;
	}

	private void setSize(Long size) {
		this.size = size;
	}

	private Long getThreadId() {
		return threadId;
	}

	private void setThreadId(Long threadId) {
		this.threadId = threadId;
	}

	private String getPreview() {
		return preview;
	}

	private void setPreview(String preview) {
		this.preview = preview;
	}

	private Integer getPriority() {
		return priority;
	}

	private void setPriority(Integer priority) {
		this.priority = priority;
	}

	private Boolean getHasAttachments() {
		return hasAttachments;
	}

	private void setHasAttachments(Boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	private Integer getImportance() {
		return importance;
	}

	private void setImportance(Integer importance) {
		this.importance = importance;
	}

	private Integer getSortOrder() {
		return sortOrder;
	}

	private void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	private Long getFolderId() {
		return folderId;
	}

	private void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	private Long getContentId() {
		return contentId;
	}

	private void setContentId(Long contentId) {
		this.contentId = contentId;
	}

    public Folder2 folder;
    public Long folderId__resolvedKey;

    /** To-one relationship, resolved on first access. */
    public final Folder2 getFolder() {
        // The cached folder is reused only while folderId still equals the key it was loaded for;
        // changing folderId forces a reload on the next call.
        Long __key = this.folderId;
        // A null resolved key always triggers a load, so a message whose folderId is null queries
        // the DAO on every call.
        if (folderId__resolvedKey == null || !folderId__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                // Checked only when a load is needed, so a detached message still returns a folder
                // that was already resolved.
                throw new DaoException("Entity is detached from DAO context");
            }
            FolderDao targetDao = daoSession.getFolderDao();
            Folder2 folderNew = targetDao.load(__key);
            // The load runs outside the lock; two threads may both load, and the last one to enter
            // the block sets the cached value.
            synchronized (this) {
                folder = folderNew;
            	folderId__resolvedKey = __key;
            }
        }
        return folder;
    }

    private void setFolder(Folder2 folder) {
        synchronized (this) {
            this.folder = folder;
            // Keeps the foreign key in step with the object, so the next getFolder returns this
            // folder without a database load.
            folderId = folder == null ? null : folder.id;
            folderId__resolvedKey = folderId;
        }
    }

    public MessageContent content;
    public Long contentId__resolvedKey;

    /** To-one relationship, resolved on first access. */
    public final MessageContent getContent() {
        Long __key = this.contentId;
        // Same caching rule as getFolder: a changed contentId causes a reload.
        if (contentId__resolvedKey == null || !contentId__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageContentDao targetDao = daoSession.getMessageContentDao();
            MessageContent contentNew = targetDao.load(__key);
            synchronized (this) {
                content = contentNew;
            	contentId__resolvedKey = __key;
            }
        }
        return content;
    }

    private void setContent(MessageContent content) {
        synchronized (this) {
            this.content = content;
            // Setting null clears contentId too, so the next getContent call loads again.
            contentId = content == null ? null : content.id;
            contentId__resolvedKey = contentId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    private void delete() {
        // Each of delete, update and refresh needs an attached session and throws DaoException
        // otherwise.
        if (messageDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        messageDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    private void update() {
        if (messageDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        messageDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    private void refresh() {
        if (messageDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        messageDao.refresh(this);
    }

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		
		// Covers null as well, since instanceof is false for null.
		if(!(o instanceof Message2)){
			ret = false;
		}else if(o == this){
			ret = true;
		}else{
			Message2 obj = (Message2) o;
			// A message without a localId equals no other instance.
			ret = localId != null && localId.equals(obj.localId);
		}
		
		return ret;
	}

	@Override
	public int hashCode() {
		return localId == null ? 0 : localId.hashCode();
	}

	private String getServerId() {
		return serverId;
	}

	private void setServerId(String serverId) {
		this.serverId = serverId;
	}

}
