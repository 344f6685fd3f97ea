package br.com.obnelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.mechanism.queue.BlockQueue;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.presentation.splash.SplashActivity;
import br.com.obnelia.remote.RemoteConfigManager;

/**
 * Runs the app as Android would under Robolectric, with GreenMail as the mail provider (IMAP 3143,
 * SMTP 3025) and a configuration server on 127.0.0.1:8089, the addresses the app's settings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String EMAIL = "ana@bol.com.br";
    protected static final String PASSWORD = "secret";

    protected GreenMail mail;
    protected HttpServer configServer;
    /** The JSON that the configuration server answers with. */
    protected volatile String serverConfig = "{}";
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        mail = new GreenMail(ServerSetupTest.SMTP_IMAP);
        mail.start();
        mail.setUser(EMAIL, EMAIL, PASSWORD);
        configServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        configServer.createContext("/", exchange -> {
            byte[] body = serverConfig.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        configServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServers() throws Exception {
        letBackgroundWorkFinish();
        closeApp();
        configServer.stop(0);
        mail.stop();
        RemoteConfigManager.config = null;
        // A new process starts with an empty download queue.
        Field queue = BlockQueue.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /** Lets the downloads and loads that the test started end, running what they post back. */
    protected void letBackgroundWorkFinish() {
        ThreadPoolExecutor shared = ThreadPoolManager.getSharedExecutor();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!(BlockQueue.getInstance().blocks.isEmpty() && shared.getActiveCount() == 0 && pool.getActiveCount() == 0)
                && System.currentTimeMillis() < end && sleep());
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting background work go on. */
    protected void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity and follows it to the screen it opens. */
    protected Activity launch() {
        opened.add(Robolectric.buildActivity(SplashActivity.class).setup());
        return follow(20000);
    }

    /** Logs in from the app's start as a user does, and returns the screen the login opens. */
    protected Activity signIn() {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.login_username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_enter_button).performClick();
        return follow(30000);
    }

    /** Starts the activity that the app asked for last, waiting for the request. */
    @SuppressWarnings("unchecked")
    protected Activity follow(long timeoutMillis) {
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, timeoutMillis);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent.getComponent() == null) {
            throw new AssertionError("the app asked for no screen of its own: " + intent);
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Rebuilds a screen that the test opened, as Android does when the device turns. */
    protected Activity recreate(Activity screen) {
        return controllerOf(screen).recreate().get();
    }

    /** Leaves a screen that the test opened and comes back to it, as turning the screen off and on does. */
    protected void pauseAndResume(Activity screen) {
        controllerOf(screen).pause().stop().start().resume();
    }

    private ActivityController<? extends Activity> controllerOf(Activity screen) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == screen) {
                return controller;
            }
        }
        throw new AssertionError("the test did not open " + screen);
    }

    /** Leaves every screen that the test opened, as a user closing the app does. */
    protected void closeApp() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        idleUntil(() -> true, 0);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
