/*
 * Gives the compose and outbox tests helpers built on AppTest. Some act on screens through their
 * views, menus and touch events; others read the test mail server's user store and the app's own
 * message store. The screen helpers hand back the activity a tap opens, via follow, so a test can
 * chain openCompose or openFirstMessage into checks on the next screen. The server helpers look up
 * the address and folder through the same user and IMAP host managers. Under Robolectric the app's
 * request to start the outbox service is only recorded, so runOutbox starts the service from that
 * recorded intent and waits for its pass.
 */
package br.com.obnelia.email.presentation.mailbox.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.mechanism.background.OutboxService;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;

/**
 * What the compose and outbox tests share: driving the mailbox and compose screens as a user
 * does, running the outbox service that the app asks for, and reading what reached the server.
 */
public abstract class ComposeAppTest extends AppTest {

    /**
     * Address outside the signed-in account. It is the sender of delivered messages and the
     * recipient of composed ones.
     */
    protected static final String BOB = "bob@example.com";

    /** Taps the mailbox's compose button and returns the screen it opens. */
    protected Activity openCompose(Activity box) {
        // The button can appear only after the mailbox has loaded, so the click waits up to 20
        // seconds for it instead of hitting a null view.
        idleUntil(() -> box.findViewById(R.id.mailbox_fab) != null, 20000);
        box.findViewById(R.id.mailbox_fab).performClick();
        return follow(5000);
    }

    /** Opens a folder from the drawer, as a tap on its entry does. */
    protected void openFolder(Activity box, String name) {
        // The fragment shown before the tap is kept so the wait below can tell when the drawer's
        // choice has replaced it.
        Fragment shown = shownList(box);
        ExpandableListView menu = box.findViewById(R.id.navigation_drawer_list);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        // Folders sit as children of groups, so only children are checked; group entries and items
        // that aren't Folder2 never match.
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                Object item = adapter.getChild(group, child);
                if (item instanceof Folder2 && name.equals(((Folder2) item).name)) {
                    // The click goes through the list's flat position, packed from group and
                    // child, so the same item-click handling a real tap reaches is the one that
                    // runs.
                    menu.performItemClick(null, menu.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(group, child)), 0);
                    // The new fragment is told apart by identity and must have a view. Picking the
                    // folder already shown therefore keeps the condition false.
                    idleUntil(() -> shownList(box) != shown && shownList(box).getView() != null, 10000);
                    return;
                }
            }
        }
        // Reached only when no child's name matches exactly, including case.
        throw new AssertionError("no folder " + name + " in the drawer");
    }

    /** The message list on screen. */
    protected static Fragment shownList(Activity box) {
        // Casts to FragmentActivity, so only support-library screens work here; the result is null
        // until a fragment is placed in the container.
        return ((FragmentActivity) box).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the first row of the list on screen between the sender's letter and the star, and returns the screen it opens. */
    protected Activity openFirstMessage(Activity box) {
        // Every link of the chain is null-checked because the fragment, its view, the list and the
        // first row's star appear at different moments while the mailbox loads.
        idleUntil(() -> {
            Fragment list = shownList(box);
            RecyclerView rows = list == null || list.getView() == null ? null
                    : (RecyclerView) list.getView().findViewById(R.id.mailbox_mail_list);
            return rows != null && rows.getChildCount() > 0
                    && rows.getChildAt(0).findViewById(R.id.message_star_icon) != null;
        }, 20000);
        RecyclerView rows = shownList(box).getView().findViewById(R.id.mailbox_mail_list);
        View row = rows.getChildAt(0);
        int[] rowAt = new int[2];
        int[] starAt = new int[2];
        row.getLocationInWindow(rowAt);
        row.findViewById(R.id.message_star_icon).getLocationInWindow(starAt);
        // x lies midway between the right edge of the sender letter and the star's left edge
        // within the row; for example, a letter ending at 60 and a star at 300 give x = 180, away
        // from both.
        float x = (row.findViewById(R.id.message_sender_first_letter).getRight() + starAt[0] - rowAt[0]) / 2f;
        // y is the row's vertical centre in the list's coordinates, which is what events
        // dispatched to the list are read in.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, form a tap that the list's own touch
        // handling turns into a click, instead of a listener being called directly.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return follow(10000);
    }

    /** Takes a screen that finished through the rest of its life, as Android does once it leaves. */
    protected static void leave(Activity screen) {
        // Pause, stop and destroy are called in this order through the instrumentation, so the
        // screen gets the callbacks that normally come once it leaves the front.
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(screen);
        android.callActivityOnStop(screen);
        android.callActivityOnDestroy(screen);
    }

    /** The message of the error dialog on screen, or null. */
    protected static String errorShown(Activity screen) {
        // Error dialogs are looked up under the LibError tag; the result stays null while no such
        // fragment exists or its dialog is not yet created.
        Dialog dialog = findDialog(screen, "LibError");
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The dialog that a screen shows under a tag, or null. */
    protected static Dialog findDialog(Activity screen, String tag) {
        // A fragment under the tag that is not a DialogFragment makes this cast throw
        // ClassCastException.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getDialog();
    }

    /** Puts a plain message straight into the account's inbox on the server. */
    protected void deliver(String from, String to, String cc, String subject, String body) throws Exception {
        // A null session is enough because the message is only built here and handed to the
        // server's user store, never to a transport.
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress(from));
        // InternetAddress.parse accepts a comma-separated list, so to can name several recipients,
        // as the reply-all test does with two.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (cc != null) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        message.setSubject(subject);
        message.setText(body);
        // saveChanges updates the derived MIME headers before the message is stored.
        message.saveChanges();
        deliver(message);
    }

    protected void deliver(MimeMessage message) throws Exception {
        // Every delivered message is stamped with the current time, overwriting any sent date set
        // earlier.
        message.setSentDate(new java.util.Date());
        // Always lands in the inbox of EMAIL, whatever the message's To header says.
        mail.getManagers().getUserManager().getUser(EMAIL).deliver(message);
    }

    /** Creates a folder of the account on the server. */
    protected void createFolder(String name) throws Exception {
        // Tests that read the sent copy create Sent first, so the server has a folder for it.
        mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser(EMAIL), name);
    }

    /** Waits for the one message that reached an address's inbox on the server. */
    protected MimeMessage received(String address) {
        // The condition wants exactly one message, so a second arrival keeps it false rather than
        // returning the first.
        idleUntil(() -> inbox(address).size() == 1, 20000);
        return inbox(address).get(0);
    }

    /** The messages in an address's inbox on the server. */
    protected List<MimeMessage> inbox(String address) {
        return folder(address, "INBOX");
    }

    /** The messages in a folder of an address on the server. */
    protected List<MimeMessage> folder(String address, String name) {
        List<MimeMessage> messages = new ArrayList<>();
        for (StoredMessage stored : stored(address, name)) {
            messages.add(stored.getMimeMessage());
        }
        return messages;
    }

    /**
     * An unknown user or folder gives an empty list instead of null, so callers can test size
     * directly; any store exception becomes an AssertionError that fails the test.
     */
    protected List<StoredMessage> stored(String address, String name) {
        try {
            GreenMailUser user = mail.getManagers().getUserManager().getUser(address);
            MailFolder folder = user == null ? null : mail.getManagers().getImapHostManager().getFolder(user, name);
            return folder == null ? new ArrayList<>() : folder.getMessages();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the app holds in one of the account's folders. */
    protected static List<Message2> local(String folderName) {
        try {
            // Reads the app's local store, not the server. A null answer becomes an empty list so
            // callers can check isEmpty or size.
            List<Message2> messages = new MessageManager().getStoredMessagesByFolder(EMAIL, folderName);
            return messages == null ? new ArrayList<>() : messages;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The requests to start the outbox service that the app made, taken off the queue. */
    protected List<Intent> outboxRequests() {
        // Each call drains the queue of recorded service starts and drops intents for other
        // services, so a later call sees only requests made since.
        List<Intent> asked = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (OutboxService.class.getName().equals(intent.getComponent().getClassName())) {
                asked.add(intent);
            }
        }
        return asked;
    }

    /** Starts the outbox service that the app asked for, as Android would, and waits for its pass to end. */
    protected void runOutbox() {
        List<Intent> asked = new ArrayList<>();
        // Each poll moves newly recorded requests into asked; the wait ends once at least one has
        // been collected.
        idleUntil(() -> asked.addAll(outboxRequests()) || !asked.isEmpty(), 10000);
        // Only the first collected request is started, with start id 1; any others in asked are
        // not started.
        Robolectric.buildService(OutboxService.class, asked.get(0)).create().startCommand(0, 1);
        AtomicBoolean passEnded = new AtomicBoolean();
        // the outbox passes run on the serial executor: this runs once the pass has ended
        AsyncTask.SERIAL_EXECUTOR.execute(() -> passEnded.set(true));
        idleUntil(passEnded::get, 30000);
    }
}
