/*
 * Stateless static helpers: resolving a URI to a file path with a MediaStore query, splitting and
 * formatting strings, reading the action bar size, clearing the fragment back stack and deleting
 * directory trees.
 */
package com.teltetix.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers shared by the viewers and the presenter: paths from URIs, file names, time strings and
 * small Activity chores.
 */
public class Utils {

    /**
     * Gives the file path behind a file:// URI, or the MediaStore DATA column of a content://
     * URI. Falls back to the URI's own path, so that the result is never null.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("content".equals(uri.getScheme())) {
            String[] projection = { MediaStore.MediaColumns.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider
                    // lacks DATA; it is caught below and the fallback is used.
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    if (path != null) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                Log.e("Utils", "getRealPathFromURI: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        String path = uri.getPath();
        return path != null ? path : uri.toString();
    }

    /** Text after the last '.' of the last path component, lower-cased; "" when there is none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = getLastPathComponent(path);
        // For "/x/y.tar.GZ" this gives "gz"; for "/x.d/file" the dot lies outside the last
        // component, so the result is "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getLastPathComponent(String path) {
        // With no '/', lastIndexOf is -1, so the whole string is returned; a trailing '/' gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Formats a duration in seconds with a format whose arguments are hours, minutes, minutes of
     * the hour, seconds and seconds of the minute, such as "%2$d:%5$02d" or "%1$d:%3$02d:%5$02d".
     * A negative duration (unknown) counts as 0.
     */
    public static String makeTimeString(String format, int seconds) {
        int secs = Math.max(seconds, 0);
        // For 3725 seconds the arguments are 1, 62, 2, 3725 and 5, so "%1$d:%3$02d:%5$02d" yields
        // "1:02:05".
        return String.format(Locale.US, format, secs / 3600, secs / 60, (secs / 60) % 60, secs, secs % 60);
    }

    /** The framework action bar of this app is never split. */
    public static boolean isActionBarSplitted() {
        return false;
    }

    /** Height of the split action bar at the bottom of the screen, in pixels. */
    public static int getBottomMargin(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        // When the theme does not define actionBarSize, the height is 0.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return android.util.TypedValue.complexToDimensionPixelSize(value.data,
                    context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static void popAllBackStackAndFinish(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively back to the first entry empties the whole back stack at once,
            // before the activity finishes.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        activity.finish();
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String convertInputStreamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters intact even when a read
            // splits them across buffers.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so the recursion
        // stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Only this delete decides the result; a directory still holding a child that could not be
        // removed is not deleted, so the result is false.
        return file.delete();
    }
}
