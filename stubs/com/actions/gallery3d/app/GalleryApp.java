package com.actions.gallery3d.app;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.ImageCacheService;
import com.actions.gallery3d.util.ThreadPool;

/** STAND-IN (see AbstractGalleryActivityInterface): what the application gives the gallery. */
public interface GalleryApp {
    DataManager getDataManager();

    ImageCacheService getImageCacheService();

    ThreadPool getThreadPool();
}
