package com.actions.gallery3d.app;

import android.content.Context;
import android.os.Looper;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.actions.gallery3d.ui.GLRoot;
import com.actions.gallery3d.util.LightCycleHelper;
import com.actions.gallery3d.util.ThreadPool;

/**
 * STAND-IN for the gallery library's host (the library is a fork that no registry serves): what
 * its pages ask of the screen that shows them, and where a chosen picture goes.
 */
public interface AbstractGalleryActivityInterface {
    StateManager getStateManager();

    Looper getMainLooper();

    Context getAndroidContext();

    TransitionStore getTransitionStore();

    GLRoot getGLRoot();

    GalleryActionBar getGalleryActionBar();

    DataManager getDataManager();

    ThreadPool getThreadPool();

    OrientationManager getOrientationManager();

    LightCycleHelper.PanoramaViewHelper getPanoramaViewHelper();

    void onGetContent(MediaItem item, MediaSet set, int index);
}
