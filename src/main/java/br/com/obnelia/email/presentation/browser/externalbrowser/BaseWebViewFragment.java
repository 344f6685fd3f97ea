/*
 * Hosts a WebView that loads an ExternalContentItem's URL, keeps its own list of visited URLs, and
 * turns load progress, errors and a 30-second timeout into loading, content and error states that
 * subclasses draw. onResume works out which URL to load (the first URL or the last recorded one),
 * and loadPage clears WebView history and cache, loads the URL and starts the timeout.
 * WebChromeHandler marks the view ready at 100% progress and cancels the timeout, while
 * WebClientHandler and LoadTimeoutTask set loadFailed and show the error. loadedUrls, viewReady,
 * loadFailed and userTouched are shared by these callbacks and by the back/forward methods. The
 * URL list and two flags are saved in the instance-state bundle and restored in onCreate. A
 * subclass must set views when it creates its view, because onPause and the navigation methods use
 * views without a null check.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.tools.url.UrlValidator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseWebViewFragment extends Fragment
{
    private static final String logTag = BaseWebViewFragment.class.getSimpleName();
    private static final int progressComplete = 100;
    /**
     * Milliseconds a load may run before LoadTimeoutTask reports it as failed; 30000 is 30
     * seconds.
     */
    private static final long loadTimeoutMs = 30000;
    /**
     * Prefix that onLoadResource treats as a failed load whenever a resource URL begins with it.
     */
    private static final String fileUrlPrefix = "file:///";

    /**
     * Item whose url is the starting page; the subclass fills it from the intent in its onCreate,
     * and loadCurrentUrl does nothing while it is null.
     */
    ExternalContentItem contentItem;
    /**
     * Holder for the WebView, progress bar and empty label; stays null until the subclass creates
     * it, which loadCurrentUrl checks.
     */
    protected ViewHolder views;
    /**
     * Set by a touch-down on the WebView and cleared when a page finishes;
     * shouldOverrideUrlLoading uses it to decide whether a link becomes a new history entry.
     */
    private boolean userTouched;
    /**
     * True once the current load reaches 100% progress; cleared when a new load starts or the view
     * is destroyed. While it is true, onResume does not reload, and the timeout task and
     * shouldOverrideUrlLoading's error branch do nothing.
     */
    private boolean viewReady;
    private boolean paused;
    /**
     * Set by every error path so that later progress callbacks don't swap the error screen for
     * loading or content; reset before each deliberate load.
     */
    private boolean loadFailed;
    /**
     * The fragment's own history of visited URLs, with the current page last; navigateBack removes
     * from its end and resolveUrl resumes from its last entry.
     */
    private ArrayList<String> loadedUrls = new ArrayList<String>();
    /**
     * The pending timeout task and its Timer; a fresh pair is made for each load because a
     * cancelled java.util.Timer cannot schedule again.
     */
    private LoadTimeoutTask timeoutTask;
    private Timer timeoutTimer;
    private boolean omnitureSent;
    private boolean needReload;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Only a recreated fragment gets a bundle; the saved URL list replaces the empty one,
            // so resolveUrl resumes at the last visited page.
            omnitureSent = savedInstanceState.getBoolean(StateKey.OMNITURE_SENT_KEY.name(), false);
            loadedUrls = savedInstanceState.getStringArrayList(StateKey.LOADED_URLS_KEY.name());
            needReload = savedInstanceState.getBoolean(StateKey.NEED_RELOAD_KEY.name());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A page that finished loading stays as it is; one that had not is loaded again.
        if (!viewReady)
        {
            loadCurrentUrl();
        }
    }

    /**
     * Takes transient audio focus on the music stream, with no listener, before pausing. It then
     * cancels the timeout and stops the load, so no timeout error fires while the fragment is
     * paused.
     */
    @Override
    public void onPause()
    {
        ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        paused = true;
        needReload = true;
        omnitureSent = true;
        cancelLoadTimeout();
        views.webView.stopLoading();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(StateKey.OMNITURE_SENT_KEY.name(), omnitureSent);
        // The URL list is saved so a recreated fragment resumes at the last visited URL and not
        // the item's original one.
        outState.putStringArrayList(StateKey.LOADED_URLS_KEY.name(), loadedUrls);
        outState.putBoolean(StateKey.NEED_RELOAD_KEY.name(), needReload);
    }

    @Override
    public void onDestroyView()
    {
        // Clearing viewReady makes the next onResume load the page again into the new view.
        markViewNotReady();

        needReload = true;
        omnitureSent = false;

        super.onDestroyView();
    }

    /**
     * Hook called with the page title when a load completes; does nothing unless a subclass
     * overrides it.
     */
    protected void updateTitle(String title)
    {
    }

    /**
     * Hook called on progress updates between 0 and 100; empty by default.
     */
    protected void updateNavigationButtons()
    {
    }

    protected abstract void updateProgress(int progress);

    /**
     * Called by the activity on a back press; true means the fragment went back within its own
     * history, false means the activity should handle the press.
     */
    public final boolean handleBackPressed()
    {
        return navigateBack();
    }

    /**
     * Plain load with no history record and no timeout; used for link navigations that did not
     * follow a touch.
     */
    private static void loadIntoView(WebView view, String url)
    {
        view.loadUrl(url);
    }

    /**
     * Shows the error state; loadCurrentUrl can pass null here when the item's url is null.
     */
    protected abstract void showError(String url);

    protected abstract void showLoading();

    protected abstract void showContent();

    protected abstract boolean isNavigationEnabled();

    private boolean isViewReady()
    {
        return this.viewReady;
    }

    private void markViewNotReady()
    {
        this.viewReady = false;
    }

    private ExternalContentItem getContentItem()
    {
        return contentItem;
    }

    private void setContentItem(ExternalContentItem contentItem)
    {
        this.contentItem = contentItem;
    }

    /**
     * Appends with no duplicate check, so loading the same URL twice adds two entries.
     */
    protected final void recordUrl(String url)
    {
        loadedUrls.add(url);
    }

    /**
     * Goes back only when the history has at least two entries. It drops the current entry, then
     * uses the WebView's back stack if it has one, or else reloads the new last entry. Because
     * loadPage clears WebView history, the reload is the usual path after a fresh load. Example:
     * [A, B, C] becomes [A, B] and B is shown. With zero or one entry it returns false and changes
     * nothing.
     */
    protected final boolean navigateBack()
    {
        boolean backResult = false;

        if (loadedUrls.size() > 1)
        {
            loadFailed = false;
            showLoading();
            loadedUrls.remove(loadedUrls.size() - 1);

            if (views.webView.canGoBack())
            {
                views.webView.goBack();
            }
            else
            {
                loadPage(loadedUrls.get(loadedUrls.size() - 1));
            }
            backResult = true;
        }

        return backResult;
    }

    /**
     * Pushes the WebView's current URL onto the history, resets loadFailed and shows loading, then
     * moves forward in the WebView's own stack if it can.
     */
    protected final void navigateForward()
    {
        recordUrl(views.webView.getUrl());

        loadFailed = false;
        showLoading();
        if (views.webView.canGoForward())
        {
            views.webView.goForward();
        }
    }

    /**
     * Loads only when the view exists, an item is set and no finished page is showing; a null or
     * non-HTTP URL goes straight to the error state.
     */
    private void loadCurrentUrl()
    {
        if (views != null && contentItem != null && !this.viewReady)
        {
            String url = resolveUrl(contentItem.url);

            if (url != null && UrlValidator.isHttpUrl(url))
            {
                loadFailed = false;
                showLoading();
                loadPage(url);
            }
            else
            {
                showError(url);
            }
        }
    }

    /**
     * Clearing history and cache before each load keeps the WebView back stack from spanning these
     * loads, so navigateBack relies on loadedUrls. A non-HTTP URL shows the error and does not
     * load.
     */
    private void loadPage(String url)
    {
        if (UrlValidator.isHttpUrl(url))
        {
            this.views.webView.clearHistory();
            this.views.webView.clearCache(true);

            loadIntoView(this.views.webView, url);
            startLoadTimeout();
        }
        else
        {
            showError(url);
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one timeout is pending for each load.
     */
    protected final void startLoadTimeout()
    {
        cancelLoadTimeout();
        // A new load is not ready until it completes.
        markViewNotReady();

        timeoutTask = new LoadTimeoutTask();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, loadTimeoutMs);
    }

    /**
     * Null checks allow calls before any load has started; the fields are kept, so a repeated call
     * simply cancels again.
     */
    protected final void cancelLoadTimeout()
    {
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
        }
        if (timeoutTask != null)
        {
            timeoutTask.cancel();
        }
    }

    // Records the initial URL on first load; otherwise resumes from the last visited URL.
    private String resolveUrl(String url)
    {
        // With exactly one entry the argument comes back unchanged, not the stored entry. Example:
        // history [A, B] returns B whatever the argument is. An empty history stores the argument,
        // even when it is null.
        int historySize = loadedUrls.size();
        if (loadedUrls.isEmpty())
        {
            loadedUrls.add(url);
        }
        else if (historySize > 1)
        {
            url = loadedUrls.get(historySize - 1);
        }

        return url;
    }

    /**
     * The constant names are the bundle keys, so renaming one loses any state saved under the old
     * name.
     */
    private enum StateKey
    {
        OMNITURE_SENT_KEY,
        LOADED_URLS_KEY,
        NEED_RELOAD_KEY
    }

    /**
     * Called from shouldOverrideUrlLoading when the user has touched the page since the last
     * finished load.
     */
    protected abstract void loadNewUrl(final WebView view, final String url);

    /**
     * Finds the three views by id in the inflated layout and wires every WebView handler when it
     * is built. As a non-static inner class it gives those handlers access to the fragment's
     * state.
     */
    public final class ViewHolder
    {
        final WebView webView;
        final ProgressBar progressBar;
        final TextView emptyLabel;

        public ViewHolder(View view)
        {
            webView = (WebView) view.findViewById(R.id.browser_fragment_webview);
            progressBar = (ProgressBar) view.findViewById(R.id.browser_fragment_progress);
            emptyLabel = (TextView) view.findViewById(R.id.browser_fragment_empty_label);

            configureWebView();
        }

        /**
         * JavaScript and DOM storage are turned on for web content, and the four handlers
         * installed here drive progress, navigation and errors, touch tracking and downloads.
         */
        @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
        private void configureWebView()
        {
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(false);

            webView.setWebChromeClient(new WebChromeHandler());
            webView.setWebViewClient(new WebClientHandler());
            webView.setOnTouchListener(new TouchHandler());
            webView.setDownloadListener(new DownloadHandler());
        }

        private ProgressBar getProgressBar()
        {
            return progressBar;
        }

        private WebView getWebView()
        {
            return webView;
        }

        private TextView getEmptyLabel()
        {
            return emptyLabel;
        }
    }

    /**
     * Hands a download to the system DownloadManager, saving it in the public Downloads directory
     * under the base name and extension taken from the URL. Nothing is queued when the URL is
     * blank or has no base name or extension. For example, .../files/report.pdf is saved as
     * report.pdf, while .../download?id=7 has no extension and is ignored.
     */
    private final class DownloadHandler implements DownloadListener
    {
        @Override
        public final void onDownloadStart(String url,
                                          String userAgent,
                                          String contentDisposition,
                                          String mimeType,
                                          long contentLength)
        {
            final Context context = getActivity();
            if (StringUtils.isNotBlank(url))
            {
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();

                // The notification visibility call is only available from API 11 (Honeycomb) on,
                // hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }

                final String fileName = FilenameUtils.getBaseName(url);
                final String fileExtension = FilenameUtils.getExtension(url);
                if (StringUtils.isNotBlank(fileName) && StringUtils.isNotBlank(fileExtension))
                {
                    final String saveToPath = fileName + "." + fileExtension;
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, saveToPath);
                    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    Toast.makeText(context, context.getResources().getString(R.string.webview_starting_download),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Marks a touch-down (action 0, MotionEvent.ACTION_DOWN) on the WebView and returns false so
     * the WebView still handles the event.
     */
    private final class TouchHandler implements View.OnTouchListener
    {
        @Override
        public final boolean onTouch(View view, MotionEvent event)
        {
            int id = R.id.browser_fragment_webview;
            if (view.getId() == id && event.getAction() == 0)
            {
                userTouched = true;
            }
            return false;
        }
    }

    /**
     * Maps progress to UI state unless the load has already failed: 0 shows loading, 100 completes
     * the load, and any value between updates the bar and the navigation buttons.
     */
    private final class WebChromeHandler extends WebChromeClient
    {
        @Override
        public final void onProgressChanged(WebView view, int newProgress)
        {
            if (!loadFailed)
            {
                if (newProgress == 0)
                {
                    showLoading();
                }
                else if (newProgress == 100)
                {
                    // Setting viewReady here stops onResume from reloading and makes a pending
                    // timeout task do nothing.
                    viewReady = true;
                    showContent();
                    updateTitle(view.getTitle());
                    cancelLoadTimeout();
                }
                else
                {
                    updateProgress(newProgress);
                    updateNavigationButtons();
                }
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    private final class WebClientHandler extends WebViewClient
    {
        /**
         * Always returns true, so the WebView never follows a link itself; an HTTP link is loaded
         * here and recorded only if the user touched the page first. A non-HTTP link shows the
         * error only while no page has completed, so once a page is showing such a link is
         * ignored.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String sourceUrl)
        {
            if (view != null && sourceUrl != null && UrlValidator.isHttpUrl(sourceUrl))
            {
                if (userTouched)
                {
                    loadNewUrl(view, sourceUrl);
                }
                else
                {
                    loadIntoView(view, sourceUrl);
                }
            }
            else
            {
                if (!isViewReady())
                {
                    loadFailed = true;
                    showError(sourceUrl);
                }
            }

            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
            if (url.startsWith(fileUrlPrefix))
            {
                loadFailed = true;
                showError(url);
                cancelLoadTimeout();
            }
        }

        /**
         * Setting loadFailed keeps later progress events from replacing the error screen.
         */
        @Override
        public final void onReceivedError(WebView view,
                                          int errorCode,
                                          String description,
                                          String failingUrl)
        {
            loadFailed = true;
            showError(failingUrl);
            cancelLoadTimeout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Clearing userTouched here means only links followed after a new touch count as history
         * entries; redirects during a load do not.
         */
        @Override
        public final void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            userTouched = false;
        }
    }

    /**
     * Runs on the Timer thread, so it posts to the UI thread before touching views. isAdded and
     * viewReady are checked again there because the fragment may have detached, or the page
     * finished, in the meantime.
     */
    private final class LoadTimeoutTask extends TimerTask
    {
        @Override
        public final void run()
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (isAdded() && !isViewReady())
                    {
                        loadFailed = true;
                        showError(views.webView.getUrl());
                        views.webView.stopLoading();
                    }
                }
            });
        }
    }
}
