/*
 * Composes a reply to one message, addressed to its sender or, in reply-all mode, also to its
 * recipients and cc, with the original message quoted below the editor. onCreate reads the
 * account, the reply mode, the original message and an optional draft from the intent. It then
 * prepares the views and the attachment budget, registers the EmailSender and DraftSaver
 * callbacks, fills in the recipients and subject, renders the original and loads any draft. If the
 * original's content or attachment list is not yet available, bindOriginalMessage starts a
 * MessageDetailLoader. Its listener stores the fetched message and calls bindOriginalMessage again
 * to render it. Sending builds an EmailData that names the original's uid and folder, and saving
 * puts the same reference into a MessageDetails.
 */
package br.com.obnelia.email.presentation.mailbox.email.reply;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.transfer.MailboxBundle;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.async.DraftSaver;
import br.com.obnelia.email.async.MessageDetailLoader;
import br.com.obnelia.email.async.MessageDetails;
import br.com.obnelia.email.message.EmailData;
import br.com.obnelia.email.message.EmailSender;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.components.CustomWebView;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.date.DateFormatter;
import br.com.obnelia.email.mechanism.imap.HtmlConverter;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.presentation.mailbox.BaseComposeActivity;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.remote.RemoteConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Activity that handles replying to a single email, to its sender or to all its recipients
 */
public class ReplyEmailActivity extends BaseComposeActivity {

    //Key of the flag that adds the other recipients of the original message
    public static final String KEY_IS_REPLY_ALL = "key_is_reply_all";

    //Key of the id of the email to be replied
    public static final String KEY_MESSAGE_EMBED = "key_message_embed";

    //Key of the draft id
    public static final String KEY_MESSAGE_DRAFT = "key_message_draft";

    //Key of the currently logged account
    public static final String KEY_EMAIL_ACCOUNT = "key_email_account";

    static final String TAG = ReplyEmailActivity.class.getSimpleName();

    //Current email account
    private String emailAccount = null;

    //Original message given
    private Message2 originalMessage = null;

    //Attachments of the original message, set once its content is loaded
    List<Attachment> originalAttachments;

    //Reply to everyone in the original message, not only its sender
    private boolean replyAll = false;

    //Flag toggled on each menu opening
    private boolean menuToggle = false;

    /**
     * Holds the loader created by the latest fetch in bindOriginalMessage; each new fetch replaces
     * it.
     */
    private MessageDetailLoader replyMessageLoader;

    /**
     * onError and onSuccess do nothing. After a failed fetch, the quoted area keeps only the
     * header that bindOriginalMessage set before fetching.
     */
    private TaskListener replyMessageLoadListener = new TaskListener() {

        @Override
        public final void onError(BusinessErrorResource errorResource) {
        }

        @Override
        public final void onResult(Object result) {
            // Only a MailboxBundle result is handled; any other result type is ignored.
            if (result instanceof MailboxBundle) {
                Message2 message = ((MailboxBundle) result).message;
                // The original attachments are not sent with a reply; the list only marks the
                // content as loaded.
                originalAttachments = ((MailboxBundle) result).attachments;
                if (originalAttachments == null) {
                    originalAttachments = new ArrayList<Attachment>();
                }

                // With a null message, originalMessage is kept and nothing is redrawn, even though
                // originalAttachments has already been set.
                if (message != null) {
                    originalMessage = message;
                    // Now that originalAttachments is set, this second pass renders the body when
                    // the fetched message has content.
                    bindOriginalMessage();
                }
            }

        }

        @Override
        public final void onSuccess() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reply_forward_email);

        //Get action bar available and customize it
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_reply_email));

        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // getString returns null when the extra is missing, so emailAccount can stay null.
            emailAccount = bundle.getString(KEY_EMAIL_ACCOUNT);
            replyAll = bundle.getBoolean(KEY_IS_REPLY_ALL, false);
            try {
                // -1 marks an absent extra; only non-negative ids are looked up.
                final long messageId = bundle.getLong(KEY_MESSAGE_EMBED, -1);
                // Both lookups share one try block, so an exception on the original message skips
                // the draft lookup as well.
                if (messageId >= 0) {
                    originalMessage = MessageManager.getMessageById(messageId);
                }
                final long draftId = bundle.getLong(KEY_MESSAGE_DRAFT, -1);
                if (draftId >= 0) {
                    // A loaded draft keeps its own recipients and subject.
                    super.draft = MessageManager.getMessageById(draftId);
                }
            } catch (BusinessException e) {
                // After a failure, the fields that were not loaded stay null. fillRecipients then
                // only moves focus to the To field, and bindOriginalMessage does nothing.
                e.printStackTrace();
            }
        }

        initViews();

        // Check if we have an account logged in
        if (emailAccount != null) {
            // Only 72.5% of the account's attachment limit is allowed.
            super.maxAttachmentSize = (long) (getAttachmentSizeLimit(emailAccount) * 0.725f);
            // The list is only created when an account was passed, so without one
            // super.attachments keeps the base class's value.
            super.attachments = new ArrayList<Attachment>();
        }

        if (savedInstanceState != null) {
            // Restored state replaces the fresh list and the running size total so attachments
            // survive recreation.
            super.attachments = (ArrayList<Attachment>) savedInstanceState.getSerializable("attachmentList");
            // Bundle.getLong gives 0 for a missing key, so the running total restarts at zero in
            // that case.
            super.cumulativeAttachmentSize = savedInstanceState.getLong("cumulativeAttachmentSize");

            refreshAttachments();
        }

        Analytics.trackReplyEmail();
        EmailSender.getInstance().init(this);
        // The singleton keeps one callback, so each new reply screen takes over the results from
        // the previous one.
        EmailSender.getInstance().callback = sendCallback;
        DraftSaver.getInstance().setContext(this);
        DraftSaver.getInstance().listener = saveDraftCallback;

        // Must run after initViews, since it writes to the recipient, subject and previous-message
        // views found there.
        fillRecipients();
        // On a fresh instance originalAttachments is still null, so this first pass always starts
        // a fetch. The body appears once replyMessageLoadListener calls it again.
        bindOriginalMessage();
        // A loaded draft fills the fields after fillRecipients, which skips itself when a draft
        // exists.
        super.loadDraft();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_email_activity, menu);
        // Uses the same menu resource as the new-email screen, so the item handling below matches
        // it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the CC/CCO toggle option in the menu to handle states
        ccToggleItem = menu.findItem(R.id.action_add_cc_cco);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Checks if the menu was just opened
        if (menuToggle) {
            // menuToggle starts false, so the first call logs nothing and the second one logs. An
            // event is recorded on every other call.
            Analytics.trackEvent(Analytics.MessageEvent.REPLY_MESSAGE, Analytics.EmailAction.OPENED_MENU);
        }
        // Flag toggle to define when the menu starts opening
        menuToggle = !menuToggle;

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // finishAfterSave tells the base class's save path to close the screen once the
                // draft is handled.
                super.finishAfterSave = true;
                super.exitScreen();
                result = true;
                break;
            case R.id.action_save:
                if (super.validateForSave()) {
                    // A save from the menu keeps the screen open.
                    super.finishAfterSave = false;
                    saveBeforeExit();
                    Analytics.trackEvent(Analytics.MessageEvent.REPLY_MESSAGE, Analytics.EmailAction.SAVE_EMAIL);
                }
                result = true;
                break;
            case R.id.action_attach:
                super.pickImage();
                Analytics.trackEvent(Analytics.MessageEvent.REPLY_MESSAGE, Analytics.EmailAction.ATTACH_FILE);
                result = true;
                break;
            case R.id.action_send:
                // The event is logged only when the base class's send() lets sendAnyway run.
                if (super.send()) {
                    sendAnyway();
                    Analytics.trackEvent(Analytics.MessageEvent.REPLY_MESSAGE, Analytics.EmailAction.SEND_EMAIL);
                }
                result = true;
                break;
            case R.id.action_add_cc_cco:
                super.toggleCcBcc();
                result = true;
                break;
            case R.id.action_discard_email:
                super.finishAfterSave = true;
                super.saveDraft();
                Analytics.trackEvent(Analytics.MessageEvent.REPLY_MESSAGE, Analytics.EmailAction.REMOVE_DRAFT);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same exit path as the home button.
        super.finishAfterSave = true;
        super.exitScreen();
    }

    /**
     * Initializes the views with default values
     */
    @Override
    public final void initViews() {
        // super.initViews runs first so that toField, ccField and bccField are assigned before
        // they are changed below.
        super.initViews();
        super.showPreviousCheckBox = (CheckBox) findViewById(R.id.showPreviousMsg);
        super.showPreviousCheckBox.setOnCheckedChangeListener(super.showPreviousListener);

        super.previousMessageView = (View) findViewById(R.id.message_container);
        super.previousMessageWebView = (CustomWebView) findViewById(R.id.message_content);

        super.previousPlainTextView = (CustomTextView) findViewById(R.id.message_content_text_view);
        super.previousHeaderView = (CustomTextView) findViewById(R.id.message_content_info);
        super.previousMessageHeader = (CustomTextView) findViewById(R.id.email_from_text);

        super.previousMessageWebView.setOnLongClickListener(super.longClickListener);
        super.previousMessageWebView.setLongClickable(false);
        super.previousMessageWebView.setHapticFeedbackEnabled(false);

        // Recipient fields wrap onto several lines instead of scrolling horizontally.
        this.toField.setSingleLine(false);
        this.ccField.setSingleLine(false);
        this.bccField.setSingleLine(false);
    }

    /**
     * Addresses the reply to the sender of the original message and, when replying to all, to its
     * other recipients, leaving out the current account. A loaded draft keeps its own fields.
     */
    private void fillRecipients() {
        if (this.originalMessage != null && draft == null) {
            List<String> to = new ArrayList<String>();
            addAddresses(to, this.originalMessage.sender);
            List<String> cc = new ArrayList<String>();
            // The original's bcc is never read, so a reply never restores blind copies.
            if (replyAll) {
                addAddresses(to, this.originalMessage.recipient);
                addAddresses(cc, this.originalMessage.cc);
            }
            super.toField.setText(join(to));
            if (!cc.isEmpty()) {
                super.ccField.setText(join(cc));
                // Checking visibility keeps an already visible cc/bcc area from being toggled
                // again.
                if (!super.ccBccVisible) {
                    super.toggleCcBcc();
                }
            }

            // Set prefix like: Re: before original subject
            final String prefixedSubject =
                    String.format(getResources().getString(R.string.reply_email_subject_prefix),
                            originalMessage.subject);
            super.subjectField.setText(prefixedSubject);
            super.subjectField.setTypeface(true);
            // With recipients and subject already filled, typing starts in the body.
            super.contentField.requestFocus();
        } else {
            // Without an original message, or when a draft supplies the fields, focus goes to the
            // To field.
            super.toField.requestFocus();
        }
    }

    /**
     * Adds the addresses of the field, names left out, that are not yet in the list, skipping the
     * current account's own address.
     */
    private void addAddresses(List<String> addresses, String field) {
        if (field != null) {
            try {
                // Parsing is non-strict and accepts a comma-separated list. getAddress drops
                // display names.
                for (InternetAddress parsed : InternetAddress.parse(field, false)) {
                    String address = parsed.getAddress();
                    if (address != null && !addresses.contains(address) && !address.equalsIgnoreCase(emailAccount)) {
                        addresses.add(address);
                    }
                }
            } catch (AddressException e) {
                // A field that holds no address list adds nothing.
            }
        }
    }

    private static String join(List<String> addresses) {
        // Addresses are joined with ", ", and an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address);
        }
        return sb.toString();
    }

    /**
     * Shows the quoted original message below the reply
     */
    private void bindOriginalMessage() {
        if (this.originalMessage != null) {
            // The header shows the display name of the current account.
            super.previousMessageHeader.setText(getContactDisplayName(emailAccount));

            // The header is filled before the content check, so it shows even while the body is
            // still being fetched.
            String date = DateFormatter.formatDateWithPattern(this,
                    this.originalMessage.date);
            String header =
                    String.format(
                            getResources()
                                    .getString(
                                            R.string.reply_email_content_info),
                            date, this.originalMessage.sender);

            this.previousHeaderView.setText(header);

            // The body is rendered only when content, body and the original attachment list are
            // all present; otherwise the full message is fetched.
            if ((this.originalMessage.getContent() != null)
                    && (this.originalMessage.getContent().content != null) && (originalAttachments != null)) {
                String body = this.originalMessage.getContent().content;
                // Messages with plainText set show the body as plain text in previousPlainTextView, and the
                // previous-message block only appears when the checkbox is ticked.
                if (this.originalMessage.plainText) {
                    if (super.showPreviousCheckBox.isChecked()) {
                        super.previousMessageView.setVisibility(View.VISIBLE);
                    }
                    // The two body views are switched in pairs so that only one of them is visible
                    // at a time.
                    this.previousMessageWebView.setVisibility(View.GONE);
                    this.previousPlainTextView.setVisibility(View.VISIBLE);
                    this.previousPlainTextView.setText(body);
                } else {
                    // Set previous message content to view
                    this.previousMessageWebView.setVisibility(View.VISIBLE);
                    this.previousPlainTextView.setVisibility(View.GONE);
                    // The HTML branch does not change previousMessageView, so its visibility stays
                    // under the checkbox listener.
                    this.previousMessageWebView.loadHtml(body);

                }
                //Open the links of the email outside the application
                this.previousMessageWebView
                        .setWebViewClient(new CustomWebViewClient());
            } else {
                //If we have no message content loaded, start the fetching process
                replyMessageLoader = new MessageDetailLoader(replyMessageLoadListener);
                replyMessageLoader.fetchMessage(originalMessage.id, BlockPriority.UI_USER_REQUEST);
            }
        }
    }

    @Override
    public final void sendAnyway() {
        // Sending is refused when the accumulated attachment size is not below the remaining size,
        // and an error shows the limit in whole megabytes.
        if (this.cumulativeAttachmentSize < getRemainingSize()) {
            // A send already in progress is not started twice, and a reply without an original
            // message is not sent; the tap is ignored.
            if (!TaskExecutor.isRunning(EmailSender.getInstance().sendTask) && this.originalMessage != null) {
                final EmailData data = new EmailData();
                // The draft id lets the sender tie the sent message to a draft that was saved
                // earlier.
                data.draftId = draftId;
                data.accountEmail = emailAccount;
                data.copyRecipient = super.ccField.getText().toString();
                data.blindCopyRecipient = super.bccField.getText().toString();
                data.recipient = super.toField.getText().toString();
                super.contentField.clearComposingText();
                data.body = HtmlConverter.spannedToHtml(super.contentField.getText());
                data.subject = super.subjectField.getText().toString();
                data.attachments = super.attachments;
                // The uid and folder name of the original go with the message, so the original's
                // folder must be set whenever a send is reached.
                data.originalUid = this.originalMessage.uid;
                data.originalFolderName = this.originalMessage.getFolder().name;
                data.isReply = true;
                EmailSender.getInstance().send(data);
                // The counters are reset right after send() is called, whatever the send's
                // outcome.
                final MessageManager messageManager = new MessageManager();
                // Send and save retry counters for the original message are reset once a send is
                // queued.
                messageManager.resetSendAttempts(this.originalMessage);
                messageManager.resetSaveAttempts(this.originalMessage);
            }
        } else {
            DialogManager dialogManager = new DialogManager(this);
            final String message = getResources().getString(
                    R.string.new_email_max_limit_size_reached_message,
                    (int) (super.maxAttachmentSize / 1024f / 1024f));
            dialogManager.showError(message);
        }
    }

    @Override
    public final int getMaxRecipients() {
        // 30 recipients apply unless the account's server rule gives its own limit.
        int maxRecipients = 30;
        if (emailAccount != null) {
            // A null rule or a null account keeps the limit of 30.
            RemoteConfiguration.ServerConfig rule = findServerConfig(emailAccount);
            if (rule != null) {
                maxRecipients = rule.maxRecipients;
            }
        }
        return maxRecipients;
    }

    @Override
    public final void finishOrReturn(final boolean shouldCancelSaving) {
        // Leaving the screen cancels any send in progress; a pending draft save is cancelled only
        // when asked.
        if (TaskExecutor.isRunning(EmailSender.getInstance().sendTask)) {
            EmailSender.getInstance().cancelSending();
        }
        if (shouldCancelSaving) {
            if (TaskExecutor.isRunning(DraftSaver.getInstance().task)) {
                DraftSaver.getInstance().cancelSave();
            }
        }
        finish();
        // overridePendingTransition must come right after finish() to replace the default closing
        // animation.
        overridePendingTransition(R.anim.activity_mailbox_compose_show,
                R.anim.activity_email_compose_close);
    }

    /**
     * Saves an email that has been changed as a draft
     */
    @Override
    public final void saveBeforeExit() {
        // When nothing has changed, no draft is written and no message is shown.
        if (super.hasChanges()) {
            // A draft is saved only when no save is running and an original message exists;
            // otherwise the user sees a save error.
            if (!TaskExecutor.isRunning(DraftSaver.getInstance().task) && this.originalMessage != null) {
                final MessageDetails details = new MessageDetails();
                details.sender = emailAccount;
                details.cc = super.ccField.getText().toString();
                details.bcc = super.bccField.getText().toString();
                details.recipient = super.toField.getText().toString();
                super.contentField.clearComposingText();
                details.body = HtmlConverter.spannedToHtml(super.contentField.getText());
                details.subject = super.subjectField.getText().toString();
                details.attachments = super.attachments;
                // The draft keeps the original's uid in replyMessageUid, which marks it as a reply.
                details.replyMessageUid = this.originalMessage.uid;
                // The folder name goes with the uid, so the original's folder must be set for a
                // save to go through.
                details.originalFolderName = this.originalMessage.getFolder().name;
                DraftSaver.getInstance().saveDraft(details, super.draftId);
            } else {
                UserMessageUtils.showFriendlyMessageById(this,
                        R.string.error_saving_message, UserMessageUtils.MessageType.ALERT);
            }
        }
    }

    /**
     * Opens the links of the previous message in an external viewer
     */
    final class CustomWebViewClient extends WebViewClient {

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("www.")) {
                url = "http://" + url;
            }
            // Only URLs that isValidUrl accepts are sent to a viewer. Others are dropped without
            // any message.
            if (ReplyEmailActivity.isValidUrl(url)) {
                try {
                    // An ACTION_VIEW intent on the WebView's context lets any installed app that
                    // handles the URL open it.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No application is able to open the link
                }
            }
            // Always returns true, so the WebView itself never navigates; links open outside or
            // not at all.
            return true;
        }
    }
}
