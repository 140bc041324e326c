package com.actions.gallery3d.util;

import android.app.Activity;

/** STAND-IN for the gallery library's panorama support, which this app does not have. */
public class LightCycleHelper {
    public static class PanoramaViewHelper {
        public PanoramaViewHelper(Activity activity) {
        }

        public void onCreate() {
        }

        public void onStart() {
        }

        public void onStop() {
        }
    }
}
