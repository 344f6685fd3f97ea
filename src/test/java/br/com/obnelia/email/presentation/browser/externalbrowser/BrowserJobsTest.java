package br.com.obnelia.email.presentation.browser.externalbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Test;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;

public class BrowserJobsTest extends AppTest {

    private static final String RECOVERY = "http://127.0.0.1:8089/esqueci.html";
    private static final String LINK = "http://127.0.0.1:8089/nova-senha.html";

    @Test
    public void browserLoadsNavigatesCopiesAndDownloads() throws Exception {
        serverConfig = "{\"app-email\":{\"servers\":[{\"domain\":\"@bol.com.br\",\"password-recovery-url\":\"" + RECOVERY + "\"}]}}";
        Activity login = launch();
        login.findViewById(R.id.login_password_recovery).performClick();
        Activity browser = follow(5000);

        assertTrue(browser instanceof ExternalBrowserActivity);
        WebView web = browser.findViewById(R.id.browser_fragment_webview);
        assertEquals(RECOVERY, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView keeps no history of its own: each page is recorded as the engine would
        shadowOf(web).pushEntryToHistory(RECOVERY);

        // The user taps a link on the page; the engine reports the page's progress
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK);
        shadowOf(web).pushEntryToHistory(LINK);
        idleUntil(() -> true, 0);
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());

        // Back and forward from the menu
        View menu = openMenu(browser);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.external_browser_popup_navigation_container).getVisibility());
        menu.findViewById(R.id.external_browser_popup_back).performClick();
        assertEquals(RECOVERY, web.getUrl());
        openMenu(browser).findViewById(R.id.external_browser_popup_forward).performClick();
        assertEquals(LINK, web.getUrl());

        // Turning the screen off and on keeps the loaded page and its history
        pauseAndResume(browser);
        assertEquals(LINK, web.getUrl());
        assertTrue(web.canGoBack());

        // Copy link puts the address the browser was opened with on the clipboard
        openMenu(browser).findViewById(R.id.external_browser_popup_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(RECOVERY, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A file link goes to the download manager, into the public Downloads
        String file = "http://127.0.0.1:8089/termos.pdf";
        shadowOf(web).getDownloadListener().onDownloadStart(file, "Mozilla", "attachment", "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(file, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/termos.pdf"));
    }

    /** Taps the action bar's menu button and returns the popup's content. */
    private View openMenu(Activity browser) {
        browser.findViewById(R.id.external_browser_action_bar_menu).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }
}
