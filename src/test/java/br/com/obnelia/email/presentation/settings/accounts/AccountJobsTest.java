/*
 * Drives account management through the screens: adding a listed or a custom IMAP account,
 * editing, removing, the status alert from the configuration server, and logging out. Each test
 * signs in through AppTest and moves between screens with helpers that tap drawer, settings and
 * list rows and then follow the intent that was started. It checks the banners and toasts the
 * screens show, waiting up to 30 s for each. Finally it checks what UserBusiness, FolderBO and
 * AccountStore hold.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.presentation.login.LoginActivity;
import br.com.obnelia.email.presentation.login.LoginJobsTest;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
import br.com.obnelia.email.presentation.settings.SettingsActivity;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.User;

public class AccountJobsTest extends AppTest {
    private static final String BOB = "bob@bol.com.br";
    private static final String BOB_PASSWORD = "bobpass";

    @Test
    public void addAnotherAccountShowsItInTheDrawer() throws Exception {
        // Registers Bob at GreenMail so the server accepts his login once the right password is
        // typed.
        mail.setUser(BOB, BOB, BOB_PASSWORD);
        Activity mailbox = signIn();

        Activity adding = openAddAccount(mailbox);
        ExpandableListView providers = adding.findViewById(R.id.adding_accounts_list);
        // Group 0 of the provider list is BOL.
        assertEquals(adding.getString(R.string.adding_account_bol), visibleTexts(providers).get(0));
        providers.performItemClick(providers.getChildAt(0), 0, 0);
        Activity config = follow(5000);
        assertTrue(config instanceof AccountSimpleConfigurationActivity);
        // The BOL configuration screen offers password recovery.
        assertEquals(View.VISIBLE, config.findViewById(R.id.account_authentication_password_recovery).getVisibility());

        // A wrong password is refused by the server and nothing is stored
        type(config, R.id.account_authentication_id, "bob");
        type(config, R.id.account_authentication_password, "wrong");
        config.findViewById(R.id.account_authentication_connect_button).performClick();
        // The refusal appears as a banner on the screen, not as a toast.
        waitForText(config, config.getString(R.string.account_configuration_error_validating));
        assertNull(new UserBusiness().getUserByEmail(BOB));

        type(config, R.id.account_authentication_password, BOB_PASSWORD);
        type(config, R.id.account_authentication_name, "Bob");
        type(config, R.id.account_sender_name, "Bob Bobson");
        config.findViewById(R.id.account_authentication_connect_button).performClick();
        // This attempt keeps the id typed above and changes only the password and the names.
        waitForToast(config.getString(R.string.account_configuration_success));

        User bob = new UserBusiness().getUserByEmail(BOB);
        assertEquals("Bob", bob.name);
        assertEquals("Bob Bobson", bob.displayName);
        assertEquals(BOB_PASSWORD, AesCrypto.decrypt(bob.password));
        // The added account becomes the current one.
        assertEquals(BOB, AccountStore.getCurrentUser().user.email);
        closeApp();
        // Relaunching checks that the drawer is built from stored accounts and lists both.
        Activity again = launch();
        assertTrue(again instanceof MailBoxActivity);
        assertTrue(visibleTexts(drawer(again)).contains(BOB));
        assertTrue(visibleTexts(drawer(again)).contains(EMAIL));
    }

    @Test
    public void addingStopsAtTheMaximumOfAccounts() throws Exception {
        Activity mailbox = signIn();
        Draft bol = new UserBusiness().getUserByEmail(EMAIL).getConfig();
        int maximum = mailbox.getResources().getInteger(R.integer.maximum_accounts);
        // Adds maximum - 1 accounts beside the signed-in one, so storage holds exactly the
        // maximum; with a maximum of 3, conta1 and conta2 plus EMAIL make 3.
        for (int i = 1; i < maximum; i++) {
            User user = new User();
            user.email = "conta" + i + "@bol.com.br";
            user.password = "x";
            // Each extra account reuses the signed-in account's BOL configuration.
            UserBusiness.saveUserConfig(user, bol);
        }

        Activity adding = openAddAccount(mailbox);
        ExpandableListView providers = adding.findViewById(R.id.adding_accounts_list);
        providers.performItemClick(providers.getChildAt(0), 0, 0);

        // At the maximum, tapping BOL shows the error and starts no screen.
        waitForText(adding, adding.getString(R.string.error_maximum_account_reached));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void customServerIsTypedValidatedAndStored() throws Exception {
        mail.setUser(BOB, BOB, BOB_PASSWORD);
        // Merged over the asset's BOL, the provider groups become BOL, Outros and UOL
        serverConfig = "{\"app-email\":{\"servers\":[" + listed("Outro", "@outro.com.br") + "," + listed("UOL", "@uol.com.br") + "]}}";
        Activity adding = openAddAccount(signIn());
        ExpandableListView providers = adding.findViewById(R.id.adding_accounts_list);
        assertEquals(adding.getString(R.string.adding_account_other), visibleTexts(providers).get(1));
        // "Outros" holds the other servers though it is not the last group: a tap expands it
        providers.performItemClick(providers.getChildAt(1), 1, 1);
        assertTrue(providers.isGroupExpanded(1));
        assertEquals("Outro", ((Account) providers.getExpandableListAdapter().getChild(1, 0)).displayName);
        // Group 2 (UOL) has no children.
        assertEquals(0, providers.getExpandableListAdapter().getChildrenCount(2));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // The list opens this screen, without an account, for an entry that has no stored server
        adding.startActivity(new Intent(adding, AccountImapConfigurationActivity.class));
        Activity custom = follow(5000);
        assertTrue(custom instanceof AccountImapConfigurationActivity);

        type(custom, R.id.account_imap_email, BOB);
        type(custom, R.id.account_imap_password, BOB_PASSWORD);
        type(custom, R.id.account_imap_incoming_host, "127.0.0.1");
        // GreenMail's IMAP listens on 3143, so 3144 makes validation fail and nothing is stored.
        type(custom, R.id.account_imap_incoming_port, "3144");
        type(custom, R.id.account_imap_outgoing_host, "127.0.0.1");
        type(custom, R.id.account_imap_outgoing_port, "3025");
        custom.findViewById(R.id.account_imap_connect_button).performClick();
        waitForText(custom, custom.getString(R.string.account_configuration_error_validating));
        assertNull(new UserBusiness().getUserByEmail(BOB));

        // The only change is the port; every other field keeps what was typed.
        type(custom, R.id.account_imap_incoming_port, "3143");
        custom.findViewById(R.id.account_imap_connect_button).performClick();
        waitForToast(custom.getString(R.string.account_configuration_success));

        Draft server = new UserBusiness().getUserByEmail(BOB).getConfig();
        // The stored configuration is marked custom and keeps the ports as typed strings.
        assertTrue(server.customConfig);
        assertEquals("127.0.0.1", server.incomingHost);
        assertEquals("3143", server.incomingPort);
        assertEquals("3025", server.outgoingPort);
        // A successful validation also stores the new account's folders.
        assertFalse(new FolderBO().getSortedFolders(BOB).isEmpty());
    }

    @Test
    public void editAccountIsStored() throws Exception {
        Activity mailbox = signIn();
        Activity manage = openManageAccounts(mailbox);
        assertTrue(visibleTexts(manage.findViewById(R.id.manage_accounts_list)).contains(EMAIL));
        Activity edit = openAccount(manage, 0);
        EditText address = edit.findViewById(R.id.account_authentication_id);
        assertEquals(EMAIL, address.getText().toString());
        // In the editor the address is shown but cannot be changed.
        assertFalse(address.isEnabled());
        assertEquals(PASSWORD, ((EditText) edit.findViewById(R.id.account_authentication_password)).getText().toString());
        // The single signed-in account shows no remove button; in the remove test, the second
        // account's editor does.
        assertEquals(View.GONE, edit.findViewById(R.id.account_authentication_remove).getVisibility());
        // The editor shows the stored name, no sender name yet, and the default signature as its signature
        String name = new UserBusiness().getUserByEmail(EMAIL).name;
        assertEquals(name, text(edit, R.id.account_authentication_name));
        assertEquals("", text(edit, R.id.account_sender_name));
        // The signature field starts with the default text until the user sets one.
        assertEquals("Enviado pelo BOL Mail", text(edit, R.id.account_configuration_signature).trim());

        // Saving without a change keeps the name
        Button save = edit.findViewById(R.id.account_authentication_connect_button);
        assertEquals(edit.getString(R.string.inbox_configurations_save), save.getText().toString());
        save.performClick();
        waitForToast(edit.getString(R.string.account_configuration_success_edit));
        assertEquals(name, new UserBusiness().getUserByEmail(EMAIL).name);

        // Clears the recorded toasts so the next wait cannot match the earlier toast with the same
        // text.
        ShadowToast.reset();
        edit = openAccount(manage, 0);
        // The password was changed at the provider; the user types the new one here
        mail.getManagers().getUserManager().getUser(EMAIL).setPassword("newsecret");
        type(edit, R.id.account_authentication_password, "newsecret");
        type(edit, R.id.account_authentication_name, "Ana");
        type(edit, R.id.account_sender_name, "Ana Souza");
        type(edit, R.id.account_configuration_signature, "Abs, Ana");
        edit.findViewById(R.id.account_authentication_connect_button).performClick();
        waitForToast(edit.getString(R.string.account_configuration_success_edit));

        User ana = new UserBusiness().getUserByEmail(EMAIL);
        assertEquals("Ana", ana.name);
        assertEquals("Ana Souza", ana.displayName);
        assertTrue(ana.signature, ana.signature.contains("Abs, Ana"));
        assertEquals("newsecret", AesCrypto.decrypt(ana.password));
        // Editing updates the existing record; no second account is added.
        assertEquals(1, new UserBusiness().getAllUsers().size());
        // A new message starts with the edited signature
        mailbox.findViewById(R.id.mailbox_fab).performClick();
        assertEquals("Abs, Ana", text(follow(5000), R.id.email_content).trim());
    }

    @Test
    public void removeOneAccountLeavesTheDatabase() throws Exception {
        mail.setUser(BOB, BOB, BOB_PASSWORD);
        // Sends through SMTP so Bob's inbox already holds a message when his account is added.
        GreenMailUtil.sendTextEmail(BOB, EMAIL, "Para o Bob", "Oi", mail.getSmtp().getServerSetup());
        Activity adding = openAddAccount(signIn());
        ExpandableListView providers = adding.findViewById(R.id.adding_accounts_list);
        providers.performItemClick(providers.getChildAt(0), 0, 0);
        Activity config = follow(5000);
        type(config, R.id.account_authentication_id, BOB);
        type(config, R.id.account_authentication_password, BOB_PASSWORD);
        config.findViewById(R.id.account_authentication_connect_button).performClick();
        waitForToast(config.getString(R.string.account_configuration_success));
        closeApp();
        // The mailbox opens on the new account and stores its messages
        Activity mailbox = launch();
        // Waits until Bob's inbox has been synced and stored, so the removal has data to delete.
        idleUntil(() -> storedInbox(BOB) > 0, 30000);

        Activity manage = openManageAccounts(mailbox);
        // Row 1 of the manage list is Bob; row 0 is EMAIL.
        Activity edit = openAccount(manage, 1);
        assertEquals(BOB, ((EditText) edit.findViewById(R.id.account_authentication_id)).getText().toString());
        edit.findViewById(R.id.account_authentication_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is confirmed with the dialog's positive button before this wait.
        waitForToast(edit.getString(R.string.account_configuration_remove_success));

        // Removal deletes Bob's user, folders and messages and keeps EMAIL as the primary account
        // with its folders.
        assertNull(new UserBusiness().getUserByEmail(BOB));
        assertTrue(new FolderBO().getSortedFolders(BOB).isEmpty());
        assertEquals(0, storedInbox(BOB));
        assertEquals(EMAIL, new UserBusiness().getPrimaryUser().email);
        assertFalse(new FolderBO().getSortedFolders(EMAIL).isEmpty());
    }

    @Test
    public void accountStatusShowsItsAlertAndDisablesTheAccount() throws Exception {
        signIn();
        closeApp();
        assertTrue(AccountStore.isActive(EMAIL));
        // Serves the configuration that LoginJobsTest.statusConfig builds from false and the alert
        // text.
        serverConfig = LoginJobsTest.statusConfig(false, "Conta suspensa");
        // Without this reset the relaunch would treat the alert as already shown in this process.
        freshProcessState();

        Activity mailbox = launch();
        assertTrue(mailbox instanceof MailBoxActivity);
        assertEquals("Conta suspensa", LoginJobsTest.latestDialogMessage());
        assertFalse(AccountStore.isActive(EMAIL));
        // Kept so the editor's alert can be told apart from the mailbox's.
        Dialog mailboxAlert = ShadowDialog.getLatestDialog();

        Activity edit = openAccount(openManageAccounts(mailbox), 0);
        // The disabled account's editor cannot save.
        assertFalse(edit.findViewById(R.id.account_authentication_connect_button).isEnabled());
        // The editor shows its own dialog with the same text rather than reusing the mailbox's.
        assertNotSame(mailboxAlert, ShadowDialog.getLatestDialog());
        assertEquals("Conta suspensa", LoginJobsTest.latestDialogMessage());
    }

    @Test
    public void logOutRemovesEveryAccountAndOpensLogin() throws Exception {
        Activity mailbox = signIn();

        // Group 2 child 1 is the exit row, one row below settings (child 0).
        clickDrawerChild(mailbox, 2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity login = follow(10000);
        assertTrue(login instanceof LoginActivity);
        // Logging out finishes the mailbox, empties the accounts and deletes their folders.
        assertTrue(mailbox.isFinishing());
        assertTrue(new UserBusiness().getAllUsers().isEmpty());
        assertTrue(new FolderBO().getSortedFolders(EMAIL).isEmpty());
    }

    private static String listed(String name, String domain) {
        // One provider entry that points at the local GreenMail with SSL off and an active account
        // status.
        return "{\"name\":\"" + name + "\",\"domain\":\"" + domain + "\",\"incoming-host\":\"127.0.0.1\",\"incoming-port\":3143,"
                + "\"incoming-ssl\":false,\"outgoing-host\":\"127.0.0.1\",\"outgoing-port\":3025,\"outgoing-ssl\":false,"
                + "\"connection-timeout\":30,\"status-account\":{\"active\":true}}";
    }

    /** The alerts already shown are kept for the life of the app's process, which a relaunch starts anew. */
    private static void freshProcessState() throws Exception {
        // Clears MailboxState's static instance, so the next access starts from a new, empty one.
        Field instance = MailboxState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Any exception counts as zero stored messages, so the value can be polled at any point.
     */
    private int storedInbox(String account) {
        try {
            return new MessageManager().getStoredMessagesByFolder(account, "INBOX").size();
        } catch (Exception e) {
            return 0;
        }
    }

    private Activity openAddAccount(Activity mailbox) {
        // Searches only visible views, so a hidden copy of the add button cannot be clicked.
        findVisible(drawer(mailbox), R.id.add_button).performClick();
        Activity adding = follow(5000);
        assertTrue(adding instanceof AddingAccountsListActivity);
        return adding;
    }

    /** The drawer's settings row, then the settings' accounts row. */
    private Activity openManageAccounts(Activity mailbox) {
        // Group 2 child 0 of the drawer is the settings row.
        clickDrawerChild(mailbox, 2, 0);
        Activity settings = follow(5000);
        assertTrue(settings instanceof SettingsActivity);
        // Row 0 of the settings list opens the accounts screen.
        clickRow(settings.findViewById(R.id.settings_list), 0);
        Activity manage = follow(5000);
        assertTrue(manage instanceof ManageAccountsActivity);
        return manage;
    }

    private Activity openAccount(Activity manage, int row) {
        clickRow(manage.findViewById(R.id.manage_accounts_list), row);
        Activity edit = follow(5000);
        assertTrue(edit instanceof AccountSimpleConfigurationActivity);
        return edit;
    }

    private static void clickRow(AdapterView<?> list, int position) {
        // The child index is the position minus the first visible position, so only laid-out rows
        // can be clicked.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static ExpandableListView drawer(Activity mailbox) {
        return mailbox.findViewById(R.id.navigation_drawer_list);
    }

    /** Taps a row of the drawer as a user does: the row of the given group and child. */
    private static void clickDrawerChild(Activity mailbox, int group, int child) {
        ExpandableListView list = drawer(mailbox);
        // The flat position counts group headers and the children of expanded groups, so it is
        // converted from the packed group-and-child position.
        clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    private void waitForToast(String text) {
        // Compares only the latest toast's text, so an earlier toast with the same text still
        // matches unless ShadowToast is reset.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 30000);
    }

    /** Waits for an alert banner with the text over the screen. */
    private void waitForText(Activity screen, String text) {
        // Searches the whole window, so banners drawn over the content are found too.
        idleUntil(() -> visibleTexts(screen.getWindow().getDecorView()).contains(text), 30000);
    }

    /**
     * A depth-first search that skips hidden subtrees, returns the first match in child order, and
     * returns null when there is none.
     */
    private static View findVisible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findVisible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
