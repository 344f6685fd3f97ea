package br.com.obnelia.emailstorage.persistence.dao;

import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageContentDao;

import de.greenrobot.dao.c.i;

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
				.a(MessageContentDao.Properties.Id.a(id),
						new i.b(MessageContentDao.Properties.Content, " IS NOT NULL"))
				.a().b();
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
