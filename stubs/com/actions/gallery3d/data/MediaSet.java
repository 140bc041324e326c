package com.actions.gallery3d.data;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN (see DataManager): the media of one album (bucket), or of all albums. Its items are read
 * on first use and again on reload; the data version moves whenever a reload finds other items.
 * The set of all albums also has its albums as sub-sets.
 */
public class MediaSet extends MediaObject {
    private final DataManager manager;
    private final int typeBits;
    private final String bucketId;
    private final List<ContentListener> listeners = new CopyOnWriteArrayList<ContentListener>();
    private List<MediaItem> items;
    private String signature;
    private long dataVersion;

    MediaSet(DataManager manager, Path path, int typeBits, String bucketId) {
        super(path);
        this.manager = manager;
        this.typeBits = typeBits;
        this.bucketId = bucketId;
    }

    private synchronized List<MediaItem> items() {
        if (items == null) {
            reload();
        }
        return items;
    }

    public synchronized long reload() {
        List<MediaItem> fresh = manager.query(typeBits, bucketId);
        StringBuilder sig = new StringBuilder();
        for (MediaItem item : fresh) {
            sig.append(item.getPath()).append('@').append(item.dateTaken).append(';');
        }
        if (!sig.toString().equals(signature)) {
            signature = sig.toString();
            items = fresh;
            dataVersion++;
        }
        return dataVersion;
    }

    public synchronized long getDataVersion() {
        items();
        return dataVersion;
    }

    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        List<MediaItem> all = items();
        return new ArrayList<MediaItem>(all.subList(Math.min(start, all.size()), Math.min(start + count, all.size())));
    }

    public int getMediaItemCount() {
        return items().size();
    }

    /** The item's index, looked for at the hint first; -1 when it is gone. */
    public int getIndexOfItem(Path path, int hint) {
        List<MediaItem> all = items();
        if (hint >= 0 && hint < all.size() && all.get(hint).getPath().equals(path)) {
            return hint;
        }
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /** The albums of this set, in the order of their first item. */
    public List<MediaSet> getSubMediaSets() {
        Map<String, MediaSet> albums = new LinkedHashMap<String, MediaSet>();
        for (MediaItem item : items()) {
            if (!albums.containsKey(item.bucketId)) {
                albums.put(item.bucketId, manager.getMediaSet("/local/album/" + typeBits + "/" + item.bucketId));
            }
        }
        return new ArrayList<MediaSet>(albums.values());
    }

    /** The album's name, or "All" for the set of all albums. */
    public String getName() {
        List<MediaItem> all = items();
        return bucketId == null || all.isEmpty() ? "All" : all.get(0).bucketName;
    }

    public void addContentListener(ContentListener listener) {
        listeners.add(listener);
    }

    public void removeContentListener(ContentListener listener) {
        listeners.remove(listener);
    }

    void notifyContentDirty() {
        for (ContentListener listener : listeners) {
            listener.onContentDirty();
        }
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
