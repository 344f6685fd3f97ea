package br.com.obnelia.email.components;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Class to use to apply styles in a text span inside an Android text view
 */
public final class FontStyleSpan extends TypefaceSpan {
	
	/*
	 * Class attributes
	 */
	private static final float SKEW_X = -0.25f;
	
	/*
	 * Local attributes
	 */
	private final Typeface typeface;
	private final int color;

	private FontStyleSpan(final Typeface typeface, final int color) {
		// The family name is empty because the explicit typeface set in applyStyle replaces what
		// TypefaceSpan would otherwise apply.
		super("");
		this.typeface = typeface;
		this.color = color;
	}

	@Override public final void updateDrawState(TextPaint textPaint) {
		FontStyleSpan.applyStyle(textPaint, this.typeface, this.color);
	}

	@Override public final void updateMeasureState(final TextPaint textPaint) {
		FontStyleSpan.applyStyle(textPaint, this.typeface, this.color);
	}
	
	/**
	 * Applies the new style to the paint object
	 * @param paint the paint to style
	 * @param typeface the typeface to apply
	 * @param color the color to apply
	 */
	private static void applyStyle(final Paint paint, final Typeface typeface, final int color){
		paint.setColor(color);
		
		final Typeface oldTypeface = paint.getTypeface();
        // A null paint typeface counts as style 0, meaning normal.
        final int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
        // These are styles the paint currently has but the new typeface lacks, and they are
        // simulated instead. For example, an old style of BOLD_ITALIC and a new style of NORMAL
        // turns on both fake bold and skew.
        final int fakeStyle = oldStyle & ~typeface.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(SKEW_X);
        }
       
        paint.setTypeface(typeface);
	}
	
}
