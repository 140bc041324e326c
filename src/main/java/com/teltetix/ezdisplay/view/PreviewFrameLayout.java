/*
 * onMeasure shrinks whichever side is too long for aspectRatio and passes both sizes as EXACTLY
 * specs to FrameLayout, so the children are laid out in the fitted box.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the camera preview at the preview's aspect ratio (width / height), as large as fits in
 * the space it is given.
 */
public class PreviewFrameLayout extends FrameLayout {
    private double aspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        // Non-positive ratios are ignored, and a new layout pass is requested only when the ratio
        // actually changes.
        if (ratio > 0 && ratio != aspectRatio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // If either size is 0, for example from an unspecified spec, the specs pass through
        // unchanged.
        if (width > 0 && height > 0) {
            // Example with ratio 4/3: 1000x600 gives 1000 > 800, so the width becomes 800; 600x600
            // gives 600 < 800, so the height becomes 450. Adding .5 rounds to the nearest pixel.
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio + .5);
            } else {
                height = (int) (width / aspectRatio + .5);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
