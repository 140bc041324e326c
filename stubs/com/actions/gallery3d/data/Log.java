package com.actions.gallery3d.data;

/** STAND-IN (see DataManager): the gallery library's log. */
public class Log {
    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
