package br.com.obnelia.email.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom View Pager that works with a Custom Web View auto scroll
 */
public class CustomViewPager extends ViewPager{

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * A CustomWebView that can still scroll its content horizontally keeps the swipe, so the pager
     * does not change pages. The sign of dx is inverted to match the web view's direction
     * convention.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return (v instanceof CustomWebView) ? ((CustomWebView)v).canScrollHorizontally(-dx) : super.canScroll(v, checkV, dx, x, y);
    }
	
}
