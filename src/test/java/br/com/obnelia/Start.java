/*
 * A JUnit entry point on AppTest that launches the app from its splash and prints the class name
 * of the first screen and its visible texts, using the same servers and teardown as the tests.
 */
package br.com.obnelia;

import android.app.Activity;

import org.junit.Test;

/**
 * The start command (README): runs the launcher activity under Robolectric as Android would, with
 * GreenMail and the configuration server on loopback, and prints the screen it lands on with its
 * visible texts. Its name keeps it out of the test run.
 */
public class Start extends AppTest {

    @Test
    public void start() {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
