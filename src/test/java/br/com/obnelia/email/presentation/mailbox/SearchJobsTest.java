/*
 * Runs searches from the mailbox's search field and checks the results screen it opens. The tests
 * cover matches from the open folder, including one only the server's search can find, the empty
 * state when nothing matches, and stored matches when the server is down. Each test fills the
 * inbox over SMTP, signs in, and waits for every body to show before searching. search submits the
 * query and returns the results screen, and the tests wait for its progress view to stop being
 * visible before reading the list.
 */
package br.com.obnelia.email.presentation.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;

/**
 * Search from the mailbox's search field, as a user does.
 */
public class SearchJobsTest extends AppTest {

    @Test
    public void searchListsTheMatchesOfTheFolderAndOpensOne() throws Exception {
        MailBoxActivity box = openInboxWith("Reuniao de segunda", "Assunto 2");
        // arrives after the list was fetched, so only the server's search can find it
        MimeMessage late = GreenMailUtil.createTextEmail(EMAIL, "bob@example.com", "Reuniao adiada", "Corpo", mail.getSmtp().getServerSetup());
        // The late message is appended straight into the server's inbox with no flags, skipping
        // SMTP, after the list already shows the first two.
        mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser(EMAIL)).appendMessage(late, new Flags(), new Date());

        Activity results = search(box, "Reuniao");
        ListView list = (ListView) results.findViewById(R.id.search_result_list);
        idleUntil(() -> results.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE, 20000);
        // Both messages whose subject contains the query are listed, from storage and from the
        // server, and the non-matching Assunto 2 is not.
        assertTrue(visibleTexts(list).contains("Reuniao de segunda"));
        assertTrue(visibleTexts(list).contains("Reuniao adiada"));
        assertFalse(visibleTexts(list).contains("Assunto 2"));

        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains("Reuniao adiada")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Clicking the late match opens the reader, which must end up showing that message's
        // subject.
        Activity reader = follow(10000);
        idleUntil(() -> readerShows(reader, "Reuniao adiada"), 10000);
    }

    @Test
    public void searchThatMatchesNothingSaysSo() throws Exception {
        MailBoxActivity box = openInboxWith("Assunto 1");

        Activity results = search(box, "Inexistente");
        idleUntil(() -> results.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE, 20000);
        // Once the progress view is hidden, the empty container is visible and carries the empty
        // message.
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_empty_container).getVisibility());
        assertTrue(visibleTexts(results.getWindow().getDecorView()).contains(results.getString(R.string.search_empty_message)));
    }

    @Test
    public void searchWithoutTheServerStillListsTheStoredMatches() throws Exception {
        MailBoxActivity box = openInboxWith("Reuniao de segunda", "Assunto 2");
        // Stopping GreenMail after the list has loaded leaves only what the app stored; the stored
        // match must still show.
        mail.stop();

        Activity results = search(box, "Reuniao");
        idleUntil(() -> results.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE, 20000);
        assertTrue(visibleTexts(results.findViewById(R.id.search_result_list)).contains("Reuniao de segunda"));
        assertFalse(visibleTexts(results.findViewById(R.id.search_result_list)).contains("Assunto 2"));
    }

    /** Types the text in the mailbox's search field and submits it; returns the screen it opens. */
    private Activity search(MailBoxActivity box, String text) {
        // searchMenuItem is set only once the options menu is built, so the test waits for it
        // before expanding the field.
        idleUntil(() -> box.searchMenuItem != null, 5000);
        box.searchMenuItem.expandActionView();
        SearchView field = (SearchView) box.searchMenuItem.getActionView();
        field.setQuery(text, true);
        // Robolectric's SearchManager knows no searchable screen, so the field sends nothing:
        // the search intent Android would hand the (singleTop) mailbox is delivered here
        box.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
        // 300 ms of idle lets the mailbox handle the intent before follow looks for the screen it
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return follow(10000);
    }

    private MailBoxActivity openInboxWith(String... subjects) {
        for (String subject : subjects) {
            GreenMailUtil.sendTextEmail(EMAIL, "bob@example.com", subject, "Corpo de " + subject, mail.getSmtp().getServerSetup());
        }
        MailBoxActivity box = (MailBoxActivity) signIn();
        for (String subject : subjects) {
            // The wait ends when some text in the list equals the message body, which shows that
            // message's body has been fetched.
            idleUntil(() -> visibleTexts(box.findViewById(R.id.mailbox_mail_list)).contains("Corpo de " + subject), 30000);
        }
        return box;
    }

    private static boolean readerShows(Activity reader, String subject) {
        // Returns true when any fragment view in the reader has a subject view showing exactly
        // this subject; fragments without a view are skipped.
        for (Fragment fragment : ((FragmentActivity) reader).getSupportFragmentManager().getFragments()) {
            View page = fragment.getView();
            TextView subjectView = page == null ? null : (TextView) page.findViewById(R.id.message_subject);
            if (subjectView != null && subject.equals(subjectView.getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
