/*
 * Drives the screen for adding a mail account or editing an existing one. Setup waits for
 * onPermissionGranted and runs once: it reads the Account passed in the intent, fills the fields,
 * and matches a remote server configuration by domain. The connect button checks the input and
 * writes it into the shared account object. It then starts validation, and validationListener
 * creates or updates the stored user, after which creationListener opens the mailbox. The remove
 * button asks for confirmation and starts removal, and removeListener sends the user to the login
 * screen or to the account list. The shared state is account, user, isEditing and
 * currentServerConfig.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.RemoteConfigHelper;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.controller.account.AddAccountController;
import br.com.obnelia.email.controller.account.RemoveAccountController;
import br.com.obnelia.email.controller.account.ValidateAccountController;
import br.com.obnelia.email.listener.Callback;
import br.com.obnelia.email.mechanism.imap.HtmlConverter;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalBrowserLauncher;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalContentItem;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.login.LoginActivity;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;
import br.com.obnelia.tools.log.model.business.UOLLog;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Field setup does not happen in onCreate; it waits for the parent's onPermissionGranted hook, so
 * the view fields stay null until that hook has run setupViews.
 */
public class AccountSimpleConfigurationActivity extends OutboxActivity {
    /**
     * Intent extra key to pass the account information to the activity.
     */
    public static final String EXTRA_ACCOUNT_ITEM = "extra_account_item";
    /**
     * Intent extra key to pass if this is a new account to the activity.
     */
    public static final String EXTRA_NEW_ACCOUNT = "extra_new_account";
    /**
     * Tag for using on logs.
     */
    private static final String TAG = "AccountSimpleCActivity";
    /**
     * Newline character stripped from the start of the signature.
     */
    private static final char NEW_LINE = '\n';
    /**
     * Account Identification field.
     */
    private EditText accountIdField;
    /**
     * Password field.
     */
    private EditText passwordField;
    /**
     * User name field.
     */
    private EditText userNameField;
    /**
     * Sender name field.
     */
    private EditText senderNameField;
    /**
     * Account signature field.
     */
    private EditText signatureField;
    /**
     * Account signature label.
     */
    private CustomTextView signatureLabel;
    /**
     * Account signature info label.
     */
    private CustomTextView signatureInfoLabel;
    /**
     * Account Validation button.
     */
    private Button connectButton;
    /**
     * Account removal button.
     */
    private CustomTextView removeButton;
    /**
     * Password Recovery button.
     */
    private TextView passwordRecoveryButton = null;
    /**
     * The account whose data fills the fields; a new account comes with an empty address.
     */
    private Account account;
    /**
     * If the user is creating or editing an account.
     */
    private boolean isEditing;
    /**
     * The new user that will be persisted into the database.
     */
    private User user;
    /**
     * Remote configuration of the server matching the account's domain.
     */
    private RemoteConfiguration.ServerConfig currentServerConfig = null;
    /**
     * Created at field initialisation with this activity; setupViews uses it to show the server
     * status alert.
     */
    private DialogManager dialogManager = new DialogManager(this);
    /**
     * Callback handed to the external browser when opening the password recovery page.
     */
    private Callback recoveryCallback;
    /**
     * Alert that informs the user when the signature got its limit.
     */
    private AlertDialog signatureAlert;
    /**
     * Text watcher to supervise signature field.
     */
    private SignatureWatcher signatureWatcher;
    /**
     * Flag to prevent multiple setups.
     */
    private boolean isSetupDone;

    /**
     * Opens a confirmation dialog. Cancel has no listener, so it just closes the dialog, and only
     * OK starts the removal. The controller singleton is attached and given removeListener before
     * startRemove, so the outcome is reported to this screen.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AccountSimpleConfigurationActivity.this);
            builder.setMessage(getString(R.string.account_configuration_remove_secondary_message));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    RemoveAccountController controller = RemoveAccountController.getInstance();
                    controller.attach(AccountSimpleConfigurationActivity.this);
                    controller.listener = removeListener;
                    controller.startRemove(account.email);
                }
            });
            builder.create().show();
        }
    };

    /**
     * The result data must be a non-null Boolean that says whether the removed account was the
     * last one; the cast and unboxing would throw on anything else.
     */
    private TaskListener removeListener = new TaskListener() {
        @Override
        public final void onResult(Object data) {
            boolean isLastAccount = (Boolean) data;

            UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_remove_success, UserMessageUtils.MessageType.INFO);

            // Do not have any other accounts - redirect to login screen
            if (isLastAccount) {
                Intent intent = new Intent(AccountSimpleConfigurationActivity.this, LoginActivity.class);
                startActivity(intent);
                // The result code is set before finish(), so that code is what the calling
                // activity receives.
                setResult(99);
                finish();
            } else {
                // Have more accounts - redirect to account settings screen
                Intent upIntent = new Intent(AccountSimpleConfigurationActivity.this, ManageAccountsActivity.class);
                // Other accounts remain, so the back stack is unwound to the account list rather
                // than starting a new copy of it.
                NavUtils.navigateUpTo(AccountSimpleConfigurationActivity.this, upIntent);
            }
        }

        @Override
        public final void onError(BusinessErrorResource errorResource) {
            UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_remove_fail, UserMessageUtils.MessageType.ALERT);
        }

        // Left empty; this listener acts only through onResult and onError.
        @Override
        public final void onSuccess() {
        }
    };

    /**
     * Callback for the account validation.
     */
    private TaskListener validationListener = new TaskListener() {

        // Ignores the data argument. It copies the values that the connect click stored in account
        // into user, then hands them to AddAccountController, so the order is always connect
        // click, then validation, then creation.
        @Override
        public final void onResult(Object data) {
            String email = account.email;

            String password = account.password;
            String name = account.alias;
            String signature = account.signature;
            String senderName = account.sender;
            Draft serverConfig = account.storeConfig;

            // user is null when getUserByEmail found no stored user. In edit mode it holds the
            // stored user, so its other fields are kept and only the five below are overwritten.
            if (user == null) {
                user = new User();
            }
            user.email = email;
            user.password = password;
            user.name = name;
            user.signature = signature;
            user.displayName = senderName;

            AddAccountController controller = AddAccountController.getInstance();

            controller.attach(AccountSimpleConfigurationActivity.this);
            controller.listener = creationListener;
            // account.storeConfig is handed over so the stored account is created with the same
            // server it was validated against.
            controller.startAddAccount(user, serverConfig);
        }

        @Override
        public final void onSuccess() {

        }

        // Counts the failure, then looks for a remote login error config. The first server whose
        // name equals account.storeConfig.serverName, ignoring case, supplies it.
        @Override
        public final void onError(BusinessErrorResource errorResource) {

            // Analytics
            Analytics.trackAddAccountError();

            RemoteConfiguration.LoginErrorConfig errorConfig = null;
            // Take the correct error handling objct for displaying any message
            List<RemoteConfiguration.ServerConfig> serverConfigs = RemoteConfigManager.getInstance().getConfig().getAppEmail().servers;
            // The login error config is matched on the server name against
            // account.storeConfig.serverName. The domain match in setupViews uses domain instead.
            for (RemoteConfiguration.ServerConfig serverConfig : serverConfigs) {
                if (serverConfig.serverName.equalsIgnoreCase(account.storeConfig.serverName)) {
                    errorConfig = serverConfig.loginErrorHandling;
                    break;
                }
            }

            // If the error handling object is valid
            if (errorConfig != null && errorConfig.enabled) {
                UserMessageUtils.showAlertMessage(AccountSimpleConfigurationActivity.this, errorConfig.alertMessage, errorConfig.getAlertUrl());
            } else {
                UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_error_validating, UserMessageUtils.MessageType.ALERT);
            }
        }
    };

    /**
     * Result of the operation to create a new user in the database.
     */
    private TaskListener creationListener = new TaskListener() {

        // Makes the stored address the current account, shows a success message and navigates up
        // to the mailbox.
        @Override
        public final void onResult(Object result) {
            AccountStore accountStore = AccountStore.getInstance();
            accountStore.setCurrentAccount(user.email, true);

            // For example, editing an existing address gives account_configuration_success_edit,
            // and a newly added address gives account_configuration_success.
            int messageId = isEditing ? R.string.account_configuration_success_edit : R.string.account_configuration_success;
            UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, messageId, UserMessageUtils.MessageType.INFO);

            Intent upIntent = new Intent(AccountSimpleConfigurationActivity.this, MailBoxActivity.class);
            NavUtils.navigateUpTo(AccountSimpleConfigurationActivity.this, upIntent);
        }

        @Override
        public final void onSuccess() {
        }

        @Override
        public final void onError(BusinessErrorResource errorResource) {
            UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_error_validating, UserMessageUtils.MessageType.ALERT);
        }
    };

    /**
     * Checks run in a fixed order: sender name, completed address, password, then the duplicate
     * lookup. Each failure shows its own alert and returns before the next check. Nothing is
     * written into account until all the earlier checks pass.
     */
    private View.OnClickListener connectClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View connectButton) {
            // Drops the keyboard's composing state from the signature text before getSignature
            // reads and converts it.
            signatureField.clearComposingText();

            String email = accountIdField.getText().toString();
            String password = passwordField.getText().toString();
            String name = userNameField.getText().toString();
            String senderName = senderNameField.getText().toString();
            // A typed value that is not already a valid address gets the configured domain string
            // concatenated directly, with no separator added. A full address is kept as typed,
            // whatever its domain.
            String validEmail = appendDomain(email);

            // lacksAtSign is true when there is no '@', so this rejects a sender name containing
            // '@'. An empty sender name passes.
            if (!lacksAtSign(senderName)) {
                UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_error_sender_name, UserMessageUtils.MessageType.ALERT);
                return;
            }

            if (!isValidEmail(validEmail)) {
                UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_error_email, UserMessageUtils.MessageType.ALERT);
                return;
            }

            // Set the email as the userId for logs.
            try {
                UOLLog.setUserId(validEmail);
            } catch (Exception exception) {
            }

            // isNotBlank also rejects a password made only of spaces.
            if (StringUtils.isNotBlank(password)) {
                // These values are stored in account before validation because validationListener
                // reads them back from account later. They stay in account even if validation
                // fails.
                account.email = validEmail;
                account.password = password;
                account.alias = name;
                account.sender = senderName;
                account.signature = getSignature();

                try {
                    UserBusiness userBusiness = new UserBusiness();
                    user = userBusiness.getUserByEmail(validEmail);
                    // The flow continues when the address is not stored yet, or in edit mode,
                    // where the address field is locked to the existing account. Adding an address
                    // that is already stored, without editing, gets the duplicate alert.
                    if (user == null || isEditing) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EmailApplication.getInstance().getApplicationContext());
                        // Writes a true flag, keyed by the full address, into default preferences
                        // before validation starts. The flag is written whatever the validation
                        // outcome; apply() saves it asynchronously.
                        sharedPref.edit().putBoolean(validEmail, true).apply();

                        ValidateAccountController controller = ValidateAccountController.getInstance();
                        controller.attach(AccountSimpleConfigurationActivity.this);
                        controller.listener = validationListener;
                        // Validation runs against account.storeConfig. Only a successful result
                        // reaches validationListener.onResult, which then starts the database
                        // creation.
                        controller.startValidation(ValidateAccountController.Protocol.BOTH, validEmail, password, account.storeConfig);
                    } else {
                        UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_error_duplicate, UserMessageUtils.MessageType.ALERT);
                    }
                } catch (BusinessException exception) {
                    UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_create_fail, UserMessageUtils.MessageType.ALERT);
                }
            } else {
                UserMessageUtils.showFriendlyMessageById(AccountSimpleConfigurationActivity.this, R.string.account_configuration_error_password, UserMessageUtils.MessageType.ALERT);
            }
        }

    };

    /**
     * Does nothing until setupViews has matched a server config. The recovery URL comes from that
     * config, and recoveryCallback is passed along with it.
     */
    private View.OnClickListener passwordRecoveryClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            if (currentServerConfig != null) {
                ExternalContentItem contentItem = new ExternalContentItem();
                contentItem.url = currentServerConfig.passwordRecoveryUrl;
                ExternalBrowserLauncher.launch(AccountSimpleConfigurationActivity.this, contentItem, recoveryCallback);
            }
        }
    };

    /**
     * Only locks phones to portrait, sets the layout and up button, counts the create-account
     * event and prepares the recovery callback. The views are wired later in setupViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            // Lock the screen in portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_account_simple_configuration);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Analytics
        Analytics.trackCreateAccount();

        recoveryCallback = new ResetCallback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasBeenHandled;
        switch (item.getItemId()) {
            // The home button finishes this activity and returns to whatever screen is below it,
            // rather than building an up navigation.
            case android.R.id.home:
                finish();
                hasBeenHandled = true;
                break;
            default:
                hasBeenHandled = super.onOptionsItemSelected(item);
                break;
        }

        return hasBeenHandled;
    }

    @Override
    protected final void onPermissionGranted() {
        // The flag keeps setupViews to a single run even if the permission hook fires again.
        if (!isSetupDone) {
            setupViews();
        }
    }

    /**
     * The flag is set first, so an early finish for a missing account still counts as done.
     */
    private void setupViews() {
        isSetupDone = true;

        account = (Account) getIntent().getSerializableExtra(EXTRA_ACCOUNT_ITEM);
        boolean isNewAccount = getIntent().getBooleanExtra(EXTRA_NEW_ACCOUNT, false);

        // Without an account in the intent there is nothing to show, so the screen closes at once.
        if (account == null) {
            finish();
            return;
        }

        accountIdField = (EditText) findViewById(R.id.account_authentication_id);
        passwordField = (EditText) findViewById(R.id.account_authentication_password);
        userNameField = (EditText) findViewById(R.id.account_authentication_name);
        senderNameField = (EditText) findViewById(R.id.account_sender_name);
        signatureField = (EditText) findViewById(R.id.account_configuration_signature);
        signatureLabel = (CustomTextView) findViewById(R.id.account_configuration_signature_label);
        signatureInfoLabel = (CustomTextView) findViewById(R.id.account_configuration_signature_info);

        // A new account hides the whole signature area. An existing one prefills the sender name
        // and shows its address as the hint, which is the value used when the sender name is left
        // empty.
        if (isNewAccount) {
            signatureField.setVisibility(View.GONE);
            signatureLabel.setVisibility(View.GONE);
            signatureInfoLabel.setVisibility(View.GONE);
        } else {
            if (account.sender != null) {
                senderNameField.setText(account.sender);
            }

            senderNameField.setHint(account.email);
        }

        // The stored HTML is turned into styled text with trailing newlines trimmed. When it
        // equals the remote default signature as plain text, a leading newline is added. For
        // example, a stored default signature "Sent by app" is shown as "\n" + "Sent by app", and
        // getSignature strips that newline again before saving. The watcher is added only once and
        // only when a signature exists.
        if (account.signature != null) {
            String defaultPernalSignature = RemoteConfigManager.getInstance().getConfig().getAppEmail().signature;
            CharSequence accountHtmlSignature = HtmlConverter.trimTrailingNewlines(Html.fromHtml(account.signature));
            CharSequence defaultHtmlSignature = Html.fromHtml(defaultPernalSignature);
            if (accountHtmlSignature.toString().equals(defaultHtmlSignature.toString())) {
                accountHtmlSignature = prependNewline(accountHtmlSignature);
            }
            signatureField.setText(accountHtmlSignature);

            if (signatureWatcher == null) {
                signatureWatcher = new SignatureWatcher();
                signatureField.addTextChangedListener(signatureWatcher);
            }
        }

        connectButton = (Button) findViewById(R.id.account_authentication_connect_button);
        if (connectButton != null) {
            connectButton.setOnClickListener(connectClickListener);

            // In edit mode, we will have a more appropriate text
            if (!isNewAccount) {
                connectButton.setText(R.string.inbox_configurations_save);
            }
        }

        removeButton = (CustomTextView) findViewById(R.id.account_authentication_remove);

        // The primary account cannot be removed, so its button is hidden. If the primary user
        // lookup throws, the button keeps its layout visibility.
        try {
            String primaryUserEmail = new UserBusiness().getPrimaryUser().email;
            boolean isPrimaryAccount = account.email.equals(primaryUserEmail);
            removeButton.setVisibility(isPrimaryAccount ? View.GONE : View.VISIBLE);
        } catch (BusinessException e) {
            // Recoverable exception, do nothing.
        }

        if (removeButton != null) {
            removeButton.setOnClickListener(removeClickListener);
        }

        passwordRecoveryButton = (TextView) findViewById(R.id.account_authentication_password_recovery);
        if (passwordRecoveryButton != null) {
            passwordRecoveryButton.setOnClickListener(passwordRecoveryClickListener);
        }

        // An existing account keeps its address; a new one lets the user type it
        if (account.email != null && !account.email.isEmpty()) {
            accountIdField.setText(account.email);
            accountIdField.setEnabled(false);
            isEditing = true;

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.title_activity_edit_account);
            }
        } else {
            accountIdField.setEnabled(true);
            removeButton.setVisibility(View.GONE);
            isEditing = false;
        }

        passwordField.setText(account.password);
        userNameField.setText(account.alias);

        // Only the first server whose domain matches the account's domain and that has a status
        // block is used; the rest are skipped by the break.
        for (RemoteConfiguration.ServerConfig serverConfig : RemoteConfigManager.getInstance().getConfig().getAppEmail().servers) {
            if (!account.storeConfig.domain.equalsIgnoreCase(serverConfig.domain) || serverConfig.statusAccount == null) {
                continue;
            }

            currentServerConfig = serverConfig;
            // Do we need to show an alert
            if (currentServerConfig.statusAccount.getShowAlert()) {
                dialogManager.showError(currentServerConfig.statusAccount.alertMessage);

                // Mark the current system as displayed
                MailboxState.getInstance().markAlertShown(currentServerConfig.serverName);
            }

            // Do we need to disable the submit button
            if (!currentServerConfig.statusAccount.getActive()) {
                // An inactive server status disables connect, so this screen cannot validate or
                // save the account.
                connectButton.setEnabled(false);
            }

            if (!isEditing) {
                // Adding a new account, show the link if recovery is enabled
                updateRecoveryVisibility();
            }

            break;
        }
    }

    /**
     * The limit comes from an integer resource. The alert opens when the length reaches or passes
     * the limit and no alert is already showing. With a limit of 200, typing the 200th character
     * opens it once, and further typing does not stack new dialogs. After it is closed, the next
     * change at or above 200 opens it again.
     */
    private void showSignatureLimitAlert(int signatureLength) {
        int signatureLimit = getResources().getInteger(R.integer.inbox_configurations_signature_maxLenght);

        // Won't show Alert if its already showing
        if ((signatureLength >= signatureLimit) && (signatureAlert == null || !signatureAlert.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.account_configuration_signature_max_length_alert, signatureLimit);

            builder.setTitle(R.string.account_configuration_signature_alert_title);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.account_configuration_signature_alert_close, null);
            signatureAlert = builder.create();
            signatureAlert.show();
        }
    }

    /**
     * The remote config helper alone decides whether the recovery link is visible or gone for the
     * matched server.
     */
    private void updateRecoveryVisibility() {
        // Case 1 - Add account action - Show recovery link
        boolean isPasswordRecoveryEnable = RemoteConfigHelper.isPasswordRecoveryAvailable(currentServerConfig);

        if (isPasswordRecoveryEnable) {
            passwordRecoveryButton.setVisibility(View.VISIBLE);
        } else {
            passwordRecoveryButton.setVisibility(View.GONE);
        }
    }

    /**
     * TextUtils.concat keeps the styling spans of the signature after the added newline.
     */
    private static CharSequence prependNewline(CharSequence signature) {
        return TextUtils.concat("\n", signature);
    }

    /**
     * Removes newline characters from the front in place. For example, "\n\nBye" becomes "Bye",
     * and empty input returns at once. getText() returns the field's own Editable, so the visible
     * field loses those newlines as well.
     */
    private static Editable stripLeadingNewlines(Editable signature) {
        while (signature.length() > 0 && signature.charAt(0) == NEW_LINE) {
            signature = signature.delete(0, 1);
        }
        return signature;
    }

    /**
     * A new account saves the remote default signature, since its field is hidden. Otherwise the
     * field text has its leading newlines stripped, is converted to HTML and has its trailing
     * newlines trimmed, which undoes the newline added in setupViews.
     */
    private String getSignature() {
        String signature;

        Intent intent = getIntent();
        boolean isNewAccount = intent.getBooleanExtra(EXTRA_NEW_ACCOUNT, false);

        if (isNewAccount) {
            // This account doesn't display their signature, so we get use the default one.
            signature = RemoteConfigManager.getInstance().getConfig().getAppEmail().signature;
        } else {
            Editable signatureEditable = signatureField.getText();
            signatureEditable = stripLeadingNewlines(signatureEditable);

            String signatureHtml = Html.toHtml(signatureEditable);
            signature = HtmlConverter.trimTrailingNewlines(signatureHtml).toString();
        }

        return signature;
    }

    /**
     * The blank check runs first, so null, empty or whitespace-only input returns false before the
     * Android address pattern is applied.
     */
    private static boolean isValidEmail(CharSequence valiDate) {
        return StringUtils.isNotBlank(valiDate) && android.util.Patterns.EMAIL_ADDRESS.matcher(valiDate).matches();
    }

    /**
     * Returns true when no character is '@', which includes the empty string.
     */
    private static boolean lacksAtSign(CharSequence cut) {
        for (int i = 0; i < cut.length(); i++) {
            if (cut.charAt(i) == '@') {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the domain from account.storeConfig, so it needs setupViews to have set account first.
     */
    private String appendDomain(String partialEmail) {
        String email = partialEmail;

        String domain = account.storeConfig.domain;

        if (!isValidEmail(email)) {
            email = email.concat(domain);
        }

        return email;
    }

    /**
     * onTextChanged receives the full new text, so every edit checks the total length against the
     * limit.
     */
    private final class SignatureWatcher implements TextWatcher {

        @Override
        public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence text, int start, int before, int count) {
            showSignatureLimitAlert(text.length());
        }

        @Override
        public final void afterTextChanged(Editable edit) {
        }
    }

    /**
     * Static, so it holds no reference to the activity; invoking it only records the
     * forgotten-password analytics event.
     */
    private static final class ResetCallback implements Callback {

        @Override
        public final void invoke() {
            Analytics.trackForgotPassword();
        }
    }
}
