/*
 * Keeps local copies of Dropbox thumbnails and files in two folders under the app cache directory
 * and downloads whatever is missing. A caller asks getThumbnailFile or getFile: a cached copy is
 * returned at once, otherwise null comes back and, unless the same entry is already downloading, a
 * worker thread is started. The worker writes into the cache file, removes the entry from its
 * pending set and posts the outcome to the listener on the main thread; a Dropbox failure deletes
 * the partial file first. The two pending sets, each locked on itself, are what stop one entry
 * from being fetched twice at the same time.
 */
package com.teltetix.dropbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.utils.Log;
import com.teltetix.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.ThumbFormat;
import com.dropbox.client2.DropboxAPI.ThumbSize;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

/** DropboxCacheManager keep a pool of thumbnail and file download to prevent
 *  download the same file from dropbox again. */

public class DropboxCacheManager {
    private static final String TAG = "CacheManager";
    /**
     * Created on the first getInstance call and reused afterwards, so the pending sets below are
     * shared by every caller.
     */
    private static DropboxCacheManager sharedCacheManager;
    
    /**
     * Thumbnail callbacks; both are posted through a main-looper Handler, so they run on the UI
     * thread.
     */
    public interface ThumbnailLoaderListener {
        public void onThumbnailLoaded(Entry entry, File file);
        public void onThumbnailLoadingFailed(Entry entry, DropboxException e);
    }

    /**
     * Full-file callbacks; onProgress may fire many times before the loaded or failed callback,
     * all delivered on the main thread in the order they were posted.
     */
    public interface FileLoadingProgressListener {
        public void onProgress(long bytes, long total);
        public void onFileLoaded(Entry entry, File file);
        public void onFileLoadingFailed(Entry entry, DropboxException e);
    }

    /**
     * Entries whose thumbnail download is in flight, guarded by synchronizing on the set itself;
     * spotting a duplicate request depends on how Entry defines equals and hashCode.
     */
    private HashSet<Entry> thumbnailJobs = new HashSet<Entry>();
    /**
     * Entries whose full-file download is in flight, guarded by synchronizing on this set in the
     * same way as thumbnailJobs.
     */
    private HashSet<Entry> fileJobs = new HashSet<Entry>();
   
    public static DropboxCacheManager getInstance() {
        if(sharedCacheManager == null) {
            sharedCacheManager = new DropboxCacheManager();
        }
        return sharedCacheManager;
    }
    
    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private DropboxCacheManager() {
    }
    
    /**
     * Resolved on every lookup and created when absent, so the folder comes back after clearCache
     * has deleted it.
     */
    private File getThumbnailCacheDir(Context context) {
        File cacheDir = new File(context.getCacheDir(), "com.teltetix.dropbox.thumbnail");
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }
    
    private File getFileCacheDir(Context context) {
        File cacheDir = new File(context.getCacheDir(), "com.teltetix.dropbox.file");
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }
    
    /**
     * Deletes both cache folders with their contents; the next lookup recreates them empty, so
     * every entry is downloaded again. Downloads already running are not stopped by this call.
     */
    public void clearCache(Context context) {
        Utils.deleteRecursively(getThumbnailCacheDir(context));
        Utils.deleteRecursively(getFileCacheDir(context));
    }
    
    /**
     * Returns the cached thumbnail or null. Null covers three cases: a download for this entry is
     * already running, a new download has just been started, or the entry reports no thumbnail, in
     * which case the listener is never called. Only in the second case does the listener later
     * receive the file, so callers should treat null as not available yet.
     */
    public File getThumbnailFile(Context context, final DropboxAPI<AndroidAuthSession> api, final Entry dropboxEntry, final ThumbSize size, final ThumbnailLoaderListener listener) {
        synchronized(thumbnailJobs) {
            File thumbanilFile = null;
            if(thumbnailJobs.contains(dropboxEntry)) {
                // Already request for this entry, return immediately.
                return null;
            }
            // Cache name is revision plus file name; for example rev "a1b2" and name "cat.jpg"
            // give "a1b2_cat.jpg", so a new revision of the same file maps to a new name and an
            // older cached copy is not returned for it.
            thumbanilFile = new File(getThumbnailCacheDir(context), dropboxEntry.rev + "_" + dropboxEntry.fileName());
            // Existence of the file is the whole cache-hit test, which is why the failure handlers
            // delete partial downloads.
            if(!thumbanilFile.exists()) {
                if(dropboxEntry.thumbExists) {
                    // Called while still holding the thumbnailJobs lock, so the contains check
                    // above and the add inside happen as one step and two callers cannot both
                    // start this download.
                    spamThreadToDownloadThumbnail(api, dropboxEntry, size, listener, thumbanilFile);
                }
                return null;
            } else {
                Log.d(TAG, "Thumbnail exists:" + thumbanilFile.getPath());
                return thumbanilFile;
            }
        }
    }

    /**
     * Marks the entry pending, then downloads on a new thread. The file exists from the moment the
     * stream opens, so a concurrent lookup is kept from returning a half-written thumbnail only
     * because the pending check runs before the existence check.
     */
    private synchronized void spamThreadToDownloadThumbnail(
            final DropboxAPI<AndroidAuthSession> api, 
            final Entry dropboxEntry,
            final ThumbSize size, 
            final ThumbnailLoaderListener listener,
            final File thumbanilFile) {
        thumbnailJobs.add(dropboxEntry);
        new Thread(new Runnable() {
            // Bound to the main looper, so everything posted through it runs on the UI thread
            // whichever thread built it.
            private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
            
            @Override
            public void run() {
                Log.d(TAG, "start download thumbnail to " + thumbanilFile.getPath());
                try {
                    FileOutputStream stream = new FileOutputStream(thumbanilFile);
                    try {
                    // Blocks the worker thread until the JPEG thumbnail of the requested size has
                    // been written to the stream.
                    api.getThumbnail(
                            dropboxEntry.path, 
                            stream, 
                            size, 
                            ThumbFormat.JPEG, 
                            new ProgressListener() {
                                
                                @Override
                                public void onProgress(long bytes, long total) {
                                    
                                }
                            });
                    } finally {
                        // Closed before the listener hears of the file, and after a failure too.
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Removed before the success callback is posted, so a getThumbnailFile call
                    // made from inside the listener finds the finished file instead of returning
                    // null.
                    synchronized(thumbnailJobs) {
                        thumbnailJobs.remove(dropboxEntry);
                    }
                    mainLoopHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onThumbnailLoaded(dropboxEntry, thumbanilFile);
                        }
                        
                    });
                } catch (final FileNotFoundException e) {
                    // The cache file could not be opened, which the listener hears as a failure.
                    synchronized(thumbnailJobs) {
                        thumbnailJobs.remove(dropboxEntry);
                    }
                    e.printStackTrace();
                    mainLoopHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onThumbnailLoadingFailed(dropboxEntry, new DropboxException(e));
                        }
                        
                    });
                } catch (final DropboxException e) {
                    // Deletes the partial file; otherwise the next lookup would see it exist and
                    // hand it back as a complete cached thumbnail.
                    if(thumbanilFile.exists()) thumbanilFile.delete();
                    synchronized(thumbnailJobs) {
                        thumbnailJobs.remove(dropboxEntry);
                    }
                    mainLoopHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onThumbnailLoadingFailed(dropboxEntry, e);
                        }
                        
                    });
                }
            }
        }).start();
    }
    
    /**
     * Same contract as getThumbnailFile for the whole file: the cached copy, or null with a
     * download started when nothing is cached or pending. There is no thumbExists-style check
     * here, so any uncached entry triggers a download.
     */
    public File getFile(Context context, final DropboxAPI<AndroidAuthSession> api, final Entry dropboxEntry, final FileLoadingProgressListener listener) {
        synchronized(fileJobs) {
            File localFile = null;
            if(fileJobs.contains(dropboxEntry)) {
                // Already request for this entry, return immediately.
                return null;
            }
            // Same rev_fileName naming as thumbnails, but in a separate folder so a file and its
            // thumbnail never overwrite each other.
            localFile = new File(getFileCacheDir(context), dropboxEntry.rev + "_" + dropboxEntry.fileName());
            if(!localFile.exists()) {
                spamThreadToGetFile(api, dropboxEntry, listener, localFile);
                return null;
            } else {
                Log.d(TAG, "File exists:" + localFile.getPath());
                return localFile;
            }
        }
    }

    /**
     * Mirrors the thumbnail downloader, except that it requests the entry's exact revision and
     * relays progress to the listener.
     */
    private synchronized void spamThreadToGetFile(
            final DropboxAPI<AndroidAuthSession> api, 
            final Entry dropboxEntry,
            final FileLoadingProgressListener listener,
            final File localFile) {
        fileJobs.add(dropboxEntry);
        new Thread(new Runnable() {
            private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
            
            @Override
            public void run() {
                Log.d(TAG, "start download file to " + localFile.getPath());
                try {
                    FileOutputStream stream = new FileOutputStream(localFile);
                    try {
                    // Passing the revision fetches exactly the version whose rev is in the cache
                    // file name, so name and content stay consistent.
                    api.getFile(
                            dropboxEntry.path, 
                            dropboxEntry.rev,
                            stream, 
                            new ProgressListener() {
                                
                                // Each progress report is logged and posted to the main thread as
                                // its own message, so the listener can run behind the download.
                                @Override
                                public void onProgress(final long bytes, final long total) {
                                    Log.d(TAG, "progress:" + bytes + "/" + total);
                                    mainLoopHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            listener.onProgress(bytes, total);
                                        }
                                        
                                    });
                                }
                            });
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared before onFileLoaded is posted, as for thumbnails, so the listener
                    // can ask for the entry again and receive the cached file.
                    synchronized(fileJobs) {
                        fileJobs.remove(dropboxEntry);
                    }
                    mainLoopHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onFileLoaded(dropboxEntry, localFile);
                        }
                        
                    });
                } catch (final FileNotFoundException e) {
                    // As with thumbnails, a local file that cannot be opened is a failure.
                    synchronized(fileJobs) {
                        fileJobs.remove(dropboxEntry);
                    }
                    e.printStackTrace();
                    mainLoopHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onFileLoadingFailed(dropboxEntry, new DropboxException(e));
                        }
                        
                    });
                } catch (final DropboxException e) {
                    // Deletes the partial download so a later getFile does not take it for a
                    // complete cached file.
                    if(localFile.exists()) localFile.delete();
                    synchronized(fileJobs) {
                        fileJobs.remove(dropboxEntry);
                    }
                    mainLoopHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onFileLoadingFailed(dropboxEntry, e);
                        }
                        
                    });
                }
            }
        }).start();
    }

}
