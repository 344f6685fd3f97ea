package br.com.obnelia.email.async;

import android.os.AsyncTask;

import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.mechanism.queue.BlockQueue;
import br.com.obnelia.email.mechanism.queue.QueuedTask;
import br.com.obnelia.email.mechanism.queue.TaskBlock;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.LinkedList;
import java.util.List;

/**
 * This task must not be created by external objects. It keeps track of the list of messages and
 * limit in
 * order to enqueue a limited number of messages.
 */
class QueueBuildTask extends AsyncTask<Object, List<TaskBlock>, List<TaskBlock>> {

    private static String TAG = QueueBuildTask.class.getSimpleName();

    /**
     * Stores an error message to be displayed to the user in case of failure.
     */
    private BusinessErrorResource error = null;

    /**
     * Responsible for keeping track of listeners and fire some events.
     */
    private TaskListener listener = null;

    /**
     * The list of messages to which must be built DownloadTask TaskBlocks.
     */
    private List<Message2> messages;

    /**
     * The limit of items to be added into queue.
     */
    private int limit;

    /**
     * The objects added into queue will have this type of priority property.
     */
    private BlockPriority queue;

    /**
     * @param messages a list with messages.
     * @param limit    the limit of items to be added.
     * @param queue    the priority of items to be added.
     */
    public QueueBuildTask(final List<Message2> messages, final int limit,
                          final BlockPriority queue) {
        this.limit = limit;
        this.messages = messages;
        this.queue = queue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<TaskBlock> doInBackground(final Object... params) {
        final List<TaskBlock> blocks = new LinkedList<TaskBlock>();
        final MessageManager manager = new MessageManager();

        // A null list yields no blocks, but onPostExecute still notifies the listener of success.
        if (messages == null) {
            return blocks;
        }

        for (final Message2 message : messages) {
            StringBuilder sb = new StringBuilder();
            sb.append("Should I add the message ").append(message.subject)
                    .append(" into download queue?");

            // Messages whose content is already stored are skipped, and they do not count toward
            // the limit.
            if (manager.hasStoredContent(message.contentId)) {
                continue;
            }

            // At most limit blocks are built; once the limit is reached the loop stops scanning.
            if (blocks.size() < limit) {
                sb = new StringBuilder();
                sb.append("Add message ").append(message.subject).append(" into download queue.");

                final Long messageId = message.id;

                // Each block runs without a listener; completion is signalled only through the
                // broadcast.
                final QueuedTask task = new ContentDownloadTask(null);
                task.params = new String[]{messageId.toString()};

                // The block id is the message id, so every block for a message shares the same id.
                final TaskBlock block = new TaskBlock(messageId.toString(), task, queue);

                blocks.add(block);
            } else {
                break;
            }
        }

        return blocks;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(final List<TaskBlock> result) {
        for (final TaskBlock block : result) {
            // Enqueued on the UI thread after the scan, so blocks removed by cleanPriority cannot
            // come back from this build.
            BlockQueue.getInstance().enqueue(block);
        }

        if (listener != null) {
            if (error == null) {
                listener.onResult(null);
            } else {
                listener.onError(error);
            }
        }

        super.onPostExecute(result);
    }

    /**
     * Builds a list of messages to be downloaded.
     *
     * @return the list with messages built from the params on constructor.
     */
    private List<TaskBlock> collectBlocks() {
        final List<TaskBlock> blocks = new LinkedList<TaskBlock>();
        final MessageManager manager = new MessageManager();

        if (messages == null) {
            return blocks;
        }

        for (final Message2 message : messages) {
            StringBuilder sb = new StringBuilder();
            sb.append("Should I add the message ").append(message.subject)
                    .append(" into download queue?");

            if (manager.hasStoredContent(message.contentId)) {
                continue;
            }

            if (blocks.size() < limit) {
                sb = new StringBuilder();
                sb.append("Add message ").append(message.subject).append(" into download queue.");

                final Long messageId = message.id;

                final QueuedTask task = new ContentDownloadTask(null);
                task.params = new String[]{messageId.toString()};

                final TaskBlock block = new TaskBlock(messageId.toString(), task, queue);

                blocks.add(block);
            } else {
                break;
            }
        }

        return blocks;
    }

    /**
     * Adds a list of TaskBlocks into the app download queue.
     *
     * @param blocks the list of blocks responsible for downloading the messages.
     */
    private void enqueueAndNotify(final List<TaskBlock> blocks) {
        for (final TaskBlock block : blocks) {
            BlockQueue.getInstance().enqueue(block);
        }

        if (listener != null) {
            if (error == null) {
                listener.onResult(null);
            } else {
                listener.onError(error);
            }
        }

        super.onPostExecute(blocks);
    }
}
