/*
 * Shows one account's folder as a message list inside MailBoxActivity, and turns taps, long
 * presses, swipes and star clicks on its rows into open, select, move, delete and flag actions.
 * onCreateView builds the list, adapter, touch handling and broadcast receivers. onResume,
 * onRefresh and the receivers start loads on shared loader instances, and they point each loader's
 * listener field at one of this fragment's callbacks, which pass results to showMessages. The
 * refreshing flag keeps PageLoader loads from overlapping, and swipeInProgress lets only one swipe
 * action run at a time. Drafts and outbox load through MessageListLoader2 and open rows in compose
 * screens instead of the reader.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.async.Callback;
import br.com.obnelia.email.async.DownloadQueueManager;
import br.com.obnelia.email.async.FlagUpdater;
import br.com.obnelia.email.async.MessageDetailLoader;
import br.com.obnelia.email.async.MessageListFlagListener;
import br.com.obnelia.email.async.MessageListListener;
import br.com.obnelia.email.async.MessageListLoader2;
import br.com.obnelia.email.async.PageLoader;
import br.com.obnelia.email.async.ProgressCallback;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.components.DividerItemDecoration;
import br.com.obnelia.email.components.LoadMoreRecyclerView;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.folders.FolderLoader;
import br.com.obnelia.email.folders.UnreadCountManager;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.mechanism.background.OutboxService;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.email.presentation.mailbox.email.MessageActivity;
import br.com.obnelia.email.presentation.mailbox.email.forward.ForwardEmailActivity;
import br.com.obnelia.email.presentation.mailbox.email.newEmail.NewEmailActivity;
import br.com.obnelia.email.presentation.mailbox.email.reply.ReplyEmailActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.SendState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.mail.Flags;

/**
 * Implements OnRefreshListener for pull-to-refresh and ProgressCallback so the adapter can show or
 * hide the compose button through onStarted and onFinished.
 */
public class MailboxFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ProgressCallback {

	/**
	 * Passed to DownloadQueueManager.queueDownloads by prefetchList, with UI_PREFETCH_LIST
	 * priority, after each successful refresh.
	 */
	public static final int PREFETCH_SIZE = 10;

    private static final String TAG = MailboxFragment.class.getSimpleName();
	/**
	 * Copied from the activity's savedScrollPosition in onCreateView. A non-zero value is passed
	 * to the first remote load, and it stops later resumes from reloading local messages.
	 */
	private int scrollPosition;
	private static final String KEY_EMAIL_ACCOUNT = "key_email_account";
	private static final String KEY_FOLDER = "key_folder";
	private static final String KEY_FOLDER_NAME = "key_folder_name";
	/**
	 * Gap in pixels between the row's edge and the swipe icon drawn in onChildDraw.
	 */
	private static final int SWIPE_MARGIN = 40;
	/**
	 * Returned for every animation type, so swipe and settle animations all take this many
	 * milliseconds.
	 */
	private static final int SWIPE_ANIMATION_DURATION = 300;
	private String folderName;
	private SwipeRefreshLayout swipeRefresh;
	private LoadMoreRecyclerView mailList;
	private FloatingActionButton fab;
	private MessageContentReceiver contentReceiver;
	private Paint swipePaint;
	private Bitmap moveIcon;
	private Bitmap deleteIcon;
	/**
	 * Last list passed to showMessages; refreshCallback.onError shows it again so a failed refresh
	 * keeps the previous content.
	 */
	private List<Message2> loadedMessages = null;
	/**
	 * Set in onCreateView and cleared by the first onResume, so only that resume runs the initial
	 * remote or first-page load.
	 */
	private boolean firstLoadPending = false;
	/**
	 * True from the start of a swipe action until it is cancelled, undone, or its snackbar
	 * detaches. While set, another swipe only rebinds the list and onChildDraw paints nothing.
	 */
	boolean swipeInProgress;
	/**
	 * Obtained through getInstance on each load, and its listener fields are overwritten each
	 * time, so results go to whichever callbacks were set last.
	 */
	private PageLoader messageListLoader;
	private MessageListLoader2 messageDetailLoader;
	/**
	 * Read from resources in onCreateView; used as the count for the first local load and for
	 * remote page loads.
	 */
	private int pageSize;
	private boolean isDraftFolder = false;
	private boolean isOutboxFolder = false;
	/**
	 * Adapter position of the draft or outbox row being opened. replyCallback, forwardCallback and
	 * showEmbedError read it when the async load returns.
	 */
	private int pendingPosition = -1;

    /**
     * Position of the last star click; the star callbacks update the item found at this position
     * when the flag update returns.
     */
    private int toggledPosition = -1;
	private LinearLayout emptyContainer;
	/**
	 * Set by the snackbar's undo action. The snackbar's detach handler checks it and skips the
	 * delete when it is set.
	 */
	private boolean undoRequested;
	private LoadingItem loadMoreFooter;
    /**
     * Guards PageLoader loads: loadRemoteMessages and loadLocalMessages do nothing while it is
     * set. loadCallback clears it when no remote part is pending, and refreshCallback clears it on
     * success or error.
     */
    private boolean refreshing = false;

	/**
	 * Decides what a tap on a row means by its x coordinate. A tap up to the sender-letter view's
	 * right edge toggles selection. A tap past that edge but left of the star's offset opens the
	 * message. Any other tap returns false, so the list does not intercept it.
	 */
	private GestureDetector gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {

		@Override
        public final boolean onSingleTapUp(MotionEvent e) {
            View view = mailList.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                CustomTextView accountIcon =
                        (CustomTextView) view.findViewById(R.id.message_sender_first_letter);
                ImageView starIcon = (ImageView) view.findViewById(R.id.message_star_icon);

                if ((accountIcon != null) && (starIcon != null)) {
                    // Example: if the letter view ends at 120 and the star starts at 900 in row
                    // coordinates, a tap at x 100 selects, a tap at 500 opens, and a tap at 950
                    // falls through.
                    if (e.getX() <= accountIcon.getRight()) {
						adapter.toggleSelection(accountIcon);
						return true;
					} else if ((e.getX() > accountIcon.getRight())
							&& (e.getX() < computeOffsetX(view, starIcon))) {
						int position = mailList.getChildAdapterPosition(view);
						return openMessageAt(position);
					}
				}
			}
			return false;
		}

		@Override
        public final void onLongPress(MotionEvent e) {
			// Long-press selection needs an active account and a built adapter; without them the
			// press is ignored.
			if (AccountStore.isActive(emailAccount)) {
				if (adapter != null) {
					View view = mailList.findChildViewUnder(e.getX(), e.getY());
					if (view != null) {
						CustomTextView accountIcon =
                                (CustomTextView) view.findViewById(R.id.message_sender_first_letter);
						adapter.toggleSelection(accountIcon);
					}
				}
			}
		}
	});

	/**
	 * Returns the child's left edge relative to the parent by subtracting window positions, so it
	 * works even when the child is nested deeper. Example: star at window x 980 and row at 80
	 * gives 900.
	 */
	private static int computeOffsetX(View parentView, View childView) {
		int[] pos = new int[2];
		childView.getLocationInWindow(pos);
		int[] parentPos = new int[2];
		parentView.getLocationInWindow(parentPos);
		return pos[0] - parentPos[0];
	}

	/**
	 * Created in onCreateView and used by every callback below; callbacks that run before the view
	 * exists would find it null.
	 */
	MailBoxAdapter adapter;

	/**
	 * Stores the account and the Serializable folder in the arguments bundle, which onCreateView
	 * reads, and records the login with Analytics.
	 */
	public static MailboxFragment newInstance(String emailAccount,
			@NonNull Folder2 folder) {
		MailboxFragment mailboxFragment = new MailboxFragment();

		Bundle args = new Bundle();
		args.putString(KEY_EMAIL_ACCOUNT, emailAccount);
		args.putSerializable(KEY_FOLDER, folder);

		mailboxFragment.setArguments(args);
		Analytics.saveUserLogin(emailAccount);
		return mailboxFragment;
	}

	/**
	 * Messages handed in through cacheEmails before the view exists; onCreateView gives them to
	 * the adapter and then sets this to null.
	 */
	List<Message2> pendingMessages;

	/**
	 * Selection carried over from the previous list fragment after a configuration change.
	 */
	ArrayList<Message2> selectedMessages;

    /**
     * Copies the list so later changes to the caller's list do not reach the adapter. A null
     * argument leaves any earlier cached list in place.
     */
    private void cacheEmails(List<Message2> emails) {
        if(emails != null) {
            pendingMessages = new ArrayList<>(emails);
        }
    }
	String emailAccount;

	private String getEmailAccount() {
		return emailAccount;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_EMAIL_ACCOUNT, emailAccount);
        outState.putString(KEY_FOLDER_NAME, folderName);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		swipeInProgress = false;
		swipePaint = new Paint();

		moveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_swipe_action_move);
		deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_swipe_action_delete);

        Bundle args = getArguments();
        emailAccount = args.getString(KEY_EMAIL_ACCOUNT);

        Folder2 folder = (Folder2) args.getSerializable(KEY_FOLDER);
        folderName = folder.name;


        // Saved state overrides the account and folder name from the arguments. The action bar
        // title still comes from the argument folder's displayName.
        if ((savedInstanceState != null)) {
            emailAccount = savedInstanceState.getString(KEY_EMAIL_ACCOUNT);
            folderName = savedInstanceState.getString(KEY_FOLDER_NAME);
		}
		MailBoxActivity activity = ((MailBoxActivity) getActivity());
		activity.setActionBarTitle(folder.displayName);
		activity.setActionBarSubtitle(emailAccount);
		// Shares the folder name with the activity, which uses it for activity-level actions on
		// this list.
		activity.folderName = this.folderName;
		activity.setSearchMenuVisible(true);

        View v = inflater.inflate(R.layout.fragment_mailbox, container, false);

		emptyContainer = (LinearLayout) v.findViewById(R.id.mailbox_empty_container);
		// A folder whose type matches the DELETED or QUARANTINE code is restricted. It hides
		// the compose button, never toggles it on scroll, and does not register the fragment as
		// the adapter's progress listener.
		boolean isRestricted = folder.type == FolderType.DELETED.code
				|| folder.type == FolderType.QUARANTINE.code;

		mailList = (LoadMoreRecyclerView) v.findViewById(R.id.mailbox_mail_list);

		fab = (FloatingActionButton) v.findViewById(R.id.mailbox_fab);
		fab.setOnClickListener(composeClickListener);

		// Hides the compose button while scrolling down (dy > 0) and shows it otherwise. It leaves
		// the button alone in restricted folders or while an action mode is open.
		mailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (!isRestricted && activity.actionMode == null) {
					if (dy > 0) {
						fab.hide();
					} else {
						fab.show();
					}
				}
			}
		});

		if (isRestricted) {
			fab.setVisibility(View.GONE);
		} else {
			fab.setVisibility(View.VISIBLE);
		}

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		mailList.setLayoutManager(linearLayoutManager);
		// The adapter receives the star click listener. Only unrestricted folders register this
		// fragment as the adapter's progress listener, so onStarted and onFinished cannot change
		// the button in restricted folders.
		adapter = new MailBoxAdapter((MailBoxActivity) getActivity(), flagClickListener);
        adapter.highlightEnabled = false;
        if (!isRestricted) {
            adapter.listener = this;
        }

		// Messages cached before the view existed are applied before setAdapter, so the first
		// layout already shows them.
		if (pendingMessages != null) {
            adapter.setMessages(pendingMessages);
            pendingMessages = null;
		}

		mailList.setAdapter(adapter);
		mailList.addItemDecoration(new DividerItemDecoration(getActivity()));

		// Reapplies the selection carried over from a configuration change, then drops the
		// reference so it is applied only once.
		if (selectedMessages != null) {
			adapter.setSelectedMessages(selectedMessages);
			selectedMessages = null;
		}

        // Its callback hides the activity's sync banner when the scroll listener calls it.
        MailListScrollListener scrollListener = new MailListScrollListener(adapter);
		scrollListener.callback = toolbarCallback;
        mailList.addOnScrollListener(scrollListener);

		// The activity's savedScrollPosition holds the first visible position saved before a message was
		// opened. The list comes back from MailboxState, and the value is reset to 0 so the
		// restore happens only once.
		scrollPosition = ((MailBoxActivity)getActivity()).savedScrollPosition;
		if(scrollPosition > 0) {
			ArrayList<Message2> messages = MailboxState.getInstance().messages;
			adapter.setMessages(messages);
			mailList.scrollToPosition(scrollPosition);
			((MailBoxActivity) getActivity()).savedScrollPosition = 0;
			// The message held as the activity's pendingMessage is dropped from the restored list,
			// so a row being moved or deleted does not come back.
			if(getActivity() != null) {
				Message2 message = ((MailBoxActivity) getActivity()).pendingMessage;
				if(message != null) {
					adapter.messages.remove(message);
				}
			}
		}
		// Every touch on the list goes to the gesture detector. When it reports a handled tap, the
		// list intercepts the event and the row's own children do not receive it.
		mailList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

			@Override
            public final boolean onInterceptTouchEvent(RecyclerView rv, @NonNull MotionEvent e) {
				return gestureDetector.onTouchEvent(e);
			}

			@Override
            public final void onTouchEvent(RecyclerView rv, MotionEvent e) {
			}

			@Override
            public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}
		});

		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.mailbox_swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.animation_color1,
                R.color.animation_color2, R.color.animation_color3, R.color.animation_color4);
		// Pull-to-refresh, like swipe actions and long-press selection, is only active when
		// AccountStore.isActive returns true for the account.
		swipeRefresh.setEnabled(AccountStore.isActive(emailAccount));

        try {
            // When either lookup throws BusinessException, both flags stay false and the folder is
            // handled as a regular one.
            Folder2 draftFolder = new FolderBO().getFolderByType(emailAccount, FolderType.DRAFT);
            Folder2 outboxFolder = FolderBO.getFolderByType(emailAccount, FolderType.OUTBOX);

            if ((draftFolder != null) && (folderName.equals(draftFolder.name))) {
				isDraftFolder = true;
			}

			if ((outboxFolder != null) && (folderName.equals(outboxFolder.name))) {
				isOutboxFolder = true;
			}
		} catch (BusinessException e) {
		}

		// Paging past the loaded rows is handled by MailboxLoadMoreListener, which gets the same
		// draft and outbox flags as this fragment.
		mailList.setOnLoadMoreListener(new MailboxLoadMoreListener(mailList, adapter, emailAccount,
                                                                   folderName, isDraftFolder,
                                                                   isOutboxFolder, getActivity()));

		// Regular folders listen for downloaded message content, the outbox listens for outbox
		// changes, and drafts get neither. onDestroy unregisters by the same flags, so they must
		// not change after this point.
		if (!isDraftFolder && !isOutboxFolder) {
			IntentFilter intentFilter = new IntentFilter("br.com.obnelia.mail.intent.ACTION_MESSAGE_CONTENT_DOWNLOADED");
			contentReceiver = new MessageContentReceiver(adapter, mailList);
			getActivity().registerReceiver(contentReceiver, intentFilter);
		} else if(isOutboxFolder) {
			IntentFilter outboxFilter = new IntentFilter("br.com.obnelia.mail.intent.ACTION_OUTBOX");
			getActivity().registerReceiver(outboxReceiver, outboxFilter);
		}

		// Registered for every folder; a sync broadcast runs onRefresh.
		IntentFilter syncFilter = new IntentFilter("br.com.obnelia.mail.intent.ACTION_SYNCHRONIZED");
		getActivity().registerReceiver(syncReceiver, syncFilter);

		firstLoadPending = true;
		pageSize = getResources().getInteger(R.integer.message_page_size);

		// Rows can't be dragged. Their swipe directions are set just below.
		int dragFlags = 0;
		// Drafts can only be swiped to delete; other folders also allow swiping right to move
		int swipeFlags = isDraftFolder ? ItemTouchHelper.LEFT : (ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);

        ItemTouchHelper.SimpleCallback mailboxItemTouch =
                new ItemTouchHelper.SimpleCallback(dragFlags, swipeFlags) {

			@Override
            public final boolean onMove(RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder,
                                        RecyclerView.ViewHolder target) {
				return false;
			}

            @Override
            public final long getAnimationDuration(RecyclerView recyclerView, int animationType,
                                                   float animateDx, float animateDy) {
                return SWIPE_ANIMATION_DURATION;
            }

			@Override
            public final void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				// Swipes are refused for messages still sending or waiting to send or save.
				// notifyDataSetChanged rebinds the list so the swiped row returns, and an alert
				// explains why.
				if (!swipeInProgress) {
					undoRequested = false;
					swipeInProgress = true;
					int position = viewHolder.getAdapterPosition();
					final Message2 message = (Message2) adapter.getItem(position);

					if (message.sendState.equals(SendState.SENDING.code) ||
							message.sendState.equals(SendState.PENDING_TO_SEND.code) ||
							message.sendState.equals(SendState.PENDING_TO_SAVE.code)) {
						swipeInProgress = false;
						adapter.notifyDataSetChanged();
						UserMessageUtils.showFriendlyMessageById(
								getActivity(),
								R.string.error_edit_sending_message,
								UserMessageUtils.MessageType.ALERT);
					} else {
						// The activity keeps the message and its position so showMessages and
						// onCreateView can leave it out of reloaded lists, and the move or delete
						// can find it.
						activity.pendingMessage = message;
						activity.selectedPosition = position;

						// A right swipe opens the folder picker to move the message; a left swipe
						// deletes it.
						if (swipeDir == ItemTouchHelper.RIGHT) {
							prepareActivity();
						} else {
							handleDelete(position, message, viewHolder.itemView);
						}
					}
				} else {
					// A swipe during another swipe action is dropped, and rebinding the list puts
					// the row back.
					adapter.notifyDataSetChanged();
				}
			}

			@Override
            public final void onChildDraw(Canvas c, RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                          int actionState, boolean isCurrentlyActive) {

				// While a swipe action is in progress nothing is drawn and super is not called, so
				// the row does not follow the finger.
				if (!swipeInProgress) {
					View itemView = viewHolder.itemView;

					// For a left swipe the strip runs from width + dX to the right edge. Example:
					// width 1080 and dX -300 give a strip from 780 to 1080, with the icon at x
					// 1080 - 40 - iconWidth, centred vertically by (top + bottom - iconHeight) /
					// 2.
					if (dX < 0) {
						swipePaint.setColor(ContextCompat.getColor(getContext(), R.color.item_swipe_right_color));
						c.drawRect(itemView.getWidth() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), swipePaint);
						c.drawBitmap(deleteIcon, itemView.getWidth() - SWIPE_MARGIN - deleteIcon.getWidth(), (itemView.getTop() + itemView.getBottom() - deleteIcon.getHeight()) / 2, null);
					} else if (dX > 0) {
						swipePaint.setColor(ContextCompat.getColor(getContext(), R.color.item_swipe_left_color));
						c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), swipePaint);
						c.drawBitmap(moveIcon, SWIPE_MARGIN, (itemView.getTop() + itemView.getBottom() - moveIcon.getHeight()) / 2, null);
					}

					super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				}
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mailboxItemTouch);

		// Swipe actions exist only for active accounts; otherwise the helper is never attached.
		if (AccountStore.getInstance().isActive(emailAccount)) {
			itemTouchHelper.attachToRecyclerView(mailList);
		}

		return v;
	}

    /**
     * Finishes any open action mode, then opens the row at position. It returns false when the
     * position is past the end, or when the network is down and the content is not stored, and
     * true otherwise, including for a null item.
     */
    private boolean openMessageAt(int position) {
        ActionMode actionMode = ((MailBoxActivity) getActivity()).actionMode;

        if (actionMode != null) {
            actionMode.finish();
        }

        // A position at or past the item count gives false, and nothing is opened.
        if (position >= adapter.getItemCount()) {
            return false;
        }

        MessageManager messageManager = new MessageManager();
        Message2 message = (Message2) adapter.getItem(position);

        if (message != null) {
            if (!isDraftFolder && !isOutboxFolder) {
                String messageFolder = message.getFolder().name;
                boolean contentStored =
                        MessageManager.hasStoredContent(emailAccount, messageFolder, message.uid);

                // When the network is unavailable and the content is not stored, the message is
                // not opened and an alert is shown.
                if (!NetworkUtils.isNetworkAvailable(getActivity()) && (!contentStored)) {
                    UserMessageUtils.showFriendlyMessageById(
                            getActivity(),
                            R.string.error_internet_unavailable,
                            UserMessageUtils.MessageType.ALERT);
                    return false;
                }

                // Asks for the message detail with UI_USER_REQUEST priority before the reader
                // opens.
                new MessageDetailLoader(null).fetchMessage(message.id,
                                                           BlockPriority.UI_USER_REQUEST);

                Intent intent = new Intent(getActivity(), MessageActivity.class);
				intent.putExtra("selected_position", position);
				intent.putExtra("is_merged_account", false);

                intent.putExtra("scroll_offset", mailList.getFirstVisiblePosition());

				intent.putExtra("email_account", emailAccount);
				intent.putExtra("folder_name", folderName);
				intent.putExtra("is_outbox_folder", isOutboxFolder);
				intent.putExtra("is_draft_folder", isDraftFolder);

                // Loading footer items are left out of the list stored in MailboxState, so the
                // reader gets only real messages.
                ArrayList<Message2> emails = new ArrayList<>();
				for(Message2 thread : adapter.messages) {
                    if(!(thread instanceof LoadingItem)) {
                        emails.add(thread);
                    }
                }

                MailboxState.getInstance().setMessages(emails);

                // On tablets the reader starts for result with request code 0, and
                // onActivityResult reads its first_item. On phones the first visible position is
                // saved now, before the reader starts.
                if (getResources().getBoolean(R.bool.isTablet)) {

                    getActivity().startActivityForResult(intent, 0);
                } else {
					int firstVisible = ((LinearLayoutManager) mailList.getLayoutManager()).findFirstVisibleItemPosition();
					((MailBoxActivity)getActivity()).savedScrollPosition = firstVisible;
                    getActivity().startActivity(intent);
                }

                // The transition animation depends only on the current orientation, not on the
                // tablet flag.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().overridePendingTransition(R.anim.activity_email_view_tablet_show,
                            R.anim.activity_mailbox_message_tablet_close);
                } else {
                    getActivity().overridePendingTransition(R.anim.activity_email_view_show,
                            R.anim.activity_mailbox_message_close);
                }
            } else {
                // Drafts and outbox messages open in a compose screen. The position is kept for
                // the async callbacks of the reply and forward paths.
                pendingPosition = position;

                // Outbox messages are read again by id to get their current send state, and only
                // PENDING_TO_SEND ones open. A BusinessException from the read is ignored, and
                // nothing opens.
                if (message.getFolder() != null &&
                        message.getFolder().type.equals(FolderType.OUTBOX.code)) {
                    try {
                        Message2 filledMessage = messageManager.getMessageById(message.id);

                        if (filledMessage.sendState.equals(SendState.PENDING_TO_SEND.code)) {
							openMessage(filledMessage);
						} else {
							UserMessageUtils.showFriendlyMessageById(
									getActivity(),
									R.string.error_edit_sending_message,
									UserMessageUtils.MessageType.ALERT);
						}
					} catch (BusinessException e) {
					}
				} else {
					openMessage(message);
				}
			}
		}

		return true;
	}

	/**
	 * Deletes from the deleted, draft and outbox folders need a Yes in a dialog first, and other
	 * folders delete straight away with an undo snackbar. No clears the swipe state, the pending
	 * message and the selection, but does not bring the swiped row back into view.
	 */
	private void handleDelete(final int position, final Message2 message, final View parent) {
		final MailBoxActivity activity = (MailBoxActivity) getActivity();
		int folderType = message.getFolder().type;

		if (folderType == FolderType.DELETED.code
                || folderType == FolderType.DRAFT.code
                || folderType == FolderType.OUTBOX.code) {

            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setTitle(getString(R.string.confirmation));
            alertDialog.setMessage(getString(R.string.delete_mail, "e-mail"));
            alertDialog.setCancelable(false);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteMessage(position, message, parent);
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            swipeInProgress = false;
                            activity.pendingMessage = null;
                            adapter.clearSelection();
                            activity.finishActionMode();
                        }
                    });

            alertDialog.show();
        } else {
            deleteMessage(position, message, parent);
        }
    }

    /**
     * Finishes selection mode, tells the activity which folder the move comes from, and opens its
     * folder picker; the move itself is done by the activity.
     */
    private void prepareActivity() {
        MailBoxActivity activity = ((MailBoxActivity) getActivity());
        activity.finishActionMode();
        activity.moveSourceFolder = this.folderName;
        activity.openFolderPicker();
        Analytics.trackMoveEmailAlert();
    }

	/**
	 * The row goes from the list when the snackbar attaches. The delete runs only when the
	 * snackbar detaches without undo, and it passes the adapter's selected messages, so whatever
	 * is selected at that moment is deleted.
	 */
	final void deleteMessage(final int position, final Message2 message, View parent) {
		final MailBoxActivity activity = ((MailBoxActivity) getActivity());
		activity.finishActionMode();

        Snackbar snackbar = Snackbar.make(parent, R.string.snackbar_delete_message_text,
                Snackbar.LENGTH_SHORT)
				.setAction(R.string.snackbar_action_message_text, new View.OnClickListener() {
					@Override
                    public final void onClick(View v) {
						// Undo clears the selection and puts the message back at its old position
						// before the detach handler runs, so that handler skips the delete.
						undoRequested = true;
						adapter.clearSelectedMessages();
						adapter.insertMessage(message, position);
						swipeInProgress = false;
						activity.pendingMessage = null;
					}
				});

        snackbar.getView().addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
					@Override
                    public final void onViewAttachedToWindow(View v) {
                        // Passes the swiped message to selectMessage with false before removing
                        // its row; the later delete reads the adapter's selected messages.
                        adapter.selectMessage(message, false);
                        adapter.removeMessage(position);
                    }

					@Override
                    public final void onViewDetachedFromWindow(View v) {
						if (!undoRequested) {
                            activity.deleteMessages(adapter.getSelectedMessages(), folderName,
                                    false);
                            swipeInProgress = false;
                        }
                    }
                }
        );

        snackbar.show();
    }

	@Override
    public void onResume() {
		super.onResume();

		MailBoxActivity activity = (MailBoxActivity) getActivity();
		// The email list screen is counted only when no search is running.
		if ((activity != null) && (!activity.searchRequested)) {
            Analytics.trackEmailList();
        }

        // The first resume loads remote messages or a first page of local messages. Later resumes
        // reload local messages only when no restore position is set, using the first item's
        // messageSeq as the count, or 0 when that item is missing.
        if ((!isDraftFolder) && (!isOutboxFolder)) {
            if (firstLoadPending) {
                if (AccountStore.isActive(emailAccount)) {
                    loadRemoteMessages(scrollPosition);
                } else {
                    loadLocalMessages(pageSize);
                }
                firstLoadPending = false;
            } else if (scrollPosition == 0) {
                Message2 m = (Message2) adapter.getItem(0);
                loadLocalMessages((m != null) && (m.messageSeq != null) ? m.messageSeq : 0);
            }
            // Unread counts are refreshed on every resume of a regular folder.
            loadDownloadFolders();
        } else {
            // Drafts and outbox reload through MessageListLoader2 on every resume, with no guard
            // against overlapping loads.
            refreshFolder();
        }

        // Finishes the action mode only when the adapter holds no selected messages.
        finishActionModeIfEmpty();
    }

	@Override
    public void onDestroy() {
        super.onDestroy();

        if ((!isDraftFolder) && (!isOutboxFolder)) {
            getActivity().unregisterReceiver(contentReceiver);
        } else if (isOutboxFolder) {
            getActivity().unregisterReceiver(outboxReceiver);
        }

        getActivity().unregisterReceiver(syncReceiver);
    }


    @Override
    public void onRefresh() {
        if ((!isDraftFolder) && (!isOutboxFolder)) {
            downloadInboxFolder();
            loadRemoteMessages(0);
            loadDownloadFolders();
        } else {
            if (isOutboxFolder) {
                logOutboxDebug();

                Intent outboxIntent = new Intent(getActivity(), OutboxService.class);
                getActivity().startService(outboxIntent);
            }

            refreshFolder();
        }

        finishActionModeIfEmpty();
    }

	private MailBoxAdapter getAdapter() {
		return adapter;
	}

	private void resetSwipeFlag() {
		swipeInProgress = false;
	}

	private boolean isSwiping() {
		return swipeInProgress;
	}

    /**
     * Reloads local messages using the first item's messageSeq as the count, or 0 when missing; it
     * does nothing while a load is running.
     */
    public final void reloadFromTop() {
        Message2 m = (Message2) adapter.getItem(0);
        loadLocalMessages((m != null) && (m.messageSeq != null) ? m.messageSeq : 0);
    }

	private static void logOutboxDebug() {
		try {
			FolderBO folderBO = new FolderBO();
			MessageManager msgManager = new MessageManager();
			for (Folder2 folder : folderBO.getFoldersByType(FolderType.OUTBOX)) {
				User user = folder.getUser();
				if (user != null && user.email != null) {
					List<Message2> messages = msgManager.getStoredMessagesByFolder(user.email, folder.name);
				}
			}
		} catch (Exception ignored) {
			//ignored
		}
	}

	/**
	 * Reloads the outbox list whenever an outbox broadcast arrives.
	 */
	private BroadcastReceiver outboxReceiver = new BroadcastReceiver() {
		@Override
        public final void onReceive(Context context, Intent intent) {
			refreshFolder();
		}
	};

	/**
	 * A sync broadcast runs the whole pull-to-refresh path, though the refreshing flag skips any
	 * page load already running.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
        public final void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	};

	private void openMessage(Message2 message) {
        // A positive replyMessageUid leads to the reply path, a positive forwardMessageUid to the
        // forward path, and neither to the draft editor. When both are positive, replyMessageUid wins.
        boolean hasEmbed = ((message.replyMessageUid != null) && (message.replyMessageUid > 0));
        boolean hasBody = ((message.forwardMessageUid != null) && (message.forwardMessageUid > 0));

        if ((!hasEmbed) && (!hasBody)) {
            openDraft(message);
        } else if (hasEmbed) {
            fetchReplyEmbed(message);
        } else {
            fetchForwardEmbed(message);
        }
	}

	/**
	 * Opens the compose screen with the draft's id, which is also the fallback when the reply or
	 * forward original can't be loaded.
	 */
	private void openDraft(Message2 message) {
		Intent intent = new Intent(getActivity(), NewEmailActivity.class);
		intent.putExtra("key_draft_message_id", message.id);
		getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_email_view_show,
                R.anim.activity_mailbox_message_close);
	}

	/**
	 * Loads the original message by replyMessageUid from its originalFolderName; replyCallback
	 * receives the result.
	 */
	private void fetchReplyEmbed(Message2 message) {
		messageDetailLoader = MessageListLoader2.getInstance();
		messageDetailLoader.listener = replyCallback;
		messageDetailLoader.loadMessages(emailAccount, message.originalFolderName, message.replyMessageUid);
	}

	/**
	 * Same as fetchReplyEmbed but uses forwardMessageUid and sends the result to forwardCallback.
	 */
	private void fetchForwardEmbed(Message2 message) {
		messageDetailLoader = MessageListLoader2.getInstance();
		messageDetailLoader.listener = forwardCallback;
		messageDetailLoader.loadMessages(emailAccount, message.originalFolderName, message.forwardMessageUid);
	}

	private void finishActionModeIfEmpty() {
        if ((adapter != null) && (adapter.getSelectedMessages().isEmpty())) {
            ActionMode actionMode = ((MailBoxActivity) getActivity()).actionMode;
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	/**
	 * Reads the draft at pendingPosition when the result arrives, so it gets whatever item is at
	 * that position then. An empty or null result, or a missing draft, does nothing; a null first
	 * message shows the embed error.
	 */
	private MessageListListener replyCallback = new MessageListListener() {
		@Override
		public final void onMessagesLoaded(List<Message2> messages) {
			Message2 qpMessage = (Message2) adapter.getItem(pendingPosition);

            if ((messages != null) && (!messages.isEmpty()) && (qpMessage != null)) {
				Message2 qpEmbed = messages.get(0);

                if (qpEmbed != null) {
                    Intent intent = new Intent(getActivity(), ReplyEmailActivity.class);
                    intent.putExtra("key_is_reply_all", false);
                    intent.putExtra("key_message_embed", qpEmbed.id);
                    intent.putExtra("key_message_draft", qpMessage.id);
                    intent.putExtra("key_email_account", emailAccount);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_email_view_show,
                            R.anim.activity_mailbox_message_close);
                } else {
					showEmbedError();
				}
			}
		}

		@Override
        public final void onError(BusinessErrorResource code) {
			showEmbedError();
		}
	};

	/**
	 * Mirrors replyCallback, but it passes the original under key_message and uses the compose
	 * animations.
	 */
	private MessageListListener forwardCallback = new MessageListListener() {
		@Override
		public final void onMessagesLoaded(List<Message2> messages) {
			Message2 qpMessage = (Message2) adapter.getItem(pendingPosition);

            if ((messages != null) && (!messages.isEmpty()) && (qpMessage != null)) {
				Message2 qpEmbed = messages.get(0);

                if (qpEmbed != null) {
                    Intent intent = new Intent(getActivity(), ForwardEmailActivity.class);
                    intent.putExtra("key_message", qpEmbed.id);
                    intent.putExtra("key_message_draft", qpMessage.id);
                    intent.putExtra("key_email_account", emailAccount);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_email_compose_show,
                            R.anim.activity_mailbox_compose_close);
                } else {
					showEmbedError();
				}
			}
		}

		@Override
        public final void onError(BusinessErrorResource code) {
			showEmbedError();
		}
	};

	/**
	 * Unread counts are refreshed only for active accounts.
	 */
	private void loadDownloadFolders() {
		if (AccountStore.isActive(emailAccount)) {
			new UnreadCountManager().refresh(emailAccount, folderName);
		}
	}

	/**
	 * Downloads the folder list only when this fragment shows the inbox and no page load is
	 * running. A failed folder lookup shows a refresh error.
	 */
	private void downloadInboxFolder() {
        try {
            Folder2 folder = new FolderBO().getFolderByType(emailAccount, FolderType.INBOX);
            if ((folder != null) && (folderName.equals(folder.name)) && !refreshing) {
                FolderLoader folderLoader = FolderLoader.getInstance();
                folderLoader.listener = downloadCallback;
                folderLoader.load(emailAccount, "download_folders");
            }
        } catch (BusinessException e) {
            UserMessageUtils.showFriendlyMessageById(
                    getActivity(),
                    R.string.error_refreshing_messages_on_folder,
                    UserMessageUtils.MessageType.ALERT);
        }
    }

    /**
     * Position 0 also points localPageListener at loadCallback, so the local page is shown before
     * remote results. Any other position leaves that listener as it was on the loader, and
     * refreshCallback gets the remote result.
     */
    private void loadRemoteMessages(int position) {
        if (!refreshing) {
            swipeRefresh.setRefreshing(true);
			refreshing = true;
			messageListLoader = PageLoader.getInstance();
            if (position == 0) {
                messageListLoader.localPageListener = loadCallback;
            }
            messageListLoader.listener = refreshCallback;
            messageListLoader.startPageLoad(emailAccount, folderName, true, pageSize);
        }
    }

    /**
     * Loads stored messages only (remote flag false), with position as the count; loadCallback
     * gets the result.
     */
    private void loadLocalMessages(int position) {
        if (!refreshing) {
            swipeRefresh.setRefreshing(true);
			refreshing = true;
			messageListLoader = PageLoader.getInstance();
            messageListLoader.localPageListener = loadCallback;
            messageListLoader.startPageLoad(emailAccount, folderName, false, position);
        }
    }

    /**
     * Asks MessageListLoader2 for the whole folder, with -1 as the uid, and sends results to
     * refreshCallback. If the executor rejects the task, it stops the spinner and shuts the
     * executor down.
     */
    private void refreshFolder() {
        swipeRefresh.setRefreshing(true);
		messageDetailLoader = MessageListLoader2.getInstance();
		messageDetailLoader.listener = refreshCallback;
		try {
			messageDetailLoader.loadMessages(emailAccount, folderName, -1L);
		} catch (RejectedExecutionException e) {
			swipeRefresh.setRefreshing(false);
			MessageListLoader2.shutdownExecutor();
		}
    }

	private TaskListener downloadCallback = new TaskListener() {
		@Override
        public final void onSuccess() {
		}

		@Override
        public final void onError(BusinessErrorResource code) {
		}

		@Override
        public final void onResult(Object object) {
		}
	};

	/**
	 * Opens an empty compose screen; it does nothing when the fragment is detached.
	 */
	private View.OnClickListener composeClickListener = new View.OnClickListener() {
		@Override
        public final void onClick(View view) {
			Activity activity = getActivity();

			if (activity != null) {
				Intent intent = new Intent(activity, NewEmailActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.activity_email_compose_show,
						R.anim.activity_mailbox_compose_close);
			}
		}
	};

	/**
	 * Shows the local page. When a remote part is still pending, the spinner stays on and
	 * refreshing stays set until refreshCallback runs.
	 */
	private MessageListFlagListener loadCallback = new MessageListFlagListener() {
		@Override
        public final void onMessagesLoaded(List<Message2> messages, boolean remotePending) {
            showMessages(messages);
            if (remotePending) {
                swipeRefresh.setRefreshing(true);
			} else {
				refreshing = false;
			}
		}

		@Override
        public final void onError(BusinessErrorResource code) {
			refreshing = false;
		}
	};

	/**
	 * On success it records the sync, clears refreshing, shows the list, and queues content
	 * prefetch. Drafts and outbox also broadcast an unread-count update for this folder.
	 */
	private MessageListListener refreshCallback = new MessageListListener() {
		@Override
        public final void onMessagesLoaded(List<Message2> messages) {
			if(getActivity() != null) {
				((MailBoxActivity)getActivity()).updateSyncInfo(true, emailAccount, folderName);
			}
			refreshing = false;
			showMessages(messages);
			prefetchList(messages);

            if ((isDraftFolder) || (isOutboxFolder)) {
                Intent intent = new Intent("br.com.obnelia.mail.intent.action.UNREAD_MESSAGES_UPDATED");
                intent.putExtra("br.com.obnelia.mail.intent.extra.UNREAD_MESSAGES_UPDATED_FOLDER", folderName);
                EmailApplication.getInstance().sendBroadcast(intent);
            }
            showEmptyState();
        }

		@Override
        public final void onError(BusinessErrorResource info) {
			refreshing = false;
			showMessages(loadedMessages);
			if(getActivity() != null) {
				((MailBoxActivity)getActivity()).updateSyncInfo(false, emailAccount, folderName);
				String message = getString(R.string.error_refreshing_messages_on_folder);

				if ((!info.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR))
						&& (!info.equals(BusinessErrorResource.INTERNET_UNAVAILABLE))) {
					message = getString(info.resourceId);
				}

				UserMessageUtils.showFriendlyMessage(getActivity(), message,
						UserMessageUtils.MessageType.ALERT);
				Analytics.trackScreen(Analytics.Screen.EMAIL, message);
			}
            showEmptyState();
		}
	};

	/**
	 * Queues downloads for the given messages with list-prefetch priority, passing PREFETCH_SIZE
	 * as the limit.
	 */
	private static void prefetchList(List<Message2> messages) {
        DownloadQueueManager queueManager = new DownloadQueueManager();
        queueManager.queueDownloads(messages, BlockPriority.UI_PREFETCH_LIST, true,
                PREFETCH_SIZE);
	}

	/**
	 * Stops the spinner in every case. A non-empty list replaces the adapter content minus the
	 * activity's pending message. A null or empty list clears the adapter and shows the empty
	 * container in place of the list.
	 */
	private void showMessages(List<Message2> messages) {
		loadedMessages = messages;
		swipeRefresh.setRefreshing(false);

        if ((messages != null) && (!messages.isEmpty())) {
            emptyContainer.setVisibility(View.GONE);
            mailList.setVisibility(View.VISIBLE);
			adapter.setMessages(messages);
			if(getActivity() != null) {
				Message2 message = ((MailBoxActivity) getActivity()).pendingMessage;
				if(message != null) {
					adapter.messages.remove(message);
				}
			}
		} else {
			emptyContainer.setVisibility(View.VISIBLE);
			mailList.setVisibility(View.GONE);
			adapter.clearMessages();
		}
	}

	/**
	 * Makes the empty-folder image and text views in the activity visible. Any exception from the
	 * lookup, such as a missing view, is ignored.
	 */
	private void showEmptyState() {
		try {
			if (getActivity() != null) {
				getActivity().findViewById(R.id.mailbox_empty_image).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.mailbox_empty_folder).setVisibility(View.VISIBLE);
			}
		} catch (Exception ignored) {
			//ignored
		}
	}

	/**
	 * Tells the user that the original message could not be loaded, then opens the draft at
	 * pendingPosition on its own.
	 */
	private void showEmbedError() {
		UserMessageUtils.showFriendlyMessageById(
				getActivity(),
				R.string.error_getting_embed_message,
				UserMessageUtils.MessageType.INFO);
		Message2 message = (Message2) adapter.getItem(pendingPosition);
		openDraft(message);
	}

    private Callback toolbarCallback = new Callback() {
        @Override
        public void run() {
            ((MailBoxActivity)getActivity()).hideSyncBanner();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 0 && data != null) {
            int firstItem = data.getIntExtra("first_item", 0);
            ((MailBoxActivity)getActivity()).savedScrollPosition = firstItem;
        }
    }

    /**
     * The view's tag holds the adapter position. A star that is not selected gets marked, and a
     * selected one gets unmarked. Example: a selected star gives selected false and sends FLAGGED
     * false.
     */
    private final View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Integer position = (Integer) view.getTag();
            Message2 mail = (Message2) adapter.getItem(position);
            String folder = mail.getFolder().name;
            boolean selected = !view.isSelected();
			List<Long> messageUids = new ArrayList<>();
            messageUids.add(mail.uid);
            toggledPosition = position;

            if (!selected) {
                FlagUpdater flagUpdater = new FlagUpdater(unmarkStarredCallback);
                flagUpdater.setActivity(getActivity());
                flagUpdater.showProgress = true;
                flagUpdater.updateFlags(emailAccount, folder, messageUids, Flags.Flag.FLAGGED, false);
                Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES,
                        Analytics.EmailAction.UNMARK_EMAIL_AS_HIGHLIGHT);
            } else {
                FlagUpdater flagUpdater = new FlagUpdater(markStarredCallback);
                flagUpdater.setActivity(getActivity());
                flagUpdater.showProgress = true;
                flagUpdater.updateFlags(emailAccount, folder, messageUids, Flags.Flag.FLAGGED, true);
                Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES,
                        Analytics.EmailAction.MARK_EMAIL_AS_HIGHLIGHT);
            }
        }
    };

    /**
     * When the update returns, it sets flagged on the item at toggledPosition and rebinds the
     * list; errors only show an alert.
     */
    private TaskListener markStarredCallback = new TaskListener() {
        @Override
        public final void onSuccess() {

        }

        @Override
        public final void onError(BusinessErrorResource code) {
            UserMessageUtils.showFriendlyMessageById(
                    getActivity(),
                    R.string.error_mark_message_starred,
                    UserMessageUtils.MessageType.ALERT);
        }

        @Override
        public final void onResult(Object object) {
            Message2 updatedMessage =
                    ((Message2) adapter.getItem(toggledPosition));
            updatedMessage.flagged = true;
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Same as markStarredCallback but clears flagged.
     */
    private TaskListener unmarkStarredCallback = new TaskListener() {
        @Override
        public final void onSuccess() {

        }

        @Override
        public final void onError(BusinessErrorResource code) {
            UserMessageUtils.showFriendlyMessageById(
                    getActivity(),
                    R.string.error_mark_message_unstarred,
                    UserMessageUtils.MessageType.ALERT);
        }

        @Override
        public final void onResult(Object object) {
            Message2 updatedMessage =
                    ((Message2) adapter.getItem(toggledPosition));
            updatedMessage.flagged = false;
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows the compose button only when it is GONE.
     */
    @Override
    public final void onStarted() {
        if (fab != null && fab.getVisibility() == View.GONE) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onFinished() {
        if (fab != null && fab.getVisibility() == View.VISIBLE) {
            fab.setVisibility(View.GONE);
        }
    }
}
