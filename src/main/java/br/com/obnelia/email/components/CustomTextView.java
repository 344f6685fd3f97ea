package br.com.obnelia.email.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import br.com.obnelia.email.AppResources;

/**
 * Class to use a custom typeface in a Android text view
 */
public class CustomTextView extends EllipsizingTextView {
	
	/*
	 * Local attributes (mainly references for typefaces used in the view)
	 */
	private String regularFontName;
	private String boldFontName;

	/**
	 * Only the two-argument constructor applies the custom font; the other constructors leave the
	 * font names null.
	 */
	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!this.isInEditMode()){
			// Gets the custom font attributes
			TypedArray textViewAttributes = context.obtainStyledAttributes(attrs,
					AppResources.Styleable.CustomTextView);
			// Indices 3, 1 and 0 are positions in the CustomTextView styleable; the superclass
			// reads indices 4 and 2 from the same array.
			this.regularFontName = textViewAttributes.getString(3);
			this.boldFontName = textViewAttributes.getString(1);
			boolean hasSimpleFont = textViewAttributes.getBoolean(0, false);
			// Values are read before recycle; the TypedArray must not be accessed afterwards.
			textViewAttributes.recycle();
			
			// Sets the current typeface
			this.setTypeface(hasSimpleFont);
		}
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets a custom typeface for the compound view
	 * @param hasSimpleFont Indicates which font style (regular or bold) will be used
	 */
	public void setTypeface(boolean hasSimpleFont) {
		if(this.getContext() != null){
			if(hasSimpleFont){
				// True uses the bold name and false the regular one; a null name leaves the
				// typeface unchanged.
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
