package br.com.obnelia.email.presentation.mailbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.ContactManager;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.transfer.MailboxBundle;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.components.CustomEditText;
import br.com.obnelia.email.components.CustomMultiAutoCompleteTextView;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.components.CustomWebView;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.mechanism.imap.HtmlConverter;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.dialogs.ConfirmationDialog;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.presentation.mailbox.email.forward.ForwardEmailActivity;
import br.com.obnelia.email.presentation.mailbox.email.newEmail.NewEmailActivity;
import br.com.obnelia.email.presentation.mailbox.email.reply.ReplyEmailActivity;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.async.MessageDetailLoader;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Label;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.SendState;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Shared base for the compose screens (new, reply, forward). It holds the recipient, subject and
 * body fields, the attachment list with its running size, and draft loading and saving. Subclasses
 * decide how to finish, save and send.
 */
public abstract class BaseComposeActivity extends OutboxActivity {

    private static final String TAG = BaseComposeActivity.class.getSimpleName();

    /**
     * Line breaks placed before the user's signature.
     */
    private static final String LINE_BREAKS = "\n\n\n";

    public static final String DRAFT_MESSAGE_ID_KEY = "key_draft_message_id";

    /**
     * Represents the read mode used by the content resolver.
     */
    private static final String READ_MODE = "r";

    /** The activity code responsible for identifying that an image is being selected.*/
    protected static final int PICK_IMAGE_REQUEST_CODE = 1;

    /** Factor applied to the message text length when calculating the remaining attachment space. */
    protected static final float LIMIT_RATIO = 0.725F;

    /** Represents the maximum number of recipients. */
    protected static final int MAX_TOTAL_RECIPIENTS = 30;

    /** Number of bytes in one megabyte. */
    protected static final long MEGABYTE = 1024L * 1024L;

    /**
     * Represents the limit of the attachments in MegaByte used in old
     * versions of Android.
     */
    protected static final long LEGACY_ATTACHMENT_LIMIT = 6L;

    private static final String GOOGLE_PHOTOS_AUTHORITY = "com.google.android.apps.photos.contentprovider";

    protected LinearLayout attachmentContainer;

    public List<Attachment> attachments;

    protected boolean ccBccVisible = false;
    public CustomMultiAutoCompleteTextView toField = null;
    public CustomMultiAutoCompleteTextView bccField = null;
    public CustomEditText subjectField = null;
    public CustomEditText contentField = null;

    public MenuItem ccToggleItem = null;

    public long cumulativeAttachmentSize = 0L;
    public float maxAttachmentSize = 0.0f;

    public CustomMultiAutoCompleteTextView ccField = null;
    public CheckBox showPreviousCheckBox = null;
    public View previousMessageView = null;
    public CustomTextView previousMessageHeader = null;
    public CustomWebView previousMessageWebView = null;
    public CustomTextView previousPlainTextView = null;
    public CustomTextView previousHeaderView = null;


    public long draftId = -1L;
    public Message2 draft = null;
    public boolean finishAfterSave = false;

    public boolean contentRequired = true;
    private AttachmentDownloadTask downloadTask;
    private final Queue<Uri> pendingUris = new LinkedList<>();

    private boolean contentChanged;
    private boolean attachmentsChanged;

    private DialogManager progress = new DialogManager(this);

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public final void onFocusChange(final View v, final boolean hasFocus) {
            if (!hasFocus && v instanceof TextView) {
                validateEmailAddresses((TextView)v);
            }
        }
    };

    private View.OnClickListener removeAttachmentListener = new View.OnClickListener() {
        public final void onClick(final View v) {

            if(BaseComposeActivity.this instanceof NewEmailActivity) {
                Analytics.trackEvent(Analytics.MessageEvent.NEW_MESSAGE, Analytics.EmailAction.REMOVE_ATTACH_FILE);
            } else if(BaseComposeActivity.this instanceof ReplyEmailActivity) {
                Analytics.trackEvent(Analytics.MessageEvent.REPLY_MESSAGE, Analytics.EmailAction.REMOVE_ATTACH_FILE);
            } else if(BaseComposeActivity.this instanceof ForwardEmailActivity) {
                Analytics.trackEvent(Analytics.MessageEvent.FORWARD_MESSAGE, Analytics.EmailAction.REMOVE_ATTACH_FILE);
            }

            // The delete button carries its Attachment as the tag (set in refreshAttachments), and
            // that tag is read back here. Its fileSize is subtracted so the running total matches
            // the list again.
            final Attachment tag = (Attachment) v.getTag();
            cumulativeAttachmentSize -= tag.fileSize;
            attachments.remove(tag);
            attachmentsChanged = true;

            List<Attachment> list = new ArrayList<Attachment>();
            list.add(tag);
            // The temp-file cleanup runs off the UI thread. It deletes only files under the data
            // directory.
            new TempFileCleanupTask(list).execute();
            refreshAttachments();
        }
    };

    public TaskListener sendCallback = new TaskListener() {
        @Override
        public void onSuccess() {
            return;
        }

        @Override
        public void onError(BusinessErrorResource error) {
            if (error.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) ||
                error.equals(BusinessErrorResource.INTERNET_UNAVAILABLE)) {
                UserMessageUtils.showFriendlyMessageById(BaseComposeActivity.this, R.string.error_reply_forward_message,
                        UserMessageUtils.MessageType.ALERT);
            } else {
                UserMessageUtils.showFriendlyMessageById(BaseComposeActivity.this, error.resourceId,
                        UserMessageUtils.MessageType.ALERT);
            }
        }

        @Override
        public void onResult(Object data) {
            UserMessageUtils.showFriendlyMessageById(BaseComposeActivity.this, R.string.new_email_sent, UserMessageUtils.MessageType.INFO);
            finishOrReturn(true);
        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    };

    public CompoundButton.OnCheckedChangeListener showPreviousListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            Analytics.MessageEvent messageEvent = Analytics.MessageEvent.NEW_MESSAGE;

            if(BaseComposeActivity.this instanceof ForwardEmailActivity) {
                messageEvent = Analytics.MessageEvent.FORWARD_MESSAGE;
            } else if(BaseComposeActivity.this instanceof ReplyEmailActivity) {
                messageEvent = Analytics.MessageEvent.REPLY_MESSAGE;
            }

            if (isChecked) {
                previousMessageView.setVisibility(View.VISIBLE);

                Analytics.trackEvent(messageEvent, Analytics.EmailAction.SHOW_PREVIOUS_MESSAGE);
            } else {
                previousMessageView.setVisibility(View.GONE);

                Analytics.trackEvent(messageEvent, Analytics.EmailAction.DONT_SHOW_PREVIOUS_MESSAGE);
            }
        }
    };

    public TaskListener saveDraftCallback = new TaskListener() {
        @Override
        public void onSuccess() {
            return;
        }

        @Override
        public void onError(BusinessErrorResource error) {
            if (error.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) ||
                error.equals(BusinessErrorResource.INTERNET_UNAVAILABLE)) {
                UserMessageUtils.showFriendlyMessageById(BaseComposeActivity.this, R.string.new_email_saved_error,
                        UserMessageUtils.MessageType.ALERT);
            } else {
                UserMessageUtils.showFriendlyMessageById(BaseComposeActivity.this, error.resourceId,
                        UserMessageUtils.MessageType.ALERT);
            }

        }

        @Override
        public void onResult(Object data) {
            // A non-null result is the stored draft's id. It is kept so later saves can refer to
            // the same draft.
            if (data != null) {
                draftId = (Long) data;
            }

            UserMessageUtils.showFriendlyMessageById(BaseComposeActivity.this, R.string.new_email_saved, UserMessageUtils.MessageType.INFO);

            // finishAfterSave decides whether a successful save also closes the screen.
            if(finishAfterSave) {
                finishOrReturn(true);
            }
        }
    };

    protected TaskListener prefetchCallback = new TaskListener() {
        @Override
        public void onError(BusinessErrorResource error) {
        }

        @Override
        public void onSuccess() {
            // empty
        }

        // Adds only the attachments whose filePath file exists, through addAttachment, so the size
        // limit still applies. If any file is missing, one alert is shown. Entries with a null filePath
        // are skipped silently.
        @Override
        public void onResult(Object o) {
            MailboxBundle bundle = null;
            if (o instanceof MailboxBundle) {
                bundle = (MailboxBundle)o;
                List<Attachment> messages = bundle.attachments;

                if (messages == null || messages.isEmpty()) {
                    return;
                }

                List<Attachment>     loadMessages = new ArrayList<Attachment>();
                boolean isAllAttachmentsExist = true;
                for (Attachment att : messages) {
                    if (att != null && att.filePath != null) {
                        String path = att.filePath;
                        File file = new File(path);
                        if (!file.exists()) {
                             isAllAttachmentsExist = false;
                        } else {
                            loadMessages.add(att);
                        }
                    }
                }
                if (!isAllAttachmentsExist){
                    UserMessageUtils.showFriendlyMessageById(BaseComposeActivity.this,R.string.draft_message_invalid_attachment, UserMessageUtils.MessageType.ALERT);
                }

                if (!loadMessages.isEmpty()){
                    for (Attachment att : loadMessages) {
                        addAttachment(att);
                    }
                    refreshAttachments();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        // Only allow tablets to use landscape orientation
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * A cancelled AsyncTask skips onPostExecute. So after a pause, the URIs still in pendingUris
     * stay queued until the next addAttachmentFromUri call starts the chain again.
     */
    @Override
    protected void onPause() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        progress.dismissProgress("LibProgress");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Messages whose folder type equals the OUTBOX code hide the save action.
        if (draft != null) {
            Folder2 folder = draft.getFolder();
            if (folder != null && folder.type.equals(FolderType.OUTBOX.code)) {
                MenuItem saveItem = menu.findItem(R.id.action_save);
                saveItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("attachmentList", (ArrayList<Attachment>) this.attachments);
        bundle.putLong("cumulativeAttachmentSize", cumulativeAttachmentSize);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        if (bundle != null) {
            // The saved total is restored together with the list, so later removals subtract from
            // the matching sum.
            this.attachments = (ArrayList<Attachment>) bundle.getSerializable("attachmentList");
            this.cumulativeAttachmentSize = bundle.getLong("cumulativeAttachmentSize");

            refreshAttachments();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only gallery picks that return RESULT_OK are handled.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE_REQUEST_CODE) {
            Uri uri = data.getData();

            addAttachmentFromUri(uri);
        }
    }

    /**
     * Checks if the user has done something in the screen and
     * if it's worth warning about the lost data.
     * @return true if content or attachments changed.
     */
    public final boolean hasChanges() {
        // Check each field and see if something was changed.
        final boolean hasNoTo = isBlankExcluding(toField, null);
        final boolean hasNoCC = isBlankExcluding(ccField, null);
        final boolean hasNoBCC = isBlankExcluding(bccField, null);
        final boolean hasNoSubject = isBlankExcluding(subjectField, null);
        final boolean hasNoAttachment = (attachments == null || attachments.size() <= 0);
        final boolean hasNoBody = isBlankExcluding(contentField, getSignature());

        boolean allBlank = hasNoTo && hasNoCC && hasNoBCC && hasNoSubject && hasNoBody && hasNoAttachment;

        boolean changed = contentChanged || attachmentsChanged;

        return !allBlank && changed;
    }

    /**
     * Creates the content field signature.
     */
    private static CharSequence getSignature() {
        // Load user's signature.
        User user = AccountStore.getInstance().getCurrentUser().user;
        if (user == null) {
            UserBusiness userBusiness = new UserBusiness();
            try {
                user = userBusiness.getPrimaryUser();
            } catch (BusinessException e) {
            }
        }
        CharSequence signature = "";
        if (user != null) {
            signature = Html.fromHtml(user.signature);
            if (StringUtils.isNotBlank(signature)) {
                signature = TextUtils.concat(LINE_BREAKS, HtmlConverter.trimTrailingNewlines(signature));
            }
        }
        return signature;
    }

    /**
     * Configura os defaults genericos dos fields
     */
    public void initViews() {

        ContactManager cm = new ContactManager();
        // load contacts to autocomplete
        List<Label> contacts = ContactManager.loadContacts();

        List<String> contactNames = new ArrayList<String>();
        if (contacts != null) {
            for (Label l : contacts) {
                contactNames.add(l.address);
            }
        }

        ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(this, R.layout.contacts_auto_complete_item, contactNames);
        MultiAutoCompleteTextView.CommaTokenizer commaTokenizer = new MultiAutoCompleteTextView.CommaTokenizer();

        // evento do field toField para remover espaco em branco/repetir virgula
        toField = (CustomMultiAutoCompleteTextView) findViewById(R.id.email_to);

        toField.addTextChangedListener(new TextChangeWatcher(toField));
        toField.setAdapter(autoCompleteAdapter);
        toField.setTokenizer(commaTokenizer);
        toField.setOnFocusChangeListener(focusListener);

        // Configura o field de CC
        ccField = (CustomMultiAutoCompleteTextView) findViewById(R.id.email_cc);
        ccField.addTextChangedListener(new TextChangeWatcher(ccField));
        ccField.setOnFocusChangeListener(focusListener);
        ccField.setAdapter(autoCompleteAdapter);
        ccField.setTokenizer(commaTokenizer);

        // Configura o field de BCC
        bccField = (CustomMultiAutoCompleteTextView) findViewById(R.id.email_cco);
        bccField.addTextChangedListener(new TextChangeWatcher(bccField));
        bccField.setOnFocusChangeListener(focusListener);
        bccField.setAdapter(autoCompleteAdapter);
        bccField.setTokenizer(commaTokenizer);

        subjectField = (CustomEditText) findViewById(R.id.email_subject);
        subjectField.addTextChangedListener(new TextChangeWatcher());

        contentField = (CustomEditText) findViewById(R.id.email_content);
        contentField.addTextChangedListener(new TextChangeWatcher());
        // Prefilling the signature fires the text watcher and sets contentChanged. hasChanges
        // still reports nothing to save while the body holds only the signature.
        contentField.setText(getSignature());

        attachmentContainer = (LinearLayout) findViewById(R.id.message_attachment_container);
    }

    /**
      * Seleciona imagens e videos da galeria do celular
      */
    public final void pickImage() {
        // From API 14 on, the picker accepts both images and videos. Earlier versions offer only
        // external images.
        if (Build.VERSION.SDK_INT >= 14) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*,video/*");
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        }
        // reloadRequested is set while the external picker is open.
        EmailApplication.getInstance().reloadRequested = true;
    }

    /**
     * Default field text watcher
     */
    private final class TextChangeWatcher implements TextWatcher {

        private CustomMultiAutoCompleteTextView multiAutoCompleteTextView = null;

        public TextChangeWatcher(final CustomMultiAutoCompleteTextView multiAutoCompleteTextView) {
            this.multiAutoCompleteTextView = multiAutoCompleteTextView;
        }

        public TextChangeWatcher() {
            // Does nothing.
        }

        @Override
        public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            contentChanged = true;
        }

        @Override
        public final void afterTextChanged(final Editable s) {
            if (multiAutoCompleteTextView != null) {
                formatAddresses(multiAutoCompleteTextView, s);
            }
        }
    }

    /**
     * Ensures that two Strings are distinct by a comma and a white space.
     * @param customMultiAutoCompleteTextView the view.
     * @param editable the editable.
     */
    private static void formatAddresses(final CustomMultiAutoCompleteTextView customMultiAutoCompleteTextView, final Editable editable) {

        // Obtains the original text.
        String original = editable.toString();

        // Holds the formatted text.
        String aux = original;

        // This branch and the next are mutually exclusive; exactly one of them sets aux.
        if (!original.endsWith(",")) {
            // Ensures, which the comma will be closes with the previous word
            // and add a blank space.
            aux = original.replaceAll(",+", " ").replaceAll("\\s+", ", ");
        }

        if (original.endsWith(",")) {

            aux =
                original
                    // Ensures, which the comma will be closes with the
                    // previous word and add a blank space.
                    .replaceAll(",+", " ")
                        // Ensures, which the comma will be closes with the
                        // previous word and add a white space.
                    .replaceAll("\\s+", ", ");
            // Removes the last character.
            aux = aux.substring(0, aux.length() - 1);
        }
        // If the original text is the same which the formatted text,
        // does nothing.
        if (!original.equals(aux)) {
            // Only written back when the text changed. Writing back unchanged text would re-enter
            // afterTextChanged forever.
            customMultiAutoCompleteTextView.setText(aux);
            // Moves the cursor to the end, because setText would otherwise reset it.
            customMultiAutoCompleteTextView.setSelection(aux.length());
        }
    }

    /**
     * Validate email address
     */
    private Boolean validateEmailAddresses(TextView addressesField) {

        Boolean result = true;
        String[] mailTo = addressesField.getText().toString().split(",");
        addressesField.setError(null);

        for (String email : mailTo) {
            if (email != null && email.trim().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                addressesField.setError(getString(R.string.new_email_to_pattern_error_msg));
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Action save
     */
    public final void saveDraft() {
        // update the send state to pending for outbox messages
        if(draft != null && draft.getFolder() != null){
            Integer folderType = draft.getFolder().type;
            if(folderType.equals(FolderType.OUTBOX.code)){
                try {
                    MessageManager manager = new MessageManager();
                    manager.updateSentState(draft, SendState.PENDING_TO_SEND);
                } catch (BusinessException e) {
                }
            }
        }
        // A compose with no loaded draft has its temp attachment files removed before the screen
        // closes.
        if (draft == null) {
            new TempFileCleanupTask(attachments).execute();
        }
        finishOrReturn(true);
    }

    /**
     * Show/hide CC/BCC fields
     */
    public final void toggleCcBcc() {
        if (ccBccVisible) {
            bccField.setVisibility(View.GONE);
            ccField.setVisibility(View.GONE);

            if (ccToggleItem != null) {
                ccToggleItem.setTitle(getResources().getString(R.string.action_add_cc_cco));
            }

            ccBccVisible = false;

            ccField.setText("");
            bccField.setText("");
        } else {
            bccField.setVisibility(View.VISIBLE);
            ccField.setVisibility(View.VISIBLE);

            if (ccToggleItem != null) {
                ccToggleItem.setTitle(getResources().getString(R.string.action_remove_cc_cco));
            }

            ccBccVisible = true;
        }
    }

    /**
     * Send message
     */
    public final boolean send() {
        boolean result = false;
        final boolean hasNoTo = isBlankExcluding(toField, null);
        final boolean hasNoCC = isBlankExcluding(ccField, null);
        final boolean hasNoBCC = isBlankExcluding(bccField, null);

        if (hasNoTo && hasNoCC && hasNoBCC) {
            // Não é possível enviar uma mensagem sem destinatário.
            progress.showError(getResources().getString(R.string.new_email_no_recipients_error));
        } else {
            // verifica se os emails são validos
            final boolean isToValid = validateEmailAddresses(toField);
            final boolean isCCValid = validateEmailAddresses(ccField);
            final boolean isBCCValid = validateEmailAddresses(bccField);

            //Verifica se os campos de emails estão ok
            if (isToValid && isCCValid && isBCCValid) {
                // Verifica se o máximo de recipients não foi excedido
                final int maxTotalRecipients = getMaxRecipients();

                // Quantidade de recipients na mensagem
                final int totalRecipients = getRecipientCount();

                // Caso o total de recipients seja maior que o máximo possível, a mensagem não pode ser enviada
                if (totalRecipients > maxTotalRecipients) {
                    String msg = String.format(getResources().getString(R.string.new_email_total_recipients_error), totalRecipients, maxTotalRecipients);
                    progress.showError(msg);
                } else {

                    /**
                    *  If the there is any attachment the attachment file must be verified so it avoid the user
                    *  to send the email (reply, forward, draft) with an invalid file
                    */
                    if (attachments != null && !attachments.isEmpty()) {
                        boolean isAllAttachmentsExist = true;
                        for (Attachment att : attachments) {
                            // Attachments with a messageUid are not checked on disk. Only those with
                            // a null messageUid need their filePath file to exist.
                            if(att.messageUid == null && !new File(att.filePath).exists()){
                                isAllAttachmentsExist = false;
                            }
                        }
                        if (!isAllAttachmentsExist){
                            UserMessageUtils.showFriendlyMessageById(this,R.string.draft_message_invalid_attachment, UserMessageUtils.MessageType.ALERT);
                            return result;
                        }
                    }

                    // Verifica se o assunto foi preenchido
                    final boolean hasNoSubject = isBlankExcluding(subjectField, null);

                    // Verifica se o conteúdo foi preenchido
                    final boolean hasNoBody = isBlankExcluding(contentField, null);
                    final boolean msgContent = hasNoBody && contentRequired;

                    if (hasNoSubject || msgContent) {
                        if(BaseComposeActivity.this instanceof NewEmailActivity) {
                            Analytics.trackWriteEmailBlankFields();
                        } else if (BaseComposeActivity.this instanceof  ReplyEmailActivity) {
                            Analytics.trackReplyEmailBlankFields();
                        } else if (BaseComposeActivity.this instanceof  ForwardEmailActivity) {
                            Analytics.trackForwardEmailBlankFields();
                        }

                        final String message = getResources().getString(R.string.new_email_blank_subject_or_message_confirmation);
                        final DialogManager dialogManager = progress;
                        final ConfirmationDialog.ConfirmationListener listener = new ConfirmationDialog.ConfirmationListener() {

                            @Override
                            public void onPositive() {

                                sendAnyway();
                            }

                            @Override
                            public void onNegative() {
                            }
                        };
                        try {
                            // Any earlier confirmation is dismissed first, so only one
                            // "LibConfirmation" dialog is shown.
                            dialogManager.removeFragment("LibConfirmation");
                            dialogManager.confirmationDialog = ConfirmationDialog.newMessageDialog(message);
                            dialogManager.confirmationDialog.listener = listener;
                            // Not cancelable, so the user must choose positive or negative.
                            dialogManager.confirmationDialog.setCancelable(false);
                            dialogManager.confirmationDialog.show(dialogManager.activityRef.get().getSupportFragmentManager(), "LibConfirmation");
                        } catch (IllegalStateException e) {
                        } catch (Exception e) {
                        }
                    } else {

                        result = true;
                    }
                }
            } else {
                progress.showError(getResources().getString(R.string.new_email_invalid_recipients_error));
            }
        }

        return result;
    }

    /**
     * Checks that at least one field is filled: to, cc, bcc, subject or content.
     */
    public final boolean validateForSave() {

        boolean result = true;

        final boolean hasNoTo = isBlankExcluding(toField, null);
        final boolean hasNoCC = isBlankExcluding(ccField, null);
        final boolean hasNoBCC = isBlankExcluding(bccField, null);

        final boolean hasNoSubject = isBlankExcluding(subjectField, null);
        final boolean hasNoBody = isBlankExcluding(contentField, null);

        if (hasNoTo && hasNoCC && hasNoBCC && hasNoSubject && hasNoBody) {
            progress.showError(getResources().getString(R.string.new_email_save_error));
            result = false;
        }

        return result;
    }

    /**
     * Valida campos do formulario do rascunho.
     * @param editText editText
     * @return true (verdadeiro) para campo vazio, caso contrario false (falso)
     */
    private static boolean isBlank(EditText editText) {
        return isBlankExcluding(editText, null);
    }

    /**
     * Valida campos do formulario para salvamento rascunho ou o envio do formulario.
     * @param editText campo a ser verificado.
     * @param excludingString[optional] string que deve ser ignorada na validacao.
     * @return true (verdadeiro) para campo vazio, caso contrario false (falso)
     */
    private static boolean isBlankExcluding(EditText editText, CharSequence excludingString) {
        boolean result = true;
        if (editText != null && editText.getText() != null) {
            String text = editText.getText().toString();
            if (StringUtils.isNotBlank(excludingString))
            {
                text = text.replace(excludingString, "");
            }
            text = text.trim();
            result = text.length() <= 0;
        }
        return result;
    }

    /**
     * Returns the number of individual emails addresses set into
     * "to", "cc" and "bcc" fields. As an email address must contain
     * the @ char the address are calculated based on the number of
     * occurrences of @
     *
     * @return the count.
     */
    private int getRecipientCount() {
        int result = 0;
        result += countRecipientsIn(toField);
        result += countRecipientsIn(ccField);
        result += countRecipientsIn(bccField);

        return result;
    }

    /**
     * Counts the addresses in the text of a view.
     * @param addressField the view.
     * @return The number of found addresses.
     */
    private static int countRecipientsIn(final TextView addressField) {
        int result = 0;
        if (addressField != null) {
            String fieldValue = addressField.getText().toString().trim();
            String[] addresses = fieldValue.split("@");
            if (addresses != null) {
                result = addresses.length - 1;
            }
        }

        return result;
    }

    /**
     *
     * Processa o {@link Uri} da mídia selecionada na galeria do dispositivo.
     *
     * Verifica se os dados do arquivo de imagem não estão corrompidos ou faltando.
     */
    private final class AttachmentDownloadTask extends AsyncTask<Void, Void, Attachment> {

        private final Uri uri;

        AttachmentDownloadTask(final Uri uri) {
            super();
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            if(!(progress.progressDialog != null && progress.progressDialog.isShowing())) {
                progress.showProgress(getString(R.string.attachment_downloading));
            }
        }

        @Override
        protected final Attachment doInBackground(final Void... params) {

            return buildAttachment(uri);
        }

        @Override
        protected final void onPostExecute(final Attachment attachment) {
            addAttachment(attachment);
            refreshAttachments();
            downloadNext(true);
        }
    }

    /**
     * Copies an image from the google photos application to the cache.
     *
     * @param uri content uri of the image
     * @param name name of the image
     * @return path to cache file or null on error
     */
    private String copyGooglePhotoToCache(Uri uri, String name) {

        InputStream fin = null;
        BufferedInputStream bfin = null;
        FileOutputStream fout = null;
        BufferedOutputStream bfout = null;
        String path = null;

        try {

            File file = new File(getCacheDir(), getResources().getString(R.string.attachment_google_photos_file_title, System.currentTimeMillis(),name));
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, READ_MODE);
            if(pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                fin = new FileInputStream(fd);
                bfin = new BufferedInputStream(fin);
                fout = new FileOutputStream(file);
                bfout = new BufferedOutputStream(fout);

                // using commons io copy
                IOUtils.copy(bfin, bfout);
                // write out the buffered data before the underlying stream is closed
                bfout.flush();
                path = file.getPath();
            }
        } catch (IOException ioe) {
        } finally {

            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ioe) {
                }
            }
            if (bfin != null) {
                try {
                    bfin.close();
                } catch (IOException e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            if (bfout != null) {
                try {
                    bfout.close();
                } catch (IOException e) {
                }
            }
        }

        return path;
    }

    /**
     * Formats the given size (bytes) into its equivalent in bigger units.
     *
     * @param size the size in bytes.
     *
     * @return the equivalent in units diffent than bytes.
     */
    private static String formatFileSize(final long size) {

        String result = "";

        if (size > 0) {

            final String[] units = { "B", "KB", "MB", "GB", "TB" };
            final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

            result = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        return result;
    }

    /**
     * Returns the stream size.
     * If the real size cannot be defined the result will be 0,
     * depending on the access rights this information cannot be
     * obtained. The size is given in bytes.
     * @param newUri the resource uri.
     * @param resolver the content resolver.
     * @return the stream size.
     */
    private static int getStreamSize(final Uri newUri, final ContentResolver resolver) {
        int streamSize = -1;
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = resolver.openFileDescriptor(newUri, READ_MODE);
            streamSize = (int) descriptor.getStatSize();
        } catch (FileNotFoundException e) {
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                    descriptor = null;
                } catch (IOException e) {
                }
            }
        }

        return Math.max(streamSize, 0);
    }

    /**
     * Refresh the attachment container.
     */
    public final void refreshAttachments() {

        // Cleans up the previous attachments.
        attachmentContainer.removeAllViews();

        // Checks, if exist attachments to be shown.
        if (attachments != null && !attachments.isEmpty()) {

            // Service responsible for get XML layout view and instantiate as
            // a concrete view objects.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Attachments whose inline flag is true are left out of the list view.
            for (Attachment attachment : attachments) {

                // Skips attachments flagged as inline.
                if(attachment.inline != null && attachment.inline){
                    continue;
                }

                // Inflates based on the XML design.
                View contentView = inflater.inflate(R.layout.item_message_attachment, null);

                TextView fileNameView = (TextView) contentView.findViewById(R.id.message_attachment_title);

                TextView fileSizeView = (TextView) contentView.findViewById(R.id.message_attachment_size);

                ImageButton imageButton = (ImageButton) contentView.findViewById(R.id.message_attachment_mask);
                // Make the image button invisible.
                imageButton.setVisibility(View.GONE);

                ImageButton imageButtonDelete = (ImageButton) contentView.findViewById(R.id.message_delete_icon);

                // Only attachments with a null messageUid get a delete button.
                if (attachment.messageUid == null) {
                    imageButtonDelete.setVisibility(View.VISIBLE);
                    imageButtonDelete.setOnClickListener(removeAttachmentListener);
                    imageButtonDelete.setTag(attachment);
                }
                else{
                    imageButtonDelete.setVisibility(View.GONE);
                    imageButtonDelete.setOnClickListener(null);
                }

                // Sets the attachment's name.
                if (attachment.name == null || attachment.name.trim().isEmpty()) {

                    fileNameView.setVisibility(View.GONE);
                } else {

                    fileNameView.setText(attachment.name);
                    fileNameView.setVisibility(View.VISIBLE);
                }

                // A missing or non-positive fileSize hides the size label.
                if (attachment.fileSize == null || attachment.fileSize <= 0) {

                    fileSizeView.setVisibility(View.GONE);
                } else {

                    // Sets the file size.
                    fileSizeView.setText(formatFileSize(attachment.fileSize));
                    fileSizeView.setVisibility(View.VISIBLE);
                }
                // Inserts the attachment view in the container.
                this.attachmentContainer.addView(contentView);
            }
            this.attachmentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Devolve o limite de anexo nas configuracoes do servidor
     * baseado no dominio da conta.
     *
     * @param address o endereco do usuario
     *
     * @return o limite em bytes, ou -1 se nao for encontrado.
     */
    public static double getAttachmentSizeLimit(final String address) {
        double result = -1;

        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
        RemoteConfiguration config = remoteConfigManager.getConfig();

        if (config != null) {
            Iterator<RemoteConfiguration.ServerConfig> iterator = config.getAppEmail().servers.iterator();
            while (iterator.hasNext()) {
                RemoteConfiguration.ServerConfig serverConfig = iterator.next();

                if (address.endsWith(serverConfig.domain)) {
                    result = serverConfig.maxAttachmentSize * MEGABYTE;
                    break;
                }
            }

            // old android versions are limited to the legacy attachment size
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB && result > LEGACY_ATTACHMENT_LIMIT * MEGABYTE) {
                result = LEGACY_ATTACHMENT_LIMIT * MEGABYTE;
            }
        }

        return result;
    }

    /**
     * Método que retorna as informações de configuração do servidor a partir do dominio da conta
     *
     * @param address o endereco do usuario
     *
     * @return o ServerConfig (ou null).
     */
    public static RemoteConfiguration.ServerConfig findServerConfig(final String address) {
        RemoteConfiguration.ServerConfig result = null;

        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
        RemoteConfiguration config = remoteConfigManager.getConfig();

        Iterator<RemoteConfiguration.ServerConfig> iterator = config.getAppEmail().servers.iterator();
        while (iterator.hasNext()) {
            RemoteConfiguration.ServerConfig serverConfig = iterator.next();

            if (address.endsWith(serverConfig.domain)) {
                result = serverConfig;
                break;
            }
        }

        return result;
    }

    /**
     * Adds an attachment if there is space left, otherwise discards it.
     *
     * @param attachment the attachment.
     *
     */
    private void addAttachment(final Attachment attachment) {
        if (attachment != null) {
            // Verify the remaining space available. If there is space enough, so add the
            // attachment, otherwise does nothing and displays an error message.
            if (this.cumulativeAttachmentSize + attachment.fileSize < getRemainingSize()) {
                this.cumulativeAttachmentSize += attachment.fileSize;
                attachments.add(attachment);
                attachmentsChanged = true;
            } else {
                List<Attachment> list = new ArrayList<Attachment>();
                list.add(attachment);
                new TempFileCleanupTask(list).execute();
                // Example: a maxAttachmentSize of 10.5 MB in bytes gives 10.5, and ceil reports
                // 11.
                final float sizeLimitInMegaBytes = maxAttachmentSize / MEGABYTE;
                final int limit = (int) Math.ceil(sizeLimitInMegaBytes);
                String msg = getResources().getString(R.string.new_email_max_limit_size_reached_message, limit);
                progress.showError(msg);
            }
        }
    }

    /**
     * Creates an attachment from the URI and calculates the size, name and possible errors that may occur.
     *
     * @param newUri the attachment uri.
     */
    private Attachment buildAttachment(Uri newUri) {
        Attachment attachment = null;
        Cursor cursor = null;
        int streamSize;
        String name = "";
        String displayName = "";
        String mimeType = "";
        String path = "";
        if (newUri != null && !TextUtils.isEmpty(newUri.getPath())) {
            streamSize = 0;
            boolean hasError = false;

            try {
                path = newUri.getPath();

                // Obtains the URI file's name.
                ContentResolver resolver = getContentResolver();
                if (newUri.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                    try {
                        // Select the field that indicates the data sizing in bytes, the file's name and its real
                        // path.
                        cursor = resolver.query(newUri, null, null, null, null);
                        int nameIndex = -1;
                        int sizeIndex = -1;
                        int dataIndex = -1;
                        if (cursor != null) {
                            String[] projection = { MediaStore.Images.Media.DATA };

                            nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                            sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                            dataIndex = cursor.getColumnIndex(projection[0]);

                            // Only the first row is read. If a column is missing, its index is -1,
                            // and the exception is caught below with the defaults kept.
                            cursor.moveToFirst();

                            // Obtains the attachment's name.
                            name = cursor.getString(nameIndex);
                            // Obtains the attachment's size - so the information came with Long type, it will be
                            // cast to an Integer type.
                            streamSize = (int) cursor.getLong(sizeIndex);
                            // Obtains the attachment's real path.
                            path = cursor.getString(dataIndex);
                            // Obtains the attachment's MIME type.
                            mimeType = resolver.getType(newUri);
                        }
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Error getting content information: ").append(newUri.getPath());
                    }
                }

                // In case of the content name was no been set, gets it from the URI.
                name = (name == null || name.trim().isEmpty()) ? newUri.getLastPathSegment() : name;
                displayName = name;
                // In case the size could not be obtained, tries to get the stream size.
                if (streamSize == 0) {
                    streamSize = getStreamSize(newUri, resolver);
                }

                // The Google Photos provider gives no data path. The content is copied into the
                // cache dir so the attachment has a real file.
                if(path == null && GOOGLE_PHOTOS_AUTHORITY.equals(newUri.getAuthority())) {
                    path = copyGooglePhotoToCache(newUri, name );
                }

                if(path == null || !new File(path).exists()) {
                    hasError = true;
                }

                if (!hasError) {
                    // refreshAttachments, addAttachment and the remove listener read these fields.
                    attachment = new Attachment();
                    attachment.name = displayName;
                    attachment.fileSize = streamSize;
                    attachment.filePath = path;
                    attachment.mimeType = mimeType;
                }

                if (hasError) {
                    UserMessageUtils.showFriendlyMessageById(this, R.string.new_email_file_not_exists, UserMessageUtils.MessageType.ALERT);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return attachment;
    }

    /**
     * Calculates the space left for attachments, discounting part of
     * the current message text length from the maximum allowed size.
     *
     * @return the remaining available space
     */
    public final float getRemainingSize() {
        // The text length is read twice. The fractional result is truncated to a long before it is
        // subtracted.
        long result =(long) (contentField.getText().toString().length() - (contentField.getText().toString().length() * LIMIT_RATIO));
        return (this.maxAttachmentSize - result);
    }

    /**
     * Clean-up task for any temporary file created.
     *
     */
    private final class TempFileCleanupTask extends AsyncTask<Void, Void, Void> {

        private final List<Attachment> attachmentsToDelete = new ArrayList<Attachment>();
        TempFileCleanupTask(final List<Attachment> list) {
            super();
            if (list != null) {
                attachmentsToDelete.addAll(list);
            }
        }

        @Override
        protected final Void doInBackground(final Void... params) {

            for (Attachment a : attachmentsToDelete) {
                if (a.filePath != null && a.filePath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                    File f = new File(a.filePath);
                    if (f.delete()) {

                        StringBuilder sb = new StringBuilder();
                        sb.append("File deleted: ").append(f.getAbsolutePath());
                    }
                }
            }

            return null;
        }
    }


    /**
     * Valida a URL informada.
     *
     * @param url
     *            o endereço da url.
     *
     * @return true for a valid URL, false otherwise.
     */
    public static boolean isValidUrl(String url) {
        boolean result = false;

        if (url != null) {

            result = true;

            try {
                new URL(url);
            } catch (MalformedURLException ignore) {

                result = false;
            }
        }

        return result;
    }

    /**
     * Loads a previously draft message if there is any.
     */
    public final void loadDraft() {
        if (draft != null) {

            if (draft.getFolder() != null && draft.getFolder().type.equals(FolderType.OUTBOX.code)) {
                try {
                    MessageManager manager = new MessageManager();
                    manager.updateSentState(draft, SendState.EDITING);
                } catch (BusinessException e) {
                }
            }

            draftId = draft.id;

            if (draft.recipient != null && draft.recipient.trim().length() > 0) {
                toField.setText(draft.recipient);
            }

            boolean hasBcc = false;

            if (draft.cc != null && draft.cc.trim().length() > 0) {
                ccField.setText(draft.cc);
                hasBcc = true;
            }

            if (draft.bcc != null && draft.bcc.trim().length() > 0) {
                bccField.setText(draft.bcc);
                hasBcc = true;
            }

            // Runs after the fields are set and while ccBccVisible is still false, so the toggle
            // shows the fields rather than clearing them.
            if (hasBcc) {
                toggleCcBcc();
            }

            if (draft.subject != null && draft.subject.trim().length() > 0) {
                subjectField.setText(draft.subject);
                subjectField.setTypeface(true);
            }
            if (draft.getContent() != null && StringUtils.isNotEmpty(draft.getContent().content)) {
                Spanned html = Html.fromHtml(draft.getContent().content);
                contentField.setText(HtmlConverter.trimTrailingNewlines(html));
            }

            // Prefetch message details
            if (draft.hasAttachments) {
                MessageDetailLoader loader = new MessageDetailLoader(prefetchCallback);
                loader.fetchMessage(draft.id, BlockPriority.UI_PREFETCH);
            }
        }
    }

    /**
     * Add the attachment from the uri of an image from the Gallery.
     * @param uri the image uri.
     */
    public final void addAttachmentFromUri(final Uri uri) {
        // Every picked URI is queued first, so several quick picks are handled one after another
        // and never in parallel.
        pendingUris.add(uri);
        downloadNext(false);
    }

    /**
     * Starts at most one AttachmentDownloadTask at a time and works through pendingUris in order.
     * A call with force=false does nothing while a task is RUNNING, so the URI just waits in the
     * queue. onPostExecute passes force=true because AsyncTask only marks the task FINISHED after
     * onPostExecute returns, so the status check would still see RUNNING there. Once the queue is
     * empty, the progress dialog is dismissed.
     */
    private void downloadNext(boolean force) {
        if (pendingUris.isEmpty()) {
            progress.dismissProgress("LibProgress");
        } else if (force
            || downloadTask == null
            || !downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            downloadTask = new AttachmentDownloadTask(pendingUris.poll());
            downloadTask.execute();
        }
    }

    /**
     * Format display name for contact as "display name <email>"
     *
     * @param address
     *            contact email address
     *
     * @return display name or email if name is not available.
     */
    public static String getContactDisplayName(String address) {
        String result;

        if (address != null) {
            String displayName = null;
            try {
                UserBusiness userBusiness = new UserBusiness();
                User contact = userBusiness.getUserByEmail(address);
                displayName = contact.signature;
            } catch (BusinessException e) {
            }
            result = formatAddress(address, displayName);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Formats address that may contain name and email.
     *
     * @param address
     *            the email address
     * @param displayName
     *            the name associated with address (can be null).
     *
     * @return displayName <email>
     */
    public static String formatAddress(String address, String displayName) {
        String result = address;
        if (displayName != null && displayName.length() > 0) {
            result = displayName + " <" + address + "> ";
        }
        return result;
    }

    /**
     * Executes the cancel operation.
     */
    public final void exitScreen() {
        saveBeforeExit();
        finishOrReturn(false);
    }

    public abstract void saveBeforeExit();

    public abstract void finishOrReturn(boolean saveAndClose);

    public abstract int getMaxRecipients();

    public abstract void sendAnyway();

    private void saveAndClose() {
        finishOrReturn(true);
    }

}
