/*
 * Tests the outbox end to end on top of ComposeAppTest. Messages are written on the compose screen
 * and wait in the outbox while there is no network; the connectivity broadcast, the outbox alarm
 * or pull-to-refresh then lets them go out. setNetwork swaps Robolectric's active network and
 * returns the previous one so a test can restore it. outboxAlarm finds the AlarmManager entry
 * whose PendingIntent targets OutboxService. The third test points the configured SMTP port at a
 * local server that refuses every recipient, and counts the RCPT commands to see how many tries
 * each pass makes.
 */
package br.com.obnelia.email.mechanism.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.presentation.mailbox.email.ComposeAppTest;
import br.com.obnelia.email.presentation.mailbox.email.newEmail.NewEmailActivity;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.persistence.dao.FolderRepository;
import br.com.obnelia.emailstorage.persistence.dao.SendState;

public class OutboxJobsTest extends ComposeAppTest {

    private static final String OUTBOX = FolderRepository.OUTBOX_NAME;

    @Test
    public void messageWaitsOfflineAndGoesOutWhenTheNetworkReturns() throws Exception {
        // An interval of 7 is expected back as an alarm of 7 × 60 × 1000 = 420000 ms.
        serverConfig = "{\"outbox-send-interval\": 7}";
        Activity box = signIn();
        // Passing null removes the active network. The returned info is kept so the same network
        // can be brought back later.
        NetworkInfo online = setNetwork(null);
        write(openCompose(box), "Offline");
        runOutbox();
        assertEquals(SendState.PENDING_TO_SEND.code, (int) local(OUTBOX).get(0).sendState);
        assertTrue(inbox(BOB).isEmpty());

        setNetwork(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> outboxAlarm() != null && outboxAlarm().getIntervalMs() == 7 * 60 * 1000, 10000);
        // Firing the alarm sends its PendingIntent, which names OutboxService.
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(outboxAlarm());
        runOutbox();

        assertEquals("Offline", received(BOB).getSubject());
        assertTrue(local(OUTBOX).isEmpty());
    }

    @Test
    public void waitingItemIsEditedAndSentByPullToRefresh() throws Exception {
        Activity box = signIn();
        NetworkInfo online = setNetwork(null);
        write(openCompose(box), "Primeira versao");
        runOutbox();

        openFolder(box, OUTBOX);
        Activity edit = openFirstMessage(box);
        assertTrue(edit instanceof NewEmailActivity);
        assertEquals("Primeira versao", text(edit, R.id.email_subject));
        // Opening the waiting item for editing puts it in the EDITING state.
        assertEquals(SendState.EDITING.code, (int) local(OUTBOX).get(0).sendState);
        type(edit, R.id.email_subject, "Segunda versao");
        shadowOf(edit).clickMenuItem(R.id.action_send);
        idleUntil(edit::isFinishing, 10000);
        outboxRequests();

        setNetwork(online);
        // The list shown in the mailbox is cast to the refresh listener, and calling onRefresh
        // stands in for the swipe.
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) shownList(box);
        pull.onRefresh();
        runOutbox();

        assertEquals("Segunda versao", received(BOB).getSubject());
        assertTrue(local(OUTBOX).isEmpty());
    }

    @Test
    public void refusedRecipientsRaiseTheAlertAndSendingStopsAfterThreeTries() throws Exception {
        AtomicInteger refused = new AtomicInteger();
        ServerSocket smtp = refusingSmtpServer(refused);
        // The outgoing port for the domain is set to the refusing server's free port.
        serverConfig = "{\"app-email\":{\"servers\":[{\"domain\":\"@bol.com.br\",\"outgoing-port\":" + smtp.getLocalPort() + "}]}}";
        try {
            Activity box = signIn();
            Activity compose = openCompose(box);
            write(compose, "Recusada");
            idleUntil(compose::isFinishing, 10000);
            leave(compose);
            runOutbox();
            idleUntil(() -> visibleTexts(box.getWindow().getDecorView())
                    .contains("Mensagem não enviada: há destinatários inválidos."), 10000);
            // A single pass may try more than once, so the count after the first pass is taken as
            // the tries per pass.
            int triesPerPass = refused.get();

            // Passes 2 to 4 fire the alarm three more times, four passes in all. The total must
            // still equal three passes' tries, so the fourth pass sends nothing once sendAttempts
            // reaches 3.
            for (int pass = 2; pass <= 4; pass++) {
                shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(outboxAlarm());
                runOutbox();
            }
            assertEquals(3 * triesPerPass, refused.get());
            Message2 waiting = local(OUTBOX).get(0);
            assertEquals(SendState.PENDING_TO_SEND.code, (int) waiting.sendState);
            assertEquals(3, (int) waiting.sendAttempts);
        } finally {
            // Closing the socket makes accept() throw, which ends the acceptor thread.
            smtp.close();
        }
    }

    /** Fills and sends a message to Bob from the compose screen. */
    private void write(Activity compose, String subject) {
        type(compose, R.id.email_to, BOB);
        type(compose, R.id.email_subject, subject);
        type(compose, R.id.email_content, "Texto");
        shadowOf(compose).clickMenuItem(R.id.action_send);
    }

    /** Sets the active network (null: none) and returns the one there was. */
    private NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return before;
    }

    /** The alarm that starts the outbox service, or null. */
    private ShadowAlarmManager.ScheduledAlarm outboxAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && OutboxService.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** An SMTP server on loopback that refuses every recipient, counting the refusals. */
    private static ServerSocket refusingSmtpServer(AtomicInteger refused) throws Exception {
        // Port 0 takes a free port, which the caller reads back with getLocalPort(). The socket
        // accepts up to 50 queued connections on loopback only.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    // Each connection gets its own daemon thread, so several clients can be served
                    // at once and no session keeps the JVM alive.
                    Thread session = new Thread(() -> talk(client, refused));
                    session.setDaemon(true);
                    session.start();
                }
            } catch (Exception e) {
                // the server was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void talk(Socket client, AtomicInteger refused) {
        try (Socket open = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.US_ASCII));
            PrintWriter out = new PrintWriter(open.getOutputStream(), true);
            // SMTP requires the 220 greeting before the client sends anything.
            out.print("220 refusing\r\n");
            out.flush();
            // readLine returns null when the client closes the connection, which ends the loop.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Commands are matched without regard to case, as SMTP allows.
                String command = line.toUpperCase();
                // Every RCPT is counted and answered with 550. QUIT gets 221 and ends the session,
                // and anything else, such as EHLO or MAIL, gets 250.
                if (command.startsWith("RCPT")) {
                    refused.incrementAndGet();
                    out.print("550 no such user\r\n");
                } else if (command.startsWith("QUIT")) {
                    out.print("221 bye\r\n");
                    out.flush();
                    return;
                } else {
                    out.print("250 ok\r\n");
                }
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }
}
