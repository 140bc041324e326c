package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

/**
 * STAND-IN for the image-zoom library's ImageViewTouch: the served artifacts lack the
 * setFitToScreen and five-argument setImageBitmap that this app calls. It shows a bitmap turned by
 * its rotation and centred in the view (scaled down to fit, or up too with fit-to-screen), and lets
 * the user zoom by pinch or double tap, up to the maximum zoom, and pan while zoomed. The display
 * matrix is the user's zoom and pan, which a caller may keep and give back with the next bitmap.
 */
public class ImageViewTouch extends ImageView {
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private float maxZoom = 3f;
    private int rotation;
    private boolean fitToScreen;
    private boolean doubleTapEnabled = true;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapEnabled) {
                    return false;
                }
                if (getScale() > 1.01f) {
                    suppMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(Math.min(2f, maxZoom), e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() <= 1f) {
                    return false;
                }
                suppMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, true, null, -1, 0);
    }

    /**
     * Shows the bitmap; reset drops the current zoom and pan, matrix (when not null) becomes the
     * display matrix, maxZoom bounds the zoom (not changed when not positive), and rotation turns
     * the image clockwise by that many degrees.
     */
    public void setImageBitmap(Bitmap bitmap, boolean reset, Matrix matrix, float maxZoom, int rotation) {
        this.rotation = rotation;
        if (maxZoom > 0) {
            this.maxZoom = maxZoom;
        }
        if (reset) {
            suppMatrix.reset();
        }
        if (matrix != null) {
            suppMatrix.set(matrix);
        }
        super.setImageDrawable(bitmap == null ? null : new FastBitmapDrawable(bitmap));
        updateBaseMatrix();
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
        updateBaseMatrix();
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    public Matrix getDisplayMatrix() {
        return new Matrix(suppMatrix);
    }

    /** Removes the image and the zoom. */
    public void clear() {
        suppMatrix.reset();
        super.setImageDrawable(null);
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    private void zoomBy(float factor, float x, float y) {
        float scale = getScale();
        float target = Math.max(1f, Math.min(maxZoom, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, x, y);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            baseMatrix.postRotate(rotation, image.centerX(), image.centerY());
            RectF turned = new RectF();
            baseMatrix.mapRect(turned, image);
            float scale = Math.min(getWidth() / turned.width(), getHeight() / turned.height());
            if (!fitToScreen) {
                scale = Math.min(scale, 1f);
            }
            baseMatrix.postTranslate(-turned.left, -turned.top);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - turned.width() * scale) / 2,
                    (getHeight() - turned.height() * scale) / 2);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix display = new Matrix(baseMatrix);
        display.postConcat(suppMatrix);
        setImageMatrix(display);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Only the down and what a zoom uses are consumed, so a pager above gets a plain drag.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN || scaleDetector.isInProgress()
                || getScale() > 1f || event.getPointerCount() > 1;
    }
}
