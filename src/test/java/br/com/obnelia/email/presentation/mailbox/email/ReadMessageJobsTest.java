/*
 * Reading tests run against messages appended straight into the account's server inbox with fixed
 * dates. Those dates put them in the order Terceira, Segunda, Primeira, from pager position 0 to
 * 2. A tap on a row opens MessageActivity, whose pages are MessageFragments reached through
 * mailListAdapter.pages. Read state is checked twice: on the server's stored flags and in the app
 * database's TB_MESSAGE row matched by the message UID. The attachment test plays out a download,
 * its cancel, and a second download that ends with a viewer opened, while tracking progress
 * broadcasts.
 */
package br.com.obnelia.email.presentation.mailbox.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;

/**
 * Reading a message from the list, and its attachments. The screen is made tall so the list shows
 * every message.
 */
@Config(qualifiers = "h1200dp")
public class ReadMessageJobsTest extends AppTest {

    /**
     * Three increasing dates 100000 ms apart, used as both sent and internal dates, so the order
     * doesn't depend on delivery timing.
     */
    private static final Date FIRST = new Date(1000000000000L);
    private static final Date SECOND = new Date(1000000100000L);
    private static final Date THIRD = new Date(1000000200000L);

    @Test
    public void tapOpensTheMessageMarksItReadPagesAndOpensLinks() throws Exception {
        deliver(text("Primeira", "Corpo um"), FIRST);
        deliver(text("Segunda", "Veja http://example.com/pagina agora"), SECOND);
        deliver(text("Terceira", "Corpo tres"), THIRD);
        MailBoxActivity box = (MailBoxActivity) signIn();
        RecyclerView list = box.findViewById(R.id.mailbox_mail_list);
        // Segunda is tapped because it sits in the middle, so the pager has a page on each side of
        // it.
        idleUntil(() -> visibleTexts(list).contains("Segunda"), 20000);

        tapRow(list, "Segunda");
        MessageActivity reader = (MessageActivity) follow(10000);
        // Segunda is at position 1, between the newer Terceira at 0 and the older Primeira at 2.
        MessageFragment page = loadedPage(reader, 1);

        // Subject, folder, sender, recipients, date and the body with its link.
        String date = new SimpleDateFormat(reader.getString(R.string.email_date_formatter), new Locale("pt", "BR")).format(SECOND);
        // The exact list fixes every visible text and its order on the page; B is the first letter
        // of the sender's display name.
        assertEquals(Arrays.asList("Segunda", "INBOX", "B", "De:", "Bob <bob@example.com>", "Para:", EMAIL, date),
                visibleTexts(page.getView()));
        WebView body = page.getView().findViewById(R.id.message_content);
        // The plain-text body is shown as HTML with its URL turned into a link; the check reads
        // the last data handed to the WebView.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data
                .contains("<body>Veja <a href=\"http://example.com/pagina\">http://example.com/pagina</a> agora</body>"));

        // It is marked read on the server and in the stored copy.
        idleUntil(() -> serverMessage("Segunda").isSet(Flags.Flag.SEEN) && storedMessageRead("Segunda"), 10000);
        // Primeira stays unread, so opening one message marks only that one.
        assertFalse(serverMessage("Primeira").isSet(Flags.Flag.SEEN));
        assertFalse(storedMessageRead("Primeira"));

        // A link opens outside the app.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://example.com/pagina");
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.com/pagina", link.getDataString());

        // Paging shows the next (older) and the previous (newer) message, each then read.
        ViewPager pager = reader.findViewById(R.id.message_view_pager);
        pager.setCurrentItem(2);
        assertEquals("Primeira", visibleTexts(loadedPage(reader, 2).getView()).get(0));
        idleUntil(() -> serverMessage("Primeira").isSet(Flags.Flag.SEEN), 10000);
        pager.setCurrentItem(0);
        assertEquals("Terceira", visibleTexts(loadedPage(reader, 0).getView()).get(0));
        idleUntil(() -> serverMessage("Terceira").isSet(Flags.Flag.SEEN), 10000);
    }

    @Test
    public void attachmentDownloadsWithProgressOpensAndCanBeCancelledAndInlineImagesShow() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        // 3 MB of pseudo-random bytes seeded with 7, large enough for many progress updates and
        // the same on every run.
        byte[] report = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(report);
        deliver(withAttachments(image, report), FIRST);
        deliver(text("Segunda", "Corpo dois"), SECOND);
        deliver(text("Terceira", "Corpo tres"), THIRD);
        MailBoxActivity box = (MailBoxActivity) signIn();
        RecyclerView list = box.findViewById(R.id.mailbox_mail_list);
        idleUntil(() -> visibleTexts(list).contains("Terceira"), 20000);

        // Reached by paging from the newest message, past pages the reader creates and destroys.
        tapRow(list, "Terceira");
        MessageActivity reader = (MessageActivity) follow(10000);
        ViewPager pager = reader.findViewById(R.id.message_view_pager);
        // Each page is waited for before moving on, so the reader builds and drops pages on the
        // way to position 2.
        loadedPage(reader, 0);
        pager.setCurrentItem(1);
        loadedPage(reader, 1);
        pager.setCurrentItem(2);
        MessageFragment page = loadedPage(reader, 2);
        WebView body = page.getView().findViewById(R.id.message_content);

        // The inline image is shown in the body from the app's cache (MIME types ignore case).
        String base64 = ";base64," + Base64.getEncoder().encodeToString(image) + "\">";
        idleUntil(() -> shadowOf(body).getLastLoadDataWithBaseURL().data.contains(base64), 20000);
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        // The data URI's type is matched without regard to case, and no cid: reference may remain
        // in the HTML.
        assertTrue(html.toLowerCase(Locale.ROOT).contains("<img src=\"data:image/png;base64,"));
        assertFalse(html.contains("cid:"));

        // The attachment is listed; a second tap while it downloads cancels it.
        View attachment = page.getView().findViewById(R.id.message_attachment_container);
        assertTrue(visibleTexts(attachment).contains("relatorio.pdf"));
        View mask = attachment.findViewById(R.id.message_attachment_mask);
        View progress = attachment.findViewById(R.id.message_attachment_progress);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Gives the Downloads directory block counts of 100000, so storage-space queries on it get
        // an answer.
        ShadowStatFs.registerStats(downloads, 100000, 100000, 100000);
        mask.performClick();
        // Progress is visible right after the first tap, before any waiting.
        assertEquals(View.VISIBLE, progress.getVisibility());
        mask.performClick();
        // After the second tap, hidden progress, no started activity and no file in Downloads
        // together show the download was stopped before it finished or opened.
        idleUntil(() -> progress.getVisibility() == View.GONE, 20000);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(new File(downloads, "relatorio.pdf").exists());

        // Tapped again it downloads to Downloads, reporting its progress, and opens.
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(Uri.fromFile(new File(downloads, "relatorio.pdf")), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdf";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(open, viewer);
        mask.performClick();
        // peek leaves the intent on the queue for the get and the checks that follow.
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 30000);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(open.getData(), opened.getData());
        assertEquals("application/pdf", opened.getType());
        assertArrayEquals(report, Files.readAllBytes(new File(downloads, "relatorio.pdf").toPath()));
        List<Integer> percents = new ArrayList<>();
        // Progress comes as broadcasts with a percent extra. More than 10 of them, with the last
        // at 100 or above, show progress was reported throughout the 3 MB download.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("br.com.obnelia.imap.DownloadProgressChanged".equals(intent.getAction())) {
                percents.add(intent.getIntExtra("percent", -1));
            }
        }
        assertTrue(percents.size() > 10);
        assertTrue(percents.get(percents.size() - 1) >= 100);
        assertEquals(View.GONE, progress.getVisibility());
    }


    /** Waits until the page at the position has its message's content shown. */
    private MessageFragment loadedPage(MessageActivity reader, int position) {
        // A page is null until the adapter has created it at that position, and loading until its
        // message is shown.
        idleUntil(() -> reader.mailListAdapter.pages.get(position) != null
                && !reader.mailListAdapter.pages.get(position).loading, 20000);
        return reader.mailListAdapter.pages.get(position);
    }

    /**
     * Scans the server inbox for the first message with that exact subject; no match fails the
     * test.
     */
    private StoredMessage serverMessage(String subject) {
        try {
            for (StoredMessage message : mail.getManagers().getImapHostManager()
                    .getInbox(mail.getManagers().getUserManager().getUser(EMAIL)).getMessages()) {
                if (subject.equals(message.getMimeMessage().getSubject())) {
                    return message;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no message " + subject);
    }

    /** Whether the database holds the message as read. */
    private boolean storedMessageRead(String subject) {
        // The row is matched by the server UID of the message found by subject; a missing row or
        // an isRead other than 1 counts as unread.
        try (Cursor cursor = DaoManager.getInstance(app()).daoSession.getDatabase().rawQuery(
                "SELECT isRead FROM TB_MESSAGE WHERE messageUid = ?", new String[]{String.valueOf(serverMessage(subject).getUid())})) {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    private MimeMessage text(String subject, String body) throws Exception {
        // Addressed to the account and sent from Bob with a display name.
        return GreenMailUtil.createTextEmail(EMAIL, "Bob <bob@example.com>", subject, body, mail.getSmtp().getServerSetup());
    }

    /** An HTML message showing an inline image, with a PDF attached. */
    private MimeMessage withAttachments(byte[] image, byte[] report) throws Exception {
        MimeBodyPart html = new MimeBodyPart();
        // The HTML refers to the image as cid:logo, matching the Content-ID given to the inline
        // part below.
        html.setContent("<p>Segue o relatório</p><img src=\"cid:logo\">", "text/html; charset=utf-8");
        MimeBodyPart logo = new MimeBodyPart();
        logo.setDataHandler(new DataHandler(new ByteArrayDataSource(image, "image/png")));
        logo.setContentID("<logo>");
        logo.setDisposition(MimeBodyPart.INLINE);
        logo.setFileName("logo.png");
        // related groups the HTML with the image it refers to; it is wrapped in a body part so it
        // can sit inside mixed.
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(html);
        related.addBodyPart(logo);
        MimeBodyPart content = new MimeBodyPart();
        content.setContent(related);
        MimeBodyPart pdf = new MimeBodyPart();
        pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(report, "application/pdf")));
        pdf.setDisposition(MimeBodyPart.ATTACHMENT);
        pdf.setFileName("relatorio.pdf");
        // the attachment comes before the nested body part, as some mailers send it
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(pdf);
        mixed.addBodyPart(content);
        // A text message is used only for its headers; setContent replaces the body with the mixed
        // multipart, and saveChanges brings the headers in line with it.
        MimeMessage message = text("Relatório", "");
        message.setContent(mixed);
        message.saveChanges();
        return message;
    }

    private void deliver(MimeMessage message, Date date) throws Exception {
        // appendMessage stores the given date as the internal date as well, so both dates place
        // the message in the fixed order.
        message.setSentDate(date);
        mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser(EMAIL))
                .appendMessage(message, new Flags(), date);
    }

    /** Taps the middle of the row's subject, as a finger does. */
    private static void tapRow(RecyclerView list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (visibleTexts(row).contains(subject)) {
                View view = row.findViewById(R.id.message_subject);
                int[] at = new int[2];
                int[] origin = new int[2];
                view.getLocationInWindow(at);
                list.getLocationInWindow(origin);
                // Converts the subject view's window position into list coordinates and aims at
                // its centre.
                float x = at[0] - origin[0] + view.getWidth() / 2f;
                float y = at[1] - origin[1] + view.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Fails with the list's visible texts when no row shows the subject, which helps when a
        // row is scrolled out of view.
        fail("no row " + subject + " in " + visibleTexts(list));
    }
}
