package com.actions.gallery3d.data;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.actions.gallery3d.common.BitmapUtils;
import com.actions.gallery3d.util.ThreadPool;

/**
 * STAND-IN (see DataManager): one image or video of the media store. requestImage decodes it at
 * thumbnail size (1), micro-thumbnail size (2) or full size (3).
 */
public class MediaItem extends MediaObject {
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;
    public static final int TYPE_FULL = 3;
    private static final BitmapPool microThumbPool = new BitmapPool();
    private static final BitmapPool thumbPool = new BitmapPool();
    private static final BytesBufferPool bytesBufferPool = new BytesBufferPool();

    final long id;
    final String filePath;
    private final String name;
    private final int rotation;
    final long dateTaken;
    final String bucketId;
    final String bucketName;
    private final boolean video;

    MediaItem(boolean video, long id, String filePath, String name, int rotation, long dateTaken, String bucketId,
            String bucketName) {
        super(Path.fromString((video ? "/local/video/item/" : "/local/image/item/") + id));
        this.video = video;
        this.id = id;
        this.filePath = filePath;
        this.name = name;
        this.rotation = rotation;
        this.dateTaken = dateTaken;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }

    public static BitmapPool getMicroThumbPool() {
        return microThumbPool;
    }

    public static BitmapPool getThumbPool() {
        return thumbPool;
    }

    public static BytesBufferPool getBytesBufferPool() {
        return bytesBufferPool;
    }

    public String getName() {
        return name;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public Uri getContentUri() {
        return ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * The library's local images look in the image cache service first and store what they decode;
     * this job decodes from the file on every call and leaves the cache alone.
     */
    public ThreadPool.Job<Bitmap> requestImage(final int type) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                if (jc.isCancelled()) {
                    return null;
                }
                if (video) {
                    return BitmapUtils.createVideoThumbnail(filePath);
                }
                int target = type == TYPE_THUMBNAIL ? 640 : type == TYPE_MICROTHUMBNAIL ? 200 : 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                if (target > 0) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    options.inJustDecodeBounds = false;
                    while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= target) {
                        options.inSampleSize *= 2;
                    }
                }
                return jc.isCancelled() ? null : BitmapFactory.decodeFile(filePath, options);
            }
        };
    }
}
