/*
 * Runs the splash screen under Robolectric and checks where the start leads. With no stored
 * account it opens the login screen, and after a sign-in and a closed app it opens the mailbox.
 * When the server config requires a newer version, it shows a blocking dialog. serverConfig has to
 * be assigned before the splash is built for the config to apply.
 */
package br.com.obnelia.email.presentation.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.com.obnelia.AppTest;
import br.com.obnelia.email.presentation.login.LoginActivity;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;

public class SplashActivityTest extends AppTest {

    @Test
    public void withoutAccountLandsOnLogin() {
        Activity screen = launch();
        assertTrue(screen instanceof LoginActivity);
    }

    @Test
    public void requiredVersionAboveTheAppsBlocksTheStart() {
        // Version 99.0 is set above the app's own, so the start has to stop at a dialog that shows
        // this description.
        serverConfig = "{'versions':{'required-version':{'version':'99.0','title':'Atualize',"
                + "'description':'Nova vers\u00e3o obrigat\u00f3ria','url':'http://127.0.0.1:8089/app'}}}";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String message = "Nova vers\u00e3o obrigat\u00f3ria";
        // Matching the message makes sure the dialog found is the version dialog and not some
        // other AlertDialog. The wait allows up to 20 s.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idles three more seconds of wall time, so any timed move to the next screen would have
        // fired. No screen may start while the dialog stands.
        long end = System.currentTimeMillis() + 3000;
        idleUntil(() -> System.currentTimeMillis() > end, 5000);
        assertNull(shadowOf(app()).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(splash::isFinishing, 5000);
        // The neutral button finishes the splash and opens the config's url as the data of the
        // started intent.
        assertEquals("http://127.0.0.1:8089/app", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void withStoredAccountLandsOnMailbox() {
        signIn();
        closeApp();
        assertTrue(launch() instanceof MailBoxActivity);
    }
}
