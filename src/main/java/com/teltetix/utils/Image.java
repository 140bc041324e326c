/*
 * Saves a bitmap as a uniquely named JPEG in the shared Pictures folder and registers it with the
 * media scanner, and decodes an image from a content URI at a reduced sample size.
 */
package com.teltetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Bitmap helpers: saving an annotation into Pictures and reading a large photo at half size.
 */
public class Image {

    /**
     * Writes the bitmap as a JPEG into the public Pictures folder, under a name made from
     * image_file_name_format and the current time, with a counter when that name is taken.
     */
    public static File saveImageToUniqueJpegFileInPicturesFolder(Context context, Bitmap bitmap)
            throws FileNotFoundException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result is ignored; if the folder cannot be made, FileOutputStream throws
        // FileNotFoundException to the caller.
        folder.mkdirs();
        String name = String.format(context.getString(com.teltetix.R.string.image_file_name_format), new Date());
        File file = new File(folder, name + ".jpg");
        // If name.jpg exists, the loop tries name_1.jpg, then name_2.jpg and so on until it finds
        // a free name.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + ".jpg");
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // A close failure is only logged, so the file is still scanned and returned.
            try {
                out.close();
            } catch (IOException e) {
                Log.e("Image", "close: " + e);
            }
        }
        // Registers the new file with the media store so gallery apps can see it; the null
        // callback means no completion is awaited.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
                new String[] { "image/jpeg" }, null);
        return file;
    }

    /** Decodes the image with inSampleSize 2; null when it cannot be read. */
    public static Bitmap readBitmapInHalfSize(Uri uri, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 2 halves each dimension, so a 4000x3000 photo decodes to 2000x1500, a
        // quarter of the pixels.
        options.inSampleSize = 2;
        try {
            // A missing or unreadable URI throws FileNotFoundException, an IOException, which
            // leads to the null result.
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e("Image", "readBitmapInHalfSize: " + e);
            return null;
        }
    }
}
