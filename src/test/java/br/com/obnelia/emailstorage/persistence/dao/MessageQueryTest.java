/*
 * Fills GreenMail's inbox with thirty messages, lets the app's start run and registers the
 * account. It then checks which sequence range the first sync stores and how the range query and
 * the latest-messages call read that range back. Last, it checks that loading more extends the
 * stored range down to sequence 1. Every asserted number follows from the page size of 25 and the
 * one seen message.
 */
package br.com.obnelia.emailstorage.persistence.dao;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;

import br.com.obnelia.AppTest;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.presentation.splash.SplashActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;

/**
 * The paging and counting rules that the mailbox list and the sync rest on, over messages that
 * getMessagePage brought from GreenMail (Message2 keeps the sequence in {@code messageSeq} and the
 * subject in {@code subject}).
 */
public class MessageQueryTest extends AppTest {

    @Test
    public void aPageIsTheNewestMessagesInOrderAndLoadMoreReachesTheOldest() throws Exception {
        MailFolder serverInbox = mail.getManagers().getImapHostManager()
                .getInbox(mail.getManagers().getUserManager().getUserByEmail(EMAIL));
        // Stored in order, m1 gets sequence 1 and m30 gets sequence 30.
        for (int i = 1; i <= 30; i++) {
            serverInbox.store(GreenMailUtil.createTextEmail(EMAIL, "bia@bol.com.br", "m" + i, "corpo " + i,
                    mail.getSmtp().getServerSetup()));
        }
        // Index 29 is m30, the newest, marked seen so that it is the only read message in the
        // page.
        serverInbox.getMessages().get(29).setFlag(Flags.Flag.SEEN, true);
        // the start writes the server configs; the splash, which finishes itself, is then paused
        // as Android does, so its timer does not fire into a later test
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        follow(20000);
        splash.pause().stop().destroy();
        // The account has to exist locally before getMessagePage can sync it.
        new UserBusiness().addUser(EMAIL, PASSWORD, "BOL");
        MessageManager messageManager = new MessageManager();

        // page size 25: the first sync takes the newest page, pulled back one message (5..30)
        messageManager.getMessagePage(EMAIL, "INBOX", false);
        Folder2 inbox = FolderBO.getFolderByType(EMAIL, FolderType.INBOX);
        MessageQuery query = DaoManager.getInstance(app()).getMessageRepository();
        // The newest 25 would be 6..30. Pulled back one, the stored rows are 5..30, which is
        // twenty-six messages.
        assertEquals(5, query.getMinSeq(inbox.id));
        assertEquals(30, query.getMaxSeq(inbox.id));
        // The latest three come newest first.
        assertEquals(List.of("m30", "m29", "m28"), subjects(messageManager.getLatestDownloadedMessages(EMAIL, "INBOX", 3)));
        // Only 5 and 6 of the range 1..6 are stored so far, and they are returned newest first.
        assertEquals(List.of("m6", "m5"), subjects(query.findMessagesInSeqRange(inbox.id, 1, 6)));

        // Of the 26 stored messages only m30 is seen, so 25 unread ones remain to notify.
        assertEquals(25, messageManager.getUnnotifiedUnreadMessages(EMAIL, "INBOX").size());

        // load more: the older range is fetched and stored below the page
        assertEquals(List.of("m4", "m3", "m2", "m1"), subjects(messageManager.getMessageList(EMAIL, "INBOX", 1, 4)));
        // Load more stored sequences 1..4, so the lowest stored sequence is now 1.
        assertEquals(1, query.getMinSeq(inbox.id));
    }

    /**
     * Keeps the order of the list given, so the assertions also check message order.
     */
    private static List<String> subjects(List<Message2> messages) {
        List<String> subjects = new ArrayList<>();
        for (Message2 message : messages) {
            subjects.add(message.subject);
        }
        return subjects;
    }
}
