/*
 * Shows an image through an image matrix made of two parts: a base matrix that fits the drawable
 * centred in the view, and a zoom matrix that collects pinch scaling and one-finger drags.
 * fitImage rebuilds the base whenever the drawable or the view size changes, and it resets the
 * zoom. The scale listener and onTouchEvent post their changes to the zoom matrix. applyMatrix
 * then joins both matrices, pulls the image back into bounds, stores that correction in the zoom
 * matrix and sets the result. scale holds the total zoom and stays between 1 and MAX_SCALE.
 */
package com.cyvazo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image in the centre, zooms it up to MAX_SCALE with two fingers and
 * pans the zoomed image with one, never past its edges.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private Matrix baseMatrix;
    private Matrix zoomMatrix;
    private float scale = 1f;
    private float lastX;
    private float lastY;
    /**
     * Set when a finger goes down or up, so the next MOVE only records a position. getX reads
     * pointer index 0, which may then be a different finger, and panning on that jump would throw
     * the image across the view.
     */
    private boolean pointerChanged;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The result is clamped to [1, MAX_SCALE], and only the ratio is posted. For
                // example, at scale 3.5 a gesture factor of 1.5 gives 5.25, which is clamped to 4,
                // so the zoom matrix is scaled by 4 / 3.5 ≈ 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                // Scaling about the focus point keeps the spot between the fingers still on
                // screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // The view still has zero size here, so this call returns early; the first real fit comes
        // from onSizeChanged.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                pointerChanged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                pointerChanged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with exactly one finger and no pinch running, by the distance moved
                // since the last event.
                if (!pointerChanged && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                pointerChanged = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Claims every event, including DOWN; otherwise the view would not be sent the MOVE events
        // that follow.
        return true;
    }

    /**
     * Scales the image to fit the view, centred, and drops any zoom. Fields are null while the
     * ImageView constructor sets android:src.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Drawables without an intrinsic size report -1 or 0, which would make the fit negative or
        // infinite.
        if (baseMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // Takes the smaller ratio so the whole image fits. For example, a 1000×500 view and a
        // 2000×2000 image give min(0.5, 0.25) = 0.25, so the image is drawn at 500×500 and shifted
        // by (250, 0).
        float fit = Math.min(getWidth() / dw, getHeight() / dh);
        baseMatrix.setScale(fit, fit);
        baseMatrix.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
        zoomMatrix.reset();
        scale = 1f;
        applyMatrix();
    }

    /**
     * Shows the image with the zoom applied, first moving it back so that it covers the view or,
     * when smaller than the view, sits in its centre.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        // Works on a copy, so baseMatrix stays the pure fit and the zoom can be reset on its own.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = edgeCorrection(rect.left, rect.right, getWidth());
        float dy = edgeCorrection(rect.top, rect.bottom, getHeight());
        // The correction goes into the zoom matrix as well as into the copy, so the next gesture
        // starts from the corrected place and not from beyond the edge.
        zoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift along one axis. When the image is no larger than the view, it is centred:
     * in a 1000-wide view, a span of -100..800 shifts by 150 to 50..950. When it is larger, a gap
     * at either edge is closed: a span of 20..1500 shifts by -20, and -600..900 shifts by 100.
     */
    private static float edgeCorrection(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2f - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
