package com.actions.gallery3d.ui;

/** STAND-IN for the gallery library's render root: a lock taken while its pages change. */
public interface GLRoot {
    void lockRenderThread();

    void unlockRenderThread();
}
