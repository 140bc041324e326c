/*
 * Keeps media rows in one static list shared by every provider instance. install empties the list
 * and registers the provider under the media authority. The add methods append rows and return
 * content URIs. query filters the rows by kind (image or video), by an optional id and by one
 * "column=?" selection. Call install before adding, since it empties the list.
 */
package com.teltetix.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test double of the platform's media provider, which Robolectric lacks: it serves the image and
 * video rows that a test adds, with the columns that the app and the gallery stand-in read.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Each row holds its values in the order of COLUMNS.
     */
    private static final List<Object[]> rows = new ArrayList<>();
    private static final String[] COLUMNS = { "_id", "_data", "_display_name", "mime_type", "orientation",
            "datetaken", "bucket_id", "bucket_display_name", "_size", "width", "height", "media_type" };

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds an image file and gives its content URI. */
    public static Uri addImage(File file) {
        return add(file, "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
    }

    public static Uri addVideo(File file) {
        return add(file, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 3);
    }

    private static Uri add(File file, String mime, Uri base, int type) {
        // Ids run 1, 2, 3 in insertion order across images and videos together, which lets name()
        // find a row at index id - 1.
        long id = rows.size() + 1;
        String bucket = file.getParentFile().getAbsolutePath();
        // Orientation, width and height are 0; the bucket is the parent folder, identified by the
        // hash of its lowercased path and named by its last segment.
        rows.add(new Object[] { id, file.getAbsolutePath(), file.getName(), mime, 0, file.lastModified(),
                bucket.toLowerCase().hashCode(), file.getParentFile().getName(), file.length(), 0, 0, type });
        return ContentUris.withAppendedId(base, id);
    }

    /** The display name of the media at the content URI. */
    public static String name(Uri uri) {
        return (String) rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1)[2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean video = uri.getPath().contains("/video/");
        // A URI ending in digits, such as .../video/media/2, selects that id only; any other last
        // segment lists every row of its kind.
        String id = uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : null;
        // Selections are "column=?", as the app and the gallery stand-in write them.
        int where = selection == null ? -1 : java.util.Arrays.asList(COLUMNS).indexOf(selection.replace("=?", ""));
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (Object[] row : rows) {
            // A row is skipped when its media_type test (3 means video) disagrees with the URI,
            // when the id differs, or when the selected column's value as a string differs from
            // args[0]; for example, "bucket_id=?" compares column 6.
            if (((Integer) row[11] == 3) != video || (id != null && !id.equals(String.valueOf(row[0])))
                    || (where >= 0 && !String.valueOf(row[where]).equals(args[0]))) {
                continue;
            }
            Object[] out = new Object[cursor.getColumnCount()];
            // Projected columns missing from COLUMNS come back as null, and rows come back in
            // insertion order.
            for (int i = 0; i < out.length; i++) {
                int c = java.util.Arrays.asList(COLUMNS).indexOf(cursor.getColumnName(i));
                out[i] = c >= 0 ? row[c] : null;
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
