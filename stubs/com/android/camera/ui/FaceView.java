package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * STAND-IN for the camera app's FaceView, the overlay for detected faces. The live camera never
 * starts face detection, so it stays empty.
 */
public class FaceView extends View {
    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
