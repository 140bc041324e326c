package com.actions.gallery3d.data;

import android.net.Uri;

/** STAND-IN (see DataManager): anything with a Path: an item or a set. */
public abstract class MediaObject {
    protected final Path path;

    MediaObject(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public abstract Uri getContentUri();
}
