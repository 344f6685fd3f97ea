/*
 * Confirms the account-removal dialog. It configures the shared RemoveAllAccountsController
 * singleton and starts its RemoveAllTask, whose result reaches the activity's
 * removeAccountCallback.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.email.controller.account.RemoveAllAccountsController;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

final class RemoveAccountClickListener implements DialogInterface.OnClickListener {

    final MailBoxActivity mailBoxActivity;

    RemoveAccountClickListener(MailBoxActivity activity) {
        mailBoxActivity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        RemoveAllAccountsController controller = RemoveAllAccountsController.getInstance();
        FragmentActivity activity = mailBoxActivity;
        // The controller keeps a WeakReference to the application context, not to the activity.
        controller.contextRef = new WeakReference<>(activity.getApplicationContext());
        controller.progress = new DialogManager(activity);
        // The context, progress and listener are assigned before the running check, so they are
        // replaced on each click even when no new task starts.
        controller.listener = mailBoxActivity.removeAccountCallback;
        ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
        // Start the removal only when no removal task is running
        if (!TaskExecutor.isRunning(controller.task)) {
            controller.task = controller.new RemoveAllTask();
            // Below API 11 execute is used; newer levels run the task on the shared pool executor
            // through executeOnExecutor.
            if (Build.VERSION.SDK_INT < 11) {
                controller.task.execute(new String[0]);
            } else {
                controller.task.executeOnExecutor(executor, new String[0]);
            }
        }
    }
}
