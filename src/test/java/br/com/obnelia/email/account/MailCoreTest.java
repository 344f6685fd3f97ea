/*
 * Tests the account, folder, message and SMTP layers directly against GreenMail, not through the
 * screens. The account tests first run the splash through start() so the app writes its server
 * configs, and then call UserBusiness.addUser. Messages go straight into the GreenMail inbox
 * through deliver() before the account is added. Results are read back through the app's business
 * objects and DAO. The tests also check that passwords and message bodies are stored encrypted
 * with AesCrypto.
 */
package br.com.obnelia.email.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import br.com.obnelia.AppTest;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.imap.SmtpMailer;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.presentation.splash.SplashActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.FolderRepository;

/**
 * The storage and mail core as the login, the mailbox and the outbox join it, against GreenMail.
 * Message2 keeps the subject in {@code subject}, the sender in {@code sender}, the read flag in
 * {@code read} and the uid in {@code uid}.
 */
public class MailCoreTest extends AppTest {

    @Test
    public void addUserStoresTheAccountWithEncryptedPasswordAndTheServerFolders() throws Exception {
        // The extra folder exists on the server before the account is added, so addUser has to
        // fetch it from the server's folder list.
        mail.getManagers().getImapHostManager().createMailbox(user(), "Projetos");
        addAccount();

        User user = new UserBusiness().getUserByEmail(EMAIL);
        // The stored value differs from the password but decrypts back to it, which shows it is
        // kept encrypted in a form that can be reversed.
        assertNotEquals(PASSWORD, user.password);
        assertEquals(PASSWORD, AesCrypto.decrypt(user.password));

        List<String> names = new ArrayList<>();
        for (Folder2 folder : new FolderBO().getSortedFolders(EMAIL)) {
            names.add(folder.name);
        }
        // If a folder is missing, the failure message lists the names that were found. The drafts
        // and outbox names come from FolderRepository's constants.
        assertTrue(names.toString(), names.containsAll(List.of("INBOX", "Projetos",
                FolderRepository.DRAFTS_NAME, FolderRepository.OUTBOX_NAME)));
        assertEquals("INBOX", names.get(0));

        Folder2 inbox = FolderBO.getFolderByType(EMAIL, FolderType.INBOX);
        assertEquals("INBOX", inbox.name);
        assertEquals(FolderType.INBOX, FolderType.fromCode(inbox.type));
        assertEquals(FolderType.COMMON, FolderType.fromCode(FolderBO.getFolder(EMAIL, "Projetos").type));
        assertEquals(FolderType.OUTBOX, FolderType.fromCode(FolderBO.getFolder(EMAIL, FolderRepository.OUTBOX_NAME).type));
        // A null type code falls back to COMMON.
        assertEquals(FolderType.COMMON, FolderType.fromCode(null));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheAuthErrorAndNothingIsStored() throws Exception {
        // Runs the splash without adding the account, so the only difference from addAccount() is
        // the password.
        start();
        try {
            new UserBusiness().addUser(EMAIL, "wrong", "BOL");
            fail("a wrong password was accepted");
        } catch (BusinessException e) {
            // The error code, not just the exception type, marks this as an authentication
            // failure.
            assertEquals(BusinessException.ErrorCode.CONNECTION_AUTH_ERROR, e.code);
        }
        assertFalse(new UserBusiness().hasAuthenticatedUser());
        assertNull(new UserBusiness().getUserByEmail(EMAIL));
        assertTrue(new FolderBO().getSortedFolders(EMAIL).isEmpty());
    }

    @Test
    public void getMessagePageStoresSubjectsSendersAndReadFlags() throws Exception {
        deliver("bia@bol.com.br", "Reuni\u00e3o", "Amanh\u00e3 \u00e0s 10h");
        deliver("caio@bol.com.br", "Fotos", "Seguem as fotos");
        // Marks the first stored message, the Reunião one, as seen on the server. The second
        // message stays unseen.
        inbox().getMessages().get(0).setFlag(Flags.Flag.SEEN, true);
        addAccount();

        // The returned page is ignored here. The test reads the stored rows instead.
        new MessageManager().getMessagePage(EMAIL, "INBOX", false);

        List<Message2> stored = new MessageManager().getStoredMessagesByFolder(EMAIL, "INBOX");
        assertEquals(2, stored.size());
        Message2 first = find(stored, "Reuni\u00e3o");
        Message2 second = find(stored, "Fotos");
        assertEquals("bia@bol.com.br", first.sender);
        assertEquals("caio@bol.com.br", second.sender);
        assertTrue(first.read);
        assertFalse(second.read);
    }

    @Test
    public void downloadMessageStoresTheEncryptedBody() throws Exception {
        deliver("bia@bol.com.br", "Relat\u00f3rio", "O relat\u00f3rio est\u00e1 pronto");
        addAccount();
        // The uid is taken from the fetched page, so the download targets the uid that GreenMail
        // gave the message.
        long uid = new MessageManager().getMessagePage(EMAIL, "INBOX", false).get(0).uid;

        MessageManager.downloadMessage(EMAIL, "INBOX", uid);

        Message2 stored = MessageManager.getStoredMessageEntity(EMAIL, "INBOX", uid);
        MessageContent content = DaoManager.getInstance(app()).daoSession.getMessageContentDao().load(stored.contentId);
        // The raw column must not contain the readable text, while its decrypted form contains the
        // full body.
        assertFalse(content.content.contains("pronto"));
        assertTrue(AesCrypto.decrypt(content.content).contains("O relat\u00f3rio est\u00e1 pronto"));
        assertTrue(MessageManager.hasStoredContent(EMAIL, "INBOX", uid));
    }

    @Test
    public void smtpMailerSendsAMessageThatTheServerReceives() throws Exception {
        addAccount();
        User user = new UserBusiness().getUserByEmail(EMAIL);

        // The mailer is built from the stored account's decrypted password and its config, the
        // same data that addUser saved.
        SmtpMailer.getInstance(EMAIL, AesCrypto.decrypt(user.password), user.getConfig())
                .sendMessage("bia@bol.com.br", "", "", "Or\u00e7amento", "<p>Segue o or\u00e7amento</p>", null);

        // Waits up to 10 s for one message to reach GreenMail's SMTP side.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage received = mail.getReceivedMessages()[0];
        assertEquals("bia@bol.com.br", received.getRecipients(Message.RecipientType.TO)[0].toString());
        assertTrue(received.getFrom()[0].toString().contains(EMAIL));
        assertEquals("Or\u00e7amento", received.getSubject());
        // The check stops before the ç, so it does not depend on how the body encodes that
        // character.
        assertTrue(GreenMailUtil.getBody(received).contains("Segue o or"));
    }

    /** The login's own path: the start writes the server configs, then the account is added. */
    private void addAccount() throws Exception {
        start();
        new UserBusiness().addUser(EMAIL, PASSWORD, "BOL");
    }

    /**
     * Like launch(), but the splash, which finishes itself, is then paused as Android does, so
     * its one-second timer does not fire into a later test.
     */
    private void start() {
        // The splash is built here rather than through launch(), so its controller is not in
        // opened and has to be destroyed by this method.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        follow(20000);
        splash.pause().stop().destroy();
    }

    private GreenMailUser user() {
        return mail.getManagers().getUserManager().getUserByEmail(EMAIL);
    }

    private MailFolder inbox() throws Exception {
        return mail.getManagers().getImapHostManager().getInbox(user());
    }

    private void deliver(String from, String subject, String body) throws Exception {
        // Stores the message directly in the IMAP inbox without sending it over SMTP. The SMTP
        // server setup only supplies the session used to build the message.
        inbox().store(GreenMailUtil.createTextEmail(EMAIL, from, subject, body, mail.getSmtp().getServerSetup()));
    }

    /**
     * When no subject matches, it throws with the list size, so a failed lookup shows how many
     * messages were stored.
     */
    private static Message2 find(List<Message2> messages, String subject) {
        for (Message2 message : messages) {
            if (subject.equals(message.subject)) {
                return message;
            }
        }
        throw new AssertionError("no message " + subject + " in " + messages.size());
    }
}
