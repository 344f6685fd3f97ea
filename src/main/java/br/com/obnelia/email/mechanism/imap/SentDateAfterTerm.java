package br.com.obnelia.email.mechanism.imap;

import com.sun.mail.imap.IMAPMessage;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

/**
 * Matches only IMAPMessage instances whose sent date is strictly later than the given date; a null
 * date matches nothing.
 */
class SentDateAfterTerm extends SearchTerm {

	private static final String TAG = SentDateAfterTerm.class.getSimpleName();

	private Date date = null;

	SentDateAfterTerm(Date date) {

		this.date = date;
	}

	@Override
	public boolean match(Message m) {

		try {

			if (this.date != null && m != null && m instanceof IMAPMessage) {

				// A message with no sent date makes getSentDate() return null, and such a
				// message does not match.
				Date sentDate = ((IMAPMessage) m).getSentDate();
				if (sentDate != null && sentDate.after(this.date))
					return true;
			}
		} catch (MessagingException e) {

			e.printStackTrace();
		}

		return false;
	}
}
