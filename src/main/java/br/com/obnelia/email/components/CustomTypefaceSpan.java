package br.com.obnelia.email.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Class to use to apply styles in a text span inside an Android text view
 */
public final class CustomTypefaceSpan extends MetricAffectingSpan {

	/*
	 * Class attributes
	 */
	private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);
	/*
	 * Local attributes
	 */
	private Typeface typeface;

	public CustomTypefaceSpan(Context context, String typefacePath) {
		this.typeface = typefaceCache.get(typefacePath);
		if (this.typeface == null) {
			this.typeface = Typeface.createFromAsset(
					context.getApplicationContext().getAssets(), typefacePath);
			typefaceCache.put(typefacePath, this.typeface);
		}
	}

	/*
	 * Class interface
	 */
	@Override public final void updateMeasureState(TextPaint p) {
		p.setTypeface(this.typeface);

		// Enables subpixel text rendering
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override public final void updateDrawState(TextPaint tp) {
		tp.setTypeface(this.typeface);

		// Enables subpixel text rendering
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
}
