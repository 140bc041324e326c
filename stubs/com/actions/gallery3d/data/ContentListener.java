package com.actions.gallery3d.data;

/** STAND-IN (see DataManager): told when a media set's content may have changed. */
public interface ContentListener {
    void onContentDirty();
}
