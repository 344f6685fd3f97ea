/*
 * Runs compose flows end to end: a test signs in, fills the compose, reply or forward screen
 * through its fields and menu, lets the outbox service run, then checks the server inboxes, the
 * server's Sent folder and the app's local Outbox or Drafts. The refusal cases instead check the
 * error dialog and that no outbox request was recorded. Gallery attachments come from a local
 * content provider registered under the media authority, which the picker result's URI points to.
 * Drafts are left by pressing back and reopened from the drawer's Drafts folder.
 */
package br.com.obnelia.email.presentation.mailbox.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.emailstorage.persistence.dao.FolderRepository;
import br.com.obnelia.email.presentation.mailbox.email.forward.ForwardEmailActivity;
import br.com.obnelia.email.presentation.mailbox.email.newEmail.NewEmailActivity;
import br.com.obnelia.email.presentation.mailbox.email.reply.ReplyEmailActivity;

public class ComposeJobsTest extends ComposeAppTest {

    @Test
    public void newMessageIsSentAndKeptInSent() throws Exception {
        // Sent must exist on the server before sending, because the last checks read the copy kept
        // there.
        createFolder("Sent");
        Activity compose = openCompose(signIn());
        assertTrue(compose instanceof NewEmailActivity);

        type(compose, R.id.email_to, BOB);
        // The Cc field is filled only after the menu action that adds the Cc and Bcc fields.
        shadowOf(compose).clickMenuItem(R.id.action_add_cc_cco);
        type(compose, R.id.email_cc, "carol@example.com");
        type(compose, R.id.email_subject, "Reuniao");
        type(compose, R.id.email_content, "Amanha as dez.");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // Sending only records an outbox request; nothing reaches the server until runOutbox
        // starts the service.
        runOutbox();

        MimeMessage sent = received(BOB);
        assertEquals("Reuniao", sent.getSubject());
        assertEquals("[" + BOB + "]", Arrays.toString(sent.getRecipients(Message.RecipientType.TO)));
        assertEquals("[carol@example.com]", Arrays.toString(sent.getRecipients(Message.RecipientType.CC)));
        assertEquals(EMAIL, ((InternetAddress) sent.getFrom()[0]).getAddress());
        assertTrue(GreenMailUtil.getBody(sent).contains("Amanha as dez."));
        assertEquals("Reuniao", folder(EMAIL, "Sent").get(0).getSubject());
        // An empty local Outbox after the pass shows the message left it once it was sent.
        assertTrue(local(FolderRepository.OUTBOX_NAME).isEmpty());
        assertTrue(compose.isFinishing());
    }

    @Test
    public void messageWithoutValidRecipientIsRefused() {
        // First no To address at all, then an address without an @; each case expects its own
        // error text.
        Activity compose = openCompose(signIn());
        type(compose, R.id.email_subject, "Sem destino");
        type(compose, R.id.email_content, "Texto");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        idleUntil(() -> "Informe ao menos um destinatário.".equals(errorShown(compose)), 2000);

        type(compose, R.id.email_to, "bob.example.com");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        idleUntil(() -> "Há destinatários inválidos.".equals(errorShown(compose)), 2000);
        // The screen stays open and no outbox start was recorded, so neither refusal queued the
        // message.
        assertFalse(compose.isFinishing());
        assertTrue(outboxRequests().isEmpty());
    }

    @Test
    public void messageWithoutSubjectGoesOnlyOnceConfirmed() throws Exception {
        Activity compose = openCompose(signIn());
        type(compose, R.id.email_to, BOB);
        type(compose, R.id.email_content, "Sem assunto");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // A missing subject doesn't refuse the send. It shows a confirmation dialog under the
        // LibConfirmation tag, and no outbox request exists until its positive button is pressed.
        idleUntil(() -> findDialog(compose, "LibConfirmation") != null, 2000);
        assertTrue(visibleTexts(findDialog(compose, "LibConfirmation").getWindow().getDecorView())
                .contains("A mensagem está sem assunto ou sem texto. Enviar assim mesmo?"));
        assertTrue(outboxRequests().isEmpty());

        ((AlertDialog) findDialog(compose, "LibConfirmation")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runOutbox();
        // The message goes out with no subject, read back as the empty string.
        assertEquals("", received(BOB).getSubject());
    }

    @Test
    public void replyGoesToTheSenderAndQuotesTheOriginal() throws Exception {
        createFolder("Sent");
        // The sender has a display name, so the quote header checked below must carry the full
        // "Bob Bobson <address>" form.
        deliver("Bob Bobson <" + BOB + ">", EMAIL, null, "Plano", "Vamos amanha?");
        Activity message = openFirstMessage(signIn());
        shadowOf(message).clickMenuItem(R.id.action_reply);
        Activity reply = follow(5000);
        assertTrue(reply instanceof ReplyEmailActivity);
        assertEquals(BOB, text(reply, R.id.email_to));
        assertEquals("Re: Plano", text(reply, R.id.email_subject));
        // The quoted original is hidden until showPreviousMsg is clicked, and its text loads into
        // message_container afterwards, hence the wait.
        reply.findViewById(R.id.showPreviousMsg).performClick();
        idleUntil(() -> visibleTexts(reply.findViewById(R.id.message_container)).contains("Vamos amanha?"), 10000);
        assertTrue(text(reply, R.id.message_content_info).endsWith("Bob Bobson <" + BOB + "> escreveu:"));

        type(reply, R.id.email_content, "Sim, vamos.");
        shadowOf(reply).clickMenuItem(R.id.action_send);
        runOutbox();

        MimeMessage sent = received(BOB);
        assertEquals("Re: Plano", sent.getSubject());
        String body = GreenMailUtil.getBody(sent);
        assertTrue(body, body.contains("Sim, vamos."));
        assertTrue(body, body.contains(BOB + "> escreveu:"));
        // The original on the server is polled for the ANSWERED flag, because it may be set after
        // the reply reached Bob.
        idleUntil(() -> stored(EMAIL, "INBOX").get(0).getFlags().contains(Flags.Flag.ANSWERED), 10000);
        assertEquals("Re: Plano", folder(EMAIL, "Sent").get(0).getSubject());
    }

    @Test
    public void replyAllAddressesEveryOtherRecipient() throws Exception {
        // To holds the account itself plus another address, and Cc one more. Reply-all must leave
        // out the account but keep the other To and the Cc.
        deliver(BOB, EMAIL + ", joana@bol.com.br", "erin@example.com", "Festa", "Quem vem?");
        Activity message = openFirstMessage(signIn());
        shadowOf(message).clickMenuItem(R.id.action_reply_all);
        Activity reply = follow(5000);
        assertEquals(BOB + ", joana@bol.com.br", text(reply, R.id.email_to));
        assertEquals("erin@example.com", text(reply, R.id.email_cc));

        type(reply, R.id.email_content, "Eu vou.");
        shadowOf(reply).clickMenuItem(R.id.action_send);
        runOutbox();

        // Waits on the Cc recipient's inbox, then checks that Bob, in To, got exactly one copy.
        MimeMessage sent = received("erin@example.com");
        assertEquals("Re: Festa", sent.getSubject());
        assertEquals("[" + BOB + ", joana@bol.com.br]", Arrays.toString(sent.getRecipients(Message.RecipientType.TO)));
        assertEquals("[erin@example.com]", Arrays.toString(sent.getRecipients(Message.RecipientType.CC)));
        assertEquals(1, inbox(BOB).size());
    }

    @Test
    public void forwardSendsTheOriginalWithItsAttachment() throws Exception {
        // Built by hand as a multipart: a text part, then a text part marked as an attachment
        // named contrato.txt.
        MimeMessage original = new MimeMessage((Session) null);
        original.setFrom(new InternetAddress(BOB));
        original.setRecipients(Message.RecipientType.TO, EMAIL);
        original.setSubject("Contrato");
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Segue o contrato.");
        parts.addBodyPart(text);
        MimeBodyPart file = new MimeBodyPart();
        file.setText("clausula 1");
        file.setFileName("contrato.txt");
        file.setDisposition(Part.ATTACHMENT);
        parts.addBodyPart(file);
        original.setContent(parts);
        deliver(original);
        createFolder("Sent");

        Activity message = openFirstMessage(signIn());
        shadowOf(message).clickMenuItem(R.id.action_forward);
        Activity shown = follow(5000);
        assertTrue(shown instanceof ForwardEmailActivity);
        // Waits until the original's attachment is listed before recreating, so the rotation acts
        // on a fully loaded screen.
        idleUntil(() -> visibleTexts(shown.findViewById(R.id.message_attachment_container)).contains("contrato.txt"), 10000);
        // Turning the device keeps the original's attachment once
        Activity forward = recreate(shown);
        // Work started by the recreated instance is allowed to finish before its fields are read.
        letBackgroundWorkFinish();
        assertEquals("Enc: Contrato", text(forward, R.id.email_subject));
        // Collections.frequency counts exact contrato.txt entries, so an attachment duplicated by
        // recreation would give 2 and fail.
        assertEquals(1, Collections.frequency(visibleTexts(forward.findViewById(R.id.message_attachment_container)), "contrato.txt"));
        type(forward, R.id.email_to, "frank@example.com");
        shadowOf(forward).clickMenuItem(R.id.action_send);
        // The reader is closed before the outbox's first pass
        leave(message);
        runOutbox();

        MimeMessage sent = received("frank@example.com");
        assertEquals("Enc: Contrato", sent.getSubject());
        Part attached = attachment(sent, "contrato.txt");
        // The attachment's bytes are read back and decoded as UTF-8 to compare with the text it
        // was built from.
        assertEquals("clausula 1", new String(attached.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The local Outbox is polled rather than checked once, because it may empty after the
        // server already holds the message.
        idleUntil(() -> local(FolderRepository.OUTBOX_NAME).isEmpty(), 10000);
        assertEquals("Enc: Contrato", folder(EMAIL, "Sent").get(0).getSubject());
    }

    @Test
    public void attachmentPickedFromTheGalleryIsSent() throws Exception {
        // Five known bytes let the received attachment be compared exactly.
        Uri photo = inGallery("praia.jpg", new byte[] {1, 2, 3, 4, 5});
        Activity compose = openCompose(signIn());
        attach(compose, photo);

        type(compose, R.id.email_to, BOB);
        type(compose, R.id.email_subject, "Foto");
        type(compose, R.id.email_content, "Olha so.");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        runOutbox();

        Part attached = attachment(received(BOB), "praia.jpg");
        assertEquals("[1, 2, 3, 4, 5]", Arrays.toString(attached.getInputStream().readAllBytes()));
    }

    @Test
    public void attachmentSizeAndRecipientLimitsOfTheConfigurationHold() throws Exception {
        // Set before signing in. The 4096-byte picture is well over a 0.001 limit read as
        // megabytes, and max-recipients 2 is below the three addresses typed later.
        serverConfig = "{\"app-email\":{\"servers\":[{\"domain\":\"@bol.com.br\",\"max-attachment-size\":0.001,\"max-recipients\":2}]}}";
        Uri big = inGallery("grande.jpg", new byte[4096]);
        Activity compose = openCompose(signIn());
        // The action and pick are used directly instead of attach, because attach waits for the
        // name to be listed and a refused file never is.
        shadowOf(compose).clickMenuItem(R.id.action_attach);
        pick(compose, big);
        idleUntil(() -> "Os anexos passam do limite de 1 MB.".equals(errorShown(compose)), 10000);
        assertTrue(visibleTexts(compose.findViewById(R.id.message_attachment_container)).isEmpty());

        // Three comma-separated addresses against a limit of 2; the error text names both numbers.
        type(compose, R.id.email_to, BOB + ", carol@example.com, dave@example.com");
        type(compose, R.id.email_subject, "Muitos");
        type(compose, R.id.email_content, "Oi.");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        idleUntil(() -> "A mensagem tem 3 destinatários; o máximo é 2.".equals(errorShown(compose)), 2000);
        assertTrue(outboxRequests().isEmpty());
    }

    @Test
    public void addressesAlreadyUsedAreOfferedWhileTyping() {
        Activity box = signIn();
        Activity compose = openCompose(box);
        type(compose, R.id.email_to, BOB);
        type(compose, R.id.email_subject, "Oi");
        type(compose, R.id.email_content, "Tudo bem?");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // The outbox is never run here. The suggestion only needs the address to have been sent
        // from a compose screen.
        idleUntil(compose::isFinishing, 10000);

        Activity next = openCompose(box);
        MultiAutoCompleteTextView to = next.findViewById(R.id.email_to);
        // Typing "bo" starts the suggestion filter; the adapter is captured and polled until
        // filtering leaves a single entry, Bob's address.
        to.setText("bo");
        ListAdapter offered = to.getAdapter();
        idleUntil(() -> offered.getCount() == 1, 10000);
        assertEquals(BOB, offered.getItem(0));
    }

    @Test
    public void leftMessageIsKeptAsDraftAndContinuedFromThere() throws Exception {
        Uri photo = inGallery("praia.jpg", new byte[] {1, 2, 3, 4, 5});
        Activity box = signIn();
        Activity compose = openCompose(box);
        type(compose, R.id.email_to, BOB);
        type(compose, R.id.email_subject, "Ideia");
        type(compose, R.id.email_content, "Primeira parte");
        attach(compose, photo);
        // Back on a filled compose screen saves a draft in the app's store instead of discarding
        // it, and the screen then finishes.
        compose.onBackPressed();
        idleUntil(() -> local(FolderRepository.DRAFTS_NAME).size() == 1, 10000);
        assertTrue(compose.isFinishing());

        // The draft reopens in NewEmailActivity with its recipient, subject, text and attachment
        // restored.
        openFolder(box, FolderRepository.DRAFTS_NAME);
        Activity draft = openFirstMessage(box);
        assertTrue(draft instanceof NewEmailActivity);
        assertEquals(BOB, text(draft, R.id.email_to));
        assertEquals("Ideia", text(draft, R.id.email_subject));
        assertEquals("Primeira parte", text(draft, R.id.email_content));
        idleUntil(() -> visibleTexts(draft.findViewById(R.id.message_attachment_container)).contains("praia.jpg"), 10000);
        type(draft, R.id.email_content, "Primeira parte e segunda.");
        shadowOf(draft).clickMenuItem(R.id.action_send);
        runOutbox();

        MimeMessage sent = received(BOB);
        assertTrue(GreenMailUtil.getBody(sent).contains("Primeira parte e segunda."));
        assertEquals("[1, 2, 3, 4, 5]", Arrays.toString(attachment(sent, "praia.jpg").getInputStream().readAllBytes()));
        // Sending from the draft removes it from the local Drafts.
        assertTrue(local(FolderRepository.DRAFTS_NAME).isEmpty());
    }

    @Test
    public void replyLeftAsDraftIsContinuedAsReply() throws Exception {
        // Plain sender address with no display name, so the quote header checked at the end reads
        // the address followed directly by " escreveu:".
        deliver(BOB, EMAIL, null, "Plano", "Vamos amanha?");
        Activity box = signIn();
        Activity message = openFirstMessage(box);
        shadowOf(message).clickMenuItem(R.id.action_reply);
        Activity reply = follow(5000);
        type(reply, R.id.email_content, "Depois respondo");
        reply.onBackPressed();
        idleUntil(() -> local(FolderRepository.DRAFTS_NAME).size() == 1, 10000);

        openFolder(box, FolderRepository.DRAFTS_NAME);
        Activity draft = openFirstMessage(box);
        // A reply kept as a draft reopens as ReplyEmailActivity, still quoting the original when
        // sent.
        assertTrue(draft instanceof ReplyEmailActivity);
        assertEquals(BOB, text(draft, R.id.email_to));
        assertEquals("Re: Plano", text(draft, R.id.email_subject));
        assertEquals("Depois respondo", text(draft, R.id.email_content));
        shadowOf(draft).clickMenuItem(R.id.action_send);
        runOutbox();

        MimeMessage sent = received(BOB);
        assertEquals("Re: Plano", sent.getSubject());
        assertTrue(GreenMailUtil.getBody(sent).contains(BOB + " escreveu:"));
    }

    /** Attaches a picture picked from the gallery, as the attach action and the picker's answer do. */
    private void attach(Activity compose, Uri picture) {
        shadowOf(compose).clickMenuItem(R.id.action_attach);
        pick(compose, picture);
        // The wait looks for Gallery.picture's name, which is the file set by the latest inGallery
        // call, so attach only works for the picture put in the gallery most recently.
        idleUntil(() -> visibleTexts(compose.findViewById(R.id.message_attachment_container))
                .contains(Gallery.picture.getName()), 10000);
    }

    /** Answers the gallery request that the screen made with a picked picture. */
    private static void pick(Activity compose, Uri picture) {
        // Takes the next request made for a result. It must be ACTION_PICK, so any other request
        // made first fails the assertion.
        ShadowActivity.IntentForResult request = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // Answers with RESULT_OK and the picture's URI as data, the shape of a gallery's answer.
        shadowOf(compose).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Puts a picture in the device's gallery and returns the address that picking it gives. */
    private Uri inGallery(String name, byte[] content) throws Exception {
        // The file lives in the app's cache directory, so the DATA column points at a real,
        // readable path.
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), content);
        // Each call registers a Gallery provider under the media authority that the content URI
        // below resolves to.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // Static, so every provider instance answers for the file set by the latest call.
        Gallery.picture = file;
        // The path of this URI is fixed; query ignores the URI and always answers for picture.
        return Uri.parse("content://media/external/images/media/1");
    }

    /** The media store as the gallery answers for one picked picture: its name, size and file. */
    public static final class Gallery extends ContentProvider {
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row of name, size in bytes and path, whatever URI,
            // projection or selection it is given.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {picture.getName(), picture.length(), picture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Always image/jpeg, whatever the picture's name or bytes.
            return "image/jpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The part of a message that carries the named file. */
    private static Part attachment(Part message, String fileName) throws Exception {
        // Depth-first search: a part matches on its file name first; otherwise each child of a
        // multipart is searched in order. The first match wins, and null means no part has that
        // name.
        if (fileName.equals(message.getFileName())) {
            return message;
        }
        if (message.getContent() instanceof Multipart) {
            Multipart parts = (Multipart) message.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                Part found = attachment(parts.getBodyPart(i), fileName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
