package br.com.obnelia.email.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.security.SecureRandom;

/**
 * Custom Web View to properly display the email content as HTML
 */
@SuppressLint("SetJavaScriptEnabled") public class CustomWebView extends WebView {

	/*
	 * Class data
	 */
	private static final String LOG_TAG = CustomWebView.class.getSimpleName();
	/**
	 * One shared generator produces every script nonce, so each loadHtml call gets a fresh value.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	/*
	 * Local attributes (view elements)
	 */
	private int touchSlop;
	private int lastX;
	private int lastY;
	private int totalDx;
	private int totalDy;
	
	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initSettings();
	}
	
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initSettings();
	}
	
	public CustomWebView(Context context) {
		super(context);
		this.initSettings();
	}
	
	/*
	 * Class interface
	 */
	/**
	 * Loads the given html data in the web view content view
	 * @param html the email body to display
	 */
	public final void loadHtml(String html){
		// Null or empty html loads nothing and leaves the current page as it is.
		if (!TextUtils.isEmpty(html)) {
			// Images stay blocked until the page's load handler calls UOLEmail.refresh, which
			// re-enables them on the UI thread.
			this.getSettings().setLoadsImagesAutomatically(false);
			String nonce = CustomWebView.newScriptNonce();
			// The Content-Security-Policy allows only scripts carrying this nonce, so scripts in
			// the email body cannot run; only the injected load script can reach the bridge. The
			// nonce must match in both the meta tag and the script tag.
			this.loadDataWithBaseURL(null, new StringBuffer()
			        .append("<!DOCTYPE html>")
			        .append("<html id='root'><head>")
			        .append("<meta http-equiv='Content-Security-Policy' content=\"script-src 'nonce-").append(nonce).append("'; object-src 'none'\"/>")
			        .append("<script type=\"application/javascript\" nonce=\"").append(nonce).append("\">window.addEventListener('load', function(){UOLEmail.refresh();});</script>")
					.append("</head><body>")
			        .append(html)
			        .append("</body>")
			        .append("<meta id='viewport' name='viewport' content='user-scalable=yes, width=device-width'/>")
			        .append("<meta charset='utf-8'/>")
			        .append("<style> body {word-wrap: break-word;} a{color:Black;}</style>")
			        .append("</html>")
			        .toString(), "text/html", "utf-8", null);
		}
	}
	/*
	 * Inner workings
	 */
	/**
	 * Creates a random nonce for the page script
	 * @return the nonce
	 */
	private static String newScriptNonce() {
		// 16 random bytes encode to 24 Base64 characters; NO_WRAP keeps them on one line so the
		// value can sit inside an HTML attribute.
		byte[] bytes = new byte[16];
		NONCE_RANDOM.nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
	/**
	 * Inits the custom web view properties
	 */
	private void initSettings() {
		if(!this.isInEditMode()){
			// Defines the touch slop accordingly to the current view configuration
			this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
			if(this.getSettings() != null){
				// Sets the view to use the wider area
				this.getSettings().setUseWideViewPort(true);
				// Loads the web view with overview option
				this.getSettings().setLoadWithOverviewMode(true);
				// Enables javascript
				this.getSettings().setJavaScriptEnabled(true);
				// Enables zoom support
				this.getSettings().setSupportZoom(true);
				this.getSettings().setBuiltInZoomControls(true);
				this.getSettings().setDisplayZoomControls(false);
			}
			// Defines the initial scale based on the current platform
			if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT){
				this.setInitialScale(1);
			}
			// Adds java script interface
			this.addJavascriptInterface(new JsBridge(), "UOLEmail");
			// Configures the scroll bars
			this.setScrollbarFadingEnabled(true);
			this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// Makes the background transparent (based on the current platform)
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN  ||
					Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 ||
					Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// Jelly Bean versions use an alpha of 1 instead of fully transparent.
				this.setBackgroundColor(Color.argb(1, 0, 0, 0));
			} else {
				this.setBackgroundColor(Color.TRANSPARENT);
			}
			this.setFocusable(false);
		}
	}
	/*
	 * Overrides and callbacks
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pointerCount = event.getPointerCount();
		// With two or more fingers, for example during a pinch, parents are told not to intercept
		// the gesture.
		if (pointerCount > 1) {
			requestDisallowInterceptTouchEvent(true);
		}
		
		if (action == MotionEvent.ACTION_DOWN) {
			totalDx = 0;
			totalDy = 0;
			lastX = (int) event.getX();
			lastY = (int) event.getY();
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			// A mostly vertical drag, with total vertical movement above the slop and horizontal
			// movement below it, stops parent interception. For example, with a slop of 8, dy
			// totals of 30 and dx totals of 3 trigger it.
			if ((totalDy > touchSlop) && (totalDx < touchSlop)) {
				requestDisallowInterceptTouchEvent(true);
			}
			totalDx = 0;
			totalDy = 0;
		} else if (action == MotionEvent.ACTION_MOVE) {
			int curX = (int) event.getX();
			int curY = (int) event.getY();
			// Absolute deltas are summed, so back-and-forth movement adds up instead of cancelling
			// out.
			int dx = Math.abs((int) (lastX - curX));
			totalDx += dx;
			lastX = curX;
			int dy = Math.abs((int) (lastY - curY));
			totalDy += dy;
			lastY = curY;
		}
		return super.onTouchEvent(event);
	}
	
    /*
     * Java Script Objects
     */
    /**
     * Java Script bridge class to load image automatically when the web view is loaded
     */
    private final class JsBridge {
        /*
         * Web View JavaScript Interface
         */
        private JsBridge() {}

        @JavascriptInterface
        public final void refresh() {
            // The bridge runs on a background thread, so settings are changed through
            // runOnUiThread; nothing happens unless the context is a FragmentActivity.
            Context context = CustomWebView.this.getContext();
            if (context != null && context instanceof FragmentActivity){
            	// Runs on UI thread
                ((FragmentActivity)CustomWebView.this.getContext()).runOnUiThread(new Runnable() {
                	@Override public final void run() {
                		if(CustomWebView.this.getSettings() != null){
                			CustomWebView.this.getSettings().setLoadsImagesAutomatically(true);
                		}
                    }
                });
            }
        }
    }
	
}
