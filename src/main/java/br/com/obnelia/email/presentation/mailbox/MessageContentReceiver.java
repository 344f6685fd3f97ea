/*
 * Handles the broadcast sent when a message's content finishes downloading. It loads that message
 * by id, decrypts its digest into preview, and then copies the new content and preview into the
 * mail box adapter's list. Visible rows of that message that had no content yet are first recorded
 * in the adapter's animatedPositions, and then the whole list is refreshed. A missing id, or a
 * failure in the lookup or in decryption, ends the work with no change to the list.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Message2;

public class MessageContentReceiver extends BroadcastReceiver {

	private static final String TAG = MessageContentReceiver.class.getSimpleName();

	private MailBoxAdapter adapter;
	private RecyclerView recyclerView;

	public MessageContentReceiver(final MailBoxAdapter pAdapter, final RecyclerView pRecyclerView) {
		this.adapter = pAdapter;
		this.recyclerView = pRecyclerView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent i = intent;
		String action = i.getAction();

		// Broadcasts with any other action are ignored.
		if (action.equals("br.com.obnelia.mail.intent.ACTION_MESSAGE_CONTENT_DOWNLOADED")) {

			Long messageId = i.getLongExtra("br.com.obnelia.mail.intent.ACTION_MESSAGE_CONTENT_DOWNLOADED_MESSAGE_ID", -1);
			Message2 msg = null;

			// -1 is the default returned when the extra is absent, so there is no message to
			// update.
			if (messageId.longValue() == -1) {
				return;
			}

			try {
				msg = MessageManager.getMessageById(messageId.longValue());

				if (msg != null) {
					// The decrypted text is held in preview, which the list rows show as the body
					// preview.
					msg.preview = AesCrypto.decrypt(msg.digest);
				}
			} catch (BusinessException | CryptographyException e) {
				// the message is left out of the list update
			}

			if (msg != null) {

				if (adapter != null && recyclerView != null) {

					// The cast requires the recycler to use a LinearLayoutManager.
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
					int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

					// This pass must run before the copy loop below. It selects visible rows whose
					// content is still null, and once the content has been copied in, those rows
					// no longer match.
					for (int j = firstVisiblePosition; j <= lastVisiblePosition; j++) {
						Message2 currentMsg = (Message2) adapter.getItem(j);
						if (currentMsg != null && currentMsg.content == null) {
							if (currentMsg.id.longValue() == msg.id.longValue()) {
								adapter.animatedPositions.add(j);
							}
						}
					}

					// Every entry with the same id is updated, not only the first.
					for (Message2 currentMsg : adapter.messages) {
						if (currentMsg.id.longValue() == msg.id.longValue()) {
							currentMsg.content = msg.content;
							currentMsg.preview = msg.preview;
						}
					}

					// A full refresh is used because the matching entries can sit anywhere in the
					// list.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
