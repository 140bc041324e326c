package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN for the Dropbox SDK v1, which no registry serves, and for the Dropbox service behind it:
 * the account is one local folder, named by the system property {@value #FOLDER_PROPERTY} (by
 * default a "Dropbox" folder in external storage). Entries, thumbnails and files come from that
 * folder, for a linked session only.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    public static final String FOLDER_PROPERTY = "com.dropbox.client2.folder";

    public enum ThumbSize {
        ICON_64x64(64);

        final int size;

        ThumbSize(int size) {
            this.size = size;
        }
    }

    public enum ThumbFormat {
        JPEG
    }

    /** A file or folder of the account; path starts with "/". */
    public static class Entry {
        public String path;
        public String rev;
        public String mimeType;
        public boolean thumbExists;
        public boolean isDir;
        public long bytes;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    private File file(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("not signed in");
        }
        File root = new File(System.getProperty(FOLDER_PROPERTY,
                new File(Environment.getExternalStorageDirectory(), "Dropbox").getPath()));
        File file = new File(root, path);
        if (!file.exists()) {
            throw new DropboxException("no such entry: " + path);
        }
        return file;
    }

    private static Entry entry(String path, File file) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        entry.bytes = file.length();
        // The rev here is the file's modification time in hex, not a revision kept by the service.
        entry.rev = Long.toHexString(file.lastModified());
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName().replace(' ', '_')).toLowerCase(Locale.US);
        entry.mimeType = entry.isDir ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        entry.thumbExists = entry.mimeType != null && entry.mimeType.startsWith("image/");
        return entry;
    }

    /** The entry at path; with list, a folder's entries are in contents (fileLimit 0: all). */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = file(path);
        Entry entry = entry(path, file);
        File[] children = file.listFiles();
        if (list && children != null) {
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                if (fileLimit > 0 && entry.contents.size() == fileLimit) {
                    break;
                }
                entry.contents.add(entry((path.endsWith("/") ? path : path + "/") + child.getName(), child));
            }
        }
        return entry;
    }

    /**
     * format and listener are ignored: the thumbnail is always a JPEG scaled to fit the size, and
     * no progress is reported.
     */
    public void getThumbnail(String path, OutputStream out, ThumbSize size, ThumbFormat format,
            ProgressListener listener) throws DropboxException {
        Bitmap image = BitmapFactory.decodeFile(file(path).getPath());
        if (image == null) {
            throw new DropboxException("no thumbnail: " + path);
        }
        float scale = (float) size.size / Math.max(image.getWidth(), image.getHeight());
        Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        try {
            out.flush();
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * rev is ignored, so the current file is read, not the named revision as the SDK does.
     */
    public void getFile(String path, String rev, OutputStream out, ProgressListener listener)
            throws DropboxException {
        File file = file(path);
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null) {
                        listener.onProgress(done, file.length());
                    }
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }
}
