/*
 * Checks which analytics hits the app records while a user logs in through the real screens.
 * Before each test the shared Tracker.hits list is emptied. Each test then types a wrong password
 * and afterwards signs in with the right one. hits() copies the recorded hits as maps from
 * parameter name to value. screens() turns each hit into its "&cd" value, so a test can wait for a
 * screen name and then read the hit at the same index. A second test serves a configuration with
 * the analytics block flag set and expects no hit at all.
 */
package br.analytics.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.tools.comscore.ComscoreManager;

public class AnalyticsJobsTest extends AppTest {

    /**
     * JUnit runs this after AppTest's startServers. Leftover hits would shift the indexes that
     * screensSendTheirHits reads, so the list must start empty. It takes the same lock that hits()
     * takes while copying.
     */
    @Before
    public void clearHits() {
        synchronized (Tracker.hits) {
            Tracker.hits.clear();
        }
    }

    @Test
    public void screensSendTheirHits() {
        Activity login = launch();
        typeLogin(login, "wrong");
        // Waits up to 20 s for the failed-login screen hit. The first hit must still be the login
        // screen itself.
        idleUntil(() -> screens().contains("login erro"), 20000);
        assertEquals("login", screens().get(0));
        Map<String, String> hit = hits().get(0);
        assertEquals("UA-00000000-1", hit.get("&tid"));
        assertEquals("APP Nimbus - Mail", hit.get("&cd2"));

        signIn();
        idleUntil(() -> screens().contains("caixa de entrada_lista de emails"), 20000);
        // The hit is found by the index of its screen name, because screens() is built from hits()
        // and keeps the same order.
        hit = hits().get(screens().indexOf("caixa de entrada_lista de emails"));
        assertEquals("caixa de entrada", hit.get("&cd5"));
        assertEquals("bol", hit.get("&cd13"));

        // comScore stays off: the bundled configuration disables it.
        assertFalse(ComscoreManager.getInstance().isReady());
        assertNull(comScore.appContext);
    }

    @Test
    public void configurationBlockStopsTheHits() {
        serverConfig = "{\"third-party\":{\"analytics\":{\"block\":true}}}";
        Activity login = launch();
        typeLogin(login, "wrong");
        // When hits are blocked there is no screen hit to wait for, so the test waits for the
        // error view to show instead.
        idleUntil(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE, 20000);
        signIn();
        assertTrue(hits().isEmpty());
    }

    private static void typeLogin(Activity login, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_enter_button).performClick();
    }

    /**
     * Takes a copy under the lock, so callers can loop over it while more hits may still be added.
     */
    private static List<Map<String, String>> hits() {
        synchronized (Tracker.hits) {
            return new ArrayList<>(Tracker.hits);
        }
    }

    private static List<String> screens() {
        List<String> screens = new ArrayList<>();
        for (Map<String, String> hit : hits()) {
            screens.add(hit.get("&cd"));
        }
        return screens;
    }
}
