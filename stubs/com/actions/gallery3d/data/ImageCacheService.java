package com.actions.gallery3d.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN (see DataManager): encoded images cached on disk, in the app's cache folder, by media
 * path and image type.
 */
public class ImageCacheService {
    private final File folder;

    public ImageCacheService(Context context) {
        folder = new File(context.getCacheDir(), "imagecache");
        folder.mkdirs();
    }

    private File file(Path path, int type) {
        // Files are named by the path's hash code alone, so two paths with the same hash share one
        // file; the library's cache stores the key with the data and checks it on reading.
        return new File(folder, Integer.toHexString(path.toString().hashCode()) + "_" + type);
    }

    /** Reads the cached image into the buffer; false when there is none. */
    public boolean getImageData(Path path, int type, BytesBufferPool.BytesBuffer buffer) {
        File file = file(path, type);
        if (!file.isFile()) {
            return false;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                int length = (int) file.length();
                if (buffer.data.length < length) {
                    buffer.data = new byte[length];
                }
                int read = 0;
                while (read < length) {
                    int n = in.read(buffer.data, read, length - read);
                    if (n < 0) {
                        return false;
                    }
                    read += n;
                }
                buffer.offset = 0;
                buffer.length = length;
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public void putImageData(Path path, int type, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(file(path, type));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w("ImageCacheService", "cannot cache " + path + ": " + e);
        }
    }
}
