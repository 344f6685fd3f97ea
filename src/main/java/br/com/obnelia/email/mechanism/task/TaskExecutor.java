/*
 * Helpers for AsyncTask work: a status test that treats pending and running tasks as active, and a
 * private runner that starts a task on the shared pool from ThreadPoolManager.
 */
package br.com.obnelia.email.mechanism.task;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;

import java.util.concurrent.ThreadPoolExecutor;

public final class TaskExecutor {

    /**
     * A null task counts as inactive. PENDING and RUNNING are active, and FINISHED is not.
     */
    public static boolean isTaskActive(AsyncTask task) {
        boolean active = false;
        if (task != null) {
            // Pending or running tasks are active
            if (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING) {
                active = true;
            }
            // Then check if task is finished
            else if (task.getStatus() == AsyncTask.Status.FINISHED) {
            }
        }
        return active;
    }

    public static boolean isRunning(AsyncTask task) {
        return isTaskActive(task);
    }

    /**
     * From Honeycomb on, the task runs on the shared pool executor. Earlier versions lack
     * executeOnExecutor, so plain execute() is used there. taskParams is passed as the single
     * varargs element.
     */
    private static void executeTask(final AsyncTask taskToExecute, final Object taskParams) {
        ThreadPoolExecutor sharedExecutor = ThreadPoolManager.getSharedExecutor();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            taskToExecute.execute(taskParams);
        } else {
            taskToExecute.executeOnExecutor(sharedExecutor, taskParams);
        }
    }

}
