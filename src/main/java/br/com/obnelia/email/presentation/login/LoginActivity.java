/*
 * Login screen that checks the typed credentials, completes the account address, and starts a
 * login task through the SendController singleton. onCreate binds the fields and registers this
 * activity as the controller's listener, so the task reports back through onResult or onError.
 * onResult stores the account and opens the mailbox. Remote configuration is looked up by
 * application_type. It decides whether the fields are enabled, whether an alert dialog shows, and
 * whether the password-recovery link is visible. The submitted address is kept in email and
 * survives recreation through the saved instance state.
 */
package br.com.obnelia.email.presentation.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.RemoteConfigHelper;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.listener.Callback;
import br.com.obnelia.email.send.SendController;
import br.com.obnelia.email.send.SendRequest;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.mechanism.background.SyncAlarmScheduler;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalBrowserLauncher;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalContentItem;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Pantalla de login.
 *
 */
public class LoginActivity extends OutboxActivity implements TaskListener {

    private final static String TAG2 = LoginActivity.class.getSimpleName();

    private EditText usernameField = null;
    private EditText passwordField = null;
    private Button enterButton = null;
    private TextView errorText = null;
    private TextView recoveryLink = null;
    /**
     * Normalized address from the last login attempt; onResult uses it as the current account.
     */
    private String email = null;

    private Callback browserCallback;

    /**
     * Stays null until a server entry matches application_type; the recovery link click does
     * nothing while it is null.
     */
    private RemoteConfiguration.ServerConfig emailConfig = null;

    
    /**
     * The same watcher is attached to both fields, so the enter button is re-checked whenever
     * either field changes.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {


            // The check is not trimmed, so a field holding only spaces enables the button;
            // attemptLogin then rejects it with trim.
            if(  LoginActivity.this.usernameField.getText().toString().isEmpty() ||
                    LoginActivity.this.passwordField.getText().toString().isEmpty()){

                LoginActivity.this.enterButton.setEnabled(false);

            } else {

                LoginActivity.this.enterButton.setEnabled(true);


            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            // Any non-empty edit clears a visible error, so the message disappears as soon as the
            // user starts correcting.
            if(s.length() > 0  && LoginActivity.this.errorText.getVisibility() == View.VISIBLE){
                LoginActivity.this.errorText.setVisibility(View.GONE);
            }

        }
    };



    private OnEditorActionListener editorActionListener = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Only the keyboard's send action submits; returning false for other actions leaves
            // them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                hideKeyboard();
                attemptLogin();
                return true;
            }
            return false;
        }
    };

    private OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            hideKeyboard();
            attemptLogin();
        }
    };

    private OnClickListener recoveryClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Solo si hay configuracion del servidor.
            if(emailConfig != null){
                // The browser gets the recovery URL plus browserCallback, which tracks the
                // forgot-password event.
                ExternalContentItem content = new ExternalContentItem();
                content.url = emailConfig.passwordRecoveryUrl;
                ExternalBrowserLauncher.launch(LoginActivity.this, content, browserCallback);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the address of a login that was in progress before recreation.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("email");
        }

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_login);

        // Bind y listeners.
        errorText = (TextView) findViewById(R.id.login_error);
        // Region de cuenta
        usernameField = (EditText) findViewById(R.id.login_username);
        usernameField.addTextChangedListener(textWatcher);
        passwordField = (EditText) findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(editorActionListener);
        passwordField.addTextChangedListener(textWatcher);
        enterButton = (Button) findViewById(R.id.login_enter_button);
        enterButton.setOnClickListener(loginClickListener);
        recoveryLink = (TextView)findViewById(R.id.login_password_recovery);
        recoveryLink.setOnClickListener(recoveryClickListener);
        
        // Agregamos el listener de SendController
        SendController.getInstance().listener = this;
        // The singleton keeps the application context only through a WeakReference, while the
        // progress dialog is tied to this activity. A later LoginActivity replaces both values and
        // the listener.
        SendController sendController = SendController.getInstance();
        sendController.contextRef = new WeakReference<>(getApplicationContext());
        sendController.progress = new DialogManager(this);

        // Agregamos el browser callback
        browserCallback = new BrowserCallback();
    }

    /**
     * Picks the first server whose serverName equals application_type, ignoring case: type "mail"
     * matches a server named "MAIL". The fields and enter button follow the account's active flag.
     * If an alert is flagged, an error dialog shows and the alert is marked as shown for that
     * server. Any exception keeps the current field states and any earlier emailConfig.
     */
    private void applyRemoteConfig() {


        final Resources resources = getResources();

        try{
            final String type = resources.getString(R.string.application_type);

            RemoteConfigManager remoteConfigManager=RemoteConfigManager.getInstance();

            RemoteConfiguration remoteConfiguration=remoteConfigManager.getConfig();
            // emailConfig is not reset before the loop, so a previous match remains when no server
            // matches this time.
            for (RemoteConfiguration.ServerConfig tempConfig : remoteConfiguration.getAppEmail().servers){
                if(type.equalsIgnoreCase(tempConfig.serverName)){
                    emailConfig = tempConfig;
                    break;
                }
            }

            if (null != emailConfig ){
                usernameField.setEnabled(emailConfig.statusAccount.getActive());
                passwordField.setEnabled(emailConfig.statusAccount.getActive());
                enterButton.setEnabled(emailConfig.statusAccount.getActive());

                if (emailConfig.statusAccount.getShowAlert()){
                    DialogManager dialogManager = new DialogManager(LoginActivity.this);
                    dialogManager.showError(emailConfig.statusAccount.alertMessage);
                    MailboxState.getInstance().markAlertShown(emailConfig.serverName);
                }
            }




        }catch(Exception ex){
            // Sin configuracion remota se mantiene el estado actual.
        }

    }

    /**
     * Every return to this screen counts as a login view, including returns from the recovery
     * browser.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // La pantalla de login se registra en Analytics en cada onResume.
        Analytics.trackLogin();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last submitted address so onCreate can restore it.
        outState.putString("email", email);
    }


    /**
     * Runs the same server lookup, field enabling and alert as applyRemoteConfig, then sets the
     * recovery link. The visibility step sits outside the try, so it runs even when the config
     * lookup throws, using whatever emailConfig holds then.
     */
    @Override
    protected final void onPermissionGranted() {
        super.onPermissionGranted();

        final Resources resources = getResources();

        try{
            final String type = resources.getString(R.string.application_type);

            RemoteConfigManager remoteConfigManager=RemoteConfigManager.getInstance();

            RemoteConfiguration remoteConfiguration=remoteConfigManager.getConfig();
            for (RemoteConfiguration.ServerConfig tempConfig : remoteConfiguration.getAppEmail().servers){
                if(type.equalsIgnoreCase(tempConfig.serverName)){
                    emailConfig = tempConfig;
                    break;
                }
            }

            if (null != emailConfig ){
                usernameField.setEnabled(emailConfig.statusAccount.getActive());
                passwordField.setEnabled(emailConfig.statusAccount.getActive());
                enterButton.setEnabled(emailConfig.statusAccount.getActive());

                if (emailConfig.statusAccount.getShowAlert()){
                    DialogManager dialogManager = new DialogManager(LoginActivity.this);
                    dialogManager.showError(emailConfig.statusAccount.alertMessage);
                    MailboxState.getInstance().markAlertShown(emailConfig.serverName);
                }
            }




        }catch(Exception ex){
            // Sin configuracion remota se mantiene el estado actual.
        }

        if(RemoteConfigHelper.isPasswordRecoveryAvailable(emailConfig)){
            recoveryLink.setVisibility(View.VISIBLE);
        }else{
            recoveryLink.setVisibility(View.GONE);
        }


    }

    /**
     * Repeats the view lookups and listener wiring done in onCreate.
     */
    private void bindViews(){
        // Bind y listeners.
        errorText = (TextView) findViewById(R.id.login_error);
        // Region de cuenta
        usernameField = (EditText) findViewById(R.id.login_username);
        usernameField.addTextChangedListener(textWatcher);
        passwordField = (EditText) findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(editorActionListener);
        passwordField.addTextChangedListener(textWatcher);
        enterButton = (Button) findViewById(R.id.login_enter_button);
        enterButton.setOnClickListener(loginClickListener);
        recoveryLink = (TextView)findViewById(R.id.login_password_recovery);
        recoveryLink.setOnClickListener(recoveryClickListener);
    }

    /**
     * Same visibility rule as the end of onPermissionGranted.
     */
    private void updateRecoveryVisibility(){
        if(RemoteConfigHelper.isPasswordRecoveryAvailable(emailConfig)){
            recoveryLink.setVisibility(View.VISIBLE);
        }else{
            recoveryLink.setVisibility(View.GONE);
        }
    }



    /**
     * Checks run in this order: username, then password, then normalization. Each failure shows
     * its own error and stops. Only a non-null normalized address is stored and sent.
     */
    private void attemptLogin() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if ((null != username) && ( !username.trim().isEmpty() ) ) {
            // Whitespace-only passwords are rejected here, but a password with spaces around it is
            // sent untrimmed.
            if (null == password || password.trim().isEmpty()){
                showError(R.string.login_error_password);

            }else{
                // Formatear correctamente el host en la cuenta.
                username = normalizeEmail(username);
                
                // normalizeEmail returns null only after it has already shown an error, so nothing
                // more is shown here.
                if ((username != null) && ( !username.isEmpty() )) {
                    // Guardamos la cuenta en las preferencias.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The preference key is the normalized address itself, with the value true.
                    editor.putBoolean(username, true);
                    editor.commit();
                    // Set before the task starts, so onResult can read it when the task reports
                    // back.
                    email = username;
                    // Lanzamos el login en el SendController
                    final String type = getString(R.string.application_type);
                    SendController sendController = SendController.getInstance();
                    ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();
                    SendRequest request = new SendRequest();
                    request.email = username;
                    request.password = password;
                    request.applicationType = type;
                    // No lanzamos otro login mientras haya uno en curso.
                    if (!TaskExecutor.isTaskActive(sendController.sendTask)) {
                        sendController.sendTask = sendController.new SendTask();
                        // Before HONEYCOMB the default execute is used. On later versions the
                        // shared pool runs the task.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            sendController.sendTask.execute(new SendRequest[]{request});
                        } else {
                            sendController.sendTask.executeOnExecutor(executor, new SendRequest[]{request});
                        }
                    }
                } 
            }
        } else {
            showError(R.string.login_error_username);
        }
    }
    
    
    // este metodo normaliza la cuenta de mail, por ahora lo hacemos 
    // devolver null en algunos casos, cuando devuelve null es porque se 
    // mostro un error al usuario.
    
    private String normalizeEmail(String username) {
        final String type = getString(R.string.application_type);
        if(MailProvider.UOLHOST.toString().equals(type)){
            if (!isValidEmail(username)) {
                showError(R.string.login_error);
                return null;
            }
        }else{
            String domain = getString(R.string.domain_name);
            if (isValidEmail(username)) {
                String userDomain = username.substring(username.indexOf("@"), username.length());
                if (!domain.equals(userDomain)) {
                    showError(R.string.login_error);
                    username = null;
                }
                
                
            }else{
                // The domain is appended with no separator, so "ana" becomes "ana" followed by
                // domain_name exactly as the resource holds it.
                username = username.concat(domain);
            }
        }
        return username ;
    }

    /**
     * Each call counts as a login error in Analytics, including local validation failures.
     */
    private void showError(int errorResId) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorResId);

        // Cada error visible se registra en Analytics.
        Analytics.trackLoginError();
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Blank input is rejected before the pattern runs. The pattern is matched against the
     * untrimmed text, so surrounding spaces make it fail.
     */
    private static boolean isValidEmail(CharSequence target) {
        if (target == null || target.toString().trim().length() <= 0) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public void onResult(Object result) {
        // Uses the address saved in attemptLogin, not the current field text.
        AccountStore.getInstance().setCurrentAccount(email, false);
        errorText.setVisibility(View.GONE);
        SyncAlarmScheduler.scheduleSync();
        startActivityForResult(new Intent(this, MailBoxActivity.class), 0);
        // Result code 99 is returned to whoever started this screen, and finish removes the login
        // screen.
        setResult(99);
        finish();
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(BusinessErrorResource error) {
        // A null error keeps the previous message text but still shows it and records the error.
        if(error != null) {
            errorText.setText(error.resourceId.intValue());
        }
        errorText.setVisibility(View.VISIBLE);
        Analytics.trackLoginError();
    }

    /**
     * Performs the same sync scheduling and mailbox navigation as the end of onResult.
     */
    private void goToMailBox() {
        SyncAlarmScheduler.scheduleSync();
        startActivityForResult(new Intent(this, MailBoxActivity.class), 0);
        setResult(99);
        finish();
    }

    /**
     * Static, so the callback sent to the browser holds no reference to this activity. Its only
     * job is to record the forgot-password event.
     */
    private static final class BrowserCallback implements Callback{

        @Override
        public void invoke() {
            Analytics.trackForgotPassword();
        }
    }

}
