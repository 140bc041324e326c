/*
 * Shows one slide view as its single child, scaled by the last factor given. Pinches count only
 * after enableMultiTouchScale and only when the listener accepts the factor. Auto-fix just resets
 * the scale to 1 on each new slide.
 */
package com.olivephone.office.powerpoint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.olivephone.office.powerpoint.MultiTouchScaleListener;

/**
 * STAND-IN (see com.olivephone.StandInOffice): shows the current slide. With auto-fix the slide
 * fills the view; a pinch or notifyScale zooms it.
 */
public class PersentationView extends FrameLayout {
    private boolean autoFixScreen;
    private float scale = 1f;
    private MultiTouchScaleListener scaleListener;
    private final ScaleGestureDetector scaleDetector;

    public PersentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = scale * detector.getScaleFactor();
                if (scaleListener != null && scaleListener.isValidateScaling(factor)) {
                    notifyScale(factor);
                    scaleListener.onMultiTouchScaling(factor);
                }
                return true;
            }
        });
    }

    public void enableAutoFixScreen() {
        autoFixScreen = true;
    }

    public void disableAutoFixScreen() {
        autoFixScreen = false;
    }

    public void enableMultiTouchScale(MultiTouchScaleListener listener) {
        scaleListener = listener;
    }

    public void notifyScale(float scale) {
        this.scale = scale;
        if (getChildCount() > 0) {
            getChildAt(0).setScaleX(scale);
            getChildAt(0).setScaleY(scale);
        }
    }

    public void setContentView(SlideView slide) {
        removeAllViews();
        if (slide != null) {
            addView(slide, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            notifyScale(autoFixScreen ? 1f : scale);
        }
    }

    public Context getGraphicsContext() {
        return getContext();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scaleListener != null && scaleDetector.onTouchEvent(event);
    }
}
