/*
 * fit computes the base scale and centring for the current image and view size and resets zoom.
 * zoom, offsetX and offsetY are the live state: pinches change them through zoomBy, drags change
 * them in onTouchEvent, clamp keeps them in bounds, and apply turns them into the image matrix.
 * zoomBy does not call apply itself; onTouchEvent applies the matrix and notifies the listener
 * after every event.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image in the centre, zooms with a pinch (up to 4x) and pans while
 * zoomed. It tells where the fitted image is drawn, so overlays can stay on it.
 */
public class TouchImageView extends AppCompatImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    /**
     * Limit on zoom, measured relative to the fitted scale.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix imageMatrix = new Matrix();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener listener;

    private float zoom = 1f;
    /**
     * Set only by fit: the scale that fits the intrinsic size into the view, the fitted size, and
     * the centring margins. The getters therefore report the fitted layout, not the current zoom.
     */
    private float fitScale, fitLeft, fitTop, matchWidth, matchHeight;
    /**
     * The current top-left corner of the drawn image, in view pixels.
     */
    private float offsetX, offsetY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    public boolean isZoomed() {
        // zoom never drops below 1, so 1 means not zoomed.
        return zoom > 1f;
    }

    public float getTopDisplacement() {
        return fitTop;
    }

    public float getLeftDisplacement() {
        return fitLeft;
    }

    public float getMatchViewWidth() {
        return matchWidth;
    }

    public float getMatchViewHeight() {
        return matchHeight;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Back to zoom 1 with the image fitted and centred. */
    private void fit() {
        Drawable drawable = getDrawable();
        // Waits until there is a drawable and a laid-out size; onSizeChanged calls this again once
        // the view is measured. Drawables with no intrinsic width (-1) are skipped.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0)
            return;
        // For a 400x800 image in a 1000x1000 view: min(2.5, 1.25) = 1.25, so the image is drawn at
        // 500x1000 with fitLeft 250 and fitTop 0.
        fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matchWidth = drawable.getIntrinsicWidth() * fitScale;
        matchHeight = drawable.getIntrinsicHeight() * fitScale;
        offsetX = fitLeft = (getWidth() - matchWidth) / 2;
        offsetY = fitTop = (getHeight() - matchHeight) / 2;
        zoom = 1f;
        apply();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // For example, zoom 3.5 with factor 1.5 gives 5.25, which is capped at 4.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        // Keeps the point under the fingers still by scaling its distance to the image edge by
        // newZoom/zoom; with focus 500, offset 250 and zoom going from 1 to 2, the offset becomes
        // 500 - 250 * 2 = 0.
        offsetX = focusX - (focusX - offsetX) * newZoom / zoom;
        offsetY = focusY - (focusY - offsetY) * newZoom / zoom;
        zoom = newZoom;
        clamp();
    }

    /** Keeps a zoomed image over the view, or centred where it is smaller. */
    private void clamp() {
        float width = matchWidth * zoom, height = matchHeight * zoom;
        // A 2000-pixel-wide image in a 1000-pixel view keeps offsetX between -1000 and 0, so no
        // gap opens at either edge.
        offsetX = width <= getWidth() ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(0, offsetX));
        offsetY = height <= getHeight() ? (getHeight() - height) / 2 : Math.max(getHeight() - height, Math.min(0, offsetY));
    }

    private void apply() {
        // Scaling before translating keeps the offsets in view pixels.
        imageMatrix.setScale(fitScale * zoom, fitScale * zoom);
        imageMatrix.postTranslate(offsetX, offsetY);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, and the drag below is skipped while a pinch is in
        // progress.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isZoomed() && !scaleDetector.isInProgress()) {
                    offsetX += event.getX() - last.x;
                    offsetY += event.getY() - last.y;
                    clamp();
                }
                // last is updated even when the image isn't zoomed, so a drag that goes on after
                // zooming in doesn't jump.
                last.set(event.getX(), event.getY());
                break;
        }
        // Runs for every event, including down and up, and returning true keeps this view
        // receiving the rest of the gesture.
        apply();
        if (listener != null)
            listener.onMove();
        return true;
    }
}
