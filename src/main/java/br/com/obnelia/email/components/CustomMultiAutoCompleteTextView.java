package br.com.obnelia.email.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import br.com.obnelia.email.AppResources;

/**
 * Class to use a custom typeface in a Android Multi Auto Complete Text view
 */
public class CustomMultiAutoCompleteTextView extends MultiAutoCompleteTextView {
	
	/*
	 * Local attributes (mainly references for typefaces used in the view)
	 */
	private String regularFontName;
	private String boldFontName;

	/**
	 * Font attributes are read only in the two-argument constructor; with this or the
	 * three-argument constructor the names stay null and no custom typeface is set.
	 */
	public CustomMultiAutoCompleteTextView(Context context) {
		super(context);
	}

	public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!this.isInEditMode()){
			// Gets the custom font attributes
			TypedArray textViewAttributes = context.obtainStyledAttributes(attrs,
					AppResources.Styleable.CustomTextView);
			// Indices 3, 1 and 0 address the CustomTextView styleable array, so they must match
			// its attribute order.
			this.regularFontName = textViewAttributes.getString(3);
			this.boldFontName = textViewAttributes.getString(1);
			boolean hasSimpleFont = textViewAttributes.getBoolean(0, false);
			// Recycling happens only after every needed value has been read, as the TypedArray is
			// invalid afterwards.
			textViewAttributes.recycle();
			
			// Sets the current typeface
			this.setTypeface(hasSimpleFont);
		}
	}

	public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets a custom typeface for the compound view
	 * @param hasSimpleFont Indicates which font style (regular or bold) will be used
	 */
	public void setTypeface(boolean hasSimpleFont) {
		if(this.getContext() != null){
			if(hasSimpleFont){
				// True selects bold and false selects regular; when the selected name is null the
				// current typeface is kept.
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
