/*
 * Checks how InterstitialAds counts app actions toward impressions, read through its
 * impressionsReached counter. Each test logs in through the login screen and builds the mailbox
 * from the intent the login sends. The test keeps that controller so it can pause and resume the
 * mailbox as further user actions. The controller is not in AppTest's opened list, so the @After
 * method destroys it. The first test serves an ad unit, a start and a step; the second relies on
 * the bundled configuration.
 */
package br.com.obnelia.email.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;

public class InterstitialAdsTest extends AppTest {

    private ActivityController<MailBoxActivity> mailbox;

    @After
    public void closeMailbox() {
        // Skips the cleanup when openMailbox never ran or the mailbox is already destroyed.
        if (mailbox != null && !mailbox.get().isDestroyed()) {
            mailbox.pause().stop().destroy();
        }
    }

    @Test
    public void appActionsCountAgainstTheConfiguredStartAndStep() {
        serverConfig = "{\"ads\":{\"interstitial\":{\"ad-unit\":\"/6499/example/interstitial\",\"start\":2,\"step\":3}}}";
        // The login screen is the first action, the mailbox the second: the start.
        openMailbox();
        assertEquals(1, InterstitialAds.getInstance().impressionsReached);

        // Each return to the mailbox is one more action; the step falls on the fifth.
        mailbox.pause().resume();
        // Actions 3 and 4 fall between the start, 2, and start plus step, 5, so the count stays at
        // 1. Action 5 raises it to 2.
        mailbox.pause().resume();
        assertEquals(1, InterstitialAds.getInstance().impressionsReached);
        mailbox.pause().resume();
        assertEquals(2, InterstitialAds.getInstance().impressionsReached);

        // Back from the background the configuration is reloaded and the count starts again.
        closeApp();
        // closeApp() leaves the mailbox alone because it is not in opened. Stopping and starting
        // it here stands for the return from the background.
        mailbox.pause().stop();
        mailbox.start().resume();
        // After the reload the count starts over. The return itself is action 1 and adds nothing,
        // and the next resume is action 2, the start again, which gives 3.
        assertEquals(2, InterstitialAds.getInstance().impressionsReached);
        mailbox.pause().resume();
        assertEquals(3, InterstitialAds.getInstance().impressionsReached);
    }

    @Test
    public void bundledConfigWithoutAdUnitCountsNothing() {
        // app-config.json has start 3 but a blank ad unit.
        openMailbox();
        mailbox.pause().resume();
        // Login, mailbox and resume make three actions, enough to reach a start of 3, yet nothing
        // is counted without an ad unit.
        assertEquals(0, InterstitialAds.getInstance().impressionsReached);
    }

    /** Logs in through the login screen and opens the mailbox it asks for, keeping its controller. */
    private void openMailbox() {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.login_username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_enter_button).performClick();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 30000);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Unlike follow(), this builds the mailbox controller and keeps it in the field instead of
        // in opened.
        mailbox = Robolectric.buildActivity(MailBoxActivity.class, intent).setup();
    }
}
