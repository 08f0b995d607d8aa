/*
 * Draws its drawable through an image matrix that fits the picture to the view, multiplies that by
 * zoom and centres the result. applyZoom recomputes the matrix whenever the drawable, the view
 * size or the zoom changes. It does nothing until the drawable and the view both have nonzero
 * sizes. Pinch gestures feed the scale detector, which multiplies zoom by each step's scale factor
 * through setZoom.
 */
package it.syreren.android.smypass.loaderManager;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageView for full-screen pictures: the picture is fitted to the view and zooms with a pinch,
 * between getMinZoom() and MAX_ZOOM times the fitted size.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private float zoom = MIN_ZOOM;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Steps multiply: from zoom 1, factors 1.5 and then 2 give 3, and a further 1.5
                // would give 4.5, which is clamped to 4.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    /**
     * Zooms around the centre of the view; the value is kept within the minimum and maximum zoom.
     */
    public void setZoom(float scale) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        applyZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Always consuming touches keeps the whole gesture flowing to the detector; the superclass
        // is not called, so no click handling happens.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    private void applyZoom() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || viewWidth == 0 || viewHeight == 0) return;

        // Example: a 2000×1000 picture in a 1000×1000 view gives fit 0.5. At zoom 2 the scale is
        // 1, and the translation is (1000−2000)/2 = −500 horizontally and 0 vertically, which
        // keeps the picture centred.
        float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        float scale = fit * zoom;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f, (viewHeight - drawable.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(matrix);
    }
}
