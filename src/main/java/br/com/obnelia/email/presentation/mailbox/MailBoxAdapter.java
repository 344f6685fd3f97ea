/*
 * Feeds a RecyclerView with message rows and loading-footer rows, picking the row kind by whether
 * the item at a position is a LoadingItem. onCreateViewHolder inflates a layout and caches its
 * child views in a MessageViewHolder. onBindViewHolder fills those views from the messages list,
 * using getSenderName, applyDomainColor and updateBackground so the letter badge and the row
 * background reflect the shared selectedMessages list. Selection changes arrive through
 * toggleSelection, which reads the message and row back from tags set during binding. It then
 * drives the action mode of the owning activity, which is held only by weak reference. Most list
 * mutations end with a notify call so the RecyclerView rebinds the affected rows.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.async.ProgressCallback;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.mechanism.date.DateFormatter;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.SendState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter for the mailbox message list.
 */
public class MailBoxAdapter extends RecyclerView.Adapter {

    /**
     * Static, so every adapter instance shares the same monitor; the selection methods synchronize
     * on it around their use of selectedMessages.
     */
    static final Object lock = new Object();
    private static final String TAG = MailBoxAdapter.class.getSimpleName();
    /**
     * Receives onStarted or onFinished from setSelectionMode; while it is null, selection changes
     * notify no one.
     */
    ProgressCallback listener;
    /**
     * Membership is tested with contains, so it relies on Message2 equality; a selected row shows
     * an empty letter badge and the plain selected background.
     */
    ArrayList<Message2> selectedMessages = new ArrayList<>();
    /**
     * When true, message rows show folderView, filled with the name of the folder's user.
     */
    public boolean showFolder = false;

    /**
     * Works together with selectedPosition to decide which row updateBackground draws as
     * highlighted; disableHighlight turns it off for good.
     */
    boolean highlightEnabled = true;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedPosition moves the highlight
     * or it is disabled.
     */
    private int selectedPosition = 0;

    /**
     * The backing list for every row, and it may hold LoadingItem entries that render as footer
     * rows.
     */
    ArrayList<Message2> messages = new ArrayList<>();
    /**
     * Holds positions whose body should fade in on their next bind; binding removes each entry
     * after starting the animation, so one markAnimated call yields one fade.
     */
    Set<Integer> animatedPositions;

    /**
     * Held weakly so the adapter doesn't keep the activity alive; when it is null (no-arg
     * constructor), the inner item layout is used and all action-mode and menu calls are skipped.
     */
    final WeakReference<MailBoxActivity> activityRef;

    /**
     * Set on every visible star; binding tags each star with its row position so this shared
     * listener can tell which row was tapped.
     */
    private final View.OnClickListener clickListener;

    /**
     * Ordinals serve as RecyclerView view-type ints, and both getItemViewType and
     * onCreateViewHolder convert through ViewType.values(), so the two sides stay consistent.
     */
    private enum ViewType {
        MESSAGE, LOADING
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // This cast holds for both row kinds, since onCreateViewHolder builds a MessageViewHolder
        // for each.
        MessageViewHolder messageHolder = (MessageViewHolder) holder;
        // Turns the ordinal from getItemViewType back into the enum so the switch can branch on
        // it.
        final ViewType viewType = ViewType.values()[getItemViewType(position)];
        switch (viewType) {
            case LOADING: {
                // A loading holder has only progressBar set, so this branch must touch nothing
                // else.
                messageHolder.progressBar.setVisibility(View.VISIBLE);
                break;
            }
            case MESSAGE: {
                if (showFolder)
                    messageHolder.folderView.setVisibility(View.VISIBLE);
                else
                    messageHolder.folderView.setVisibility(View.GONE);

                // The position doubles as the index into messages, which matches getItemCount.
                final Message2 message = messages.get(position);

                // Passes the position so updateBackground can compare it with selectedPosition.
                updateBackground(message, messageHolder.itemView, position);
                messageHolder.subjectView.setTypeface(!message.read);
                // The icon visibility follows message.hasAttachments, shown when true and kept in
                // layout space when false.
                messageHolder.attachIcon.setVisibility(message.hasAttachments ? View.VISIBLE : View.INVISIBLE);
                // GONE unless the message is answered or forwarded; the branches below then pick
                // one of three icons for the three flag combinations.
                messageHolder.replyIcon.setVisibility(!message.answered && !message.forwarded ? View.GONE : View.VISIBLE);

                if (message.answered && message.forwarded) {
                    messageHolder.replyIcon.setImageResource(R.drawable.ic_item_reply_foward);
                } else if (message.answered && !message.forwarded) {
                    messageHolder.replyIcon.setImageResource(R.drawable.ic_item_reply);
                } else if (!message.answered && message.forwarded) {
                    messageHolder.replyIcon.setImageResource(R.drawable.ic_item_forward);
                }

                Folder2 folder = message.getFolder();
                if (folder != null && folder.type != null) {
                    // The star is hidden for drafts, the outbox, and when isEmailActive is
                    // false; only the remaining case gets a click listener.
                    if (folder.type.equals(FolderType.DRAFT.code) || folder.type.equals(FolderType.OUTBOX.code) || !AccountStore.isEmailActive(message)) {
                        messageHolder.starIcon.setVisibility(View.INVISIBLE);
                    } else {
                        messageHolder.starIcon.setVisibility(View.VISIBLE);
                        messageHolder.starIcon.setSelected(message.flagged);
                        // The position tag is how the shared clickListener finds the tapped row's
                        // message.
                        messageHolder.starIcon.setTag(position);
                        messageHolder.starIcon.setOnClickListener(clickListener);
                    }

                    // Spins only for outbox messages whose sendState equals the SENDING code;
                    // message.sendState must be non-null here or equals throws.
                    if (folder.type.equals(FolderType.OUTBOX.code) && message.sendState.equals(SendState.SENDING.code)) {
                        messageHolder.progressBar.setVisibility(View.VISIBLE);
                        messageHolder.progressBar.setIndeterminate(true);
                    } else {
                        messageHolder.progressBar.setVisibility(View.GONE);
                    }

                    if (showFolder && folder.getUser() != null) {
                        messageHolder.folderView.setText(folder.getUser().name);
                    }
                }

                messageHolder.subjectView.setText(message.subject);

                // preview is what fills the body line; null or empty falls back to "..." so the
                // row never shows blank.
                String bodySnipset = message.preview;
                if (bodySnipset == null || bodySnipset.isEmpty()) {
                    bodySnipset = "...";
                }
                messageHolder.bodyView.setText(bodySnipset);

                // toggleSelection reads these two tags back: the message under one key and the row
                // view under the other, so a tap on the badge can redraw that row.
                messageHolder.letterView.setTag(R.id.message_sender_first_letter, message);
                messageHolder.letterView.setTag(R.id.right_info_panel, messageHolder.itemView);

                // Runs before the letter text is set; for a selected message it replaces the
                // colour with the selected drawable.
                applyDomainColor(messageHolder.letterView, message);

                if (message.date != null) {
                    String dateString = DateFormatter.formatMessageDate(message.date);
                    messageHolder.dateView.setText(dateString);
                }

                // For sent, outbox and draft folders this gives a recipient name instead of the
                // sender (see getSenderName).
                String senderName = getSenderName(message, messageHolder.senderView.getContext());
                // Non-alphanumerics are stripped before taking the initial, so "(Ana) Silva" gives
                // "A"; a name with no such character shows no letter, only the sender name.
                String senderLetter = senderName.replaceAll("[^a-zA-Z0-9]", "");
                if (senderLetter.length() > 0) {
                    senderLetter = senderLetter.substring(0, 1).toUpperCase();

                    // A selected row shows an empty badge, leaving only the selected drawable that
                    // applyDomainColor applied.
                    messageHolder.letterView.setText(selectedMessages.contains(message) ? "" : senderLetter);
                } else {
                    messageHolder.letterView.setText("");
                }
                messageHolder.senderView.setText(senderName);

                // Set.remove receives the boxed position, so it drops that entry rather than
                // acting as an index.
                if (animatedPositions.contains(position)) {
                    Context context = EmailApplication.getInstance().getApplicationContext();
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.view_fadein);
                    messageHolder.bodyView.startAnimation(animation);
                    animatedPositions.remove(position);
                }
                break;
            }
        }
    }


    /**
     * Inflates the layout for the view type and caches its child views in the holder, so binding
     * needs no lookups. With an activity, item_message is inflated against the parent without
     * attaching. Without one, item_message_inner is inflated with no parent, so its root layout
     * params don't come from the RecyclerView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ViewType type = ViewType.values()[viewType];
        MessageViewHolder holder;
        switch (type) {
            case LOADING: {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_component_listview_loadmore_footer, parent, false);
                // Only progressBar is looked up for a footer; the holder's other fields stay null.
                holder = new MessageViewHolder(view);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.load_more_progressBar);
                break;
            }
            case MESSAGE: {
                View v;
                if(activityRef != null) {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_inner, null);
                }
                holder = new MessageViewHolder(v);

                holder.attachIcon = (ImageView) v.findViewById(R.id.message_attach_icon);
                holder.replyIcon = (ImageView) v.findViewById(R.id.message_replay_icon);
                holder.starIcon = (ImageView) v.findViewById(R.id.message_star_icon);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.message_loading);

                holder.letterView = (CustomTextView) v.findViewById(R.id.message_sender_first_letter);
                holder.subjectView = (CustomTextView) v.findViewById(R.id.message_subject);
                holder.senderView = (CustomTextView) v.findViewById(R.id.message_sender_name);
                holder.bodyView = (TextView) v.findViewById(R.id.message_body);
                holder.folderView = (TextView) v.findViewById(R.id.message_folder);
                holder.dateView = (TextView) v.findViewById(R.id.message_date);
                break;
            }
            default: {
                // Only reached if ViewType gains a constant that this switch does not handle.
                throw new RuntimeException("Invalid view type " + type);
            }
        }
        return holder;
    }

    /**
     * With no activity and no listener, rows use the inner layout, stars get a null click
     * listener, and selection never opens an action mode.
     */
    public MailBoxAdapter() {
        super();
        this.selectedMessages = new ArrayList<>();
        this.animatedPositions = new HashSet<>();
        this.activityRef = null;
        this.clickListener = null;
    }


    /**
     * The activity is used for action mode and menu refreshes, and clickListener is attached to
     * every visible star.
     */
    public MailBoxAdapter(MailBoxActivity activity, View.OnClickListener clickListener ) {
        super();
        this.selectedMessages = new ArrayList<>();
        this.animatedPositions = new HashSet<>();
        this.activityRef = new WeakReference(activity);
        this.clickListener = clickListener;
    }

    private void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    private void setShowFolder(boolean value) {
        this.showFolder = value;
    }

    /**
     * The incoming items are copied into the adapter's own list, so later changes to the caller's
     * list don't alter the rows; every row is then rebound.
     */
    public final void setMessages(final List<Message2> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        this.notifyDataSetChanged();
    }

    /**
     * Matches on the numeric id value rather than equals, and copies only digest and preview onto
     * each entry with that id. No notify is sent, so the rows change on their next bind.
     */
    private void updateMessage(Message2 message) {
        for (Message2 m : this.messages) {
            if (m.id.longValue() == message.id.longValue()) {
                m.digest = message.digest;
                m.preview = message.preview;
            }
        }
    }

    /**
     * Appends only messages not already present, keeping the existing order; a message repeated
     * inside the argument is added once, because the first copy is already in the list when the
     * second is checked.
     */
    public final void addMessages(final List<Message2> messages) {
        if (this.messages == null) {
            setMessages(messages);
        } else {
            for (Message2 msg : messages) {
                // see if we are displaying it already
                if (!this.messages.contains(msg)) {
                    this.messages.add(msg);
                }
            }
            notifyDataSetChanged();
        }
    }

    private ArrayList<Message2> getMessages() {
        return messages;
    }

    public final void clearMessages() {
        this.messages.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Unlike clearSelectedMessages, this also rebinds every row, so badges and backgrounds lose
     * their selected look.
     */
    public final void clearSelection() {
        clearSelectedMessages();
        notifyDataSetChanged();
    }

    /**
     * Sends no notify; a caller that needs the rows redrawn must trigger a rebind.
     */
    public final void clearSelectedMessages() {
        synchronized (lock) {
            this.selectedMessages.clear();
        }
    }

    /**
     * Positions at or past the end are ignored, and notifyItemRemoved lets RecyclerView animate
     * just that row.
     */
    public final void removeMessage(final int position) {
        if (position < this.messages.size()) {
            this.messages.remove(position);
            this.notifyItemRemoved(position);
        }
    }


    /**
     * Removes the first element equal to the message, then rebinds every row.
     */
    private void removeMessage(final Message2 message) {
        if (message != null) {
            this.messages.remove(message);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Sends no notify, so the footer row stays on screen until some later notify.
     */
    public final void removeLoadingItem(final LoadingItem loadingItem) {
        messages.remove(loadingItem);
    }

    /**
     * Skipped when the message is already present or the position is beyond the end; a position
     * equal to the size appends.
     */
    public final void insertMessage(final Message2 message, final int position) {
        if (!messages.contains(message) && position <= messages.size()) {
            this.messages.add(position, message);
            this.notifyItemInserted(position);
        }
    }

    /**
     * Replaces the whole selection with one message; with bindHolder false, the on-screen rows
     * keep their old look until a later notify.
     */
    public final void selectMessage(Message2 message, final boolean bindHolder) {
        synchronized (lock) {
            this.selectedMessages.clear();
            this.selectedMessages.add(message);
            if (bindHolder) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * With a non-empty list and a live activity, starts action mode titled with the count, for
     * example "3" for three messages; an empty list only clears the selection and rebinds.
     */
    public final void setSelectedMessages(List<Message2> messages) {
        synchronized (lock) {
            this.selectedMessages.clear();
            this.selectedMessages.addAll(messages);
            if (!selectedMessages.isEmpty() && activityRef != null && activityRef.get() != null) {
                activityRef.get().startActionMode().setTitle(selectedMessages.size() + "");
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list rather than a copy; the lock covers only the read of the reference.
     */
    public final List<Message2> getSelectedMessages() {
        synchronized (lock) {
            return selectedMessages;
        }
    }

    /**
     * An empty list or an out-of-range position yields null, which getItemViewType treats as a
     * message row.
     */
    public final Object getItem(final int position) {
        return messages != null && !messages.isEmpty() && position >= 0 && position < messages.size() ?
                messages.get(position) : null;
    }

    /**
     * Ids are positions, so an item's id changes whenever rows are inserted or removed before it.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }


    /**
     * Builds the same holders as onCreateViewHolder for a given view-type int.
     */
    private MessageViewHolder createHolder(final ViewGroup parent, final int viewType) {
        final ViewType type = ViewType.values()[viewType];
        MessageViewHolder holder;
        switch (type) {
            case LOADING: {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_component_listview_loadmore_footer, parent, false);
                holder = new MessageViewHolder(view);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.load_more_progressBar);
                break;
            }
            case MESSAGE: {
                View v;
                if (activityRef != null) {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_inner, null);
                }
                holder = new MessageViewHolder(v);

                holder.attachIcon = (ImageView) v.findViewById(R.id.message_attach_icon);
                holder.replyIcon = (ImageView) v.findViewById(R.id.message_replay_icon);
                holder.starIcon = (ImageView) v.findViewById(R.id.message_star_icon);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.message_loading);

                holder.letterView = (CustomTextView) v.findViewById(R.id.message_sender_first_letter);
                holder.subjectView = (CustomTextView) v.findViewById(R.id.message_subject);
                holder.senderView = (CustomTextView) v.findViewById(R.id.message_sender_name);
                holder.bodyView = (TextView) v.findViewById(R.id.message_body);
                holder.folderView = (TextView) v.findViewById(R.id.message_folder);
                holder.dateView = (TextView) v.findViewById(R.id.message_date);
                break;
            }
            default: {
                throw new RuntimeException("Invalid view type " + type);
            }
        }
        return holder;
    }


    /**
     * Binds a row the same way onBindViewHolder does, except that the sender text and letter are
     * set only when the sender name contains a letter or digit.
     */
    private void bindMessageHolder(final MessageViewHolder messageHolder, final int position) {
        final ViewType viewType = ViewType.values()[getItemViewType(position)];
        switch (viewType) {
            case LOADING: {
                messageHolder.progressBar.setVisibility(View.VISIBLE);
                break;
            }
            case MESSAGE: {
                if (showFolder)
                    messageHolder.folderView.setVisibility(View.VISIBLE);
                else
                    messageHolder.folderView.setVisibility(View.GONE);

                final Message2 message = messages.get(position);

                updateBackground(message, messageHolder.itemView, position);
                messageHolder.subjectView.setTypeface(!message.read);
                messageHolder.attachIcon.setVisibility(message.hasAttachments ? View.VISIBLE : View.INVISIBLE);
                messageHolder.replyIcon.setVisibility(!message.answered && !message.forwarded ? View.GONE : View.VISIBLE);

                if (message.answered && message.forwarded) {
                    messageHolder.replyIcon.setImageResource(R.drawable.ic_item_reply_foward);
                } else if (message.answered && !message.forwarded) {
                    messageHolder.replyIcon.setImageResource(R.drawable.ic_item_reply);
                } else if (!message.answered && message.forwarded) {
                    messageHolder.replyIcon.setImageResource(R.drawable.ic_item_forward);
                }

                Folder2 folder = message.getFolder();
                if (folder != null && folder.type != null) {
                    if (folder.type.equals(FolderType.DRAFT.code) || folder.type.equals(FolderType.OUTBOX.code) || !AccountStore.isEmailActive(message)) {
                        messageHolder.starIcon.setVisibility(View.INVISIBLE);
                    } else {
                        messageHolder.starIcon.setVisibility(View.VISIBLE);
                        messageHolder.starIcon.setSelected(message.flagged);
                        messageHolder.starIcon.setTag(position);
                        messageHolder.starIcon.setOnClickListener(clickListener);
                    }

                    if (folder.type.equals(FolderType.OUTBOX.code) && message.sendState.equals(SendState.SENDING.code)) {
                        messageHolder.progressBar.setVisibility(View.VISIBLE);
                        messageHolder.progressBar.setIndeterminate(true);
                    } else {
                        messageHolder.progressBar.setVisibility(View.GONE);
                    }

                    if (showFolder) {
                        messageHolder.folderView.setText(folder.getUser().name);
                    }
                }

                messageHolder.subjectView.setText(message.subject);

                String bodySnipset = message.preview;
                if (bodySnipset == null || bodySnipset.isEmpty()) {
                    bodySnipset = "...";
                }
                messageHolder.bodyView.setText(bodySnipset);

                messageHolder.letterView.setTag(R.id.message_sender_first_letter, message);
                messageHolder.letterView.setTag(R.id.right_info_panel, messageHolder.itemView);

                applyDomainColor(messageHolder.letterView, message);

                if (message.date != null) {
                    String dateString = DateFormatter.formatMessageDate(message.date);
                    messageHolder.dateView.setText(dateString);
                }

                String senderName = getSenderName(message, messageHolder.senderView.getContext());
                String senderLetter = senderName.replaceAll("[^a-zA-Z0-9]", "");
                if (senderLetter.length() > 0) {
                    senderLetter = senderLetter.substring(0, 1).toUpperCase();

                    messageHolder.letterView.setText(selectedMessages.contains(message) ? "" : senderLetter);
                    messageHolder.senderView.setText(senderName);
                }

                if (animatedPositions.contains(position)) {
                    Context context = EmailApplication.getInstance().getApplicationContext();
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.view_fadein);
                    messageHolder.bodyView.startAnimation(animation);
                    animatedPositions.remove(position);
                }
                break;
            }
        }
    }


    /**
     * Caches a row's child views; a message holder fills every field, while a loading holder fills
     * only progressBar.
     */
    public final class MessageViewHolder extends RecyclerView.ViewHolder {

        public CustomTextView senderView;
        public CustomTextView subjectView;
        public CustomTextView letterView;
        public TextView bodyView;
        public TextView folderView;
        public TextView dateView;

        public ImageView attachIcon;
        public ImageView replyIcon;
        public ImageView starIcon;
        public ProgressBar progressBar;


        public MessageViewHolder(View v) {
            super(v);
        }
    }


    /**
     * Reads the message and row view from the tags set during binding, so it works only on a
     * letterView that has been bound. Under the lock it toggles membership, updates the action
     * mode title and animates the badge. Selecting clears the letter and deselecting restores it.
     * Afterwards it redraws the row background and asks the activity to refresh its menu icons.
     */
    public final void toggleSelection(final CustomTextView view) {
        Message2 message = (Message2) view.getTag(R.id.message_sender_first_letter);
        View rightInfoPanel = (View) view.getTag(R.id.right_info_panel);

        // The initial is derived exactly as in binding, so the badge shows the same letter after
        // deselection.
        String senderName = getSenderName(message, view.getContext());
        String senderLetter = senderName.replaceAll("[^a-zA-Z0-9]", "");
        if (senderLetter.length() > 0) {
            senderLetter = senderLetter.substring(0, 1).toUpperCase();
        } else {
            senderLetter = "";
        }


        synchronized (lock) {
            if (selectedMessages.contains(message)) {
                this.selectedMessages.remove(message);
                updateActionModeTitle();
                animateLetter(view, false, senderLetter, message);
            } else {
                this.selectedMessages.add(message);
                // Called only when a message is added; an emptied selection ends action mode
                // through updateActionModeTitle instead.
                setSelectionMode(true);
                updateActionModeTitle();
                animateLetter(view, true, senderLetter, message);
            }
        }

        // Passes 0 as the position, so when selectedPosition is 0 and highlighting is on, this row
        // gets the highlighted state list; a selected message gets the plain selected drawable
        // either way.
        updateBackground(message, rightInfoPanel, 0);

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().refreshMenuIcons();
        }
    }


    /**
     * Handles three cases: an open action mode with zero selections is finished, an open one with
     * N selections is titled N, and with none open a non-empty selection starts one titled N.
     * Without a live activity, nothing happens.
     */
    private void updateActionModeTitle() {
        synchronized (lock) {
            if (activityRef != null && activityRef.get() != null) {
                final ActionMode actionMode = activityRef.get().actionMode;
                final int size = selectedMessages.size();

                if (actionMode != null) {
                    if (size == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.setTitle(String.valueOf(size));
                    }
                } else if (!selectedMessages.isEmpty()) {
                    activityRef.get().startActionMode().setTitle(String.valueOf(size));
                }
            }
        }
    }

    /**
     * Queues the position for a one-time fade-in of the body on its next bind.
     */
    private void markAnimated(int position) {
        this.animatedPositions.add(position);
    }

    /**
     * Once called, updateBackground never builds the highlighted state list again.
     */
    private void disableHighlight() {
        this.highlightEnabled = false;
    }

    /**
     * LoadingItem instances become footers; everything else, including the null that getItem
     * returns out of range, becomes a message row.
     */
    @Override
    public int getItemViewType(final int position) {
        final ViewType viewType;
        if (getItem(position) instanceof LoadingItem) {
            viewType = ViewType.LOADING;
        } else {
            viewType = ViewType.MESSAGE;
        }
        return viewType.ordinal();
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }


    /**
     * Builds a StateListDrawable for the row. A StateListDrawable uses the first state set that
     * matches the view's current states. The empty set matches anything, so it must be added last
     * to act as the fallback.
     */
    private void updateBackground(Message2 message, View itemView, int position) {

        final Drawable read = ContextCompat.getDrawable(itemView.getContext(), R.color.message_read_background);
        final Drawable unread = ContextCompat.getDrawable(itemView.getContext(), R.color.message_unread_background);
        final Drawable selected = ContextCompat.getDrawable(itemView.getContext(), R.color.message_selected_background);

        final Drawable pressed = ContextCompat.getDrawable(itemView.getContext(), R.color.message_selected_background);

        StateListDrawable drawable = new StateListDrawable();

        // The highlighted row shows the selected colour in every state; other rows fall back to
        // the read colour when read is set and the unread colour otherwise.
        if (selectedPosition == position && highlightEnabled) {
            drawable.addState(new int[]{android.R.attr.state_selected}, selected);
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            drawable.addState(new int[]{android.R.attr.state_checked}, selected);
            drawable.addState(new int[]{}, selected);
        } else if (message.read) {
            drawable.addState(new int[]{android.R.attr.state_selected}, selected);
            drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
            drawable.addState(new int[]{android.R.attr.state_checked}, selected);
            drawable.addState(new int[]{}, read);
        } else {
            drawable.addState(new int[]{android.R.attr.state_selected}, selected);
            drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
            drawable.addState(new int[]{android.R.attr.state_checked}, selected);
            drawable.addState(new int[]{}, unread);
        }

        // selected messages get the plain selected background instead of the state list
        Drawable background = drawable;
        // Done after the state list is built, so a selected message overrides both the highlight
        // and the read or unread colours.
        synchronized (lock) {
            if (selectedMessages.contains(message)) {
                background = selected;
            }
        }

        // setBackground exists from API 16, and older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            itemView.setBackground(background);
        } else {
            itemView.setBackgroundDrawable(background);
        }
    }


    /**
     * Outside sent, outbox and draft folders the name is message.sender; sent and outbox prefer
     * recipient, then cc, then bcc, keeping sender when all are empty. With no folder or code the
     * name is message.sender.
     */
    private static String getSenderName(Message2 message, Context context) {
        String senderName = message.sender;
        if (message.getFolder() == null || message.getFolder().type == null)
            return senderName;
        if (message.getFolder().type.equals(FolderType.SENT.code) || message.getFolder().type.equals(FolderType.OUTBOX.code)) {
            if (StringUtils.isNotEmpty(message.recipient))
                senderName = message.recipient;
            else if (StringUtils.isNotEmpty(message.cc)) {
                senderName = message.cc;
            } else if (StringUtils.isNotEmpty(message.bcc)) {
                senderName = message.bcc;
            }
        } else if (message.getFolder().type.equals(FolderType.DRAFT.code)) {
            // A draft shows only its recipient, or the R.string placeholder when that is empty,
            // and never its sender.
            senderName = message.recipient;
            if (StringUtils.isEmpty(senderName))
                senderName = context.getResources().getString(R.string.empty_sender_to);
        }
        return senderName;
    }


    /**
     * Colours the letter badge by comparing the folder owner's configured server name with
     * MailProvider constant strings. An unmatched name gets the other colour, and a null name
     * leaves the background as it was. A missing folder or user returns early, skipping the
     * selection check below. A selected message then gets the ic_item_selected drawable in place
     * of the colour.
     */
    private void applyDomainColor(CustomTextView view, Message2 message) {

        Folder2 folder = message.getFolder();
        if (folder == null)
            return;
        User user = folder.getUser();
        if (user == null)
            return;

        String domain = user.getConfig().serverName;
        if (domain != null) {
            if (domain.equals(MailProvider.BOL.toString())) {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.message_item_letter_bol));
            } else if (domain.equals(MailProvider.UOL.toString())) {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.message_item_letter_uol));
            } else if (domain.equals(MailProvider.UOLHOST.toString())) {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.message_item_letter_host));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.message_item_letter_other));
            }
        }
        synchronized (lock) {
            if (selectedMessages.contains(message)) {
                view.setBackgroundResource(R.drawable.ic_item_selected);
            }
        }
    }


    // animate the senderLetter on item click
    private void animateLetter(final CustomTextView letterView, final boolean delay, final String senderLetter, Message2 message) {
        // Scales the width from 1 to 0 about the horizontal centre over 150 ms, then plays once in
        // reverse, so the badge narrows and widens back over 300 ms in total.
        ScaleAnimation anim = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, 0, 0f);
        anim.setDuration(150);
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        letterView.startAnimation(anim);

        // The text is swapped as the animation starts, so it is already changed when the badge
        // widens again; delay is true when selecting, which clears the letter.
        letterView.setText(delay ? "" : senderLetter);

        // Reapplied so the badge switches between the domain colour and the selected drawable to
        // match the new selection.
        applyDomainColor(letterView, message);
    }


    /**
     * Calls onStarted for true and onFinished for false, and does nothing while listener is null.
     */
    public final void setSelectionMode(boolean selectionMode) {
        if (listener != null) {
            if (selectionMode) {
                listener.onStarted();
            } else {
                listener.onFinished();
            }
        }
    }

    /**
     * Rebinds every row only when the position actually changes, so repeating the same value costs
     * nothing.
     */
    public final void setSelectedPosition(final int position) {
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    private int getSelectedPosition() {
        return selectedPosition;
    }

}
