/*
 * Browser activity with its own action bar: a title, a menu button that opens an
 * ExternalBrowserPopup, and a close button that finishes the activity. onCreate lets tablets
 * follow the sensor and fixes other devices to a non-sensor orientation. It gives the popup the
 * item URL from the intent extra when that URL is HTTP, and makes the popup the fragment's
 * NavigationStateListener. The fragment sets itself as navigator in its own onCreate and clears it
 * in onDestroy, and it calls setTitleText when a page completes or fails.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.tools.url.UrlValidator;

public class ExternalBrowserActivity extends BrowserBaseActivity
{
    /**
     * Set by ExternalBrowserFragment to itself and cleared when that fragment is destroyed;
     * onCreate hands whatever it holds at that moment to the popup as its listener.
     */
    BrowserNavigator navigator;
    private ExternalBrowserPopup menuPopup;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This layout supplies the action-bar views and the fragment looked up further down.
        setContentView(R.layout.external_browser_activity);

        if (getResources().getBoolean(R.bool.isTablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        menuPopup = new ExternalBrowserPopup(this);
        menuPopup.listener = navigator;

        if (getIntent() != null)
        {
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                // The instanceof check keeps a missing or differently typed extra from causing a
                // ClassCastException; only an HTTP URL is passed to the popup.
                if (bundle.getSerializable("br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM") instanceof ExternalContentItem)
                {
                    final ExternalContentItem externalContentItem = (ExternalContentItem) bundle.getSerializable("br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM");
                    if (externalContentItem != null && UrlValidator.isHttpUrl(externalContentItem.url))
                    {
                        menuPopup.url = externalContentItem.url;
                    }
                }
            }
        }

        // The cast assumes the fragment under this id is an ExternalBrowserFragment; after this
        // the popup receives its back/forward availability updates.
        final ExternalBrowserFragment fragment = (ExternalBrowserFragment) getSupportFragmentManager().
                findFragmentById(R.id.browser_activity_fragment);
        fragment.navigationListener = menuPopup;

        titleView = (TextView) findViewById(R.id.external_browser_action_bar_title);
        ImageButton menuButton = (ImageButton) findViewById(R.id.external_browser_action_bar_menu);
        menuButton.setOnClickListener(new MenuClickListener());

        ImageButton closeButton = (ImageButton) findViewById(R.id.external_browser_action_bar_close);
        closeButton.setOnClickListener(new CloseClickListener());
    }

    /**
     * Repeats the popup setup done in onCreate: a new popup, navigator as its listener, the HTTP
     * item URL, and wiring as the fragment's listener.
     */
    private void initMenuPopup()
    {
        menuPopup = new ExternalBrowserPopup(this);
        menuPopup.listener = navigator;

        if (getIntent() != null)
        {
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                if (bundle.getSerializable("br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM") instanceof ExternalContentItem)
                {
                    final ExternalContentItem externalContentItem = (ExternalContentItem) bundle.getSerializable("br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM");
                    if (externalContentItem != null && UrlValidator.isHttpUrl(externalContentItem.url))
                    {
                        menuPopup.url = externalContentItem.url;
                    }
                }
            }
        }

        final ExternalBrowserFragment fragment = (ExternalBrowserFragment) getSupportFragmentManager().
                findFragmentById(R.id.browser_activity_fragment);
        fragment.navigationListener = menuPopup;
    }

    private void setNavigator(BrowserNavigator navigator)
    {
        this.navigator = navigator;
    }

    /**
     * titleView is set only in onCreate, so this must not be called before that.
     */
    public final void setTitleText(String text)
    {
        titleView.setText(text);
    }

    private final class CloseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            finish();
        }
    }

    /**
     * Drops the popup down from the menu button with no offset, provided it exists.
     */
    private final class MenuClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            if (menuPopup != null)
            {
                menuPopup.showAsDropDown(findViewById(R.id.external_browser_action_bar_menu), 0, 0);
            }
        }
    }
}
