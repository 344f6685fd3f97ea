package br.com.obnelia.email.presentation.mailbox;

import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.async.MessageListCallback;
import br.com.obnelia.email.async.MessageListLoader;
import br.com.obnelia.email.components.LoadMoreRecyclerView;
import br.com.obnelia.emailstorage.entity.Message2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Loads the next older page of a folder when the mail list reaches its end: a loading row is
 * appended, and the page below the oldest row shown is read from the database and topped up from
 * the server through MessageListLoader, then appended under the rows already shown.
 */
public class MailboxLoadMoreListener implements LoadMoreRecyclerView.OnLoadMoreListener {

    private final LoadMoreRecyclerView recyclerView;
    private final MailBoxAdapter adapter;
    private final String emailAccount;
    private final String folderName;
    private final boolean isDraftFolder;
    private final boolean isOutboxFolder;
    private final WeakReference<FragmentActivity> activityRef;
    private final LoadingItem loadingItem = new LoadingItem();

    public MailboxLoadMoreListener(LoadMoreRecyclerView recyclerView, MailBoxAdapter adapter, String emailAccount,
                                   String folderName, boolean isDraftFolder, boolean isOutboxFolder,
                                   FragmentActivity activity) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.emailAccount = emailAccount;
        this.folderName = folderName;
        this.isDraftFolder = isDraftFolder;
        this.isOutboxFolder = isOutboxFolder;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onLoadMore() {
        FragmentActivity activity = activityRef.get();
        List<Message2> shown = adapter.messages;
        // Rows are listed newest first, so the last one holds the oldest sequence shown.
        Integer oldest = shown.isEmpty() ? null : shown.get(shown.size() - 1).messageSeq;
        // Drafts and the outbox are listed whole, and a folder ends at its first message.
        if (isDraftFolder || isOutboxFolder || activity == null || oldest == null || oldest <= 1) {
            recyclerView.isLoading = false;
            return;
        }

        adapter.addMessages(Collections.<Message2>singletonList(loadingItem));

        int pageSize = activity.getResources().getInteger(R.integer.message_page_size);
        int first = Math.max(1, oldest - pageSize);
        pageLoader.load(emailAccount, folderName, first, oldest - 1, oldest - first);
    }

    /**
     * Appends the rows under those shown, keeping the loading row last while the page still loads.
     */
    private void append(List<Message2> messages, boolean loading) {
        adapter.removeLoadingItem(loadingItem);
        if (messages != null) {
            adapter.addMessages(messages);
            // A message waiting for its undo snackbar stays out of the list.
            FragmentActivity activity = activityRef.get();
            if (activity instanceof MailBoxActivity && ((MailBoxActivity) activity).pendingMessage != null) {
                adapter.messages.remove(((MailBoxActivity) activity).pendingMessage);
            }
        }
        if (loading) {
            adapter.addMessages(Collections.<Message2>singletonList(loadingItem));
        } else {
            recyclerView.isLoading = false;
        }
        adapter.notifyDataSetChanged();
    }

    private final MessageListLoader pageLoader = new MessageListLoader(new MessageListCallback() {
        @Override
        public void onLoaded(List<Message2> result) {
            append(result, false);
        }

        @Override
        public void onProgress(List<Message2> result) {
            append(result, true);
        }

        @Override
        public void onError() {
            append(null, false);
        }
    });
}
