/*
 * Tests the work the app does at start-up over data that is already stored. It covers a one-time
 * push of the configured default signature to stored accounts, trimming a folder's stored messages
 * to a maximum, and resetting interrupted sends when the application is created again. Data is set
 * up either through signIn() or by inserting Message2 rows directly with the DAO. The splash or
 * Application.onCreate then runs, and the rows are read back.
 */
package br.com.obnelia.email.application;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import br.com.obnelia.AppTest;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.presentation.splash.SplashActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.SendState;
import br.com.obnelia.emailstorage.persistence.dao.model.MessageDao;

public class StartJobsTest extends AppTest {

    @Test
    public void configuredSignatureIsWrittenToStoredAccountsOnce() throws Exception {
        signIn();
        // The screens are closed so that the next launch() starts from the splash, like a fresh
        // run.
        closeApp();
        // An install updated from a version without the push: an account is stored, the push not yet marked done
        app().getSharedPreferences("config_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        serverConfig = "{\"app-email\":{\"signature-default\":\"Enviado do meu BOL\"}}";

        launch();
        // launch() waits for the next screen, and the signature must already be written by then.
        assertEquals("Enviado do meu BOL", new UserBusiness().getUserByEmail(EMAIL).signature);

        // The push runs once: a later signature leaves the account's own
        closeApp();
        serverConfig = "{\"app-email\":{\"signature-default\":\"Outra assinatura\"}}";
        launch();
        // The second signature differs from the first, so a second push would show up here.
        assertEquals("Enviado do meu BOL", new UserBusiness().getUserByEmail(EMAIL).signature);
    }

    @Test
    public void startTrimsFoldersBeyondTheMaximum() throws Exception {
        signIn();
        closeApp();
        Folder2 inbox = FolderBO.getFolderByType(EMAIL, FolderType.INBOX);
        MessageDao messages = DaoManager.getInstance(app()).daoSession.getMessageDao();
        List<Message2> stored = new ArrayList<>();
        // Inserts 510 messages with seq 1 to 510, ten more than the maximum of 500 that the
        // assertions expect.
        for (int seq = 1; seq <= 510; seq++) {
            stored.add(message(inbox.id, seq, SendState.NONE));
        }
        messages.insertInTx(stored);

        // Only the splash is set up, with no follow() or idling afterwards, so the trim must be
        // finished when setup() returns.
        Robolectric.buildActivity(SplashActivity.class).setup();

        List<Message2> left = messages.queryBuilder().where(MessageDao.Properties.FolderReference.eq(inbox.id))
                .orderAsc(MessageDao.Properties.MessageSeq).list();
        assertEquals(500, left.size());
        // The 500 highest sequence numbers, 11 to 510, are kept, and seq 1 to 10 are dropped.
        assertEquals(11, left.get(0).messageSeq.intValue());
    }

    @Test
    public void restartPutsStuckSendsBackToPending() {
        MessageDao messages = DaoManager.getInstance(app()).daoSession.getMessageDao();
        // All three rows sit in folder id 1, with no user or folder created.
        messages.insertInTx(message(1L, 1, SendState.SENDING), message(1L, 2, SendState.EDITING), message(1L, 3, SendState.PENDING_TO_SAVE));

        // The process died mid-send; Android creates the application again over the same data
        app().onCreate();

        // The DAO is fetched again, so the rows are read through DaoManager as it stands after
        // onCreate.
        messages = DaoManager.getInstance(app()).daoSession.getMessageDao();
        List<Message2> all = messages.queryBuilder().orderAsc(MessageDao.Properties.MessageSeq).list();
        // SENDING and EDITING both come back as PENDING_TO_SEND, while PENDING_TO_SAVE is left as
        // it was.
        assertEquals(SendState.PENDING_TO_SEND.code, all.get(0).sendState.intValue());
        assertEquals(SendState.PENDING_TO_SEND.code, all.get(1).sendState.intValue());
        assertEquals(SendState.PENDING_TO_SAVE.code, all.get(2).sendState.intValue());
    }

    /**
     * uid mirrors seq. Every other field keeps the entity's default.
     */
    private static Message2 message(Long folderId, int seq, SendState state) {
        Message2 message = new Message2();
        message.folderId = folderId;
        message.messageSeq = seq;
        message.uid = (long) seq;
        message.sendState = state.code;
        return message;
    }
}
