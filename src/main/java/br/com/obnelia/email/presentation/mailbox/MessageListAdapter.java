/*
 * Supplies message rows to a ListView from an in-memory list that setMessages replaces and clear
 * empties, and each call notifies the view. getView inflates the row layout only when no recycled
 * view is offered and keeps its child views in a ViewHolder stored as the view's tag. It then
 * binds one message: a background that depends on the read state, icons for attachments, replies
 * and the star, a display name with its initial, a letter color chosen by the account's server
 * name, the subject, the preview, the folder and the date. Star clicks go to the listener given to
 * the constructor, which can find the row through the position stored in the star's tag.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.mechanism.date.DateFormatter;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;

import java.util.ArrayList;
import java.util.List;

public final class MessageListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * setMessages points this field at a new list after clearing the old one, so any reference
	 * kept from before now sees an empty list.
	 */
	ArrayList<Message2> messages;
	private Context context;
	private View.OnClickListener clickListener;

	public MessageListAdapter(Context context, final View.OnClickListener clickListener) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		messages = new ArrayList<Message2>();
		this.context = context;
		this.clickListener = clickListener;
	}

	/**
	 * The input is copied, so later changes to the caller's list do not reach the adapter until
	 * setMessages is called again.
	 */
	public final void setMessages(final List<Message2> messages) {
		this.messages.clear();
		this.messages = new ArrayList<Message2>(messages);
		this.notifyDataSetChanged();
	}

	private ArrayList<Message2> getMessages() {
		return this.messages;
	}

	public final void clear() {
		messages.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return messages.size();
	}

	@Override
	public final Object getItem(final int position) {
		return messages.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		// The id is the row position, not the message id, so a message gets a new id whenever its
		// position in the list changes.
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		// A recycled view keeps whatever the previous row set on it, so each field bound below is
		// set again for every row.
		if (view == null) {
	        view = inflater.inflate(R.layout.item_message, null);

			holder = new ViewHolder();
			holder.attachIcon = (ImageView) view.findViewById(R.id.message_attach_icon);
			holder.replyIcon = (ImageView) view.findViewById(R.id.message_replay_icon);
			holder.starIcon = (ImageView) view.findViewById(R.id.message_star_icon);
			holder.loadingBar = (ProgressBar) view.findViewById(R.id.message_loading);
			holder.senderLetter = (CustomTextView) view.findViewById(R.id.message_sender_first_letter);
			holder.subject = (CustomTextView) view.findViewById(R.id.message_subject);
			holder.senderName = (CustomTextView) view.findViewById(R.id.message_sender_name);
			holder.body = (TextView) view.findViewById(R.id.message_body);
			holder.folder = (TextView) view.findViewById(R.id.message_folder);
			holder.date = (TextView) view.findViewById(R.id.message_date);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Message2 message = messages.get(position);

        Drawable readBackground = context.getResources().getDrawable(R.color.message_read_background);
        Drawable unreadBackground = context.getResources().getDrawable(R.color.message_unread_background);
        Drawable selectedBackground = context.getResources().getDrawable(R.color.message_selected_background);

        // A StateListDrawable uses the first entry whose states match. WILD_CARD matches any
        // state, so it must be added last as the fallback. Selected, pressed and checked rows show
        // the selected color, and all other rows show the read or unread color.
        StateListDrawable stateDrawable = new StateListDrawable();
        if (message.read) {
        	stateDrawable.addState(new int[] { android.R.attr.state_selected }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_checked }, selectedBackground);
        	stateDrawable.addState(StateSet.WILD_CARD, readBackground);
        } else {
        	stateDrawable.addState(new int[] { android.R.attr.state_selected }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_checked }, selectedBackground);
        	stateDrawable.addState(StateSet.WILD_CARD, unreadBackground);
        }

        // setBackground exists only from API 16 (Jelly Bean), so older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	view.setBackground(stateDrawable);
        } else {
        	view.setBackgroundDrawable(stateDrawable);
        }

		// Font
		holder.subject.setTypeface(!message.read);

		// Indicators
		holder.attachIcon.setVisibility(message.hasAttachments ? View.VISIBLE : View.INVISIBLE);
		// The reply icon is removed from the layout with GONE, while the attachment icon uses
		// INVISIBLE and keeps its space. The image follows the flags: both set gives
		// reply-forward, only answered gives reply, and only forwarded gives forward. When neither
		// flag is set, the icon is hidden and its image is not changed.
		holder.replyIcon.setVisibility(message.answered || message.forwarded ? View.VISIBLE : View.GONE);
		if (message.answered && message.forwarded) {
			holder.replyIcon.setImageResource(R.drawable.ic_item_reply_foward);
		} else if (message.answered && !message.forwarded) {
			holder.replyIcon.setImageResource(R.drawable.ic_item_reply);
		} else if (!message.answered && message.forwarded) {
			holder.replyIcon.setImageResource(R.drawable.ic_item_forward);
		}
		
		holder.starIcon.setSelected(message.flagged);
		// The position is stored so that the single shared click listener can tell which row's
		// star was tapped.
		holder.starIcon.setTag(position);
		holder.starIcon.setOnClickListener(clickListener);

		String name = message.sender;
		// In this folder the name is taken from the first of recipient, cc and bcc that is
		// non-empty; otherwise sender is kept.
		if (message.getFolder().type.equals(FolderType.SENT.code)) {
			if (message.recipient != null && message.recipient.length() > 0) {
				name = message.recipient;
			} else if (message.cc != null && message.cc.length() > 0) {
				name = message.cc;
			} else if (message.bcc != null && message.bcc.length() > 0) {
				name = message.bcc;
			}
		}

        // Only ASCII letters and digits are kept, so "(joão)" gives "joo" and the letter "J"; a
        // name with none of them gets an empty letter.
        String cleanedName = name.replaceAll("[^a-zA-Z0-9]", "");
		if (cleanedName.length() > 0) {
			// For example, the cleaned name "maria22" gives the letter "M".
			Character senderFirstLetter = cleanedName.substring(0, 1).toUpperCase().charAt(0);
            holder.senderLetter.setText(senderFirstLetter.toString());
		} else {
			holder.senderLetter.setText("");
		}
		// The full name is shown here, not the cleaned form used for the letter.
		holder.senderName.setText(name);

		setLetterBackground(holder.senderLetter, message);

		// Fields
		holder.subject.setText(message.subject);
		String text = message.preview;
        // A null or empty preview is shown as "...".
        holder.body.setText(text == null || text.isEmpty() ? "..." : text);
        holder.folder.setText(message.getFolder().name);
        holder.folder.setVisibility(View.VISIBLE);
        holder.loadingBar.setVisibility(View.GONE);
        if (message.date != null) {
        	String date = DateFormatter.formatMessageDate(message.date);
            holder.date.setText(date);
        }
		return view;
	}

	/**
	 * Colors the initial's background by comparing the account configuration's serverName with the
	 * MailProvider names, and uses the "other" color when none of them matches. If the folder, the
	 * user or the serverName is null, it returns without setting a color, so the view keeps its
	 * previous background.
	 */
	private void setLetterBackground(CustomTextView textView, Message2 message) {
		Folder2 folder = message.getFolder();
		if (folder == null) {
			return;
		}
		User user = folder.getUser();
		if (user == null) {
			return;
		}
		String provider = user.getConfig().serverName;
		if (provider == null) {
			return;
		}
		if (provider.equals(MailProvider.BOL.toString())) {
			textView.setBackgroundColor(context.getResources().getColor(R.color.message_item_letter_bol));
		} else if (provider.equals(MailProvider.UOL.toString())) {
			textView.setBackgroundColor(context.getResources().getColor(R.color.message_item_letter_uol));
		} else if (provider.equals(MailProvider.UOLHOST.toString())) {
			textView.setBackgroundColor(context.getResources().getColor(R.color.message_item_letter_host));
		} else {
			textView.setBackgroundColor(context.getResources().getColor(R.color.message_item_letter_other));
		}
	}

	private static String getDisplayName(Message2 message) {
		String name = message.sender;
		if (message.getFolder().type.equals(FolderType.SENT.code)) {
			if (message.recipient != null && message.recipient.length() > 0) {
				name = message.recipient;
			} else if (message.cc != null && message.cc.length() > 0) {
				name = message.cc;
			} else if (message.bcc != null && message.bcc.length() > 0) {
				name = message.bcc;
			}
		}
		return name;
	}

	/**
	 * Builds the same read, unread and selected state background as getView and applies it with
	 * the same API-level check.
	 */
	private void setRowBackground(Message2 message, View view) {
        Drawable readBackground = context.getResources().getDrawable(R.color.message_read_background);
        Drawable unreadBackground = context.getResources().getDrawable(R.color.message_unread_background);
        Drawable selectedBackground = context.getResources().getDrawable(R.color.message_selected_background);

        StateListDrawable stateDrawable = new StateListDrawable();
        if (message.read) {
        	stateDrawable.addState(new int[] { android.R.attr.state_selected }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_checked }, selectedBackground);
        	stateDrawable.addState(StateSet.WILD_CARD, readBackground);
        } else {
        	stateDrawable.addState(new int[] { android.R.attr.state_selected }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedBackground);
        	stateDrawable.addState(new int[] { android.R.attr.state_checked }, selectedBackground);
        	stateDrawable.addState(StateSet.WILD_CARD, unreadBackground);
        }
		

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	view.setBackground(stateDrawable);
        } else {
        	view.setBackgroundDrawable(stateDrawable);
        }
	}

	/**
	 * Holds the child views found once when a row is inflated, so a reused row does not need to
	 * call findViewById again.
	 */
	private static final class ViewHolder {
		public ProgressBar loadingBar;
		public ImageView attachIcon, replyIcon, starIcon;
		public CustomTextView senderLetter, subject, senderName;
		public TextView body, folder, date;
	}
}
