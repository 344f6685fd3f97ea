/*
 * Matches a message in a JavaMail search when it is an IMAPMessage whose Message-ID equals the
 * constructor's id; a null id, another message type or a MessagingException while reading it gives
 * false.
 */
package br.com.obnelia.email.mechanism.imap;

import com.sun.mail.imap.IMAPMessage;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

class MessageIdTerm extends SearchTerm {

	private static final String TAG = MessageIdTerm.class.getSimpleName();

	private String messageId = null;

	MessageIdTerm(String messageId) {

		this.messageId = messageId;
	}

	@Override
	public boolean match(Message m) {

		try {

			if (this.messageId != null && m != null && m instanceof IMAPMessage) {

				// A message with no Message-ID header does not match.
				if (this.messageId.equals(((IMAPMessage) m).getMessageID()))
					return true;
			}
		} catch (MessagingException e) {

			e.printStackTrace();
		}

		return false;
	}
}
