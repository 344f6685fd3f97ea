/*
 * Robolectric tests of the login screen against the GreenMail server. They cover a good login that
 * ends in the mailbox, a wrong password, the checks on empty fields, the recovery link, and an
 * account status from the server configuration that blocks the login. Login results arrive
 * asynchronously, so tests wait with idleUntil or follow instead of asserting right after the
 * click. statusConfig and latestDialogMessage are public and static so other tests can build the
 * same status JSON and read the last dialog.
 */
package br.com.obnelia.email.presentation.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalBrowserActivity;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalContentItem;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
import br.com.obnelia.emailstorage.entity.User;

public class LoginJobsTest extends AppTest {

    @Test
    public void logInOpensTheMailboxOnThatAccount() throws Exception {
        Activity login = launch();
        // The username is typed without a domain. The current account still ends up as EMAIL, so
        // the screen adds the domain itself.
        type(login, R.id.login_username, "ana");
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.login_enter_button).performClick();
        // Turned while the login runs, the new screen ends it on the same account
        Activity turned = recreate(login);

        Activity screen = follow(30000);

        assertTrue(screen instanceof MailBoxActivity);
        assertTrue(turned.isFinishing());
        // The account that signed in becomes the current user.
        assertEquals(EMAIL, AccountStore.getCurrentUser().user.email);
        User user = new UserBusiness().getUserByEmail(EMAIL);
        // The stored password differs from the one typed, so it is not kept as entered.
        assertNotEquals(PASSWORD, user.password);
        // The login also stores the account's folders before the mailbox opens.
        assertFalse(new FolderBO().getSortedFolders(EMAIL).isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        Activity login = launch();
        type(login, R.id.login_username, EMAIL);
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_enter_button).performClick();

        TextView error = login.findViewById(R.id.login_error);
        // The server's refusal comes back asynchronously, so the test polls for the error for up
        // to 30 s.
        idleUntil(() -> error.getVisibility() == View.VISIBLE, 30000);

        assertEquals(login.getString(R.string.error_authentication), error.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A failed login stores no user for the address.
        assertNull(new UserBusiness().getUserByEmail(EMAIL));
    }

    @Test
    public void emptyFieldsAreRefusedByTheScreen() {
        Activity login = launch();
        type(login, R.id.login_username, EMAIL);
        type(login, R.id.login_password, "x");
        // The button is enabled only while both fields have text, and emptying the password
        // disables it again.
        assertTrue(login.findViewById(R.id.login_enter_button).isEnabled());

        type(login, R.id.login_password, "");
        assertFalse(login.findViewById(R.id.login_enter_button).isEnabled());

        // The keyboard's action key on the password field still runs the screen's own check
        EditText password = login.findViewById(R.id.login_password);
        // IME_MASK_ACTION keeps only the action id from the field's IME options, which is what the
        // keyboard's action key sends.
        password.onEditorAction(password.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        TextView error = login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // With the username filled and the password empty, the password error is the one shown.
        assertEquals(login.getString(R.string.login_error_password), error.getText().toString());

        type(login, R.id.login_username, "  ");
        type(login, R.id.login_password, "x");
        password.onEditorAction(password.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // A username of only spaces counts as empty and gets the username error.
        assertEquals(login.getString(R.string.login_error_username), error.getText().toString());
        // Neither refused attempt started any activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void recoveryLinkOpensTheConfiguredAddress() {
        String url = "http://127.0.0.1:8089/esqueci.html";
        serverConfig = "{\"app-email\":{\"servers\":[{\"domain\":\"@bol.com.br\",\"password-recovery-url\":\"" + url + "\"}]}}";
        Activity login = launch();

        View link = login.findViewById(R.id.login_password_recovery);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();

        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExternalBrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The browser receives the page as a serialized ExternalContentItem under this extra key,
        // and its url must be the configured address.
        ExternalContentItem content = (ExternalContentItem) intent.getSerializableExtra("br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM");
        assertEquals(url, content.url);
    }

    @Test
    public void inactiveAccountStatusDisablesTheLoginWithItsMessage() {
        serverConfig = statusConfig(false, "Conta em manutencao");
        Activity login = launch();

        assertFalse(login.findViewById(R.id.login_username).isEnabled());
        assertFalse(login.findViewById(R.id.login_password).isEnabled());
        assertFalse(login.findViewById(R.id.login_enter_button).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.login_password_recovery).getVisibility());
        // With show-alert true, the alert message from the config appears as a dialog.
        assertEquals("Conta em manutencao", latestDialogMessage());
        // The account counts as inactive before anyone has signed in, because the status is set
        // for the whole "@bol.com.br" domain.
        assertFalse(AccountStore.isActive(EMAIL));
    }

    /** The configuration server's answer that sets the status of the BOL accounts. */
    public static String statusConfig(boolean active, String message) {
        // For example, statusConfig(false, "Conta em manutencao") yields a BOL server entry whose
        // status-account has active false, show-alert true and alert-message "Conta em
        // manutencao".
        return "{\"app-email\":{\"servers\":[{\"domain\":\"@bol.com.br\",\"status-account\":{\"active\":" + active
                + ",\"show-alert\":true,\"alert-message\":\"" + message + "\"}}]}}";
    }

    /** The message of the last dialog the app showed. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the dialog's android.R.id.message view. A dialog without that view makes this
        // throw a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
