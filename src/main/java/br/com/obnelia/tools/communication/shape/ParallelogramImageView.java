package br.com.obnelia.tools.communication.shape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import br.com.obnelia.tools.communication.ResourceIds;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Implementation of an image view, similar to {@link android.widget.ImageView},
 * but the drawing is performed in a parallelogram instead of the default
 * rectangle.
 */
@SuppressLint("RtlHardcoded")
public final class ParallelogramImageView
        extends NetworkImageView {

    /**
     * Index of left side of the view.
     */
    public static final int LEFT_SIDE = 0;

    /**
     * Index of right side of the view.
     */
    public static final int RIGHT_SIDE = 1;

    /**
     * {@link Paint.Style#FILL} paint.
     */
    private Paint paint;

    /**
     * Path used to clip the view's canvas.
     */
    private Path clipPath;

    /**
     * Defines how the view will be inclined.
     */
    private InclinationSide inclinationSide;

    /**
     * Defines how much the view will be "sheared".
     */
    private float inclinationOffset;

    /**
     * Porter-Duff DST_IN mode.
     */
    private static final Xfermode DST_IN_MODE = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * Instantiates a new ParallelogramImageView from code.
     * 
     * @param context the application {@link Context}.
     */
    public ParallelogramImageView(final Context context) {
        // Both the paint and the path must exist before onDraw runs, so every constructor calls
        // initialize first.
        super(context);
        initialize();
    }

    /**
     * Instantiates a new ParallelogramImageView from XML resource file.
     * 
     * @param context the application {@link Context}.
     * @param attrs   the {@link AttributeSet} describing the xml layout data.
     */
    public ParallelogramImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
        // Attributes are read only after initialize, so the fields it creates are always in place.
        readAttributes(context, attrs);
    }

    /**
     * Instantiates a new ParallelogramImageView from XML resource file.
     * 
     * @param context  the application {@link Context}.
     * @param attrs    the {@link AttributeSet} describing the xml layout data.
     * @param defStyle the default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme).
     */
    public ParallelogramImageView(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
        readAttributes(context, attrs);
    }

    /**
     * Initializes member variables.
     */
    private void initialize() {
        clipPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
        final TypedArray styledAttributes = context
                .obtainStyledAttributes(attrs, ResourceIds.Styleable.ParallelogramImageView);

        // Read inclination offset and apply to instance var.
        inclinationOffset = (int) styledAttributes.getDimension(
                ResourceIds.Styleable.ParallelogramImageView_parallelogram_inclinationOffset, 0);

        // And read the inclination side.
        final int propInclinationSide = styledAttributes.getInteger(
                ResourceIds.Styleable.ParallelogramImageView_parallelogram_inclinationSide,
                RIGHT_SIDE);
        // Parse the value to its respective enum wrapper.
        inclinationSide = InclinationSide.fromIndex(propInclinationSide);

        // Remember to recycle the TypedArray for reusability, since there will be more instances
        // allocating this heavy structure from memory.
        styledAttributes.recycle();
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        // Don't draw this if we don't have an image set.
        if (getDrawable() != null) {
            // Clear the canvas.
            canvas.drawColor(Color.TRANSPARENT);

            // Draw into an offscreen layer so the mask only affects this view.
            final int layerId = canvas.saveLayer(0.0f, 0.0f, getWidth(), getHeight(), null,
                    Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            // Let the super class do its job.
            super.onDraw(canvas);
            // It becomes painted with a mask (from the following drawing...).

            // Reset so we draw the shape to be used as mask.
            clipPath.reset();

            // Draw the view accordingly to the inclination side.
            if (inclinationSide == InclinationSide.LEFT) {
                // LEFT shape: the top edge stops short of the right side by the offset and the
                // bottom edge starts at the offset, e.g. width 100 and offset 20 gives top (0..80)
                // and bottom (20..100).
                clipPath.moveTo(0, 0);
                clipPath.lineTo(getWidth() - inclinationOffset, 0);
                clipPath.lineTo(getWidth(), getHeight());
                clipPath.lineTo(inclinationOffset, getHeight());
            } else {
                // RIGHT shape is the mirror image: the top runs from offset to width and the
                // bottom from 0 to width minus offset.
                clipPath.moveTo(inclinationOffset, 0);
                clipPath.lineTo(getWidth(), 0);
                clipPath.lineTo(getWidth() - inclinationOffset, getHeight());
                clipPath.lineTo(0, getHeight());
            }
            clipPath.close();

            // Apply the mask.
            paint.setXfermode(DST_IN_MODE);
            // DST_IN keeps what super.onDraw drew only inside the path; the mask has to be drawn
            // after the image to cut it.
            canvas.drawPath(clipPath, paint);
            // Clear the paint to be reused later.
            paint.setXfermode(null);

            // Restore the saved layer.
            canvas.restoreToCount(layerId);
        }
    }

    /**
     * Updates the clip path of this view.
     */
    private void updateClipPath() {
        // Prepare to initiate new clipping.
        clipPath.reset();

        // Draw the view accordingly to the inclination side.
        if (inclinationSide == InclinationSide.LEFT) {
            // Builds the same path as onDraw, which rebuilds it inline; the two must be kept in
            // step.
            clipPath.moveTo(0, 0);
            clipPath.lineTo(getWidth() - inclinationOffset, 0);
            clipPath.lineTo(getWidth(), getHeight());
            clipPath.lineTo(inclinationOffset, getHeight());
        } else {
            clipPath.moveTo(inclinationOffset, 0);
            clipPath.lineTo(getWidth(), 0);
            clipPath.lineTo(getWidth() - inclinationOffset, getHeight());
            clipPath.lineTo(0, getHeight());
        }
        clipPath.close();
    }

    /**
     * Gets the bitmap of the current drawable.
     *
     * @return the bitmap or {@code null} if no bitmap drawable is set.
     */
    @Nullable
    private Bitmap getSourceBitmap() {
        final Drawable drawable = getDrawable();
        // Only a BitmapDrawable carries a bitmap; any other drawable yields null.
        return (drawable instanceof BitmapDrawable) ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Defines which side the image will be inclined.
     */
    public enum InclinationSide {
        LEFT, RIGHT;

        /**
         * Gets the {@link InclinationSide} from its zero-based index.
         * 
         * @param index the zero-based index.
         * @return the {@link InclinationSide} or {@code null} if an invalid
         *         index is given.
         */
        @Nullable
        public static InclinationSide fromIndex(final int index) {
            // Any index other than 0 or 1 returns null.
            InclinationSide result = null;
            switch (index) {
                case ParallelogramImageView.LEFT_SIDE:
                    result = LEFT;
                    break;
                case ParallelogramImageView.RIGHT_SIDE:
                    result = RIGHT;
                    break;
                default:
                    break;
            }

            return result;
        }
    }

}
