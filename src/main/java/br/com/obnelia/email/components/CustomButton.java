package br.com.obnelia.email.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import br.com.obnelia.email.AppResources;

/**
 * Class to use a custom typeface in a Android button view
 */
public class CustomButton extends Button {
	
	/*
	 * Local attributes (mainly references for typefaces used in the view)
	 */
	private String regularFontName;
	private String boldFontName;

	/**
	 * Only the two-argument constructor reads the font attributes; views built with this or the
	 * three-argument constructor keep both font names null, so setTypeface(boolean) leaves the
	 * platform typeface unchanged.
	 */
	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!this.isInEditMode()){
			// Gets the custom font attributes
			TypedArray textViewAttributes = context.obtainStyledAttributes(attrs,
					AppResources.Styleable.CustomTextView);
			// Indices 3, 1 and 0 are positions in the CustomTextView styleable array and must
			// follow its declared attribute order.
			this.regularFontName = textViewAttributes.getString(3);
			this.boldFontName = textViewAttributes.getString(1);
			boolean hasSimpleFont = textViewAttributes.getBoolean(0, false);
			// The attribute values are copied out before recycle, because the TypedArray must not
			// be read after it is recycled.
			textViewAttributes.recycle();
			
			// Sets the current typeface
			this.setTypeface(hasSimpleFont);
		}
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets a custom typeface for the compound view
	 * @param hasSimpleFont Indicates which font style (regular or bold) will be used
	 */
	public void setTypeface(boolean hasSimpleFont) {
		if(this.getContext() != null){
			if(hasSimpleFont){
				// A true flag selects the bold font name; a missing name for the chosen style
				// leaves the current typeface unchanged.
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
