/*
 * Handles the Yes button of the dialog that confirms deleting several messages. It closes the
 * dialog and starts a DeleteMessagesController for the captured folder and uids, reporting to the
 * activity's deleteCallback. accountEmail is read from the activity at click time, not when the
 * listener was built.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.content.DialogInterface;

import br.com.obnelia.email.async.DeleteMessagesController;

import java.util.List;

final class DeleteConfirmClickListener implements DialogInterface.OnClickListener {

    final MailBoxActivity mailBoxActivity;
    final String folderName;
    /**
     * Holds the uids from toUids; the list is kept as passed, not copied.
     */
    final List messageUids;
    final boolean permanent;

    DeleteConfirmClickListener(MailBoxActivity activity, String folder, List ids) {
        mailBoxActivity = activity;
        folderName = folder;
        messageUids = ids;
        // The only constructor sets this to false, so every confirmed delete passes false as the
        // permanent argument.
        permanent = false;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        DeleteMessagesController controller = new DeleteMessagesController(mailBoxActivity.deleteCallback);
        controller.setActivity(mailBoxActivity);
        controller.deleteMessages(mailBoxActivity.accountEmail, folderName, messageUids, permanent);
    }
}
