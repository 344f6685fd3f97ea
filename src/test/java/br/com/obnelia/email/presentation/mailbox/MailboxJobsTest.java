/*
 * Drives the mailbox screens end to end on top of the AppTest harness. Each test first seeds
 * GreenMail folders with deliver and folder, then signs in or relaunches through the base class
 * helpers. It then polls with idleUntil until the screens, the stored copy read through FolderBO
 * and DaoManager, and the server agree. Side-menu rows are found and tapped by the texts they
 * show. List scrolling is driven by synthetic touch drags, and message dates grow with each
 * delivery, so the newest-first order of every list is known in advance.
 */
package br.com.obnelia.email.presentation.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.async.ContentDownloadTask;
import br.com.obnelia.email.async.MessageListCallback;
import br.com.obnelia.email.async.MessageListLoader;
import br.com.obnelia.email.components.LoadMoreRecyclerView;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.presentation.mailbox.drawer.AccountItem;
import br.com.obnelia.email.presentation.settings.SettingsActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageDao;

/**
 * The mailbox: the side menu, a folder's list, the list of all inboxes and the prefetch of bodies.
 * The screen is made tall so the whole side menu is laid out.
 */
@Config(qualifiers = "h1200dp")
public class MailboxJobsTest extends AppTest {

    /**
     * A second GreenMail user; the base class registers only EMAIL, so tests that use this address
     * register it themselves.
     */
    private static final String OTHER = "bia@bol.com.br";
    private static final String OTHER_PASSWORD = "secret2";

    @Test
    public void drawerListsAccountsFoldersAndSettingsAndSwitchesBetweenThem() throws Exception {
        // deliver and folder look the user up in GreenMail by address, so the user must be
        // registered before anything is delivered to it.
        mail.setUser(OTHER, OTHER, OTHER_PASSWORD);
        // The dates are 100000 ms apart, so Reunião is older than Apagada, which is older than
        // Convite.
        deliver(EMAIL, "INBOX", "Reunião", new Date(1000000000000L));
        deliver(EMAIL, "Trash", "Apagada", new Date(1000000100000L));
        // Creates Sent empty on the server, so the menu lists it and the folder has no messages to
        // show later.
        folder(EMAIL, "Sent");
        deliver(OTHER, "INBOX", "Convite", new Date(1000000200000L));
        MailBoxActivity box = startWithTwoAccounts();
        ExpandableListView menu = box.findViewById(R.id.navigation_drawer_list);
        // Waiting for the inbox row means the first folder sync has ended before the menu is read.
        idleUntil(() -> visibleTexts(box.findViewById(R.id.container)).contains("Reunião"), 20000);

        // Accounts, the folders of the current one in menu order with their unread counts, then
        // settings and exit; the stored folders know which is Sent and which is Trash.
        assertEquals(Arrays.asList("Contas", "Adicionar", "BOL", EMAIL, "BOL", OTHER, "Todas as caixas de entrada",
                "Pastas", "1", "INBOX", "Sent", "Rascunhos", "1", "Trash", "Caixa de saída", "Configurações", "Sair"),
                visibleTexts(menu));
        // These folder type codes are read from the stored folder records, not from the menu.
        assertEquals(FolderType.SENT.code, (int) FolderBO.getFolder(EMAIL, "Sent").type);
        assertEquals(FolderType.DELETED.code, (int) FolderBO.getFolder(EMAIL, "Trash").type);

        // The trash opens with its message, without the compose button, and keeps its unread count.
        tapMenuRow(menu, "Trash");
        idleUntil(() -> visibleTexts(box.findViewById(R.id.container)).contains("Apagada"), 20000);
        assertEquals("Trash", box.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, box.findViewById(R.id.mailbox_fab).getVisibility());
        // The Trash message was appended with empty Flags, so it is unread; the row then shows the
        // count "1" before the name.
        idleUntil(() -> storedUnreadCount("Trash") == 1
                && Arrays.asList("1", "Trash").equals(menuRowTexts(menu, "Trash")), 10000);

        // Read by another client, its count goes from the menu when the folder is refreshed.
        folder(EMAIL, "Trash").getMessages().get(0).setFlag(Flags.Flag.SEEN, true);
        // onRefresh is called directly rather than through a swipe; it runs the same sync, which
        // must pick up the SEEN flag set on the server copy.
        box.messageListFragment.onRefresh();
        idleUntil(() -> storedUnreadCount("Trash") == 0
                && Arrays.asList("Trash").equals(menuRowTexts(menu, "Trash")), 10000);

        // An empty folder says so.
        tapMenuRow(menu, "Sent");
        idleUntil(() -> visibleTexts(box.findViewById(R.id.container)).contains("Nenhuma mensagem nesta pasta"), 20000);
        // For an empty folder the list view is hidden and only the empty-folder text shows.
        assertEquals(View.GONE, box.findViewById(R.id.mailbox_mail_list).getVisibility());

        // The other account shows its own inbox and folders.
        tapMenuRow(menu, OTHER);
        idleUntil(() -> visibleTexts(box.findViewById(R.id.container)).contains("Convite"), 20000);
        assertEquals(OTHER, box.getSupportActionBar().getSubtitle().toString());
        // Switching accounts changes AccountStore's current user, not only the action bar
        // subtitle.
        assertEquals(OTHER, AccountStore.getCurrentUser().user.email);
        // The menu is rebuilt for OTHER, whose server has no Trash folder, so Trash disappearing
        // marks the rebuild as done.
        idleUntil(() -> !visibleTexts(menu).contains("Trash"), 10000);
        assertTrue(visibleTexts(menu).containsAll(Arrays.asList("INBOX", "Rascunhos", "Caixa de saída")));

        // Settings opens its screen; exit asks before removing the accounts.
        tapMenuRow(menu, "Configurações");
        // The settings intent is only checked, not followed; getNextStartedActivity consumes it,
        // so it is gone from the queue afterwards.
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        tapMenuRow(menu, "Sair");
        // The dialog is only read; no button is pressed, so the accounts stay.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(box.getString(R.string.account_configuration_remove_primary_message),
                shadowOf(exit).getMessage().toString());
    }

    @Test
    public void folderShowsTheServerPageAndPullToRefreshBringsNewMail() throws Exception {
        // Message i is dated i minutes after the base date, so Mensagem 30 is the newest and
        // Mensagem 01 the oldest.
        for (int i = 1; i <= 30; i++) {
            deliver(EMAIL, "INBOX", String.format("Mensagem %02d", i), new Date(1000000000000L + i * 60000L));
        }
        MailBoxActivity box = (MailBoxActivity) signIn();
        RecyclerView list = box.findViewById(R.id.mailbox_mail_list);
        // 26 of the 30 messages means Mensagem 30 down to Mensagem 05 are shown, and Mensagem 01
        // to 04 remain on the server only.
        idleUntil(() -> box.messageListFragment.adapter.getItemCount() == 26, 20000);

        // The newest page from the server (one message more than the page size), stored, with
        // the last-sync line shown.
        assertEquals("Mensagem 30", firstSubject(list));
        assertEquals(26, storedCount("INBOX"));
        assertTrue(visibleTexts(box.findViewById(R.id.mailbox_update_container)).get(0).startsWith("Atualizado em "));
        // Kept so the refresh below can be shown to move the last-sync time forward.
        long firstSync = AccountStore.getLastSync(EMAIL, "INBOX");
        assertTrue(firstSync > 0);

        deliver(EMAIL, "INBOX", "Mensagem 31", new Date(1000000000000L + 31 * 60000L));
        deliver(EMAIL, "INBOX", "Mensagem 32", new Date(1000000000000L + 32 * 60000L));
        box.messageListFragment.onRefresh();
        // Reaching the end while the refresh runs leaves the refresh to end
        LoadMoreRecyclerView rows = (LoadMoreRecyclerView) list;
        // Drags up to 20 times until the list reports a load-more in progress, so the refresh and
        // the load-more run at the same time.
        for (int i = 0; i < 20 && !rows.isLoading; i++) {
            drag(list, list.getHeight() / 2);
        }
        SwipeRefreshLayout swipe = box.findViewById(R.id.mailbox_swipe_container);
        idleUntil(() -> !swipe.isRefreshing() && !rows.isLoading, 20000);
        // The two new messages arrive at the top: index 0 is the newest, Mensagem 32.
        assertEquals("Mensagem 32", box.messageListFragment.adapter.messages.get(0).subject);
        assertTrue(AccountStore.getLastSync(EMAIL, "INBOX") > firstSync);

        // Scrolling to the end brings the older page from the server, down to the folder's first message
        for (int i = 0; i < 20 && box.messageListFragment.adapter.getItemCount() < 32; i++) {
            drag(list, list.getHeight() / 2);
            idleUntil(() -> !rows.isLoading, 20000);
        }
        List<Message2> shown = box.messageListFragment.adapter.messages;
        assertEquals(32, shown.size());
        assertEquals("Mensagem 01", shown.get(31).subject);
        assertEquals(32, storedCount("INBOX"));
        // One more drag once the folder's first message is shown must neither add rows nor start a
        // load.
        drag(list, list.getHeight() / 2);
        assertEquals(32, shown.size());
        assertFalse(rows.isLoading);

        // A page of a folder with no stored copy goes on to the server, which reports it missing
        List<String> heard = new ArrayList<>();
        // The callback records only loaded and error, so the list below shows which outcome
        // arrived first.
        new MessageListLoader(new MessageListCallback() {
            @Override public void onLoaded(List<Message2> result) { heard.add("loaded"); }
            @Override public void onProgress(List<Message2> result) { }
            @Override public void onError() { heard.add("error"); }
        }).load(EMAIL, "Inexistente", 1, 25, 25);
        // Waits only for the first callback; any later one is not awaited.
        idleUntil(() -> !heard.isEmpty(), 20000);
        assertEquals(Arrays.asList("error"), heard);
    }

    @Test
    public void withTheServerDownStoredPagesShowAndScrollingToTheEndLoadsTheNext() throws Exception {
        for (int i = 1; i <= 30; i++) {
            deliver(EMAIL, "INBOX", String.format("Mensagem %02d", i), new Date(1000000000000L + i * 60000L));
        }
        // The first session stores the server's page; stopping GreenMail afterwards makes the
        // relaunch's sync fail.
        MailBoxActivity first = (MailBoxActivity) signIn();
        idleUntil(() -> first.messageListFragment.adapter.getItemCount() == 26, 20000);
        closeApp();
        mail.stop();

        // The stored first page shows and stays, with an alert that the folder was not updated.
        MailBoxActivity box = (MailBoxActivity) launch();
        RecyclerView list = box.findViewById(R.id.mailbox_mail_list);
        // The long timeout leaves room for the app's own server wait to expire and show its alert.
        idleUntil(() -> visibleTexts(box.getWindow().getDecorView()).contains("O servidor demorou para responder. Tente novamente."), 30000);
        // Of the 26 stored messages only a first page of 25 shows: Mensagem 30 to Mensagem 06.
        assertEquals(25, box.messageListFragment.adapter.getItemCount());
        assertEquals("Mensagem 30", firstSubject(list));

        // Dragging to the end shows the loading row, then the next stored page.
        for (int i = 0; i < 20 && box.messageListFragment.adapter.getItemCount() == 25; i++) {
            drag(list, list.getHeight() / 2);
        }
        // The appended row is first a LoadingItem placeholder in the same message list.
        assertTrue(box.messageListFragment.adapter.messages.get(25) instanceof LoadingItem);
        // The page is done when the placeholder at index 25 is replaced by a real message and the
        // count is still 26.
        idleUntil(() -> box.messageListFragment.adapter.getItemCount() == 26
                && !(box.messageListFragment.adapter.messages.get(25) instanceof LoadingItem), 20000);
        // The next stored page holds the one stored message left, Mensagem 05.
        assertEquals("Mensagem 05", box.messageListFragment.adapter.messages.get(25).subject);
    }

    @Test
    public void allInboxesShowTheMessagesOfEveryAccountNewestFirst() throws Exception {
        mail.setUser(OTHER, OTHER, OTHER_PASSWORD);
        deliver(EMAIL, "INBOX", "Ana antiga", new Date(1000000000000L));
        deliver(OTHER, "INBOX", "Bia do meio", new Date(1000000100000L));
        deliver(EMAIL, "INBOX", "Ana nova", new Date(1000000200000L));
        // A non-inbox message, newer than all the others, which the merged list must leave out.
        deliver(EMAIL, "Trash", "Fora das entradas", new Date(1000000300000L));
        MailBoxActivity box = startWithTwoAccounts();
        ExpandableListView menu = box.findViewById(R.id.navigation_drawer_list);
        idleUntil(() -> visibleTexts(box.findViewById(R.id.container)).contains("Ana nova"), 20000);

        // The stored inbox messages show at once; pulling to refresh brings the other account's.
        tapMenuRow(menu, "Todas as caixas de entrada");
        // Before the refresh only EMAIL's two stored inbox messages are known, since the app has
        // synced that account alone.
        idleUntil(() -> mergedSubjects(box).size() == 2, 20000);
        assertEquals("Todas as caixas de entrada", box.getSupportActionBar().getTitle().toString());
        assertEquals(AccountItem.AccountKind.MULTIPLE, AccountStore.getCurrentUser().kind);
        assertEquals(Arrays.asList("Ana nova", "Ana antiga"), mergedSubjects(box));
        ((MailboxMergedFragment) box.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        idleUntil(() -> mergedSubjects(box).size() == 3, 20000);

        // Newest first across accounts: Ana nova (…200000) before Bia do meio (…100000) before Ana
        // antiga (…000000).
        assertEquals(Arrays.asList("Ana nova", "Bia do meio", "Ana antiga"), mergedSubjects(box));
        assertTrue(visibleTexts(box.findViewById(R.id.my_recycler_view)).containsAll(mergedSubjects(box)));
        // The merged refresh also stored OTHER's inbox message in the database.
        assertEquals(1, storedCount(OTHER, "INBOX"));
    }

    @Test
    public void listedMessagesHaveTheirBodiesDownloadedStoredAndBroadcast() throws Exception {
        deliver(EMAIL, "INBOX", "Primeira", new Date(1000000000000L));
        deliver(EMAIL, "INBOX", "Segunda", new Date(1000000100000L));
        deliver(EMAIL, "INBOX", "Terceira", new Date(1000000200000L));
        MailBoxActivity box = (MailBoxActivity) signIn();
        RecyclerView list = box.findViewById(R.id.mailbox_mail_list);

        // Each body is broadcast once stored, and the rows then show it.
        idleUntil(() -> downloadedIds().size() == 3, 30000);
        idleUntil(() -> visibleTexts(list).containsAll(Arrays.asList("Corpo de Primeira", "Corpo de Segunda",
                "Corpo de Terceira")), 10000);
        Set<Long> stored = new HashSet<>();
        for (Message2 message : new MessageManager().getStoredMessagesByFolder(EMAIL, "INBOX")) {
            // The body column holds AesCrypto ciphertext; decrypted and trimmed, it must equal the
            // text deliver put in.
            assertEquals("Corpo de " + message.subject, AesCrypto.decrypt(storedContent(message.contentId)).trim());
            stored.add(message.id);
        }
        // The broadcast ids must be exactly the stored messages' ids, with none missing and none
        // extra.
        assertEquals(stored, downloadedIds());
        // Fetching the bodies leaves the messages unread on the server.
        for (StoredMessage each : mail.getManagers().getImapHostManager().getInbox(user(EMAIL)).getMessages()) {
            // Fetching bodies must leave the SEEN flag unset on every server copy.
            assertFalse(each.isSet(Flags.Flag.SEEN));
        }
    }


    /**
     * Signs in with the first account, adds the second as the add-account screen does, and starts
     * the app again with both stored.
     */
    private MailBoxActivity startWithTwoAccounts() throws Exception {
        // The first sign-in stores EMAIL and syncs its folders.
        signIn();
        // Adds the second account directly, without going through the add-account screens.
        new UserBusiness().addUser(OTHER, OTHER_PASSWORD, "BOL");
        // Closing and relaunching makes the app start from storage with both accounts known.
        closeApp();
        return (MailBoxActivity) launch();
    }

    /**
     * Returns an empty list while the merged view is not on screen, so idleUntil keeps polling
     * instead of failing.
     */
    private static List<String> mergedSubjects(MailBoxActivity box) {
        List<String> subjects = new ArrayList<>();
        RecyclerView merged = box.findViewById(R.id.my_recycler_view);
        if (merged != null) {
            for (Message2 message : ((MailBoxAdapter) merged.getAdapter()).messages) {
                subjects.add(message.subject);
            }
        }
        return subjects;
    }

    /**
     * Scans every broadcast recorded so far; repeats collapse in the set, and a broadcast without
     * the extra counts as -1.
     */
    private Set<Long> downloadedIds() {
        Set<Long> ids = new HashSet<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (ContentDownloadTask.ACTION_CONTENT_DOWNLOADED.equals(intent.getAction())) {
                ids.add(intent.getLongExtra(ContentDownloadTask.EXTRA_MESSAGE_ID, -1));
            }
        }
        return ids;
    }

    /** The body as the database holds it. */
    private String storedContent(long contentId) {
        // Reads the column with raw SQL, bypassing the DAO, so the value is the stored ciphertext.
        try (Cursor cursor = DaoManager.getInstance(app()).daoSession.getDatabase().rawQuery(
                "SELECT content FROM TB_MESSAGE_CONTENT WHERE id = ?", new String[]{String.valueOf(contentId)})) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /**
     * Wraps the checked exception so the lookup can be used inside idleUntil's lambda.
     */
    private static int storedUnreadCount(String folderName) {
        try {
            return FolderBO.getFolder(EMAIL, folderName).unreadCount;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private long storedCount(String folderName) throws Exception {
        return storedCount(EMAIL, folderName);
    }

    /**
     * Counts message rows by the stored folder's id, not by its name.
     */
    private long storedCount(String account, String folderName) throws Exception {
        Folder2 folder = FolderBO.getFolder(account, folderName);
        return DaoManager.getInstance(app()).daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.FolderReference.eq(folder.id)).count();
    }

    private GreenMailUser user(String email) {
        return mail.getManagers().getUserManager().getUser(email);
    }

    /**
     * Returns the existing folder or creates it, so calling it twice for the same name is
     * harmless.
     */
    private MailFolder folder(String email, String name) throws Exception {
        MailFolder folder = mail.getManagers().getImapHostManager().getFolder(user(email), name);
        return folder != null ? folder : mail.getManagers().getImapHostManager().createMailbox(user(email), name);
    }

    /** Puts a plain-text message, whose body is "Corpo de " and the subject, in a folder. */
    private void deliver(String to, String folderName, String subject, Date date) throws Exception {
        // The body is "Corpo de " followed by the subject, which the body checks rebuild from the
        // subject.
        MimeMessage message = GreenMailUtil.createTextEmail(to, "bob@example.com", subject, "Corpo de " + subject,
                mail.getSmtp().getServerSetup());
        message.setSentDate(date);
        MailFolder folder = "INBOX".equals(folderName)
                ? mail.getManagers().getImapHostManager().getInbox(user(to)) : folder(to, folderName);
        // Appends straight to the IMAP store, not through SMTP; empty Flags leaves the message
        // unread, and the date becomes its received date.
        folder.appendMessage(message, new Flags(), date);
    }

    private static String firstSubject(RecyclerView list) {
        // Reads the first laid-out child, which is the top row on screen, not necessarily adapter
        // position 0.
        return ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.message_subject)).getText().toString();
    }

    /** The texts of the side-menu row showing the text. */
    private static List<String> menuRowTexts(AbsListView menu, String text) {
        // Searches only the rows that are laid out; returning null never equals an expected list,
        // so a poll on it keeps waiting.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (visibleTexts(menu.getChildAt(i)).contains(text)) {
                return visibleTexts(menu.getChildAt(i));
            }
        }
        return null;
    }

    /** Taps the side-menu row showing the text. */
    private static void tapMenuRow(AbsListView menu, String text) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (visibleTexts(row).contains(text)) {
                // Turns the child index into an adapter position by adding the first visible
                // position.
                int position = menu.getFirstVisiblePosition() + i;
                menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
                return;
            }
        }
        // The failure message lists what the menu showed.
        fail("no row " + text + " in " + visibleTexts(menu));
    }

    /** Drags a finger up the list by the given distance, in steps, and lets go. */
    private static void drag(RecyclerView list, int distance) {
        // Starts 10 px above the list's bottom edge, in the middle of its width.
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a tenth of the distance: for a distance of 400 px the finger
        // rises 40 px per step.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x,
                    y - distance * step / 10f, 0));
        }
        // Lifting 200 ms after the touch, at the full distance, ends the gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, x, y - distance, 0));
    }
}
