/*
 * Drives message actions through the mailbox screen the way a user would, then checks the results
 * on the GreenMail server the app talks to. The actions are starring, read and unread flags,
 * moving to another folder, and deleting to the trash or for good, started from selection mode,
 * row swipes and the reader. Each test fills the inbox over SMTP, signs in and waits for every row
 * to show its body before acting. Actions are touch events dispatched to the list, the list's
 * swipe callback called directly, or menu items and dialog buttons clicked, with the main looper
 * idled afterwards so queued UI work runs. Each result is checked twice: on the server folders
 * through serverMessage and on the visible rows through row, and both return null when nothing
 * matches.
 */
package br.com.obnelia.email.presentation.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.emailstorage.persistence.dao.FolderRepository;

/**
 * Star, read flags, move and delete, driven from the mailbox list as a user does.
 */
@Config(qualifiers = "h1200dp")
public class MessageActionsJobsTest extends AppTest {

    @Test
    public void selectionModeStarsAndMarksReadOrUnreadOnTheServer() throws Exception {
        MailBoxActivity box = openInboxWith("Assunto 1", "Assunto 2");

        // The long press starts selection mode with only Assunto 2 selected, so every menu action
        // below touches Assunto 2 alone; the last asserts confirm that Assunto 1 stayed untouched.
        longPress(box, "Assunto 2");
        box.actionMode.getMenu().performIdentifierAction(R.id.action_mark_starred_unstarred, 0);
        // The server flag and the row's selected star are awaited separately, so the step passes
        // only once both have changed.
        idleUntil(() -> serverMessage("INBOX", "Assunto 2").isSet(Flags.Flag.FLAGGED), 20000);
        idleUntil(() -> row(box, "Assunto 2").findViewById(R.id.message_star_icon).isSelected(), 10000);
        box.actionMode.getMenu().performIdentifierAction(R.id.action_mark_read_unread, 0);
        idleUntil(() -> serverMessage("INBOX", "Assunto 2").isSet(Flags.Flag.SEEN), 20000);
        // the row's subject leaves the bold type of unread messages
        idleUntil(() -> subjectFont(box, "Assunto 2") != subjectFont(box, "Assunto 1"), 10000);
        // Ending the action mode clears the selection, so the next long press builds a new menu
        // whose titles follow the flags as they are now.
        box.actionMode.finish();

        // selected again, the menu offers the opposite actions
        longPress(box, "Assunto 2");
        Menu menu = box.actionMode.getMenu();
        // Assunto 2 is now read and starred, so both toggles offer the opposite action: mark
        // unread and unstar.
        assertEquals(box.getString(R.string.action_mark_unread), menu.findItem(R.id.action_mark_read_unread).getTitle().toString());
        assertEquals(box.getString(R.string.action_mark_unstarred), menu.findItem(R.id.action_mark_starred_unstarred).getTitle().toString());
        menu.performIdentifierAction(R.id.action_mark_read_unread, 0);
        // Toggling read a second time clears SEEN on the server, while the FLAGGED set earlier
        // stays.
        idleUntil(() -> !serverMessage("INBOX", "Assunto 2").isSet(Flags.Flag.SEEN), 20000);
        assertTrue(serverMessage("INBOX", "Assunto 2").isSet(Flags.Flag.FLAGGED));
        assertFalse(serverMessage("INBOX", "Assunto 1").isSet(Flags.Flag.FLAGGED));
        assertFalse(serverMessage("INBOX", "Assunto 1").isSet(Flags.Flag.SEEN));
    }

    @Test
    public void rowStarAndReaderStarChangeTheServerFlag() throws Exception {
        MailBoxActivity box = openInboxWith("Assunto 1", "Assunto 2");

        // The star icon on the row changes the flag directly, without entering selection mode.
        row(box, "Assunto 1").findViewById(R.id.message_star_icon).performClick();
        idleUntil(() -> serverMessage("INBOX", "Assunto 1").isSet(Flags.Flag.FLAGGED), 20000);
        idleUntil(() -> row(box, "Assunto 1").findViewById(R.id.message_star_icon).isSelected(), 10000);

        tap(box, "Assunto 2");
        // The tap on the row opens the reader; its page for Assunto 2 may appear only after the
        // screen is up, so the test waits for it.
        Activity reader = follow(10000);
        idleUntil(() -> readerPage(reader, "Assunto 2") != null, 10000);
        View star = readerPage(reader, "Assunto 2").findViewById(R.id.message_star_icon);
        // Assunto 2 was never starred, so the reader's star starts unselected; the same view is
        // then clicked twice to set FLAGGED and clear it again.
        assertFalse(star.isSelected());
        star.performClick();
        idleUntil(() -> serverMessage("INBOX", "Assunto 2").isSet(Flags.Flag.FLAGGED), 20000);
        idleUntil(star::isSelected, 10000);
        star.performClick();
        idleUntil(() -> !serverMessage("INBOX", "Assunto 2").isSet(Flags.Flag.FLAGGED), 20000);
        idleUntil(() -> !star.isSelected(), 10000);
    }

    @Test
    public void selectionModeMovesMessagesToTheChosenFolder() throws Exception {
        // The target folder is created on the server first, so the picker lists it after INBOX.
        createFolder("Arquivo");
        MailBoxActivity box = openInboxWith("Assunto 1", "Assunto 2", "Assunto 3");

        longPress(box, "Assunto 1");
        // in selection mode a tap on another row's sender letter adds it to the selection
        touch(box, "Assunto 3", 5, 50);
        // Assunto 1 and Assunto 3 are selected at this point; Assunto 2 is not.
        box.actionMode.getMenu().performIdentifierAction(R.id.action_move_messages, 0);
        AlertDialog picker = folderPicker(box);
        assertEquals(Arrays.asList("INBOX", "Arquivo"), choices(picker));
        // Picking the folder the messages are already in is refused with an on-screen error, and
        // selection mode stays open, since the move is started again from the same actionMode
        // menu.
        choose(picker, "INBOX");
        assertTrue(visibleTexts(box.getWindow().getDecorView()).contains(box.getString(R.string.error_move_folder_same)));
        box.actionMode.getMenu().performIdentifierAction(R.id.action_move_messages, 0);
        choose(folderPicker(box), "Arquivo");

        // Both selected messages must reach Arquivo, while the unselected Assunto 2 stays in INBOX
        // and in the list.
        idleUntil(() -> serverMessage("Arquivo", "Assunto 1") != null && serverMessage("Arquivo", "Assunto 3") != null, 20000);
        idleUntil(() -> row(box, "Assunto 1") == null && row(box, "Assunto 3") == null, 10000);
        assertNull(serverMessage("INBOX", "Assunto 1"));
        assertNotNull(serverMessage("INBOX", "Assunto 2"));
        assertNotNull(row(box, "Assunto 2"));
    }

    @Test
    public void swipeMovesAfterTheUndoOfferUnlessUndone() throws Exception {
        createFolder("Arquivo");
        MailBoxActivity box = openInboxWith("Assunto 1", "Assunto 2");

        // A right swipe asks for a folder; the row leaves the list right away, but the move on the
        // server waits behind a snackbar that offers undo.
        swipe(box, "Assunto 1", ItemTouchHelper.RIGHT);
        choose(folderPicker(box), "Arquivo");
        idleUntil(() -> row(box, "Assunto 1") == null, 5000);
        assertTrue(visibleTexts(box.getWindow().getDecorView()).contains(box.getString(R.string.snackbar_move_message_text) + " Arquivo"));
        // The snackbar's action brings the row back, and idling five more seconds gives any
        // delayed move time to run; the server must still hold the message in INBOX only.
        textView(box, box.getString(R.string.snackbar_action_message_text)).performClick();
        idleUntil(() -> row(box, "Assunto 1") != null, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(serverMessage("INBOX", "Assunto 1"));
        assertNull(serverMessage("Arquivo", "Assunto 1"));

        // The second swipe is not undone, so once the idle time passes the move reaches the
        // server.
        swipe(box, "Assunto 1", ItemTouchHelper.RIGHT);
        choose(folderPicker(box), "Arquivo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> serverMessage("Arquivo", "Assunto 1") != null && serverMessage("INBOX", "Assunto 1") == null, 20000);
        idleUntil(() -> row(box, "Assunto 1") == null, 10000);
    }

    @Test
    public void deleteMovesToTheTrashAndFromTheTrashDeletesForGood() throws Exception {
        // A Trash folder must exist on the server for delete to move messages there; the test
        // without it expects an error instead.
        createFolder("Trash");
        MailBoxActivity box = openInboxWith("Assunto 1", "Assunto 2", "Assunto 3");
        // the account shown, tapped again in the side menu, stays the one whose mail is deleted
        openFolder(box, EMAIL);

        longPress(box, "Assunto 1");
        touch(box, "Assunto 2", 5, 50);
        box.actionMode.getMenu().performIdentifierAction(R.id.action_delete_messages, 0);
        // The confirmation names how many messages are selected, passed to the string as the
        // format argument "2".
        confirm(box.getString(R.string.move_to_trash2, "2"));
        idleUntil(() -> serverMessage("Trash", "Assunto 1") != null && serverMessage("Trash", "Assunto 2") != null
                && serverMessage("INBOX", "Assunto 1") == null && serverMessage("INBOX", "Assunto 2") == null, 20000);
        idleUntil(() -> row(box, "Assunto 1") == null && row(box, "Assunto 2") == null, 10000);
        assertNotNull(row(box, "Assunto 3"));

        // Inside Trash the same delete action removes messages for good: a different confirmation
        // is shown and the message leaves the server entirely.
        openFolder(box, "Trash");
        idleUntil(() -> row(box, "Assunto 1") != null && row(box, "Assunto 2") != null, 20000);
        longPress(box, "Assunto 1");
        box.actionMode.getMenu().performIdentifierAction(R.id.action_delete_messages, 0);
        confirm(box.getString(R.string.delete_mail, "e-mail"));
        idleUntil(() -> serverMessage("Trash", "Assunto 1") == null, 20000);
        idleUntil(() -> row(box, "Assunto 1") == null, 10000);
        assertNull(serverMessage("INBOX", "Assunto 1"));
        assertNotNull(serverMessage("Trash", "Assunto 2"));

        // a swipe whose deletion is refused leaves the message listed after a refresh
        swipe(box, "Assunto 2", ItemTouchHelper.LEFT);
        // The swipe's confirmation is declined with the negative button; after a refresh and the
        // background work finishing, the row must still be listed.
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        box.messageListFragment.onRefresh();
        letBackgroundWorkFinish();
        assertNotNull(row(box, "Assunto 2"));
    }

    @Test
    public void deleteWithoutATrashKeepsTheMessageAndSaysSo() throws Exception {
        MailBoxActivity box = openInboxWith("Assunto 1");

        longPress(box, "Assunto 1");
        // No Trash exists on the server here, so the delete fails: the generic error shows,
        // selection mode ends, and the message stays both in the list and on the server.
        box.actionMode.getMenu().performIdentifierAction(R.id.action_delete_messages, 0);
        idleUntil(() -> visibleTexts(box.getWindow().getDecorView()).contains(box.getString(R.string.error_unknown)), 20000);
        assertNull(box.actionMode);
        assertNotNull(row(box, "Assunto 1"));
        assertNotNull(serverMessage("INBOX", "Assunto 1"));
    }

    @Test
    public void swipeDeletesToTheTrashAfterTheUndoOfferUnlessUndone() throws Exception {
        createFolder("Trash");
        MailBoxActivity box = openInboxWith("Assunto 1", "Assunto 2");

        // No confirmation is answered here: outside Trash the left swipe hides the row at once
        // behind an undo snackbar.
        swipe(box, "Assunto 1", ItemTouchHelper.LEFT);
        idleUntil(() -> row(box, "Assunto 1") == null, 5000);
        textView(box, box.getString(R.string.snackbar_action_message_text)).performClick();
        idleUntil(() -> row(box, "Assunto 1") != null, 5000);
        // Five idle seconds after the undo give any delayed deletion time to run; the message must
        // still be in INBOX and not in Trash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(serverMessage("INBOX", "Assunto 1"));
        assertNull(serverMessage("Trash", "Assunto 1"));

        swipe(box, "Assunto 1", ItemTouchHelper.LEFT);
        // The snackbar text is checked straight after the swipe, before idling lets its delay run
        // out.
        assertTrue(visibleTexts(box.getWindow().getDecorView()).contains(box.getString(R.string.snackbar_delete_message_text)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> serverMessage("Trash", "Assunto 1") != null && serverMessage("INBOX", "Assunto 1") == null, 20000);
        idleUntil(() -> row(box, "Assunto 1") == null, 10000);
        assertNotNull(serverMessage("INBOX", "Assunto 2"));
    }

    @Test
    public void draftsAreDeletedOnThePhoneOnly() throws Exception {
        MailBoxActivity box = openInboxWith("Assunto 1");
        // The floating button opens the composer; backing out with only a subject typed leaves a
        // draft stored on the phone.
        box.findViewById(R.id.mailbox_fab).performClick();
        Activity compose = follow(10000);
        ((EditText) compose.findViewById(R.id.email_subject)).setText("Rascunho 1");
        compose.onBackPressed();
        idleUntil(compose::isFinishing, 5000);

        // The drafts folder is opened by the name FolderRepository uses for it.
        openFolder(box, FolderRepository.DRAFTS_NAME);
        idleUntil(() -> row(box, "Rascunho 1") != null, 20000);
        longPress(box, "Rascunho 1");
        box.actionMode.getMenu().performIdentifierAction(R.id.action_delete_messages, 0);
        confirm(box.getString(R.string.delete_mail, "rascunho"));
        idleUntil(() -> row(box, "Rascunho 1") == null, 10000);
        // The phone's store holds no drafts for the account once the deletion is confirmed.
        assertTrue(new MessageManager().getStoredMessagesByFolder(EMAIL, FolderRepository.DRAFTS_NAME).isEmpty());
        // the draft never reached the server, which still holds only the inbox message
        assertEquals(1, mail.getManagers().getImapHostManager().getAllMessages().size());
    }

    /** Puts the messages in the inbox, logs in and waits for the list to show them. */
    private MailBoxActivity openInboxWith(String... subjects) {
        for (String subject : subjects) {
            // Each subject gets the body "Corpo de " followed by the subject, which the wait below
            // matches against the row's body text.
            GreenMailUtil.sendTextEmail(EMAIL, "bob@example.com", subject, "Corpo de " + subject, mail.getSmtp().getServerSetup());
        }
        MailBoxActivity box = (MailBoxActivity) signIn();
        // the bodies are fetched in the background; once a row shows its body that fetch is over
        for (String subject : subjects) {
            idleUntil(() -> row(box, subject) != null && ("Corpo de " + subject).equals(
                    ((TextView) row(box, subject).findViewById(R.id.message_body)).getText().toString()), 30000);
        }
        return box;
    }

    /** The list row that shows the subject, or null. */
    private static View row(MailBoxActivity box, String subject) {
        // Only rows currently laid out as children of the list are searched, so a row scrolled off
        // screen returns null just like a missing one; the h1200dp qualifier on the class gives a
        // tall screen.
        RecyclerView list = (RecyclerView) box.findViewById(R.id.mailbox_mail_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView subjectView = (TextView) list.getChildAt(i).findViewById(R.id.message_subject);
            if (subjectView != null && subject.equals(subjectView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the middle of the row, between the sender letter and the star, as a reader does to open it. */
    private void tap(MailBoxActivity box, String subject) {
        // The touch lands at half the row width and is held 50 ms, well under the long-press
        // timeout, so the list treats it as a click.
        touch(box, subject, row(box, subject).getWidth() / 2f, 50);
    }

    /** The reader page that shows the subject, or null. */
    private static View readerPage(Activity reader, String subject) {
        // Reader pages are fragment views; fragments that have no view yet are skipped.
        for (Fragment fragment : ((FragmentActivity) reader).getSupportFragmentManager().getFragments()) {
            View page = fragment.getView();
            TextView subjectView = page == null ? null : (TextView) page.findViewById(R.id.message_subject);
            if (subjectView != null && subject.equals(subjectView.getText().toString())) {
                return page;
            }
        }
        return null;
    }

    private static Typeface subjectFont(MailBoxActivity box, String subject) {
        // Callers compare the returned Typeface by reference with another row's, so a bold subject
        // and a normal one differ.
        return ((TextView) row(box, subject).findViewById(R.id.message_subject)).getTypeface();
    }

    /** Swipes the row through the list's own swipe callback. */
    private void swipe(MailBoxActivity box, String subject, int direction) throws Exception {
        RecyclerView list = (RecyclerView) box.findViewById(R.id.mailbox_mail_list);
        // Attaching an ItemTouchHelper to a RecyclerView registers it as an item decoration, so
        // the helper is looked for among those.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The helper keeps its callback in the private field mCallback; it is read by
                // reflection and onSwiped is called directly, so the app's swipe handling runs
                // without faking a drag.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.getChildViewHolder(row(box, subject)), direction);
                // Idling runs the work the swipe handler posted, such as the picker or the
                // snackbar.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("the list takes no swipes");
    }

    /** The folder picker once it shows. */
    private AlertDialog folderPicker(MailBoxActivity box) {
        // The picker is awaited first and then fetched again, because idleUntil gives no value
        // back.
        idleUntil(() -> shownPicker(box) != null, 10000);
        return shownPicker(box);
    }

    private static AlertDialog shownPicker(MailBoxActivity box) {
        // The picker is a DialogFragment found by the tag DialogManager uses; it counts only once
        // its dialog exists and is showing, otherwise null comes back.
        DialogFragment picker = (DialogFragment) box.getSupportFragmentManager().findFragmentByTag(DialogManager.MOVE_TO_FOLDER_TAG);
        return picker == null || picker.getDialog() == null || !picker.getDialog().isShowing() ? null : (AlertDialog) picker.getDialog();
    }

    private static List<String> choices(AlertDialog picker) {
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            // Item text is trimmed, so padding around a folder name does not spoil the match with
            // names such as INBOX.
            choices.add(picker.getListView().getAdapter().getItem(i).toString().trim());
        }
        return choices;
    }

    private void choose(AlertDialog picker, String folder) {
        // Clicking the list item only marks the choice; the positive button then confirms it, and
        // the idle runs the move that follows.
        int position = choices(picker).indexOf(folder);
        picker.getListView().performItemClick(null, position, position);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible text view on the screen with the text. */
    private static View textView(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings and ignores case, so each hit is also checked for
        // exact text and for being shown.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no " + text + " on the screen");
    }

    /** Answers yes to the confirmation on the screen, after checking its question. */
    private void confirm(String question) {
        // Waits until the latest dialog Robolectric recorded is a showing AlertDialog, then checks
        // its message before pressing the positive button.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the folder from the navigation drawer. */
    private void openFolder(MailBoxActivity box, String folder) {
        ExpandableListView menu = (ExpandableListView) box.findViewById(R.id.navigation_drawer_list);
        // Only drawer items currently laid out are checked.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (visibleTexts(item).contains(folder)) {
                // A child index becomes an adapter position by adding the first visible position:
                // child 2 with first visible 3 gives position 5.
                int position = menu.getFirstVisiblePosition() + i;
                menu.performItemClick(item, position, menu.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no folder " + folder + " in " + visibleTexts(menu));
    }

    private void createFolder(String name) throws Exception {
        // Folders are created directly in GreenMail's host manager for the account's user.
        mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser(EMAIL), name);
    }

    /** Holds a finger on the row's sender letter until the list takes it as a long click. */
    private void longPress(MailBoxActivity box, String subject) {
        // The finger rests at x = 5, on the sender letter, and is held 100 ms past the system
        // long-press timeout, so the list takes a long click.
        touch(box, subject, 5, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** Puts a finger on the row at x and lifts it after the time given. */
    private void touch(MailBoxActivity box, String subject, float x, long holdMillis) {
        RecyclerView list = (RecyclerView) box.findViewById(R.id.mailbox_mail_list);
        View row = row(box, subject);
        // y is the row's vertical middle in list coordinates, because the events go to the list
        // and not to the row; x is likewise offset from the row's left edge.
        float y = row.getTop() + row.getHeight() / 2f;
        // Both events share the down time; idling for holdMillis moves the clock forward, so the
        // up event arrives that much later and the list can tell a click from a long press.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getLeft() + x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getLeft() + x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MailFolder mailbox(String name) {
        GreenMailUser user = mail.getManagers().getUserManager().getUser(EMAIL);
        return mail.getManagers().getImapHostManager().getFolder(user, name);
    }

    /** The message with the subject in the server folder, or null. */
    private StoredMessage serverMessage(String folder, String subject) {
        // Exceptions from reading folders or MIME subjects are rethrown as assertion failures, so
        // the lambdas passed to idleUntil can call this.
        try {
            for (StoredMessage message : mailbox(folder).getMessages()) {
                // The first message whose subject matches is returned; subjects are unique within
                // each test.
                if (subject.equals(message.getMimeMessage().getSubject())) {
                    return message;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
