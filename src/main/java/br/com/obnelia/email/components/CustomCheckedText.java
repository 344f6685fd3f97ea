package br.com.obnelia.email.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import br.com.obnelia.email.AppResources;

/**
 * Class to use a custom typeface in a Android Checked Text view
 */
public class CustomCheckedText extends CheckedTextView {
	
	/*
	 * Local attributes (mainly references for typefaces used in the view)
	 */
	private String regularFontName;
	private String boldFontName;

	/**
	 * Only the two-argument constructor reads the font attributes; the other constructors leave
	 * both names null, so no custom typeface is applied.
	 */
	public CustomCheckedText(Context context) {
		super(context);
	}

	public CustomCheckedText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!this.isInEditMode()){
			// Gets the custom font attributes
			TypedArray textViewAttributes = context.obtainStyledAttributes(attrs,
					AppResources.Styleable.CustomTextView);
			// Indices 3, 1 and 0 refer to the CustomTextView styleable array and depend on its
			// attribute order.
			this.regularFontName = textViewAttributes.getString(3);
			this.boldFontName = textViewAttributes.getString(1);
			boolean hasSimpleFont = textViewAttributes.getBoolean(0, false);
			// Values are read before recycle, since a recycled TypedArray must not be used again.
			textViewAttributes.recycle();
			
			// Sets the current typeface
			this.setTypeface(hasSimpleFont);
		}
	}

	public CustomCheckedText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets a custom typeface for the compound view
	 * @param hasSimpleFont Indicates which font style (regular or bold) will be used
	 */
	public void setTypeface(boolean hasSimpleFont) {
		if(this.getContext() != null){
			if(hasSimpleFont){
				// True picks the bold name and false the regular one; a null name skips the call
				// and keeps the existing typeface.
				if (this.boldFontName != null) {
					this.setTypeface(TypefaceCache.getTypeface(this.getContext().getAssets(),
							this.boldFontName));
				}
			}else{
				if (this.regularFontName != null) {
					this.setTypeface(TypefaceCache.getTypeface(this.getContext().getAssets(),
							this.regularFontName));
				}
			}
		}
	}
	
}
