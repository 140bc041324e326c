package com.actions.gallery3d.data;

/**
 * STAND-IN (see DataManager): the library pools decoded bitmaps for reuse; this stand-in decodes
 * afresh each time, so its pools hold nothing to clear.
 */
public class BitmapPool {
    public void clear() {
    }
}
