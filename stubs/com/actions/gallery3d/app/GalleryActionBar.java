package com.actions.gallery3d.app;

/** STAND-IN (see AbstractGalleryActivityInterface): the pages keep no action bar items of their own. */
public class GalleryActionBar {
    public GalleryActionBar(AbstractGalleryActivityInterface activity) {
    }

    public void onConfigurationChanged() {
    }
}
