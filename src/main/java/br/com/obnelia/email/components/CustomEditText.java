package br.com.obnelia.email.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import br.com.obnelia.email.AppResources;

/**
 * Class to use a custom typeface in a Android edit text view
 */
public class CustomEditText extends EditText {
	
	/*
	 * Local attributes (mainly references for typefaces used in the view)
	 */
	private String regularFontName;
	private String boldFontName;

	/**
	 * Only the two-argument constructor reads font attributes; views from the other constructors
	 * keep null font names, and setTypeface(boolean) then does nothing.
	 */
	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!this.isInEditMode()){
			// Gets the custom font attributes
			TypedArray textViewAttributes = context.obtainStyledAttributes(attrs,
					AppResources.Styleable.CustomTextView);
			// Indices 3, 1 and 0 are positions in the CustomTextView styleable and break if its
			// attribute order changes.
			this.regularFontName = textViewAttributes.getString(3);
			this.boldFontName = textViewAttributes.getString(1);
			boolean hasSimpleFont = textViewAttributes.getBoolean(0, false);
			// All values are copied before recycle, after which the TypedArray must not be read.
			textViewAttributes.recycle();
			
			// Sets the current typeface
			this.setTypeface(hasSimpleFont);
		}
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets a custom typeface for the compound view
	 * @param hasSimpleFont Indicates which font style (regular or bold) will be used
	 */
	public void setTypeface(boolean hasSimpleFont) {
		if(this.getContext() != null){
			if(hasSimpleFont){
				// The true flag maps to the bold font; a null name for the chosen style leaves the
				// typeface as it was.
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
