/*
 * Shows one list of messages gathered from all accounts, filled by two shared singleton loaders.
 * On every resume AllMessagesLoader's task reports to prefetchListener, and on the first resume, a
 * pull-to-refresh or a synchronized broadcast, MailListLoader's task reports to mergedListener,
 * possibly in several batches until isEndOfList. Both paths share the loading flag: while it is
 * true, a new request only shows the spinner. A tap on a row puts the adapter's messages into
 * MailboxState and opens MessageActivity, and the first visible position comes back through the
 * activity's savedScrollPosition so onCreateView can restore the list.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.async.AllMessagesLoader;
import br.com.obnelia.email.async.Callback;
import br.com.obnelia.email.async.DownloadQueueManager;
import br.com.obnelia.email.async.MailListLoader;
import br.com.obnelia.email.async.MessageDetailLoader;
import br.com.obnelia.email.async.MessageListFlagListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.components.DividerItemDecoration;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.email.presentation.mailbox.email.MessageActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementing OnRefreshListener lets the swipe gesture on swipeRefresh call onRefresh, which
 * reloads through MailListLoader.
 */
public class MailboxMergedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = MailboxMergedFragment.class.getSimpleName(); 
	
	public RecyclerView recyclerView;
	public LinearLayout emptyContainer;
	
	private MailBoxAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;
	private MessageContentReceiver syncReceiver;
	/**
	 * Set in onCreateView and cleared by the next onResume, so the merged load starts on its own
	 * once per created view.
	 */
	private boolean firstLoad = false;
	/**
	 * True from the moment a loader task is requested until a listener reports a final result or
	 * an error; while set, loadInbox, loadPrimaryInbox and onResume start nothing new.
	 */
	private boolean loading = false;
	/**
	 * Copy of the activity's savedScrollPosition taken in onCreateView.
	 */
	private int scrollPosition;
	
	/**
	 * Registered in onCreateView for the synchronized action; each such broadcast reloads the
	 * merged list through onRefresh.
	 */
	private BroadcastReceiver syncedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	onRefresh();
        }
    };
    
    /**
     * Turns the touches passed in by recyclerClick into taps; only onSingleTapUp is overridden, so
     * every other gesture callback keeps the superclass result.
     */
    private GestureDetector tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			View childView = recyclerView.findChildViewUnder(ev.getX(), ev.getY());
			final int currentPosition = recyclerView.getChildAdapterPosition(childView);
			
			// getChildAdapterPosition returns NO_POSITION (-1) when the tap lands outside any
			// child. The check rejects that as well as positions at or beyond the item count.
			if (currentPosition == RecyclerView.NO_POSITION || currentPosition >= adapter.getItemCount()) {
				return false;
			}
			// The spinner stays on while the message is prepared and is cleared by showList just
			// before the transition.
			showRefreshing();
			MessageManager msgManager = new MessageManager();
			Message2  messageHeader = (Message2) adapter.getItem(currentPosition);
			boolean contentStored = false;
			boolean isConnected = false;
			if (messageHeader != null && getActivity() != null) {
				// If the header is null or the fragment is detached, both flags stay false, so the
				// offline alert below is shown.
				contentStored = MessageManager.hasStoredContent(messageHeader.contentId);
				isConnected = NetworkUtils.isConnected(getActivity());
			}
			// The alert appears only when the device is offline and the body is not stored.
			// The message screen is still opened afterwards, so the user can read the cached copy.
			if (!isConnected && !contentStored) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UserMessageUtils.showFriendlyMessageById(getActivity(), R.string.error_internet_unavailable, UserMessageUtils.MessageType.ALERT);
					}
				});
			}
			// A header whose folder or folder user is missing gets a generic alert, yet the
			// message screen still opens below.
			if (messageHeader != null && (messageHeader.getFolder() == null || messageHeader.getFolder().getUser() == null)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UserMessageUtils.showFriendlyMessageById(getActivity(), R.string.error_generic, UserMessageUtils.MessageType.ALERT);
					}
				});
			}
			if (messageHeader != null) {
				// Starts fetching the full message at UI_USER_REQUEST priority; nothing here waits
				// for it, so the body loads while MessageActivity starts.
				MessageDetailLoader task = new MessageDetailLoader(null);
				task.fetchMessage(messageHeader.id, BlockPriority.UI_USER_REQUEST);
			}
			
			// Goes to email view
			Intent intent = new Intent(getActivity(), MessageActivity.class);
			// selected_position is an index into adapter.messages, the same list handed to
			// MailboxState below, so the two must be taken together from the current adapter
			// content.
			intent.putExtra("selected_position", currentPosition);
			intent.putExtra("is_merged_account", true);
			int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        	intent.putExtra("scroll_offset", firstVisiblePosition);

        	// Put messages on the App static memory state
    		MailboxState.getInstance().setMessages(adapter.messages);
        	
			// Tablets start the screen with request code 0, which onActivityResult matches to read
			// first_item back.
			if (getResources().getBoolean(R.bool.isTablet)) {
				getActivity().startActivityForResult(intent, 0);
			} else {
        		// On phones the first visible position is stored in the activity's savedScrollPosition so
        		// onCreateView can restore the scroll position when this fragment is rebuilt. On
        		// tablets the value comes back through onActivityResult instead.
        		int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
				((MailBoxActivity) getActivity()).savedScrollPosition = firstVisibleItem;
				getActivity().startActivity(intent);
			}
			showList();
			// overridePendingTransition acts on the activity start just made, so it has to follow
			// startActivity; landscape uses the tablet animation pair.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().overridePendingTransition(R.anim.activity_email_view_tablet_show, R.anim.activity_mailbox_message_tablet_close);
			} else {
				getActivity().overridePendingTransition(R.anim.activity_email_view_show, R.anim.activity_mailbox_message_close);
			}
			// SimpleOnGestureListener returns false here, so onInterceptTouchEvent returns false
			// and the RecyclerView still handles the touch itself.
			return super.onSingleTapUp(ev);
		}
	});
	
	/**
	 * Only onInterceptTouchEvent does work: each touch on the list is fed to tapDetector, and its
	 * result decides whether the event is intercepted.
	 */
	private RecyclerView.OnItemTouchListener recyclerClick = new RecyclerView.OnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
			return tapDetector.onTouchEvent(event);
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}

		@Override
		public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
		}
	};
	
	public static MailboxMergedFragment newInstance() {
		return new MailboxMergedFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The subtitle falls back to an empty string when there is no primary user, the email is
		// blank, or UserBusiness throws.
		String userEmail = "";
		try {
			UserBusiness userBusiness = new UserBusiness();
			User user = userBusiness.getPrimaryUser();
			userEmail = user != null && StringUtils.isNotBlank(user.email) ? user.email : "";
		} catch (BusinessException e) {}
		
		// Toolbar text and search
		MailBoxActivity activity = (MailBoxActivity) getActivity();
		// The title is the all-accounts label and search is hidden and collapsed, because this
		// list spans every account.
		activity.setActionBarTitle(getResources().getString(R.string.menu_account_see_all_accounts));
		activity.setActionBarSubtitle(userEmail);
		activity.setSearchMenuVisible(false);
		((MailBoxActivity) getActivity()).collapseSearch();
		
		View view = inflater.inflate(R.layout.fragment_mailbox_merged, container, false);
		
		// Recycler view
    	recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
    	emptyContainer = (LinearLayout) view.findViewById(R.id.mailbox_empty_container);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.mailbox_swipe_container);
		swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.animation_color1,
                R.color.animation_color2,
                R.color.animation_color3,
                R.color.animation_color4);
        swipeRefresh.setEnabled(true);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        
        // Define an adapter
        adapter = new MailBoxAdapter((MailBoxActivity) getActivity(), accountsDisabledClick);
        adapter.showFolder = true;
        adapter.highlightEnabled = false;
		recyclerView.addOnItemTouchListener(recyclerClick);
        recyclerView.setAdapter(adapter);
        // Add separators to the list
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Scroll listener
        MailListScrollListener scrollListener = new MailListScrollListener(adapter);
        scrollListener.listener = refreshListener;
        recyclerView.addOnScrollListener(scrollListener);
        
        // Message Content receiver
        IntentFilter filter = new IntentFilter("br.com.obnelia.mail.intent.ACTION_MESSAGE_CONTENT_DOWNLOADED");
    	// Gets the adapter and list and is registered on the activity for the content-downloaded
    	// action; onDestroy unregisters it.
    	syncReceiver = new MessageContentReceiver(adapter, recyclerView);
        getActivity().registerReceiver(syncReceiver, filter);
        
        // Makes the next onResume call loadInbox once.
        firstLoad = true;
        
        // Sync receiver
        IntentFilter filterSync = new IntentFilter("br.com.obnelia.mail.intent.ACTION_SYNCHRONIZED");
		getActivity().registerReceiver(syncedReceiver, filterSync);
		
		// Analytics
		Analytics.trackAccounts();
		
		// Restores list position if the user is returning
    	scrollPosition = ((MailBoxActivity) getActivity()).savedScrollPosition;
    	// A positive savedScrollPosition means the user is returning from the message screen, so the list
    	// saved in MailboxState is shown straight away and scrolled back to where it was. The
    	// value is then reset to 0 so the next creation starts at the top.
    	if (scrollPosition > 0) {
    		// Example: returning with savedScrollPosition 12 shows the list kept in MailboxState
    		// at once and scrolls to row 12 before any loader reports; a saved value of 0, the top
    		// row, is not restored this way.
    		ArrayList<Message2> messages = MailboxState.getInstance().messages;
    		adapter.setMessages(messages);
    		recyclerView.scrollToPosition(scrollPosition);
    		((MailBoxActivity) getActivity()).savedScrollPosition = 0;
    	}
		return view;
	}
	
	/**
	 * Shows the feature-disabled alert whenever the adapter invokes it.
	 */
	private View.OnClickListener accountsDisabledClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			UserMessageUtils.showFriendlyMessageById(getActivity(), R.string.merged_accounts_feature_disabled, UserMessageUtils.MessageType.ALERT);
		}
	};

    @Override
    public void onResume() {
        super.onResume();
		// The spinner is turned on at each resume, even when loading is already true and no task
		// is started.
		showRefreshing();
		if (!loading) {
			loading = true;
			// The listener on the shared singleton is replaced before the running-task check, so
			// it is set whether or not a new task starts.
			AllMessagesLoader.getInstance().listener = prefetchListener;
			AllMessagesLoader allMessagesLoader = AllMessagesLoader.getInstance();
			ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
			// Starts a new task only when none is running
			if (!TaskExecutor.isRunning(allMessagesLoader.task)) {
				allMessagesLoader.task = allMessagesLoader.new AllMessagesTask();
				// executeOnExecutor exists only from API 11, so older devices fall back to
				// execute; newer ones run on the shared pool.
				if (Build.VERSION.SDK_INT < 11) {
					allMessagesLoader.task.execute();
				} else {
					allMessagesLoader.task.executeOnExecutor(executor);
				}
			}
		}

        if (firstLoad) {
            loadInbox();
            firstLoad = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Reached by the swipe gesture and by the synchronized broadcast in syncedReceiver.
        loadInbox();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers were registered on the activity in onCreateView, so they are unregistered
		// from the same activity here.
		getActivity().unregisterReceiver(syncReceiver);
		getActivity().unregisterReceiver(syncedReceiver);
	}
	
	/**
	 * Sets the title and email in the toolbar
	 */
	private void updateToolbar() {
		// Sets the same title, subtitle and search visibility as onCreateView, with the same
		// empty-string fallback, but does not collapse the search view.
		String userEmail = "";
		try {
			UserBusiness userBusiness = new UserBusiness();
			User user = userBusiness.getPrimaryUser();
			userEmail = user != null && StringUtils.isNotBlank(user.email) ? user.email : "";
		} catch (BusinessException e) {}
		
		MailBoxActivity activity = (MailBoxActivity) getActivity();
		activity.setActionBarTitle(getResources().getString(R.string.menu_account_see_all_accounts));
		activity.setActionBarSubtitle(userEmail);
		activity.setSearchMenuVisible(false);
	}
	
	private void loadInbox() {
		showRefreshing();
		// While loading is true, a second call only shows the spinner, which the next listener
		// report clears.
		if (!loading) {
			loading = true;
			MailListLoader.getInstance().listener = mergedListener;
			MailListLoader mailListLoader = MailListLoader.getInstance();
			ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
			// When a task is already running none is started, yet loading stays true until
			// mergedListener reports.
			if (!TaskExecutor.isRunning(mailListLoader.task)) {
				mailListLoader.task = mailListLoader.new MailListTask();
				if (Build.VERSION.SDK_INT < 11) {
					mailListLoader.task.execute();
				} else {
					mailListLoader.task.executeOnExecutor(executor);
				}
			}
		}
	}
	
	/**
	 * Same start sequence as in onResume, so results go to prefetchListener instead of
	 * mergedListener.
	 */
	private void loadPrimaryInbox() {
		showRefreshing();
		if (!loading) {
			loading = true;
			AllMessagesLoader.getInstance().listener = prefetchListener;
			AllMessagesLoader allMessagesLoader = AllMessagesLoader.getInstance();
			ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
			if (!TaskExecutor.isRunning(allMessagesLoader.task)) {
				allMessagesLoader.task = allMessagesLoader.new AllMessagesTask();
				if (Build.VERSION.SDK_INT < 11) {
					allMessagesLoader.task.execute();
				} else {
					allMessagesLoader.task.executeOnExecutor(executor);
				}
			}
		}
	}

	/**
	 * Merged mailbox listener for the MailListLoader
	 */
	private MessageListFlagListener mergedListener = new MessageListFlagListener() {
		@Override
		public void onMessagesLoaded(List<Message2> messages, boolean isEndOfList) {
			// Only the final batch hides the sync banner and stamps each account's inbox with the
			// current time as its last sync.
			if (getActivity() != null && isEndOfList) {
				((MailBoxActivity) getActivity()).hideSyncBanner();
				try {
					UserBusiness userBusiness = new UserBusiness();
					List<User> users  = userBusiness.getAllUsers();
					for (User user: users) {
						FolderBO folderBO = new FolderBO();
						Folder2 folder = folderBO.getFolderByType(user.email, FolderType.INBOX);
						// Accounts with no inbox folder get no stamp.
						if (folder != null) {
							AccountStore.getInstance().setLastSync(user.email, folder.name, Calendar.getInstance().getTime().getTime());
						}
					}
				} catch(BusinessException be) {
					new StringBuilder("Error getting primary user: ").append(be.getMessage());
				}
			}
			// Each batch replaces the adapter's list and queues its messages for background
			// download at UI_PREFETCH_LIST priority; a null or empty batch shows the empty state
			// even if an earlier batch had rows.
			if (messages != null && !messages.isEmpty()) {
				adapter.setMessages(messages);
				showList();
				// Download messages in the background
				new DownloadQueueManager().queueDownloads(messages, BlockPriority.UI_PREFETCH_LIST, true, 10);
			} else {
				showEmptyState();
			}
			
			// Example: a batch with isEndOfList false keeps loading true and the spinner on, so no
			// new load can start; the following batch with true clears loading.
			if (!isEndOfList) {
				loading = true;
				showRefreshing();
			} else {
				loading = false;
			}
		}

		@Override
		public void onError(BusinessErrorResource error) {
			// Clearing loading lets the next refresh start a new task after a failure.
			loading = false;
			showError(error);
			
			if (getActivity() != null) {
				((MailBoxActivity) getActivity()).hideSyncBanner();
				String errorMsg = getString(R.string.error_all_inboxes_refreshing_messages);
				// Only INTERNET_UNAVAILABLE shows the error's own text here; every other error
				// shows the generic all-inboxes refresh message.
				if (error.equals(BusinessErrorResource.INTERNET_UNAVAILABLE)) {
					errorMsg = getString(error.resourceId);
				}
				UserMessageUtils.showFriendlyMessage(getActivity(), errorMsg, UserMessageUtils.MessageType.ALERT);
			}
		}
	};
	
	/**
	 * This listener comes from AllMessagesLoader
	 */
	private TaskListener prefetchListener = new TaskListener() {
		@Override
		public void onResult(final Object result) {
			try {
				UserBusiness userBusiness = new UserBusiness();
				// Marks a sync check as pending and updates the activity's sync info for the
				// primary user's inbox; skipped when there is no primary user, no inbox folder or
				// no activity.
				if (userBusiness.getPrimaryUser() != null) {
					String email = userBusiness.getPrimaryUser().email;
					FolderBO folderBO = new FolderBO();
					Folder2 folder = folderBO.getFolderByType(email, FolderType.INBOX);
					MailBoxActivity mailboxActivity = ((MailBoxActivity) getActivity());
					if (mailboxActivity != null && folder != null) {
						mailboxActivity.syncCheckPending = true;
						mailboxActivity.updateSyncInfo(false, email, folder.name);
					}
				}
			} catch (BusinessException be) {
				new StringBuilder("Error getting primary user: ").append(be.getMessage());
			}
			// Cleared after the sync-info step whether or not that step threw.
			loading = false;
			// A null result and an empty list both show the empty state; a non-empty list replaces
			// the adapter content and is queued for background download.
			if (result == null) {
				showEmptyState();
			} else {
				@SuppressWarnings("unchecked")
				List<Message2> messages = (List<Message2>) result;
				if (messages.isEmpty()) {
					showEmptyState();
				} else {
					adapter.setMessages(messages);
					showList();
					// Download messages in the background
					new DownloadQueueManager().queueDownloads(messages, BlockPriority.UI_PREFETCH_LIST, true, 10);
				}
			}
		}
		@Override
		public void onSuccess() {
			// A success with no result leaves nothing to show, so the empty state appears.
			loading = false;
			showEmptyState();
		}
		@Override
		public void onError(BusinessErrorResource error) {
			loading = false;
			showError(error);
		}
	};
	
	/**
	 * Given to the scroll listener in onCreateView; its callback only hides the sync banner.
	 */
	private Callback refreshListener = new Callback() {
		@Override
		public void run() {
			((MailBoxActivity) getActivity()).hideSyncBanner();
		}
	};
	 
	/**
	 * Sets the UI content visibility: empty state container
	 */
	public void showEmptyState() {
		// Each of the three state methods sets the spinner; only this one and showList also swap
		// which of the list and the empty container is visible.
		swipeRefresh.setRefreshing(false);
		emptyContainer.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
	}

	/**
	 * Sets the UI content visibility: recycler view
	 */
	public void showList() {
		swipeRefresh.setRefreshing(false);
		emptyContainer.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets the UI content visibility: loading
	 */
	public void showRefreshing() {
		// Leaves whichever of the list and the empty container is visible as it was.
		swipeRefresh.setRefreshing(true);
	}
	
	public void showError(BusinessErrorResource business) {
		swipeRefresh.setRefreshing(false);
		// A null error or a detached fragment only stops the spinner.
		if (business != null && getActivity() != null) {
			UserMessageUtils.showFriendlyMessageById(getActivity(), business.resourceId, UserMessageUtils.MessageType.ALERT);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 matches the tablet startActivityForResult; a missing first_item gives 0,
		// which onCreateView treats as nothing to restore.
		if (requestCode == 0 && data != null) {
			int firstVisibleItem = data.getIntExtra("first_item", 0);
			((MailBoxActivity) getActivity()).savedScrollPosition = firstVisibleItem;
		}
	}
    
}
