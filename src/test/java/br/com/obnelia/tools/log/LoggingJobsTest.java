/*
 * Fails a login through the login screen and checks where the app's log lines and crash reports
 * go. One test uses a server config that enables Fabric with Crashlytics and Answers and adds a
 * crashlytics logger at ERROR. There, the connection error, the user identifier, an Answers event
 * and CrashReporter's key and exception all reach the Crashlytics records. With only the bundled
 * config, none of them do. The records and the kit states are static, so @Before empties them
 * before each test.
 */
package br.com.obnelia.tools.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.diagnostics.CrashReporter;
import br.com.obnelia.tools.fabric.FabricManager;
import br.com.obnelia.tools.fabric.model.FabricKit;
import br.com.obnelia.tools.log.model.business.BaseLogger;
import br.com.obnelia.tools.log.model.business.LocalLogger;
import br.com.obnelia.tools.log.model.business.LogDestination;
import br.com.obnelia.tools.log.model.business.LoggerRegistry;

public class LoggingJobsTest extends AppTest {

    /**
     * Turns on the crashlytics and answers kits and one crashlytics logger at level ERROR.
     */
    private static final String FABRIC_AND_LOGGERS = "{\"fabric\":{\"enabled\":true,\"components\":["
            + "{\"name\":\"crashlytics\",\"enabled\":true},{\"name\":\"answers\",\"enabled\":true}]},"
            + "\"log\":{\"enabled\":true,\"loggers\":[{\"name\":\"crashlytics\",\"enabled\":true,\"log-level\":\"ERROR\"}]}}";

    @Before
    public void clearStandIns() {
        // The kit states and the stand-ins' records live for the whole process; each test starts clean.
        FabricManager.getInstance().componentStates.clear();
        // Locks Crashlytics.class, the lock its synchronized static methods hold while they write.
        synchronized (Crashlytics.class) {
            Crashlytics.logs.clear();
            Crashlytics.exceptions.clear();
            Crashlytics.keys.clear();
            Crashlytics.userIdentifier = null;
        }
    }

    @Test
    public void serverConfigSendsTheAppsErrorsToCrashlytics() {
        // Set before failLogin launches the app, so the start reads this config.
        serverConfig = FABRIC_AND_LOGGERS;
        failLogin();

        assertTrue(FabricManager.getInstance().isComponentEnabled(FabricKit.CRASHLYTICS));
        List<String> logs = logs();
        // The failed IMAP connection has to arrive as an ERROR line.
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.startsWith("[ERROR] UserBO Error connecting to imap server")));
        // The logger's level is ERROR, so the connection's DEBUG lines stay out.
        assertFalse(logs.toString(), logs.stream().anyMatch(l -> l.startsWith("[DEBUG]")));
        // The identifier is the email in Base64 with DEFAULT flags, and the expected value is
        // built the same way.
        assertEquals(Base64.encodeToString(EMAIL.getBytes(), Base64.DEFAULT), Crashlytics.userIdentifier);
        // The first Answers event is named after the login's exception and carries the email as
        // its User attribute.
        CustomEvent event = Answers.getInstance().events.get(0);
        assertEquals("AuthenticationFailedException", event.name);
        assertEquals(EMAIL, event.attributes.get("User"));

        Exception crash = new IllegalStateException("layout");
        // CrashReporter's keys and exception reach Crashlytics here, while the kit is enabled.
        CrashReporter.report(crash, Collections.singletonMap("display.rotation", "[ 0 ] 0\u00b0"));
        assertEquals("[ 0 ] 0\u00b0", Crashlytics.keys.get("display.rotation"));
        assertTrue(Crashlytics.exceptions.contains(crash));
    }

    @Test
    public void bundledConfigKeepsCrashlyticsOff() {
        failLogin();

        // Without the server config, the bundled fabric section is in force, and it is disabled.
        assertFalse(FabricManager.getInstance().isComponentEnabled(FabricKit.CRASHLYTICS));
        // Only the bundled "android" logger is set up.
        Map<LogDestination, List<BaseLogger>> loggers = LoggerRegistry.getInstance().loggersByDestination;
        assertTrue(loggers.get(LogDestination.LOCAL).get(0) instanceof LocalLogger);
        // No logger is set for the remote destination, so no line reaches Crashlytics, as checked
        // below.
        assertNull(loggers.get(LogDestination.REMOTE));
        CrashReporter.report(new IllegalStateException("layout"), Collections.singletonMap("k", "v"));
        assertTrue(logs().isEmpty());
        assertTrue(Crashlytics.exceptions.isEmpty());
        assertTrue(Crashlytics.keys.isEmpty());
    }

    /** Logs in through the login screen with a wrong password and waits for the error it shows. */
    private void failLogin() {
        // Lands on the login screen, since no account is stored.
        Activity login = launch();
        ((EditText) login.findViewById(R.id.login_username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_enter_button).performClick();
        // The error view turns visible once the server rejects the password, and the wait allows
        // up to 20 s.
        idleUntil(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE, 20000);
    }

    private static List<String> logs() {
        // Copied under the class lock, so later log calls do not change the list being asserted.
        synchronized (Crashlytics.class) {
            return new ArrayList<>(Crashlytics.logs);
        }
    }
}
