/*
 * Removes one message object from the mailbox adapter's list and redraws it; MailBoxActivity runs
 * it through runOnUiThread after a delete.
 */
package br.com.obnelia.email.presentation.mailbox;

import br.com.obnelia.emailstorage.entity.Message2;

final class RemoveMessageRunnable implements Runnable {

    final MailBoxActivity mailBoxActivity;
    final Message2 message;

    RemoveMessageRunnable(MailBoxActivity activity, Message2 msg) {
        mailBoxActivity = activity;
        message = msg;
    }

    @Override
    public void run() {
        MailBoxAdapter adapter = mailBoxActivity.messageListFragment.adapter;
        Message2 msg = message;
        if (msg != null) {
            // List.remove matches by equals and drops only the first equal entry.
            adapter.messages.remove(msg);
            adapter.notifyDataSetChanged();
        }
    }
}
