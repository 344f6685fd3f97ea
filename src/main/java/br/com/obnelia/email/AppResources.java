package br.com.obnelia.email;

import br.com.obnelia.bolmail.R;

/**
 * Attribute arrays of the app's own views, in the order their readers index them.
 */
public final class AppResources {
    public static final class Styleable {
        /**
         * Read by EllipsizingTextView and the Custom* text widgets: 0 hasSimpleFont, 1 boldFontName,
         * 2 truncateAt, 3 regularFontName, 4 maxLines. obtainStyledAttributes needs the ids in
         * ascending order, which their declaration order and public.xml give them.
         */
        public static final int[] CustomTextView = {R.attr.hasSimpleFont, R.attr.boldFontName,
                R.attr.truncateAt, R.attr.regularFontName, R.attr.maxLines};
    }
}
