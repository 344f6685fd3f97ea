package br.com.obnelia.email.async;

import android.os.AsyncTask;

import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.mechanism.queue.BlockQueue;
import br.com.obnelia.email.mechanism.queue.QueuedTask;
import br.com.obnelia.email.mechanism.queue.TaskBlock;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds one download task per call and hands it to the shared block queue instead of running it
 * directly.
 */
public class MessageDetailLoader {

	private static final String TAG = MessageDetailLoader.class.getSimpleName();

	private TaskListener listener = null;
	private ContentDownloadTask task = null;


	public MessageDetailLoader(TaskListener listener){
		this.listener = listener;
	}

	private AsyncTask.Status getTaskStatus(){
		return task != null ? task.getStatus() : null;
	}

	/**
	 * <p>
	 * Downloads the detail of a message.
	 * </p>
	 *
	 * @param idMessage Identifier of the monitored message.
	 * @param priority Priority of the download in the queue.
	 */
    public final void fetchMessage(Long idMessage, BlockPriority priority){
        // Each call replaces the held task, so only the latest fetch is reachable from this
        // loader.
        task = new ContentDownloadTask(listener);
        // The task receives the message id as a single string parameter.
        task.params = new String[]{idMessage.toString()};

        BlockQueue queue = BlockQueue.getInstance();
        // The queue key is the message id as a string; a null idMessage throws here before
        // anything is queued.
        String key = idMessage.toString();
        QueuedTask queuedTask = task;
        // Nothing is queued when the priority is null, so such a fetch is silently dropped.
        if (queuedTask != null && priority != null && !StringUtils.isBlank(key)) {
            TaskBlock block = new TaskBlock(key, queuedTask, priority);
            // The queue's callback is set on the task before the block is added.
            queuedTask.callback = queue.callback;
            queue.enqueue(block);
        }
    }

	/**
	 * <p>
	 * Interrupts the detailed message task.
	 * </p>
	 */
	private void cancelTask(){
		if (task != null)
			task.cancel(true);
	}

}
