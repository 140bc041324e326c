/*
 * Reads the display configuration to tell a tablet from a phone, and derives the device's natural
 * orientation from its current orientation and rotation.
 */
package com.teltetix.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class Device {

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change on rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The orientation of the device at rotation 0: the current orientation, swapped when the
     * display is turned by 90 or 270 degrees.
     */
    public static int getDeviceNaturlOrientation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int orientation = context.getResources().getConfiguration().orientation;
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // A device held in landscape at ROTATION_90 gives landscape == turned, hence portrait; a
        // device in landscape at ROTATION_0 gives landscape.
        return landscape != turned ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
}
