package com.actions.gallery3d.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.actions.gallery3d.util.ThreadPool;

/** STAND-IN (see DataManager): decodes an encoded image unless the job is cancelled. */
public class DecodeUtils {
    public static Bitmap decode(ThreadPool.JobContext jc, byte[] data, int offset, int length,
            BitmapFactory.Options options, BitmapPool pool) {
        // The pool argument is ignored: no bitmap from it is decoded into.
        return jc.isCancelled() ? null : BitmapFactory.decodeByteArray(data, offset, length, options);
    }
}
