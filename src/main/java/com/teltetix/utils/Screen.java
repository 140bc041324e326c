/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window, which stops the display from
 * sleeping only while that window is visible.
 */
package com.teltetix.utils;

import android.app.Activity;
import android.view.WindowManager;

public class Screen {

    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
