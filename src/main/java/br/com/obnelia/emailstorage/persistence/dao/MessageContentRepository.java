package br.com.obnelia.emailstorage.persistence.dao;

import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageContentDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

/**
 * This class manage the message content repository.
 * 
 */
public final class MessageContentRepository {

	private MessageContentDao messageContentDao = null;

	/**
	 * Base constructor.
	 * 
	 * @param messageContentDao
	 */
	public MessageContentRepository(MessageContentDao messageContentDao) {
		this.messageContentDao = messageContentDao;
	}

	/**
	 * Verify if the message content is equals null or empty.
	 * @param id Message content key.
	 * @return Empty result.
	 */
	public boolean isContentEmpty(long id) {
		// True when there is no row, a null content or an empty string; any non-empty content
		// makes it false.
		boolean isEmpty = true;
		List<MessageContent> contents = messageContentDao
				.queryBuilder()
				.where(MessageContentDao.Properties.Id.eq(id),
						new WhereCondition.PropertyCondition(MessageContentDao.Properties.Content, " IS NOT NULL"))
				.build().list();
		if (contents != null && !contents.isEmpty()) {
			for (MessageContent content : contents) {
				if (content.content != null && !content.content.equals("")) {
					isEmpty = false;
				}
			}
		}
		return isEmpty;
	}

}
