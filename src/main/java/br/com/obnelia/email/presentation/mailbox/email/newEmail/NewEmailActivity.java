/*
 * Composes a new message or resumes a saved draft, building on BaseComposeActivity's shared fields
 * and its save, send and exit flow. onCreate works out the draft and the sending account, then
 * sets the attachment budget and restores saved attachments. It then points the NewEmailSender and
 * DraftSaver singletons at this activity's callbacks and loads the draft into the views. Menu
 * actions and the back key go into the base class's steps, which call back into sendAnyway,
 * saveBeforeExit and finishOrReturn here. Sending and saving both copy the current field values
 * into a MessageDetails and hand it to the matching singleton, but not while a task of that kind
 * is still running.
 */
package br.com.obnelia.email.presentation.mailbox.email.newEmail;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.async.DraftSaver;
import br.com.obnelia.email.async.MessageDetails;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.imap.HtmlConverter;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.mailbox.BaseComposeActivity;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.sending.NewEmailSender;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.remote.RemoteConfiguration;

import java.util.ArrayList;

/**
 * Activity that handles writing a new email, or going on with a saved draft
 */
public class NewEmailActivity extends BaseComposeActivity {

    static final String TAG = NewEmailActivity.class.getSimpleName();

    //Current email account
    private String emailAccount = null;

    //Flag toggled on each menu opening
    private boolean menuToggle = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_email);

        //Get action bar available and customize it
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_new_email));

        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            try {
                // -1 marks an absent extra; only non-negative ids are looked up.
                final long draftId = bundle.getLong(DRAFT_MESSAGE_ID_KEY, -1);
                if (draftId >= 0) {
                    super.draft = MessageManager.getMessageById(draftId);
                }
            } catch (BusinessException e) {
                // If the lookup fails, the draft stays null and the screen carries on as a new
                // message from the current account.
                e.printStackTrace();
            }
        }

        // A draft is written from the account that saved it; a new message from the current
        // account, or the primary one when all accounts are shown together.
        if (super.draft != null) {
            emailAccount = super.draft.sender;
        } else {
            User user = AccountStore.getInstance().getCurrentUser().user;
            if (user == null) {
                try {
                    user = new UserBusiness().getPrimaryUser();
                } catch (BusinessException e) {
                }
            }
            // If no account can be found, emailAccount stays null. No attachment list or size
            // budget is then set up below, and getMaxRecipients keeps its default.
            if (user != null) {
                emailAccount = user.email;
            }
        }

        // initViews runs before the attachment setup and the restore below, so refreshAttachments
        // has views to fill.
        initViews();

        // Check if we have an account logged in
        if (emailAccount != null) {
            // Only 72.5% of the account's attachment limit is allowed.
            super.maxAttachmentSize = (long) (getAttachmentSizeLimit(emailAccount) * 0.725f);
            // A new screen starts with an empty list, and cumulativeAttachmentSize keeps the base
            // class's starting value.
            super.attachments = new ArrayList<Attachment>();
        }

        if (savedInstanceState != null) {
            // Restored state replaces the fresh list and the running size total so attachments
            // survive recreation.
            super.attachments = (ArrayList<Attachment>) savedInstanceState.getSerializable("attachmentList");
            // Bundle.getLong returns 0 for a missing key, so a state saved without this entry
            // restarts the running total at zero.
            super.cumulativeAttachmentSize = savedInstanceState.getLong("cumulativeAttachmentSize");

            refreshAttachments();
        }

        Analytics.trackWriteEmail();
        // The singletons hold one callback each, so each new compose screen replaces the one set
        // by the previous screen. This happens before loadDraft so that results of work started
        // later reach this activity.
        NewEmailSender.getInstance().init(this);
        NewEmailSender.getInstance().callback = sendCallback;
        DraftSaver.getInstance().setContext(this);
        DraftSaver.getInstance().listener = saveDraftCallback;

        // Runs last, after the views, the account and the restored attachments are all in place.
        super.loadDraft();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_email_activity, menu);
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
            // menuToggle starts false, so the first call logs nothing and sets it true. The second
            // call logs and resets it, so an event is recorded on every other call.
            Analytics.trackEvent(Analytics.MessageEvent.NEW_MESSAGE, Analytics.EmailAction.OPENED_MENU);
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
                // finishAfterSave tells the base class's save path whether to close the screen
                // once the draft is handled. Leaving by home or back sets it to true before
                // exitScreen.
                super.finishAfterSave = true;
                super.exitScreen();
                result = true;
                break;
            case R.id.action_save:
                if (super.validateForSave()) {
                    // A save from the menu keeps the screen open, and nothing is saved if
                    // validateForSave rejects the fields.
                    super.finishAfterSave = false;
                    saveBeforeExit();
                    Analytics.trackEvent(Analytics.MessageEvent.NEW_MESSAGE, Analytics.EmailAction.SAVE_EMAIL);
                }
                result = true;
                break;
            case R.id.action_attach:
                super.pickImage();
                Analytics.trackEvent(Analytics.MessageEvent.NEW_MESSAGE, Analytics.EmailAction.ATTACH_FILE);
                result = true;
                break;
            case R.id.action_send:
                // The base class's send() decides whether sendAnyway runs now, and the event is
                // logged only when it does.
                if (super.send()) {
                    sendAnyway();
                    Analytics.trackEvent(Analytics.MessageEvent.NEW_MESSAGE, Analytics.EmailAction.SEND_EMAIL);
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
                Analytics.trackEvent(Analytics.MessageEvent.NEW_MESSAGE, Analytics.EmailAction.REMOVE_DRAFT);
                result = true;
                break;
            default:
                // Items not handled here go to the base class, and its return value is passed on.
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

    @Override
    public final void sendAnyway() {
        // Sending is refused when the accumulated attachment size is not below the remaining size,
        // and an error shows the limit in whole megabytes.
        if (this.cumulativeAttachmentSize < getRemainingSize()) {
            // A send already in progress is not started twice; the tap is ignored.
            if (!TaskExecutor.isRunning(NewEmailSender.getInstance().sendTask)) {
                final MessageDetails details = new MessageDetails();
                // draftId comes from the base class, so a send that started from a draft carries
                // that draft's id.
                details.id = draftId;
                details.sender = emailAccount;
                details.recipient = super.toField.getText().toString();
                details.cc = super.ccField.getText().toString();
                details.bcc = super.bccField.getText().toString();
                details.subject = super.subjectField.getText().toString();
                // Removes the input method's composing spans so they are not carried into the HTML
                // conversion.
                super.contentField.clearComposingText();
                details.body = HtmlConverter.spannedToHtml(super.contentField.getText());
                // The list is assigned by reference, so later edits to super.attachments are seen
                // through details as well.
                details.attachments = super.attachments;
                NewEmailSender.getInstance().startSending(details);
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
        int maxRecipients = MAX_TOTAL_RECIPIENTS;
        if (emailAccount != null) {
            // A null rule or a null account keeps MAX_TOTAL_RECIPIENTS.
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
        if (TaskExecutor.isRunning(NewEmailSender.getInstance().sendTask)) {
            NewEmailSender.getInstance().cancelSending();
        }
        if (shouldCancelSaving) {
            if (TaskExecutor.isRunning(DraftSaver.getInstance().task)) {
                DraftSaver.getInstance().cancelSave();
            }
        }
        // overridePendingTransition must come right after finish() to replace the default closing
        // animation.
        finish();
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
            // A draft is saved only when no save is running; otherwise the user sees a save error.
            if (!TaskExecutor.isRunning(DraftSaver.getInstance().task)) {
                final MessageDetails details = new MessageDetails();
                details.sender = emailAccount;
                details.cc = super.ccField.getText().toString();
                details.bcc = super.bccField.getText().toString();
                details.recipient = super.toField.getText().toString();
                super.contentField.clearComposingText();
                details.body = HtmlConverter.spannedToHtml(super.contentField.getText());
                details.subject = super.subjectField.getText().toString();
                details.attachments = super.attachments;
                // The draft id is passed separately here rather than in details.id, which is the
                // field sendAnyway uses.
                DraftSaver.getInstance().saveDraft(details, super.draftId);
            } else {
                UserMessageUtils.showFriendlyMessageById(this,
                        R.string.error_saving_message, UserMessageUtils.MessageType.ALERT);
            }
        }
    }
}
