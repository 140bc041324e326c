package com.actions.gallery3d.app;

import android.app.Activity;

/**
 * STAND-IN (see AbstractGalleryActivityInterface): the library locks the orientation while its
 * renderer animates; this stand-in has no animation to protect.
 */
public class OrientationManager {
    public OrientationManager(Activity activity) {
    }

    public void resume() {
    }

    public void pause() {
    }
}
