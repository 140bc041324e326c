package com.actions.gallery3d.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the gallery library's data layer (the library is a fork that no registry serves),
 * over the platform's media store. Paths name what it serves: "/local/all/BITS" for all albums of
 * the given types (1 images, 4 videos, 5 both), "/local/album/BITS/BUCKET" for one album, and
 * "/local/image/item/ID" or "/local/video/item/ID" for one item. While resumed, a change in the
 * media store tells the listeners of every set.
 */
public class DataManager {
    public static final int INCLUDE_IMAGE = 1;
    public static final int INCLUDE_VIDEO = 4;
    private static final String[] COLUMNS = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME };

    private final Context context;
    private final Map<String, MediaSet> sets = new HashMap<String, MediaSet>();
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            for (MediaSet set : setsNow()) {
                set.notifyContentDirty();
            }
        }
    };

    public DataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private synchronized List<MediaSet> setsNow() {
        return new ArrayList<MediaSet>(sets.values());
    }

    public String getTopSetPath(int typeBits) {
        return "/local/all/" + typeBits;
    }

    /** The set that the path names, or null when it names none. */
    public synchronized MediaSet getMediaSet(String path) {
        MediaSet set = sets.get(path);
        if (set == null) {
            String[] segments = Path.fromString(path).split();
            if (segments.length == 3 && segments[1].equals("all")) {
                set = new MediaSet(this, Path.fromString(path), Integer.parseInt(segments[2]), null);
            } else if (segments.length == 4 && segments[1].equals("album")) {
                set = new MediaSet(this, Path.fromString(path), Integer.parseInt(segments[2]), segments[3]);
            } else {
                return null;
            }
            sets.put(path, set);
        }
        return set;
    }

    /**
     * The path of a media store content URI, or of a file:// URI of a file that the media store
     * knows (of the given MIME type: "image/*", "video/*" or null for both); otherwise null.
     */
    public Path findPathByUri(Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme()) && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            String id = uri.getLastPathSegment();
            boolean video = uri.getPath().contains("/video/");
            return id != null && id.matches("\\d+")
                    ? Path.fromString((video ? "/local/video/item/" : "/local/image/item/") + id) : null;
        }
        if ("file".equals(uri.getScheme())) {
            for (int bits : new int[] { INCLUDE_IMAGE, INCLUDE_VIDEO }) {
                if (mimeType == null || mimeType.startsWith(bits == INCLUDE_IMAGE ? "image/" : "video/")) {
                    List<MediaItem> found = query(bits, MediaStore.MediaColumns.DATA + "=?", uri.getPath());
                    if (!found.isEmpty()) {
                        return found.get(0).getPath();
                    }
                }
            }
        }
        return null;
    }

    /** The item or set that the path names, or null when the media store no longer has it. */
    public MediaObject getMediaObject(Path path) {
        String[] segments = path.split();
        if (segments.length == 4 && segments[2].equals("item")) {
            int bits = segments[1].equals("video") ? INCLUDE_VIDEO : INCLUDE_IMAGE;
            List<MediaItem> found = query(bits, MediaStore.MediaColumns._ID + "=?", segments[3]);
            return found.isEmpty() ? null : found.get(0);
        }
        return getMediaSet(path.toString());
    }

    public void resume() {
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                observer);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                observer);
    }

    public void pause() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /** The items of the given types, of one album or (bucketId null) of all, newest first. */
    List<MediaItem> query(int typeBits, String bucketId) {
        return bucketId == null ? query(typeBits, null, null)
                : query(typeBits, MediaStore.MediaColumns.BUCKET_ID + "=?", bucketId);
    }

    private List<MediaItem> query(int typeBits, String selection, String argument) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (int bits : new int[] { INCLUDE_IMAGE, INCLUDE_VIDEO }) {
            if ((typeBits & bits) == 0) {
                continue;
            }
            boolean video = bits == INCLUDE_VIDEO;
            Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(table, COLUMNS, selection,
                    argument == null ? null : new String[] { argument },
                    MediaStore.MediaColumns.DATE_TAKEN + " DESC");
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    items.add(new MediaItem(video, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            video ? 0 : cursor.getInt(3), cursor.getLong(4), cursor.getString(5), cursor.getString(6)));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }
}
