package br.com.obnelia.email.async;

import android.os.Build;

import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.mechanism.queue.BlockQueue;
import br.com.obnelia.email.mechanism.queue.TaskBlock;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Enqueues a list of {@link br.com.obnelia.email.mechanism.queue.QueuedTask} in order to download
 * the messages.
 */
public class DownloadQueueManager {

    private static final String TAG = DownloadQueueManager.class.getSimpleName();

    /**
     * Queue build task.
     */
    private QueueBuildTask queueTask;

    /**
     * Listening the behaviour of downloads.
     */
    private TaskListener listener;

    /**
     * Build queue blocks and put them on download queue.
     *
     * @param messages      a list of messages to download them.
     * @param priority      the priority to be assigned as {@link BlockPriority} for items to be
     *                      inserted on the queue.
     * @param cleanPriority if true, first removes the queued blocks with the same priority;
     *                      if false, only adds the current messages to the queue.
     * @param limit         the number of blocks to be added.
     */
    public final void queueDownloads(final List<Message2> messages,
                                     final BlockPriority priority,
                                     final boolean cleanPriority,
                                     final int limit) {

        final ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

        // Replaces any earlier build task without cancelling it, so two builds can enqueue blocks
        // at once.
        this.queueTask = new QueueBuildTask(messages, limit, priority);

        if (cleanPriority) {
            final BlockQueue queue = BlockQueue.getInstance();

            // The queue's own lock is held so that the removal does not race with concurrent
            // enqueue or dequeue.
            synchronized (queue.lock) {
                StringBuilder sb = new StringBuilder();
                sb.append("Removing blocks with ").append(priority).append(" priority from queue.");

                final Iterator<TaskBlock> iterator = queue.blocks.iterator();

                while (iterator.hasNext()) {
                    final TaskBlock candidate = iterator.next();

                    // Matched by identity; only blocks with exactly this priority are removed, and
                    // running tasks are not touched.
                    if (candidate.priority == priority) {
                        iterator.remove();
                        sb = new StringBuilder();
                        sb.append("Block ").append(candidate.id).append(" removed.");
                    }
                }
            }
        }

        try {
            // Below API 11 execute uses the default executor; from API 11 on the build runs on the
            // shared pool.
            if (Build.VERSION.SDK_INT < 11) {
                this.queueTask.execute();
            } else {
                this.queueTask.executeOnExecutor(executor);
            }
        } catch (RejectedExecutionException exc) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exc").append(": ").append(exc);

            if (this.listener != null) {
                this.listener.onError(BusinessErrorResource.GENERIC_ERROR);
            }
        }
    }

    /**
     * Sets the {@link TaskListener} related to download of this list.
     *
     * @param listener the listener interested in download progress.
     */
    private void setListener(final TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the running task.
     */
    private void cancelQueue() {
        if (this.queueTask != null) {
            this.queueTask.cancel(true);
        }
    }
}
