package com.actions.gallery3d.app;

import android.app.Application;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.ImageCacheService;
import com.actions.gallery3d.util.ThreadPool;

/** STAND-IN (see AbstractGalleryActivityInterface): the application, which holds the gallery's services. */
public class GalleryAppImpl extends Application implements GalleryApp {
    private DataManager dataManager;
    private ImageCacheService imageCacheService;
    private ThreadPool threadPool;

    @Override
    public synchronized DataManager getDataManager() {
        if (dataManager == null) {
            dataManager = new DataManager(this);
        }
        return dataManager;
    }

    @Override
    public synchronized ImageCacheService getImageCacheService() {
        if (imageCacheService == null) {
            imageCacheService = new ImageCacheService(this);
        }
        return imageCacheService;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }
}
