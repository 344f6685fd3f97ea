/*
 * Concrete browser fragment. It inflates the layout, draws the base class's loading, content and
 * error states by toggling the progress bar, WebView and empty label, and sends the title and
 * back/forward availability to the activity and its listener. In onCreate it requires a
 * BackHandlerInterface activity, sets itself as that activity's navigator, and reads the content
 * item and an optional tracking callback from the intent extras. While resumed it is registered
 * for back presses, and it invokes the callback on every resume.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.listener.Callback;

public class ExternalBrowserFragment extends BaseWebViewFragment implements BrowserNavigator
{
    private static final String logTag2 = ExternalBrowserFragment.class.getSimpleName();

    private BackHandlerInterface navigator;
    /**
     * May be null; updateNavigationButtons checks for that before sending updates.
     */
    NavigationStateListener navigationListener;
    /**
     * Optional callback from the intent extras, invoked on every resume.
     */
    private Callback omnitureTracker;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fails fast in onCreate when the host activity cannot accept back-handler registrations.
        if (getActivity() instanceof BackHandlerInterface)
        {
            this.navigator = (BackHandlerInterface) getActivity();
            ((ExternalBrowserActivity) getActivity()).navigator = this;
        }
        else
        {
            throw new ClassCastException("Activity deve implementar a interface BackHandlerInterface.");
        }

        final Intent activityIntent = getActivity().getIntent();
        if (activityIntent != null)
        {
            Bundle extras = activityIntent.getExtras();
            if (extras != null)
            {
                // A missing extra leaves contentItem null, and in that case loadCurrentUrl loads
                // nothing.
                contentItem = (ExternalContentItem) extras.getSerializable("br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM");
                omnitureTracker = (Callback) extras.getSerializable("br.com.obnelia.email.extra.EXTRA_EXTERNAL_WEBVIEW_OMNITURE");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.external_browser_fragment, container, false);
        // The base class uses views from onResume onward, so the holder has to be built here.
        views = new ViewHolder(view);
        return view;
    }

    @Override
    public void onResume()
    {
        // Registering in onResume and removing in onPause keep the activity's handler list limited
        // to resumed fragments.
        super.onResume();
        if (navigator != null)
        {
            navigator.addBackHandler(this);
        }
        if (omnitureTracker != null)
        {
            omnitureTracker.invoke();
        }
    }

    @Override
    public void onPause()
    {
        if (navigator != null)
        {
            navigator.removeBackHandler(this);
        }
        super.onPause();
    }

    /**
     * Clears the activity's navigator reference that was set in onCreate.
     */
    @Override
    public void onDestroy()
    {
        ((ExternalBrowserActivity) getActivity()).navigator = null;
        super.onDestroy();
    }

    private void setNavigationListener(NavigationStateListener navigationListener)
    {
        this.navigationListener = navigationListener;
    }

    @Override
    protected final void updateProgress(int progress)
    {
        this.views.progressBar.setProgress(progress);
    }

    /**
     * Unlike the base class's loadPage, this keeps WebView history and cache, and it records the
     * URL so navigateBack can return from it.
     */
    @Override
    protected final void loadNewUrl(WebView view, String url)
    {
        recordUrl(url);
        showLoading();
        view.loadUrl(url);
        startLoadTimeout();
    }

    /**
     * Navigation as a whole is enabled when either direction is; for example, back possible and
     * forward not gives true, false, true.
     */
    @Override
    protected final void updateNavigationButtons()
    {
        boolean backEnabled = this.views.webView.canGoBack();
        boolean forwardEnabled = this.views.webView.canGoForward();

        if (navigationListener != null)
        {
            navigationListener.setBackEnabled(backEnabled);
            navigationListener.setForwardEnabled(forwardEnabled);
            navigationListener.setNavigationEnabled(backEnabled || forwardEnabled);
        }
    }

    /**
     * A null or empty title falls back to the external_browser_title string. Any exception while
     * setting it is swallowed, so a failure here never breaks a load callback.
     */
    @Override
    protected final void updateTitle(String title)
    {
        if (getActivity() instanceof ExternalBrowserActivity)
        {
            try
            {
                if (getActivity() instanceof ExternalBrowserActivity)
                {
                    ExternalBrowserActivity activity = ((ExternalBrowserActivity) getActivity());
                    if (title != null && !title.isEmpty())
                    {
                        activity.setTitleText(title);
                    }
                    else
                    {
                        activity.setTitleText(getActivity().getString(R.string.external_browser_title));
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * A null url gets the default title through updateTitle's fallback; the timeout is cancelled
     * because the load is already over.
     */
    @Override
    protected final void showError(String url)
    {
        updateTitle(url);
        this.views.progressBar.setVisibility(View.GONE);
        this.views.webView.setVisibility(View.GONE);
        this.views.emptyLabel.setVisibility(View.VISIBLE);
        cancelLoadTimeout();
    }

    /**
     * The WebView stays visible while loading, so partly drawn content shows along with the
     * progress bar.
     */
    @Override
    protected final void showLoading()
    {
        this.views.progressBar.setVisibility(View.VISIBLE);
        this.views.webView.setVisibility(View.VISIBLE);
        this.views.emptyLabel.setVisibility(View.GONE);
    }

    @Override
    protected final void showContent()
    {
        this.views.progressBar.setVisibility(View.GONE);
        this.views.webView.setVisibility(View.VISIBLE);
        this.views.emptyLabel.setVisibility(View.GONE);
    }

    /**
     * Both menu commands reuse the base class navigation, which keeps loadedUrls in step.
     */
    @Override
    public final void goBack()
    {
        navigateBack();
    }

    @Override
    public final void goForward()
    {
        navigateForward();
    }

    @Override
    protected final boolean isNavigationEnabled()
    {
        return true;
    }
}
