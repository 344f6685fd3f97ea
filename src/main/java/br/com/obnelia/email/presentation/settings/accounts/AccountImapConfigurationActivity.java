/*
 * Collects an address, a password and the IMAP and SMTP host, port and SSL settings, checks them
 * locally, and turns them into a custom Draft server config. The connect button starts a chain. It
 * runs the local checks, then looks for a stored user with that address, then has
 * ValidateAccountController test both protocols. On success validationListener builds a User and
 * hands it, with the same Draft, to AddAccountController. Its creationListener makes that account
 * the current one and goes up to the mailbox. The fields, account, serverConfig and user are
 * shared by these callbacks, and nothing is wired until onPermissionGranted runs setupViews.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.controller.account.AddAccountController;
import br.com.obnelia.email.controller.account.ValidateAccountController;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.remote.RemoteConfigManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom server form: the user types the IMAP and SMTP settings of a provider that has no remote
 * configuration. The account is validated and stored the same way as in
 * AccountSimpleConfigurationActivity, with a custom Draft built from the fields.
 */
public class AccountImapConfigurationActivity extends OutboxActivity {
    /**
     * Intent extra key to pass the account information to the activity.
     */
    public static final String EXTRA_ACCOUNT_ITEM = "extra_account_item";
    /**
     * Connection timeout, in seconds, of a custom server, used when the account brings no server
     * config of its own.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30;
    /**
     * Account Identification field.
     */
    private EditText accountIdField;
    /**
     * Password field.
     */
    private EditText passwordField;
    /**
     * Incoming (IMAP) server fields.
     */
    private EditText incomingHostField;
    private EditText incomingPortField;
    private CheckBox incomingSslField;
    /**
     * Outgoing (SMTP) server fields.
     */
    private EditText outgoingHostField;
    private EditText outgoingPortField;
    private CheckBox outgoingSslField;
    /**
     * The account whose data fills the fields; without one the form starts empty.
     */
    private Account account;
    /**
     * The server configuration built from the fields, validated and then stored with the user.
     */
    private Draft serverConfig;
    /**
     * The new user that will be persisted into the database.
     */
    private User user;
    /**
     * Flag to prevent multiple setups.
     */
    private boolean isSetupDone;

    /**
     * Callback for the account validation.
     */
    private TaskListener validationListener = new TaskListener() {

        // Runs after both servers accepted the credentials. In the connect flow user is null here,
        // because validation only starts when no stored user was found, so a new User is made. Its
        // values come from account: the click handler has just set the email and password, and
        // setupViews set the signature.
        @Override
        public final void onResult(Object data) {
            if (user == null) {
                user = new User();
            }
            user.email = account.email;
            user.password = account.password;
            user.name = account.alias;
            user.signature = account.signature;
            user.displayName = account.sender;

            AddAccountController controller = AddAccountController.getInstance();

            controller.attach(AccountImapConfigurationActivity.this);
            // The controller is a shared instance, so the listener is replaced before each start;
            // this sends the result to creationListener rather than to whatever an earlier caller
            // left there.
            controller.listener = creationListener;
            // The stored account is created with the server config it was validated against.
            controller.startAddAccount(user, serverConfig);
        }

        @Override
        public final void onSuccess() {
        }

        // Every validation failure, whatever the error resource, shows the same alert. The form
        // keeps what was typed, so the user can correct it and press connect again.
        @Override
        public final void onError(BusinessErrorResource errorResource) {
            UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_configuration_error_validating, UserMessageUtils.MessageType.ALERT);
        }
    };

    /**
     * Result of the operation to create a new user in the database.
     */
    private TaskListener creationListener = new TaskListener() {

        @Override
        public final void onResult(Object result) {
            // By now the user is stored. user is the object built in validationListener, so its
            // email is the address typed in the form.
            AccountStore accountStore = AccountStore.getInstance();
            // The saved account becomes the current one before returning to the mailbox.
            accountStore.setCurrentAccount(user.email, true);

            UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_configuration_success, UserMessageUtils.MessageType.INFO);

            // NavUtils.navigateUpTo finishes this screen and returns to MailBoxActivity instead of
            // to whatever screen opened this one.
            Intent upIntent = new Intent(AccountImapConfigurationActivity.this, MailBoxActivity.class);
            NavUtils.navigateUpTo(AccountImapConfigurationActivity.this, upIntent);
        }

        @Override
        public final void onSuccess() {
        }

        @Override
        public final void onError(BusinessErrorResource errorResource) {
            // A failure to store the account shows the same message as a failed validation.
            UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_configuration_error_validating, UserMessageUtils.MessageType.ALERT);
        }
    };

    private View.OnClickListener connectClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View connectButton) {
            // Only the address is trimmed. The password is kept exactly as typed, so leading or
            // trailing spaces are part of it, but a password made only of spaces is rejected
            // below.
            String email = accountIdField.getText().toString().trim();
            String password = passwordField.getText().toString();

            // Each failed check alerts and returns before any state changes, so account and
            // serverConfig stay untouched until every check passes.
            if (!isValidEmail(email)) {
                UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_configuration_error_email, UserMessageUtils.MessageType.ALERT);
                return;
            }

            if (StringUtils.isBlank(password)) {
                UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_configuration_error_password, UserMessageUtils.MessageType.ALERT);
                return;
            }

            String incomingHost = incomingHostField.getText().toString().trim();
            String incomingPort = incomingPortField.getText().toString().trim();
            String outgoingHost = outgoingHostField.getText().toString().trim();
            String outgoingPort = outgoingPortField.getText().toString().trim();

            // Both servers need a host and a numeric port.
            if (incomingHost.isEmpty() || outgoingHost.isEmpty() || !isPort(incomingPort) || !isPort(outgoingPort)) {
                UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_imap_configuration_error_server, UserMessageUtils.MessageType.ALERT);
                return;
            }

            // The typed values overwrite whatever the incoming account carried, and
            // validationListener later reads them back from account.
            account.email = email;
            account.password = password;
            serverConfig = buildServerConfig(email, incomingHost, incomingPort, outgoingHost, outgoingPort);

            try {
                UserBusiness userBusiness = new UserBusiness();
                // getUserByEmail may throw a BusinessException, which the catch below turns into
                // the create-fail alert.
                user = userBusiness.getUserByEmail(email);
                // A stored user with this address is a duplicate.
                if (user == null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EmailApplication.getInstance().getApplicationContext());
                    // The address itself is the preference key, set to true. It is written before
                    // validation starts, so it is set whether or not validation later succeeds.
                    sharedPref.edit().putBoolean(email, true).apply();

                    ValidateAccountController controller = ValidateAccountController.getInstance();
                    controller.attach(AccountImapConfigurationActivity.this);
                    controller.listener = validationListener;
                    // BOTH has the controller check the incoming and outgoing servers against the
                    // same serverConfig that will later be stored with the user.
                    controller.startValidation(ValidateAccountController.Protocol.BOTH, email, password, serverConfig);
                } else {
                    UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_configuration_error_duplicate, UserMessageUtils.MessageType.ALERT);
                }
            } catch (BusinessException exception) {
                UserMessageUtils.showFriendlyMessageById(AccountImapConfigurationActivity.this, R.string.account_configuration_create_fail, UserMessageUtils.MessageType.ALERT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Phones are held in portrait, while tablets may rotate.
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Views are looked up later, in setupViews, once onPermissionGranted runs; until then the
        // fields are null.
        setContentView(R.layout.activity_account_imap_configuration);

        if (getSupportActionBar() != null) {
            // The up arrow shown here is handled in onOptionsItemSelected. The action bar can be
            // null, depending on the theme, hence the check.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasBeenHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow only finishes this screen and returns to whatever opened it. It
                // does not navigate to a parent the way creationListener does.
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
        // onPermissionGranted may run more than once. The flag keeps account from being read again
        // and the fields from being refilled, which would overwrite what the user has typed.
        if (!isSetupDone) {
            setupViews();
        }
    }

    private void setupViews() {
        isSetupDone = true;

        // The provider list opens this screen only to add an account, with no config for the
        // chosen provider or with a stored custom one; a stored account is edited in
        // AccountSimpleConfigurationActivity.
        account = (Account) getIntent().getSerializableExtra(EXTRA_ACCOUNT_ITEM);

        // Opened without an account (no config for the chosen provider), the form starts empty.
        if (account == null) {
            account = new Account();
        }

        // A new account gets the remote default signature, as in the simple configuration.
        account.signature = RemoteConfigManager.getInstance().getConfig().getAppEmail().signature;

        // The connect listener is attached only in this method, so no click can reach
        // connectClickListener while the fields are still null.
        accountIdField = (EditText) findViewById(R.id.account_imap_email);
        passwordField = (EditText) findViewById(R.id.account_imap_password);
        incomingHostField = (EditText) findViewById(R.id.account_imap_incoming_host);
        incomingPortField = (EditText) findViewById(R.id.account_imap_incoming_port);
        incomingSslField = (CheckBox) findViewById(R.id.account_imap_incoming_ssl);
        outgoingHostField = (EditText) findViewById(R.id.account_imap_outgoing_host);
        outgoingPortField = (EditText) findViewById(R.id.account_imap_outgoing_port);
        outgoingSslField = (CheckBox) findViewById(R.id.account_imap_outgoing_ssl);

        Button connectButton = (Button) findViewById(R.id.account_imap_connect_button);
        connectButton.setOnClickListener(connectClickListener);

        // The stored server config, if any, fills the server fields (see ConfigManager.syncConfigs
        // for the Draft fields that hold each setting).
        Draft storeConfig = account.storeConfig;
        // Only the server fields are filled from the account. The address and password fields stay
        // empty even when the account carries values for them.
        if (storeConfig != null) {
            incomingHostField.setText(storeConfig.incomingHost);
            incomingPortField.setText(storeConfig.incomingPort);
            incomingSslField.setChecked(storeConfig.incomingSsl);
            outgoingHostField.setText(storeConfig.outgoingHost);
            outgoingPortField.setText(storeConfig.outgoingPort);
            outgoingSslField.setChecked(storeConfig.outgoingSsl);
        }
    }

    /**
     * Builds a new custom server config, so that saving the account stores the typed settings.
     * Its server name stays the stored one, or null, which saving turns into the e-mail's domain.
     */
    private Draft buildServerConfig(String email, String incomingHost, String incomingPort, String outgoingHost, String outgoingPort) {
        Draft config = new Draft();
        Draft storeConfig = account.storeConfig;

        config.serverName = storeConfig != null ? storeConfig.serverName : null;
        config.incomingHost = incomingHost;
        config.incomingPort = incomingPort;
        // The SSL flags are read from the checkboxes when connect is pressed, not passed in like
        // the other settings.
        config.incomingSsl = incomingSslField.isChecked();
        config.outgoingHost = outgoingHost;
        config.outgoingPort = outgoingPort;
        config.outgoingSsl = outgoingSslField.isChecked();
        // Authentication follows the incoming SSL flag, as for the synced server configs.
        config.authEnabled = config.incomingSsl;
        config.customConfig = true;
        config.domain = email.substring(email.indexOf('@'));
        // Example: a stored config with a timeout of 60 keeps 60. No stored config, or one whose
        // timeout is null, gets 30.
        config.connectionTimeout = storeConfig != null && storeConfig.connectionTimeout != null ? storeConfig.connectionTimeout : DEFAULT_CONNECTION_TIMEOUT;

        return config;
    }

    /**
     * Blank input is false before the platform address pattern is tried.
     */
    private static boolean isValidEmail(CharSequence valiDate) {
        return StringUtils.isNotBlank(valiDate) && android.util.Patterns.EMAIL_ADDRESS.matcher(valiDate).matches();
    }

    private static boolean isPort(String port) {
        // Passes text made only of digits: "993" passes and "99a" fails. The empty check runs
        // first, so an empty field is rejected outright.
        return !port.isEmpty() && TextUtils.isDigitsOnly(port);
    }
}
