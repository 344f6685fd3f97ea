package br.com.obnelia.emailstorage.persistence.dao;

import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.persistence.dao.model.AttachmentDao;

import java.util.ArrayList;
import java.util.List;

/**
 * This class attachment repository.
 * 
 */
public final class AttachmentRepository {

	public AttachmentDao attachmentDao = null;

	/**
	 * Base constructor.
	 * 
	 * @param attachmentDao
	 */
	public AttachmentRepository(AttachmentDao attachmentDao) {
		this.attachmentDao = attachmentDao;
	}

	/**
	 * Search for all attachments based on the message id.
	 * 
	 * @param messageId
	 * @return
	 */
	public List<Attachment> findByMessageId(long messageId) {
		// Always returns a mutable list, empty when the DAO is null or the query gives no rows.
		List<Attachment> attachments = new ArrayList<Attachment>();
		if (this.attachmentDao != null) {
			List<Attachment> temp = this.attachmentDao.queryBuilder()
					.where(AttachmentDao.Properties.MessageReference.eq(messageId))
					// Build
					.build()
					// List
					.list();
			if (temp != null) {
				attachments.addAll(temp);
			}
		}
		return attachments;
	}

	/**
	 * Find the message attachment based in the message id and the attachment id.
	 * 
	 * @param messageId
	 * @param attachmentId
	 * @return
	 */
	private Attachment findByMessageAndAttachmentId(long messageId, String attachmentId) {
		Attachment attachment = null;
		if (this.attachmentDao != null) {
			List<Attachment> attachments = this.attachmentDao
					.queryBuilder()
					.where(AttachmentDao.Properties.MessageReference.eq(messageId),
							AttachmentDao.Properties.AttachmentId.eq((Object) attachmentId))
					.build().list();
			// When several rows match, only the first in query order is returned, and null when
			// none match.
			if (attachments != null && !attachments.isEmpty()) {
				attachment = attachments.get(0);
			}
		}
		return attachment;
	}

	/**
	 * Find the message attachment based on the attachment id.
	 * 
	 * @param attachmentId
	 * @return
	 */
	private Attachment findByAttachmentId(String attachmentId) {
		Attachment attachment = null;
		if (this.attachmentDao != null) {
			List<Attachment> attachments = this.attachmentDao
					.queryBuilder()
					.where(AttachmentDao.Properties.AttachmentId.eq((Object) attachmentId))
					.build().list();
			// An attachment id found under several messages yields just the first match.
			if (attachments != null && !attachments.isEmpty()) {
				attachment = attachments.get(0);
			}
		}
		return attachment;
	}

	/**
	 * Find the message attachment based in the message id and the attachment path.
	 * 
	 * @param messageId
	 * @param path
	 * @return
	 */
	private Attachment findByMessageAndFilePath(long messageId, String path) {
		Attachment attachment = null;
		if (this.attachmentDao != null) {
			List<Attachment> attachments = this.attachmentDao
					.queryBuilder()
					.where(AttachmentDao.Properties.MessageReference.eq(messageId),
							AttachmentDao.Properties.FilePath.eq((Object) path))
					.build().list();
			// Returns null when the DAO is null or no attachment matches.
			if (attachments != null && !attachments.isEmpty()) {
				attachment = attachments.get(0);
			}
		}
		return attachment;
	}
}
