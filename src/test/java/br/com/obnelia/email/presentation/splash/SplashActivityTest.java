package br.com.obnelia.email.presentation.splash;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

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
    public void withStoredAccountLandsOnMailbox() {
        signIn();
        closeApp();
        assertTrue(launch() instanceof MailBoxActivity);
    }
}
