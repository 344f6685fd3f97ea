package br.com.obnelia.email.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import br.com.obnelia.email.AppResources;

import java.util.Locale;

/**
 * Extension of the android text view to ellipsizing texts from inside its content
 */
class EllipsizingTextView extends TextView {
	/*
	 * Class data
	 */
	private static final String ELLIPSIS = "...";
	/*
	 * Local members (view elements)
	 */
	private boolean ellipsized;
	private int maxLines;
	private float lineSpacingMultiplier;
	private float lineSpacingExtra;
	private TextUtils.TruncateAt ellipsizeMode;
	private int spanStart;
	private int spanEnd;
	private FontStyleSpan spanStyle;
	
	private boolean settingText;
	private boolean needsRelayout;
	private int layoutWidth;
	
	public EllipsizingTextView(Context context) {
		super(context);
		this.resetState();
	}
	
	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.resetState();
		TypedArray textViewAttributes = context.obtainStyledAttributes(attrs,
				AppResources.Styleable.CustomTextView);
		// Index 4 is maxLines, with -1 meaning unlimited; -1 also disables ellipsizing in setText
		// and onLayout.
		this.maxLines = textViewAttributes.getInt(4, -1);
		if (this.maxLines != -1) {
			this.setMaxLines(this.maxLines);
		}

		String truncateAtString = textViewAttributes.getString(2);
		if (truncateAtString != null) {
			// The attribute must name a TruncateAt constant, matched without regard to case; any
			// other value makes valueOf throw IllegalArgumentException.
			TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.valueOf(truncateAtString.toUpperCase(Locale.ROOT));
			this.setEllipsize(truncateAt);
		}
		textViewAttributes.recycle();
	}

	public EllipsizingTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// This constructor does not read the styled attributes, so maxLines stays -1 and no custom
		// ellipsizing occurs.
		this.resetState();
	}
	
	/*
	 * Custom property access
	 */
	public void setSpanRange(int spanStart, int spanEnd, FontStyleSpan spanStyle){
		this.spanStart = spanStart;
		this.spanEnd = spanEnd;
		this.spanStyle = spanStyle;
	}
	/*
	 * Overrides and callbacks
	 */
	@Override public void setEllipsize(TextUtils.TruncateAt where) {
		super.setEllipsize(where);
		this.ellipsizeMode = where;
	}

	@Override public void setText(final CharSequence charSequence, BufferType bufferType) {
		// Until onLayout records a width, the text is set unchanged; onLayout calls setText again
		// once a width is known.
		if (this.layoutWidth > 0) {
			// We have a width, so use it to ellipsize
			CharSequence text = charSequence == null ? "" : charSequence;
			boolean needEllipsis = false;
			if (this.maxLines != -1) {
				Layout l = createLayout(text.toString());
				if(this.ellipsizeMode == TextUtils.TruncateAt.MIDDLE){
					if (l.getLineCount() > this.maxLines) {
						// Get starting line
						int lineStart = l.getLineStart(maxLines-1);
						// Get where the ellipsis is going to be
						int lineEnd = l.getLineEnd(maxLines-1);
						// Get end of the string that is going to be ellipsized and create new layout for it
						String trimmedChars = charSequence.toString().substring(lineStart, lineEnd);
						// Sets the maximum number of characters for the ellipsized text
						int ellipsizedMaxChars = (int)(trimmedChars.length()-2)/2;
						// Prepare strings to ellipsize
						StringBuffer beginning = new StringBuffer();
						beginning.append(charSequence.toString().substring(0, l.getLineEnd(maxLines-2)));
						beginning.append(trimmedChars.toString().substring(0, ellipsizedMaxChars));
						beginning.append(EllipsizingTextView.ELLIPSIS);
						StringBuffer finishing = new StringBuffer();
						finishing.append(text.toString().substring((int)(text.length()-1)-ellipsizedMaxChars, text.length()));
						// Merge strings to put ellipsis in the middle
						text = beginning.toString()+finishing.toString(); 
					}
				} else {
					if (l.getLineCount() > this.maxLines) {
						// Get where the ellipsis is going to be
						int lineEnd = l.getLineEnd(maxLines-1);
						// Get end of the string that is going to be ellipsized
						text = charSequence.toString().substring(0, lineEnd).trim();
						StringBuffer currentText = new StringBuffer();
						currentText.append(text).append(ELLIPSIS);
						l = createLayout(currentText.toString());
						// We add ellipsis word by word to avoid cutting off words
						while (l.getLineCount() > this.maxLines) {
							int lastSpace = text.toString().lastIndexOf(' ');
							if (lastSpace != -1) {
								// Retrieve a fragment of the current text until the last space
								text = text.toString().substring(0, lastSpace);
							} else {
								if(text.length() > 2){	// Dirty hack to avoid removing all the characters until the ellipsis is restored at least with 2 characters
									// The word is too long to show at least 1 line with ellipsis
									// Cut it once before giving up
									text = text.toString().substring(0, text.length() - 2);
								}
								break;
							}
							// Recreate the layout and check if it fits the maxLines
							// If it does not fit, iteration continues
							currentText.setLength(0);
							currentText.append(text).append(ELLIPSIS);
							l = createLayout(currentText.toString());
						}
						text = text.toString() + ELLIPSIS;
						needEllipsis = true;
					}
				}
			}
			// settingText marks this update as internal, so onTextChanged does not request another
			// relayout and cause a loop.
			if (!text.equals(getText())) {
				this.settingText = true;
				
				try {
					this.setTextInternal(text, bufferType);
				} finally {
					this.settingText = false;
				}
			}
			
			this.needsRelayout = false;
			if (needEllipsis != this.ellipsized) {
				this.ellipsized = needEllipsis;
			}
		} else {
			// We do not have a width yet, just set the text
			this.setTextInternal(charSequence, bufferType);
		}
	}

	@Override public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		this.needsRelayout = true;
	}
	
	@Override protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (!this.settingText) {
			this.needsRelayout = true;
		}
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The layout width is captured only when maxLines is set and the bounds change. It is the
		// full view width, padding included, and is used only when getWidth reports less than the
		// padding.
		if (changed && this.maxLines != -1) {
			this.layoutWidth = right - left;
			if (this.needsRelayout) {
				this.setText(getText());
			}
		}
	}
	
	/*
	 * Inner workings
	 */
	private void resetState() {
		this.maxLines = -1;
		this.layoutWidth = 0;
		this.lineSpacingMultiplier = 1.0f;
		this.lineSpacingExtra = 0.0f;
		this.ellipsizeMode = TextUtils.TruncateAt.END;
		this.spanStart = -1;
		this.spanEnd = -1;
	}
	
	private Layout createLayout(String text) {
		int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		if (width < 0) {
			width = this.layoutWidth;
		}
		TextPaint paint = getPaint();
		return new StaticLayout(text, paint, width,
				Layout.Alignment.ALIGN_NORMAL, this.lineSpacingMultiplier, this.lineSpacingExtra, false);
	}
	
	/**
	 * Internal set display text implementing the span support
	 * @param text the text to display
	 * @param type the buffer type of the text
	 */
	private void setTextInternal(CharSequence text, BufferType type) {
		// The span applies only when both ends and a style have been set through setSpanRange.
		if(this.spanStart != -1 && this.spanEnd != -1 && this.spanStyle != null){
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			// Both ends are clamped to the text length for this text only; the stored range is kept.
			int end = Math.min(this.spanEnd, text.length());
			int start = Math.min(this.spanStart, end);
			ssb.setSpan(this.spanStyle, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			super.setText(ssb, type);
		}else{
			super.setText(text, type);
		}
	}
	
}
