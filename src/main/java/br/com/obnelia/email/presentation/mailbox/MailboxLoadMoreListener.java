package br.com.obnelia.email.presentation.mailbox;

import android.support.v4.app.FragmentActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.async.MessageListFlagListener;
import br.com.obnelia.email.async.PageLoader;
import br.com.obnelia.email.components.LoadMoreRecyclerView;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.emailstorage.entity.Message2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Loads the next page of a folder when the mail list reaches its end: a loading row is appended,
 * and the list is replaced by the newest stored messages, one page more than were shown.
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
        // Drafts and the outbox are listed whole, so they have no next page.
        if (isDraftFolder || isOutboxFolder || activity == null) {
            recyclerView.isLoading = false;
            return;
        }

        int shown = adapter.getItemCount();
        adapter.addMessages(Collections.<Message2>singletonList(loadingItem));

        int pageSize = activity.getResources().getInteger(R.integer.message_page_size);
        PageLoader loader = PageLoader.getInstance();
        loader.errorListener = pageListener;
        loader.startPageLoad(emailAccount, folderName, false, shown + pageSize);
    }

    private final MessageListFlagListener pageListener = new MessageListFlagListener() {
        @Override
        public void onMessagesLoaded(List<Message2> messages, boolean isOnNextCall) {
            adapter.removeLoadingItem(loadingItem);
            if (messages != null && !messages.isEmpty()) {
                adapter.setMessages(messages);
                // A message waiting for its undo snackbar stays out of the list.
                FragmentActivity activity = activityRef.get();
                if (activity instanceof MailBoxActivity && ((MailBoxActivity) activity).pendingMessage != null) {
                    adapter.messages.remove(((MailBoxActivity) activity).pendingMessage);
                }
            }
            adapter.notifyDataSetChanged();
            recyclerView.isLoading = false;
        }

        @Override
        public void onError(BusinessErrorResource errorResource) {
            adapter.removeLoadingItem(loadingItem);
            adapter.notifyDataSetChanged();
            recyclerView.isLoading = false;
        }
    };
}
