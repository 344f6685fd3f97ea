/*
 * Shows one email: the header comes from the Message2 passed in the arguments, and the body and
 * attachment list appear once MessageDetailLoader returns a MailboxBundle. bindMessage does all
 * the rendering. It runs once without content at creation, again with the loaded attachments, and
 * again for each inline attachment that finishes downloading; each run swaps that attachment's cid
 * reference for embedded data. Tapping a regular attachment starts an AttachmentDownloader, a
 * broadcast receiver drives its progress bar, and downloadCallback resets the rows and opens the
 * file. Starring goes through FlagUpdater, and on success the message, the icon and the shared
 * MailboxState list are updated.
 */
package br.com.obnelia.email.presentation.mailbox.email;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.AttachmentManager;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.transfer.MailboxBundle;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.async.AttachmentDownloader;
import br.com.obnelia.email.async.FlagUpdater;
import br.com.obnelia.email.async.MessageDetailLoader;
import br.com.obnelia.email.storage.AttachmentCache;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.components.CustomWebView;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.date.DateFormatter;
import br.com.obnelia.email.mechanism.imap.HtmlConverter;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.mechanism.storage.StorageUtils;
import br.com.obnelia.email.presentation.dialogs.ConfirmationDialog;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.presentation.mailbox.MailBoxListener;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.entity.User;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides showing the message, it takes MailBoxListener actions, where onAction fetches the
 * message again.
 */
public class MessageFragment extends Fragment implements MailBoxListener{

	private static final String TAG = MessageFragment.class.getSimpleName();

	/**
	 * Argument keys written by newInstance and read back in onCreateView; both sides must use the
	 * same key.
	 */
	private static final String MESSAGE_KEY = "key_message";
	private static final String EMAIL_ACCOUNT_KEY = "key_email_account";
	private static final String FOLDER_NAME_KEY = "key_folder_name";

	/**
	 * Starts as the copy from the arguments and is replaced by the loaded message in
	 * messageCallback.onResult; the star callbacks write its flagged field.
	 */
	Message2 message;
	private String accountEmail;
	private String folderName;

	LinearLayout progressContainer;

    private CustomTextView subjectView;
    private CustomTextView folderNameView;
    private CustomTextView accountLabel;
    private CustomTextView senderLetterView;
    private CustomTextView sendersNamesView;
    private CustomTextView senderLabel;
    private ImageView separator1;
    private CustomTextView toNamesView;
    private CustomTextView ccNamesView;
    private CustomTextView ccLabel;
    private ImageView separator3;
    private ImageView separator4;
    private CustomTextView bccNamesView;
    private CustomTextView bccLabel;
    private CustomTextView dateView;
    private ImageView attachIcon;
    private ImageView starIcon;
    private CustomWebView contentWebView;
    private LinearLayout attachmentContainer;
    private DialogManager dialogHelper;
    /**
     * True from an accepted attachment tap until resetAttachmentProgress; while true, a tap on any
     * attachment cancels instead of starting a second download.
     */
    private boolean downloadingAttachment = false;
    /**
     * Activity.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this flag makes unregisterProgressReceiver safe to call from several paths.
     */
    private boolean progressReceiverRegistered = false;

	/**
	 * Set while the message fetch or an inline attachment download is pending, and cleared when
	 * they finish.
	 */
	boolean loading = false;

	/**
	 * Maps attachmentId to its inflated row, for non-inline attachments only; the progress
	 * receiver and resetAttachmentProgress find rows through it.
	 */
	private HashMap<String, View> attachmentViews = new HashMap<String, View>();

	private View.OnClickListener starClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            final List<Long> messageUids = new ArrayList<Long>();
            messageUids.add(message.uid);

            // The icon's selected state mirrors message.flagged, so a selected icon yields hasFlag
            // false and sends an unflag request. The icon itself only changes in the callback once
            // the update succeeds.
            boolean hasFlag = !v.isSelected();
            if(!hasFlag){
                final FlagUpdater updater = new FlagUpdater(unstarCallback);
                updater.setActivity(getActivity());
                updater.showProgress = true;
                updater.updateFlags(accountEmail, folderName, messageUids, Flags.Flag.FLAGGED, false);
                Analytics.trackEvent(Analytics.MessageEvent.READ_MESSAGE, Analytics.EmailAction.UNMARK_EMAIL_AS_HIGHLIGHT);
            } else {
                final FlagUpdater updater = new FlagUpdater(starCallback);
                updater.setActivity(getActivity());
                updater.showProgress = true;
                updater.updateFlags(accountEmail, folderName, messageUids, Flags.Flag.FLAGGED, true);
                Analytics.trackEvent(Analytics.MessageEvent.READ_MESSAGE, Analytics.EmailAction.MARK_EMAIL_AS_HIGHLIGHT);
            }
		}
	};
    /**
     * On success it sets the flag on the message, the icon and the shared list; on failure it
     * leaves all three unchanged and shows an alert.
     */
    private TaskListener starCallback = new TaskListener(){
        @Override
        public void onSuccess() {
        }
        @Override
        public void onResult(Object result) {
            message.flagged = true;
            starIcon.setSelected(true);
            updateStarred(true);
        }

        @Override
        public void onError(BusinessErrorResource error) {
           UserMessageUtils.showFriendlyMessageById(getActivity(), R.string.error_mark_message_starred, UserMessageUtils.MessageType.ALERT);
        }
    };
    private TaskListener unstarCallback = new TaskListener(){
        @Override
        public void onSuccess() {
        }
        @Override
        public void onResult(Object result) {
            message.flagged = false;
            starIcon.setSelected(false);
            updateStarred(false);
        }

        @Override
        public void onError(BusinessErrorResource error) {
            UserMessageUtils.showFriendlyMessageById(getActivity(), R.string.error_mark_message_unstarred, UserMessageUtils.MessageType.ALERT);
        }
    };
    // Consumes long clicks without any action
    private View.OnLongClickListener consumeLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    };
	MessageDetailLoader messageLoader;

    /**
     * Packs the message, the account and the folder into the arguments so they are restored when
     * the system recreates the fragment; the message must be Serializable.
     */
    public static MessageFragment newInstance(Message2 message, String accountEmail, String folderName){
		MessageFragment fragment = new MessageFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(MESSAGE_KEY, message);
		bundle.putString(EMAIL_ACCOUNT_KEY, accountEmail);
		bundle.putSerializable(FOLDER_NAME_KEY, folderName);
		fragment.setArguments(bundle);
		return fragment;
	}

	private static String formatSize(long size) {
		// the reported size is scaled by 0.725 before formatting
		float adjustedSize = size * 0.725F;
		if (adjustedSize <= 0) return "";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Counts whole powers of 1024; e.g. size 4096 gives 2969.6, log base 1024 of that is about
		// 1.15, so digitGroups is 1 and the text is "2.9 KB"; size 1000 gives 725, digitGroups 0,
		// "725 B".
		int digitGroups = (int) (Math.log10(adjustedSize) / Math.log10(1024));
        final DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
		String formated =  decimalFormat.format(adjustedSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        return formated;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_message, container, false);
		message = (Message2) getArguments().getSerializable(MESSAGE_KEY);
		accountEmail = getArguments().getString(EMAIL_ACCOUNT_KEY);
		folderName = getArguments().getString(FOLDER_NAME_KEY);
		bindViews(view);

        // Renders the header from the argument copy right away, without content, so subject and
        // addresses show while the full message loads.
        bindMessage(null, false);

        //Load complete messageBO from backend
        messageLoader = new MessageDetailLoader(messageCallback);
        progressContainer.setVisibility(View.VISIBLE);
		loading = true;
        // Creation uses UI_PREFETCH priority, while onAction reloads with UI_USER_REQUEST.
        messageLoader.fetchMessage(message.id, BlockPriority.UI_PREFETCH);

		// Called with false here and with true in onResume; onResume runs after onCreateView, so
		// on first display the true call comes last.
		if(AccountStore.isActive(accountEmail)){
			AttachmentManager manager = new AttachmentManager();
			manager.cancelDownload(accountEmail, false);
		}

        // Created here and used later by the attachment click and download paths for error and
        // confirmation dialogs.
        dialogHelper = new DialogManager(getActivity());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(AccountStore.isActive(accountEmail)){
			AttachmentManager manager = new AttachmentManager();
			manager.cancelDownload(accountEmail, true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the progress receiver so it cannot outlive the fragment if a download is still
		// running.
		unregisterProgressReceiver();
		if(AccountStore.isActive(accountEmail)){
			AttachmentManager manager = new AttachmentManager();
			manager.cancelDownload(accountEmail, false);
		}
	}

	private void unregisterProgressReceiver() {
		Activity activity = getActivity();
		// Without an attached activity there is nothing to unregister from, and the flag is left
		// as it is.
		if(activity != null && progressReceiverRegistered){
			activity.unregisterReceiver(downloadProgressReceiver);
			progressReceiverRegistered = false;
		}
	}

	/**
	 * Must run before the first bindMessage, which uses every view found here.
	 */
	private void bindViews(View view) {
		subjectView = (CustomTextView)view.findViewById(R.id.message_subject);
		folderNameView = (CustomTextView)view.findViewById(R.id.message_folder_name);
		accountLabel = (CustomTextView)view.findViewById(R.id.message_account_label);
		senderLetterView = (CustomTextView)view.findViewById(R.id.message_sender_first_letter);
		sendersNamesView = (CustomTextView)view.findViewById(R.id.message_senders_names);
		senderLabel = (CustomTextView)view.findViewById(R.id.message_sender_label);
		separator1 = (ImageView)view.findViewById(R.id.separator_1);
		toNamesView = (CustomTextView)view.findViewById(R.id.message_to_names);
		ccNamesView = (CustomTextView)view.findViewById(R.id.message_cc_names);
		ccLabel = (CustomTextView)view.findViewById(R.id.message_cc_label);
		bccNamesView = (CustomTextView)view.findViewById(R.id.message_cco_names);
		bccLabel = (CustomTextView)view.findViewById(R.id.message_cco_label);
		dateView = (CustomTextView)view.findViewById(R.id.message_date);
		separator3 = (ImageView)view.findViewById(R.id.separator_3);
		separator4 = (ImageView)view.findViewById(R.id.separator_4);
		attachIcon = (ImageView)view.findViewById(R.id.message_attach_icon);
		starIcon = (ImageView)view.findViewById(R.id.message_star_icon);
		contentWebView = (CustomWebView) view.findViewById(R.id.message_content);
		progressContainer = (LinearLayout) view.findViewById(R.id.mail_message_progress_container);
		attachmentContainer = (LinearLayout) view.findViewById(R.id.message_attachment_container);

		// Set the listener for mark the message as starred
		starIcon.setOnClickListener(starClickListener);
	}

	@Override
	public final void onAction(){
		if(getActivity() != null){
			messageLoader = new MessageDetailLoader(messageCallback);
            progressContainer.setVisibility(View.VISIBLE);
            // Unlike onCreateView, this reload does not set loading.
            messageLoader.fetchMessage(message.id, BlockPriority.UI_USER_REQUEST);
		}
	}

	/**
	 * Safe to call repeatedly. Header fields are rewritten each time, and content is read only
	 * when bindContent is true. Inline attachments in the list either get their data embedded at
	 * once (when filePath is set) or start a download that leads back here.
	 */
	private void bindMessage(List<Attachment> attachments, boolean bindContent){
		// getContext is null when the fragment is detached, so a late callback does nothing.
		if(message != null && getContext() != null){
			subjectView.setText(message.subject);
			subjectView.setTypeface(true);

            //Set mailbox name
            try {
                FolderBO folderBO = new FolderBO();
                Folder2 folder = FolderBO.getFolder(accountEmail, folderName);
                // Folders whose type is not COMMON show their displayName. Common folders, a
                // missing folder or a lookup failure show the raw folderName.
                if(folder != null && FolderType.fromCode(folder.type) != FolderType.COMMON){
                    folderNameView.setText(folder.displayName);
                } else {
                    folderNameView.setText(folderName);
                }
            } catch (BusinessException e) {
                folderNameView.setText(folderName);
            }

			boolean active = AccountStore.isActive(accountEmail);
			// Starring needs an active account. INVISIBLE rather than GONE keeps the header layout
			// the same either way.
			starIcon.setVisibility(active ? View.VISIBLE : View.INVISIBLE);

			// A null flagged value counts as not starred.
			Boolean starred = this.message.flagged != null && this.message.flagged;
			starIcon.setSelected(starred);

			//sender name
			sendersNamesView.setText(message.sender);
            // The tag holds the current single-line state as a Boolean and must be set before the
            // listener can fire, since the cast does not accept null; each tap flips between one
            // line and the full list.
            sendersNamesView.setTag(true);
            sendersNamesView.setSingleLine(true);
            sendersNamesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSingleLine = (Boolean) v.getTag();
                    sendersNamesView.setSingleLine(!isSingleLine);
                    v.setTag(!isSingleLine);
                }
            });

			//to names
			String toAddresses = message.recipient;
			toNamesView.setText(toAddresses);
            toNamesView.setTag(true);
            toNamesView.setSingleLine(true);
			toNamesView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    boolean isSingleLine = (Boolean) v.getTag();
                    toNamesView.setSingleLine(!isSingleLine);
                    v.setTag(!isSingleLine);
				}
			});

			//cc names
			String ccAddresses = message.cc;

			if(ccAddresses != null && ccAddresses.length() > 0){
				ccNamesView.setText(message.cc);
                ccNamesView.setTag(true);
                ccNamesView.setSingleLine(true);
				ccNamesView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        boolean isSingleLine = (Boolean) v.getTag();
                        ccNamesView.setSingleLine(!isSingleLine);
                        v.setTag(!isSingleLine);
					}
				});

				ccNamesView.setVisibility(View.VISIBLE);
				ccLabel.setVisibility(View.VISIBLE);
				separator3.setVisibility(View.VISIBLE);
				// setMargins takes pixels: 30 at the top when the cc row shows, 10 when it is
				// hidden.
				if(senderLetterView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
					((ViewGroup.MarginLayoutParams) senderLetterView.getLayoutParams()).setMargins(0,30,0,0);
					senderLetterView.requestLayout();
				}
			} else {
				ccNamesView.setVisibility(View.GONE);
				ccLabel.setVisibility(View.GONE);
				separator3.setVisibility(View.GONE);
				if(senderLetterView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
					((ViewGroup.MarginLayoutParams) senderLetterView.getLayoutParams()).setMargins(0,10,0,0);
					senderLetterView.requestLayout();
				}
			}

			//bcc names
			String replyToAddresses = message.bcc;
			if(replyToAddresses != null && replyToAddresses.length() > 0){
				bccNamesView.setText(replyToAddresses);

                bccNamesView.setTag(true);
                bccNamesView.setSingleLine(true);
                bccNamesView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        boolean isSingleLine = (Boolean) v.getTag();
                        bccNamesView.setSingleLine(!isSingleLine);
                        v.setTag(!isSingleLine);
					}
				});

				bccNamesView.setVisibility(View.VISIBLE);
				bccLabel.setVisibility(View.VISIBLE);
				separator4.setVisibility(View.VISIBLE);
			} else {
				bccNamesView.setVisibility(View.GONE);
				bccLabel.setVisibility(View.GONE);
				// The bcc separator stays INVISIBLE rather than GONE, so it keeps its space.
				separator4.setVisibility(View.INVISIBLE);
			}

			//letter on sender button
			String senderName = message.sender;
			if (StringUtils.isNotEmpty(senderName)) {
				// Non-alphanumeric characters are removed before taking the first letter, e.g.
				// "\"zeta\"" becomes "zeta" and shows "Z". If nothing is left, the letter text
				// stays as it was, but the color is still applied.
				senderName = senderName.replaceAll("[^a-zA-Z0-9]", "");
				if (!senderName.isEmpty()) {
					senderLetterView.setText(senderName.substring(0, 1).toUpperCase());
				}
				applyProviderColor(senderLetterView, message);
			}

			//add clip icon
			boolean hasAttachment = message.hasAttachments != null && message.hasAttachments;
			attachIcon.setVisibility(hasAttachment ? View.VISIBLE : View.INVISIBLE);

			//add webview text to content area
			MessageContent messageContent = null;
			// The first call passes false, so getContent is read only after the loader has
			// returned; a failing read leaves the body area unchanged.
			if(bindContent){
				try {
					messageContent = message.getContent();
				} catch (Exception e) {
					// content stays unavailable
				}
			}

			if (messageContent != null && messageContent.content != null && messageContent.content.length() > 0) {

				String content = messageContent.content;

				if(attachments != null && !attachments.isEmpty()){
					for (Attachment mAttachment :attachments) {
						if(mAttachment.inline){

							if(mAttachment.filePath != null){
								// The first and last characters of attachmentId are removed before
								// matching, e.g. an id "<a1>" replaces every "cid:a1" in the HTML
								// with the cached file's data URI.
								content = content.replace("cid:" + mAttachment.attachmentId.substring(1, mAttachment.attachmentId.length() - 1), AttachmentCache.toDataUri(mAttachment));
								messageContent.content = content;
								// Only an attachment with a filePath has its data embedded right away;
								// one without a filePath starts a download whose result comes back
								// through inlineAttachmentCallback, which calls bindMessage again
								// with that single attachment.
								loading = false;
							} else {
								progressContainer.setVisibility(View.VISIBLE);
								// A page created or destroyed since may have left downloads
								// cancelled; this one is wanted.
								new AttachmentManager().cancelDownload(accountEmail, true);
								AttachmentDownloader attachDown = new AttachmentDownloader(getActivity(), inlineAttachmentCallback);
								attachDown.download(accountEmail, folderName, message, mAttachment.attachmentId);
								loading = true;
							}
						}
					}
				}

				if(message.plainText != null && message.plainText){
					// Plain-text bodies are HTML-escaped, linkified and have line breaks turned
					// into <br>; "&apos;" is replaced by the numeric form "&#39;" which HTML 4
					// renderers also understand.
					String body = TextUtils.htmlEncode(content);
					// The 512 extra characters give room for the anchor tags linkify adds before
					// the buffer has to grow.
					StringBuffer sb = new StringBuffer(body.length() + 512);
					HtmlConverter.linkify(body, sb);
					// Each line break, with or without \r, becomes "<br>" plus CRLF, e.g. "a\r\nb"
					// becomes "a<br>\r\nb".
					content = sb.toString().replaceAll("\r?\n","<br>\r\n").replace("&apos;", "&#39;");
				}

				contentWebView.loadHtml(content);
				contentWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url.startsWith("www.")) url = "http://" + url;
						if(isValidUrl(url)){
							try{
								view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch(ActivityNotFoundException e){
								// no application can open the link
							}
						}
						// Returning true in every case keeps the web view from navigating; valid
						// links go to an external viewer, and the rest are dropped.
						return true;
					}
				});
			}

			Date date = message.date;
			if (date != null) {
				dateView.setText(DateFormatter.formatDateWithPattern(getContext(), date));
			}
		}
	}

	/**
	 * Reads the server name from the message's folder user config and picks a letter background
	 * color. Three MailProvider names each have their own color, and any other name gets a
	 * fallback. A missing folder, user or name, or any exception, leaves the color unchanged.
	 */
	private void applyProviderColor(CustomTextView textView, Message2 message) {
		try {
			Folder2 folder = message.getFolder();
			if (folder == null){
				return;
			}
			User user = folder.getUser();
			if (user != null) {
                String providerLabel = user.getConfig().serverName;
                if (providerLabel != null) {
                    if (providerLabel.equals(MailProvider.BOL.toString())) {
                        textView.setBackgroundColor(getResources().getColor(R.color.message_item_letter_bol));
                    } else if (providerLabel.equals(MailProvider.UOL.toString())) {
                        textView.setBackgroundColor(getResources().getColor(R.color.message_item_letter_uol));
                    } else if (providerLabel.equals(MailProvider.UOLHOST.toString())) {
                        textView.setBackgroundColor(getResources().getColor(R.color.message_item_letter_host));
                    } else {
                        textView.setBackgroundColor(getResources().getColor(R.color.message_item_letter_other));
                    }
                }
			}
		} catch (Exception e) {
			// letter color stays unchanged
		}
	}

	/**
	 * A string counts as valid only when java.net.URL accepts it, which needs a protocol URL
	 * knows; null is invalid.
	 */
	private static boolean isValidUrl(String url){
		boolean valid;
		if (url == null) {
			valid = false;
		}else{
			try {
				valid = true;
				URL parsedURL = new URL(url);
			} catch (MalformedURLException ex) {
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Handles the result of both the initial fetch and onAction.
	 */
	TaskListener messageCallback = new TaskListener(){
        @Override
        public void onSuccess() {
            progressContainer.setVisibility(View.GONE);
            loading = false;
        }

        @Override
		public void onResult(Object result) {
            // The fragment may have been removed while the fetch ran, and any result that is not a
            // MailboxBundle is ignored.
            if(!isAdded() || !(result instanceof MailboxBundle)) return;
            Message2 message = ((MailboxBundle) result).message;
            List<Attachment> messages = ((MailboxBundle) result).attachments;
			if(message != null && isAdded()){
                MessageFragment.this.message = message;
				progressContainer.setVisibility(View.GONE);
				loading = false;
				// Content is bound before showAttachments, so inline attachment downloads start
				// before the attachment rows are built.
				bindMessage(messages, true);
				showAttachments(messages);
				if (getActivity() instanceof MessageActivity) {
					((MessageActivity) getActivity()).markRead(message);
				}
			}
		}

        @Override
        public void onError(BusinessErrorResource error) {
			if(getActivity() == null) return;
            progressContainer.setVisibility(View.GONE);
			loading = false;
            if(getActivity() instanceof MessageActivity){
                Message2 messageInScreen = ((MessageActivity) getActivity()).getCurrentEmail();
                // -1 stands in when the activity has no current email, so the comparison fails and
                // no message is shown.
                Long v = (messageInScreen != null && messageInScreen.id != null) ? messageInScreen.id : -1L;
                // Only the fragment whose message is on screen shows the error and closes the
                // activity; other instances only hide their progress.
                if(v == message.id.longValue() && error != null){
                    UserMessageUtils.showFriendlyMessageById(getActivity(), error.resourceId, UserMessageUtils.MessageType.INFO);
                    getActivity().finish();
                }
            }
        }
    };

	/*
	 * ATTACHMENT
	* */
	private void showAttachments(List<Attachment> attachments){
		// A null or empty list, or a detached fragment, leaves the previous rows in place.
		Context context = getActivity();
		if(attachments != null && !attachments.isEmpty() && context != null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows and the id map are rebuilt together so that map entries always point at views
			// that are in the container.
			attachmentContainer.removeAllViews();
			attachmentViews.clear();

			for (Attachment attachment : attachments) {
				// Inline attachments are shown within the body, not as rows.
				if(attachment.inline) continue;
				View attachmentView = inflater.inflate(R.layout.item_message_attachment, null);
				TextView title = (TextView) attachmentView.findViewById(R.id.message_attachment_title);
				TextView size = (TextView) attachmentView.findViewById(R.id.message_attachment_size);
				ImageButton mask = (ImageButton) attachmentView.findViewById(R.id.message_attachment_mask);
				ProgressBar progress = (ProgressBar) attachmentView.findViewById(R.id.message_attachment_progress);
				// The mask carries the Attachment as its plain tag and the row's progress bar as a
				// keyed tag; the click listener reads the Attachment back from the plain tag.
				mask.setTag(attachment);
				//only the mask and progress have reference to the attachment
				mask.setTag(R.id.message_attachment_progress, progress);
				mask.setOnClickListener(attachmentClickListener);

				if(attachment.name != null && !attachment.name.trim().isEmpty()){
					title.setText(attachment.name);
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}

				// Attachments with a null or zero size show no size text, so formatSize is only
				// called with positive values.
				if(attachment.fileSize != null && attachment.fileSize > 0){
					String formatted = formatSize((long) attachment.fileSize);
					size.setText(formatted);
					size.setVisibility(View.VISIBLE);
				} else {
					size.setVisibility(View.GONE);
				}

				attachmentContainer.addView(attachmentView);
				attachmentViews.put(attachment.attachmentId, attachmentView);
			}
			attachmentContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tap either cancels the running download or starts one. Starting shows an indeterminate
	 * bar on the tapped row and foreground masks on every row except the tapped one. It also
	 * registers the progress receiver.
	 */
	private View.OnClickListener attachmentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(downloadingAttachment){
				final AttachmentManager attachmentManager = new AttachmentManager();
				attachmentManager.cancelDownload(accountEmail, false);
			} else {
				Attachment value = (Attachment) v.getTag();
				// An attachment the same size as the free download space, or larger, is refused
				// before anything starts.
				if(value.fileSize >= StorageUtils.getAvailableDownloadBytes()){
					dialogHelper.showError(getResources().getString(R.string.error_attachment_not_enough_space));
				} else {
					downloadingAttachment = true;

					View attachmentView = attachmentViews.get(value.attachmentId);
					if(attachmentView != null){
						ProgressBar progress = (ProgressBar) attachmentView.findViewById(R.id.message_attachment_progress);
						ImageButton mask = (ImageButton) attachmentView.findViewById(R.id.message_attachment_foreground_mask);
						progress.setVisibility(View.VISIBLE);
						progress.setIndeterminate(true);

						for(Map.Entry<String, View> entry : attachmentViews.entrySet()) {
							View view = entry.getValue();
							ImageButton maskTemp = (ImageButton) view.findViewById(R.id.message_attachment_foreground_mask);
							maskTemp.setVisibility(View.VISIBLE);
						}

						mask.setVisibility(View.GONE);
					}

					// A page created or destroyed since may have left downloads cancelled; this
					// one is wanted.
					new AttachmentManager().cancelDownload(accountEmail, true);
					final AttachmentDownloader download = new AttachmentDownloader(getActivity(), downloadCallback);
					download.download(accountEmail, folderName, message, value.attachmentId);

					IntentFilter intentFilter = new IntentFilter();
					// The receiver listens for this action, reading the "attachmentId" and
					// "percent" extras.
					intentFilter.addAction("br.com.obnelia.imap.DownloadProgressChanged");

					Activity activity = getActivity();
					if(activity != null && !activity.isFinishing()){
						// The progress receiver is registered for each download and unregistered
						// in resetAttachmentProgress when the download ends or fails, or in onDestroy.
						activity.registerReceiver(downloadProgressReceiver, intentFilter);
						progressReceiverRegistered = true;
					}
				}
			}
		}
	};

	/**
	 * Runs on each progress broadcast. Rows are found by the attachmentId extra, so broadcasts for
	 * ids not shown here change nothing.
	 */
	private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String attachmentId = intent.getStringExtra("attachmentId");
			// A missing percent counts as 100, and values of zero or less are raised to 1, which
			// turns the bar from indeterminate to determinate on the first update.
			int progress = intent.getIntExtra("percent", 100);
			if(progress <= 0) progress = 1;
			View uiAttachmentView = attachmentViews.get(attachmentId);
			if(uiAttachmentView != null){
				ProgressBar uiAttachmentProgress = (ProgressBar) uiAttachmentView.findViewById(R.id.message_attachment_progress);
				ImageButton deleteIcon = (ImageButton) uiAttachmentView.findViewById(R.id.message_delete_icon);
				deleteIcon.setVisibility(View.VISIBLE);
				uiAttachmentProgress.setVisibility(View.VISIBLE);
				uiAttachmentProgress.setIndeterminate(false);
				uiAttachmentProgress.setProgress(progress);
			}
		}
	};

	/**
	 * Gets the downloaded Attachment, restores every row, rebinds the body if the attachment is
	 * inline, and then tries to open the file.
	 */
	private TaskListener downloadCallback = new TaskListener(){
        @Override
        public void onSuccess() {
        }

        @Override
        public void onResult(Object result) {
            if(!isAdded()) return;
            // Runs before the open attempt, so the rows recover even when opening fails or throws.
            resetAttachmentProgress();

			try {
				Activity activity = getActivity();
				if(activity != null && !activity.isFinishing() && result != null && result instanceof Attachment){
					final Attachment attachment = (Attachment) result;
					final String filePath = attachment.filePath;
					if(filePath != null && !filePath.isEmpty()){
						//refresh
						if(attachment.inline){
							bindMessage(new ArrayList<Attachment>() {{ add(attachment);}}, true);
						}

						//open file
						String mimeType = attachment.mimeType;
						// MIME parameters are cut off, e.g. "application/pdf; name=x" becomes
						// "application/pdf".
						if(!"".equals(mimeType) && mimeType.contains(";")){
							mimeType = mimeType.substring(0, mimeType.indexOf(";"));
						}

						Intent openIntent = new Intent();
						openIntent.setAction(Intent.ACTION_VIEW);
						File file = new File(filePath);

						if(!filePath.contains(".")){
							mimeType = "text/html";
						}else if("APPLICATION/OCTET-STREAM".equals(mimeType)){
							if(filePath.endsWith("mp4") || filePath.endsWith("3gp") || filePath.endsWith("mkv") || filePath.endsWith("mov")) mimeType = "video/*";
						}

						openIntent.setDataAndType(Uri.fromFile(file), mimeType.toLowerCase());
						// One matching app opens directly, several get a chooser, and none leads
						// to a prompt offering a store search for the extension.
						int openableTimes = countActivities(openIntent);
						if(openableTimes == 1){
							openIntentIfAllowed(openIntent);
						} else if (openableTimes > 1) {
							openIntentIfAllowed(Intent.createChooser(openIntent, getText(R.string.attachment_select_application)));
						} else {
							// The extension is taken from the last dot, dot included, e.g.
							// "/x/file.ABC" gives ".ABC", which is then lowercased for the prompt.
							String message = filePath.substring(filePath.lastIndexOf("."), filePath.length());
							message = getResources().getString(R.string.attachment_open_error_sugest_search, message.toLowerCase());
							dialogHelper.showConfirmation(message, new ConfirmationDialog.ConfirmationListener() {
								@Override
								public void onPositive() {
									Intent openGooglePlay = new Intent(Intent.ACTION_VIEW);
									String url = "market://search?q=" + filePath.substring(filePath.lastIndexOf("."), filePath.length()) + "&c=apps";
									openGooglePlay.setData(Uri.parse(url));
									openIntentIfAllowed(openGooglePlay);
								}

								@Override
								public void onNegative() {
								}
							});
						}
					}
				}
			} catch (Exception e) {
				// the attachment is not opened
			}
		}

        @Override
        public void onError(BusinessErrorResource error) {
			// An error after the fragment is removed is ignored, so the rows are only reset while
			// it is attached.
			if(!isAdded()) return;
			resetAttachmentProgress();

            if(getActivity() != null && error != null){
			    UserMessageUtils.showFriendlyMessageById(getActivity(), R.string.error_attachment_message, UserMessageUtils.MessageType.ALERT);
            }
        }
    };

	/**
	 * Asks the PackageManager how many activities can handle the intent; needs an attached
	 * activity.
	 */
	private int countActivities(Intent openIntent) {
		PackageManager manager = getActivity().getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(openIntent, 0);
		return infos.size();
	}

	/**
	 * Shared end state for both success and error of an attachment download: receiver gone, taps
	 * start downloads again, and all overlays are hidden.
	 */
	private void  resetAttachmentProgress() {
		//unregister receiver
		unregisterProgressReceiver();
		downloadingAttachment = false;

		//hide masks, delete icons and progress bars of all attachments
		for(Map.Entry<String, View> entry : attachmentViews.entrySet()) {
			View view = entry.getValue();
			ImageButton maskTemp = (ImageButton) view.findViewById(R.id.message_attachment_foreground_mask);
			ImageButton deleteIconTemp = (ImageButton) view.findViewById(R.id.message_delete_icon);
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.message_attachment_progress);
			maskTemp.setVisibility(View.GONE);
			deleteIconTemp.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		}
	}

	/*
	* MESSAGE INLINE ATTACHMENT
	* */
	private TaskListener inlineAttachmentCallback = new TaskListener(){

        // Progress is hidden on success, result and error alike, so the body spinner never stays
        // on after an inline download ends.
        @Override
        public void onSuccess() {
			progressContainer.setVisibility(View.GONE);
        }

        @Override
        public void onResult(Object result) {
            if(!isAdded()) return;

			progressContainer.setVisibility(View.GONE);
			if(result != null && result instanceof Attachment){
				final Attachment attachment = (Attachment) result;
				// Rebinds with only the finished attachment, so only its cid reference is replaced
				// on this pass.
				bindMessage(new ArrayList<Attachment>() {{
					add(attachment);
				}}, true);
			}

        }

        @Override
        public void onError(BusinessErrorResource error) {
			progressContainer.setVisibility(View.GONE);
        }
    };

	/*
	* STAR METHODS
	* */
	private void updateStarred(boolean staredValue) {

		// The copied list holds the same Message2 objects, so setting flagged on the found entry
		// changes the message held in MailboxState.
		List<Message2> source = new ArrayList<Message2>(MailboxState.getInstance().messages);
		// indexOf finds the entry through Message2.equals; if nothing matches, only the adapter
		// refresh runs.
		int i = source.indexOf(message);

		if(i >= 0){
			source.get(i).flagged = staredValue;
		}

		if(getActivity() instanceof MessageActivity){

			final MessageActivity messageActivity = (MessageActivity) getActivity();

			// Refresh the message list
			if(messageActivity.mailListAdapter != null) {
				// Makes the list behind this screen redraw with the new star state.
				messageActivity.mailListAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Starts the intent only while the application reports itself resumed; otherwise the intent is
	 * dropped without any message to the user.
	 */
	private void openIntentIfAllowed(Intent intent) {
		if(EmailApplication.getInstance().resumed){
			startActivity(intent);
		}
	}

	private boolean isLoading(){
		return loading;
	}

}
