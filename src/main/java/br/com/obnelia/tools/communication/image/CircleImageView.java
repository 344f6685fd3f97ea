package br.com.obnelia.tools.communication.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import br.com.obnelia.tools.communication.ResourceIds;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A circle image view which caches the rounded {@link Bitmap} it draws.
 */
public final class CircleImageView
        extends NetworkImageView {

    /**
     * The optional {@link android.graphics.Bitmap} image set by the user.
     */
    private Bitmap image;

    /**
     * Cache image because drawing a bitmap on a canvas each time on onDraw() is
     * expensive.
     */
    private Bitmap circleCache;

    /**
     * The size of the image border.
     */
    private int borderWidth;

    /**
     * Instantiates a new CircleImageView from XML resource file.
     * 
     * @param context the application {@link Context}.
     * @param attrs   the {@link AttributeSet} describing the xml layout data.
     */
    public CircleImageView(final Context context, final AttributeSet attrs) {
        // Instantiates the generic superclass.
        super(context, attrs);

        //
        // Let's now read the xml attributes.
        //
        readAttributes(context, attrs);
    }

    /**
     * Instantiates a new CircleImageView from code.
     * 
     * @param context the application {@link Context}.
     */
    public CircleImageView(final Context context) {
        // Instantiates the generic superclass.
        super(context);
    }

    /**
     * Gets the image bitmap set by the user.
     * 
     * @return the image bitmap set by the user or null if not set.
     */
    public Bitmap getImage() {
        return image;
    }

    /**
     * Sets a {@link Bitmap} as source for the drawing.
     * 
     * @param bitmap the bitmap as source for the drawing.
     */
    public void setImage(final Bitmap bitmap) {
        applyImage(bitmap);
    }

    /**
     * Assigns an {@link Bitmap} to this instance, storing it inside the
     * private {@link #image} property and dropping the cached circle.
     * 
     * @param bitmap the bitmap to assign to this view.
     */
    private void applyImage(final Bitmap bitmap) {
        //
        // Clean cache.
        //
        if (image != null) {
            // Only the reference is dropped; the old image bitmap is not recycled because it still
            // belongs to the caller.
            image = null;
        }
        if (circleCache != null) {
            // The cached circle is owned by this view, so it is recycled here; it no longer
            // matches the new image and would otherwise hold its own full view-sized ARGB buffer.
            circleCache.recycle();
            circleCache = null;
        }

        //
        // Store the new bitmap.
        //
        image = bitmap;

        //
        // So the onDraw will be triggered.
        //
        invalidate();
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        // A null bitmap clears image and circleCache and goes to the superclass, so nothing is
        // drawn by onDraw.
        if (bitmap != null) {
            // Apply the bitmap.
            applyImage(bitmap);
        } else {
            applyImage(null);
            super.setImageBitmap(null);
        }
    }

    @Override
    public void setImageResource(final int resId) {
        // A resource id of 0 clears the superclass drawable via setImageBitmap(null) and leaves
        // the cached circle in place.
        if (resId != 0) {
            // Call the super.
            super.setImageResource(resId);

            //
            // Now handle our image assignment business.
            //
            if (resId > 0) {
                final Drawable drawable = getResources().getDrawable(resId);
                // Only bitmap-backed drawables feed the circle; for any other drawable the
                // previous image stays.
                if (drawable instanceof BitmapDrawable) {
                    // Apply the image to our business.
                    setImage(((BitmapDrawable) drawable).getBitmap());
                }
            }
        } else {
            super.setImageBitmap(null);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing is drawn in edit mode.
        if (isInEditMode()) {
            return;
        }

        // Don't draw this if we don't have an image set.
        if (image != null) {
            // The circle is built once per image and reused on later draws; it is sized from the
            // view's size at that moment, so a later resize does not rebuild it.
            if (circleCache == null) {
                final Bitmap bitmap = image;
                final int width = getWidth();
                final int height = getHeight();
                // The radius is half the shorter side, e.g. a 200x120 view gives 60.
                final int radius = (width > height) ? (height / 2) : (width / 2);
                Bitmap circleBitmap = null;

                // Sanity check if we have a bitmap before doing anything
                if (bitmap != null && !bitmap.isRecycled()) {
                    // createBitmap throws when width or height is 0, which can happen if onDraw
                    // runs before the view is laid out.
                    circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    final Canvas bitmapCanvas = new Canvas(circleBitmap);
                    final Paint paint = new Paint();
                    final Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // The destination square is anchored at the top-left corner, not centred, so
                    // in a non-square view the circle and the image are offset from each other.
                    final Rect destination = new Rect(0, 0, radius * 2, radius * 2);

                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);

                    // Create the transparent background
                    bitmapCanvas.drawARGB(0, 0, 0, 0);
                    paint.setColor(getResources().getColor(ResourceIds.Layout2.circle_image_background));
                    // The circle is centred in the view and shrunk by the border, e.g. radius 60
                    // with border 4 paints a circle of radius 56, leaving a transparent ring.
                    bitmapCanvas.drawCircle(width / 2, height / 2, radius - borderWidth, paint);

                    // Draw the bitmap only where the circle was painted
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    // SRC_IN keeps the bitmap only where the circle was painted, so the background
                    // colour is replaced and every pixel outside the circle stays transparent.
                    bitmapCanvas.drawBitmap(bitmap, source, destination, paint);
                }

                // A null result (missing or recycled image) is stored too, so the build is retried
                // on the next draw.
                circleCache = circleBitmap;
            }

            // Draw the cached circle bitmap.
            if (circleCache != null) {
                // A null paint draws the cached bitmap unchanged at the view origin.
                canvas.drawBitmap(circleCache, 0.0f, 0.0f, null);
            }
        }
    }

    /**
     * Reads all the attributes of the view, defined in the xml layout file.
     * 
     * @param context the application {@link Context}.
     * @param attrs   the {@link AttributeSet} describing the xml layout data.
     */
    private void readAttributes(final Context context, final AttributeSet attrs) {
        // First let's get an instance from the TypedArray to store the
        // parameterized attributes defined in the view's XML element (tag).
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.NetworkCircleImageView);

        // Read border width and apply to instance var.
        borderWidth = styledAttributes.getInt(
                ResourceIds.Styleable.NetworkCircleImageView_circleBorder,
                0);

        // Remember to recycle the TypedArray for reusability, since there will be more instances
        // allocating this heavy structure from memory.
        styledAttributes.recycle();
    }


    /**
     * Creates a circle-shaped copy of the given bitmap sized to this view.
     *
     * @param bitmap      the source bitmap.
     * @param borderWidth the border width subtracted from the circle radius.
     * @return the circle bitmap or {@code null} if the source is missing or recycled.
     */
    private Bitmap createCircleBitmap(final Bitmap bitmap, final int borderWidth) {
        // This repeats the drawing done inline in onDraw; any change to the shape has to be made
        // in both places.
        final int width = getWidth();
        final int height = getHeight();
        final int radius = (width > height) ? (height / 2) : (width / 2);
        Bitmap circleBitmap = null;

        // Sanity check if we have a bitmap before doing anything
        if (bitmap != null && !bitmap.isRecycled()) {
            circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(circleBitmap);
            final Paint paint = new Paint();
            final Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final Rect destination = new Rect(0, 0, radius * 2, radius * 2);

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // Create the transparent background
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(getResources().getColor(ResourceIds.Layout2.circle_image_background));
            // The border is subtracted from the radius, so a border at least as large as the
            // radius gives a circle of zero or negative size.
            canvas.drawCircle(width / 2, height / 2, radius - borderWidth, paint);

            // Draw the bitmap only where the circle was painted
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, source, destination, paint);
        }

        return circleBitmap;
    }

}
