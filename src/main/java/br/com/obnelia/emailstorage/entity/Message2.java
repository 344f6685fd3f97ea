/*
 * Holds one stored email as public fields: header text, status flags, send and save counters, and
 * keys to a folder row and a content row. After attachSession binds a DaoSession, getFolder and
 * getContent load the referenced rows on demand. Each loaded row is cached together with the key
 * it was loaded for, so a later key change triggers a fresh load. The delete, update and refresh
 * calls forward to the bound MessageDao and throw DaoException while none is bound. Equality and
 * hashing rest on uid alone.
 */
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

	public Long id;
	/**
	 * Sole field used by equals, so two instances with the same uid compare equal even when
	 * their other fields differ.
	 */
	public Long uid;
	public String preview;
	public String messageId;
	
	public Date date;
	public String digest;
	public String subject;
	public String sender;
	public String recipient;
	public String cc;
	public String bcc;
	
	public Boolean hasAttachments;
	public Boolean flagged;
	public Boolean forwarded;
	public Boolean plainText;
	public Boolean read;	
	public Boolean answered;

	public Long replyMessageUid;
	public String originalFolderName;
	public Boolean notified;
	
	public Long forwardMessageUid;
	public Integer sendState;
	public Integer sendAttempts;
	public Integer saveAttempts;
	
	public Integer messageSeq;
	
	/**
	 * Key read by getFolder. Changing it directly or through setFolderId leaves the cached folder
	 * in place, but the next getFolder reloads because the key no longer matches
	 * folderId__resolvedKey.
	 */
	public Long folderId;
	/**
	 * Key read by getContent, with the same reload-on-change behavior as folderId.
	 */
	public Long contentId;

	/** Used for active entity operations. */
	public transient DaoSession daoSession;
	/**
	 * Both session fields are transient, so a deserialized message has neither. Delete, update and
	 * refresh then throw DaoException, and getFolder or getContent throw whenever they need a
	 * load.
	 */
	public transient MessageDao messageDao;

	/**
	 * Leaves every field null, including uid, so the instance is equal only to itself until uid is
	 * set.
	 */
	public Message2() {
	}

	public Message2(Long id) {
		this.id = id;
	}

	/**
	 * Arguments are positional and ordered differently from the field declarations (messageId
	 * comes before uid, and messageSeq is fourth), so callers must follow this signature. Preview,
	 * folder, content and both resolved keys stay null, so the first relation getter loads from
	 * the session.
	 */
	public Message2(Long id, String messageId, Long uid, Integer messageSeq, String subject, String sender, String recipient, String cc, String bcc, String digest, Boolean hasAttachments, Boolean answered, Boolean flagged, Boolean plainText, Boolean read, Boolean forwarded, Date date, Long replyMessageUid, Long forwardMessageUid, String originalFolderName, Integer sendState, Boolean notified, Integer sendAttempts, Integer saveAttempts, Long folderId, Long contentId) {
        this.id = id;
        this.messageId = messageId;
        this.uid = uid;
        this.messageSeq = messageSeq;
        this.subject = subject;
        this.sender = sender;
        this.recipient = recipient;
        this.cc = cc;
        this.bcc = bcc;
        this.digest = digest;
        this.hasAttachments = hasAttachments;
        this.answered = answered;
        this.flagged = flagged;
        this.plainText = plainText;
        this.read = read;
        this.forwarded = forwarded;
        this.date = date;
        this.replyMessageUid = replyMessageUid;
        this.forwardMessageUid = forwardMessageUid;
        this.originalFolderName = originalFolderName;
        this.sendState = sendState;
        this.notified = notified;
        this.sendAttempts = sendAttempts;
        this.saveAttempts = saveAttempts;
        this.folderId = folderId;
        this.contentId = contentId;
    }

    /** called by internal mechanisms, do not call yourself. */
    private void attachSession(DaoSession session) {
        this.daoSession = session;
        // A null session also clears messageDao, which detaches the entity for delete, update and
        // refresh.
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

	private Long getUid() {
		return uid;
	}

	private void setUid(Long uid) {
		this.uid = uid;
	}

	private Integer getMessageSeq() {
		return messageSeq;
	}

	private void setMessageSeq(Integer messageSeq) {
		this.messageSeq = messageSeq;
	}

	private String getSubject() {
		return subject;
	}

	private void setSubject(String subject) {
		this.subject = subject;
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

	private String getDigest() {
		return digest;
	}

	private void setDigest(String digest) {
		this.digest = digest;
	}

	private Boolean getHasAttachments() {
		return hasAttachments;
	}

	private void setHasAttachments(Boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	private Boolean getAnswered() {
		return answered;
	}

	private void setAnswered(Boolean answered) {
		this.answered = answered;
	}

	private Boolean getFlagged() {
		return flagged;
	}

	private void setFlagged(Boolean flagged) {
		this.flagged = flagged;
	}

	private Boolean getPlainText() {
		return plainText;
	}

	private void setPlainText(Boolean plainText) {
		this.plainText = plainText;
	}

	private Boolean getRead() {
		return read;
	}

	private void setRead(Boolean read) {
		this.read = read;
	}

	private Boolean getForwarded() {
		return forwarded;
	}

	private void setForwarded(Boolean forwarded) {
		this.forwarded = forwarded;
	}

	private Date getDate() {
		return date;
	}

	private void setDate(Date date) {
		this.date = date;
	}

	private Long getReplyMessageUid() {
		return replyMessageUid;
	}

	private void setReplyMessageUid(Long replyMessageUid) {
		this.replyMessageUid = replyMessageUid;
	}

	private Long getForwardMessageUid() {
		return forwardMessageUid;
	}

	private void setForwardMessageUid(Long forwardMessageUid) {
		this.forwardMessageUid = forwardMessageUid;
	}

	private String getOriginalFolderName() {
		return originalFolderName;
	}

	private void setOriginalFolderName(String originalFolderName) {
		this.originalFolderName = originalFolderName;
	}

	private Integer getSendState() {
		return sendState;
	}

	private void setSendState(Integer sendState) {
		this.sendState = sendState;
	}

	private Boolean getNotified() {
		return notified;
	}

	private void setNotified(Boolean notified) {
		this.notified = notified;
	}

	private Integer getSendAttempts() {
		return sendAttempts;
	}

	private void setSendAttempts(Integer sendAttempts) {
		this.sendAttempts = sendAttempts;
	}

	private Integer getSaveAttempts() {
		return saveAttempts;
	}

	private void setSaveAttempts(Integer saveAttempts) {
		this.saveAttempts = saveAttempts;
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

    /**
     * Cached folder and the folderId value it was loaded for; the pair is written together under
     * this object's lock.
     */
    public Folder2 folder;
    public Long folderId__resolvedKey;

    /** To-one relationship, resolved on first access. */
    public final Folder2 getFolder() {
        Long __key = this.folderId;
        // Loads when nothing has been resolved yet or when the key changed. For example, with
        // folder 5 resolved and folderId then set to 7, 5 differs from 7 and the folder is
        // reloaded. When folderId is null, the resolved key is stored as null too, so the lookup
        // repeats on every call.
        if (folderId__resolvedKey == null || !folderId__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FolderDao targetDao = daoSession.getFolderDao();
            // The DAO load runs outside the lock. Only the update of the cached folder and its key
            // is synchronized, so the two assignments happen as one step for code that also locks
            // this object.
            Folder2 folderNew = targetDao.load(__key);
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
            // Takes the key from the given folder and marks it resolved, so getFolder returns this
            // object without a lookup. If folder.id is still null, both key fields become null,
            // and the next getFolder replaces the folder with a fresh load.
            folderId = folder == null ? null : folder.id;
            folderId__resolvedKey = folderId;
        }
    }

    public MessageContent content;
    public Long contentId__resolvedKey;

    /** To-one relationship, resolved on first access. */
    public final MessageContent getContent() {
        Long __key = this.contentId;
        // Same caching rule as getFolder: reload only when the stored key is null or differs from
        // contentId.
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
            // Mirrors setFolder: a content whose id is null leaves contentId null, so getContent
            // will reload instead of returning it.
            contentId = content == null ? null : content.id;
            contentId__resolvedKey = contentId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    private void delete() {
        // messageDao stays null until a session is attached, so an entity built with new fails
        // here.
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
		
		// A null argument fails instanceof and yields false.
		if(!(o instanceof Message2)){
			ret = false;
		}else if(o == this){
			ret = true;
		}else{
			Message2 obj = (Message2) o;
			// A message without a uid equals no other instance.
			ret = uid != null && uid.equals(obj.uid);
		}
		
		return ret;
	}

	@Override
	public int hashCode() {
		// Matches equals: equal uids give equal hashes, and all messages without a uid hash to 0.
		return uid == null ? 0 : uid.hashCode();
	}

	private String getPreview() {
		return preview;
	}

	private void setPreview(String preview) {
		this.preview = preview;
	}

}
