package com.dropbox.client2;

/** STAND-IN (see com.dropbox.client2.DropboxAPI): hears how far a download is. */
public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
