/*
 * Base activity that shows the browser layout with the support action bar hidden, and offers back
 * presses to registered fragments before using the default behaviour.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

import android.os.Bundle;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.presentation.OutboxActivity;

import java.util.ArrayList;
import java.util.List;

public class BrowserBaseActivity extends OutboxActivity implements BackHandlerInterface
{
    /**
     * Fragments add themselves in onResume and remove themselves in onPause, so only resumed
     * fragments receive back presses.
     */
    private final List<BaseWebViewFragment> backHandlers = new ArrayList<BaseWebViewFragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
    }

    private static int getLayoutId()
    {
        return R.layout.browser_activity;
    }

    /**
     * Offers the press to each handler in registration order and stops at the first one that
     * consumes it; the default back action runs when no handler is registered or none consumed the
     * press.
     */
    @Override
    public void onBackPressed()
    {
        boolean handled = false;
        for (BaseWebViewFragment handler : backHandlers)
        {
            if (handled = handler.handleBackPressed())
            {
                break;
            }
        }

        if (!(!backHandlers.isEmpty() && handled))
        {
            super.onBackPressed();
        }
    }

    @Override
    public final void addBackHandler(BaseWebViewFragment handler)
    {
        if (handler != null)
        {
            backHandlers.add(handler);
        }
    }

    @Override
    public final void removeBackHandler(BaseWebViewFragment handler)
    {
        if (handler != null)
        {
            backHandlers.remove(handler);
        }
    }
}
