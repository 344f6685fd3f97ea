/*
 * Shows the terms of use in a WebView. onCreate sets up the layout, the error-reporting client and
 * the view wrapper. The terms URL is read from the remote configuration only in
 * onPermissionGranted, which then loads it. If the URL is missing the web view is hidden, and a
 * load error swaps the page for the error text.
 */
package br.com.obnelia.email.presentation.settings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.components.CustomTextView;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.remote.RemoteConfigManager;

public class TermsOfUseActivity extends OutboxActivity {

    private String termsUrl;
    private TermsOfUseView termsView;
    private ErrorWebViewClient webViewClient;

    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        // Phones are held in portrait; tablets are not locked.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before TermsOfUseView, because its constructor attaches this client; reversing
        // the two lines would attach null.
        webViewClient = new ErrorWebViewClient();
        // Must follow setContentView, since the constructor looks up its views in this layout.
        termsView = new TermsOfUseView();

        Analytics.trackTermsOfUse();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leads to the settings screen and finishes this one.
                Intent intent = new Intent(this, SettingsActivity.class);
                NavUtils.navigateUpTo(this, intent);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    // Tasks
    // ---------------------------------------------------------------------------------------------

    @Override
    protected final void onPermissionGranted() {
        RemoteConfigManager.getInstance();
        // termsUrl is assigned before showTerms reads it; a null URL makes showTerms hide the web
        // view.
        termsUrl = RemoteConfigManager.getConfig().getAppEmail().termsOfUseUrl;
        termsView.showTerms();
    }

    private final class TermsOfUseView {
        WebView webView;
        CustomTextView errorView;

        public TermsOfUseView() {
            webView = (WebView) findViewById(R.id.webview_terms_of_use);
            errorView = (CustomTextView) findViewById(R.id.terms_of_use_error);

            configureWebView();
        }

        private void configureWebView() {
            // Enables JavaScript for the loaded page and allows zooming with the built-in
            // controls.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.setWebViewClient(webViewClient);
        }

        private void showTerms() {
            if (termsUrl != null) {
                webView.loadUrl(termsUrl);
            } else {
                // With no URL the web view disappears, but the error text keeps whatever
                // visibility the layout gives it.
                webView.setVisibility(View.GONE);
            }
        }
    }

    private final class ErrorWebViewClient extends WebViewClient {
        @Override
        public final void onReceivedError(WebView view, int errorCode,
                                          String description, String failingUrl) {
            // Any reported load error hides the page and shows the error text instead; nothing
            // here makes the web view visible again.
            termsView.webView.setVisibility(View.GONE);
            termsView.errorView.setVisibility(View.VISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
