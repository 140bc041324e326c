package com.actions.gallery3d.app;

import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;

import java.util.List;

/**
 * STAND-IN (see AbstractGalleryActivityInterface): the pictures of the album named by the
 * "media-path" data. Choosing one hands it to the host's onGetContent.
 */
public class AlbumPage extends ActivityState {
    private MediaSet album;
    private List<MediaItem> items;

    @Override
    protected void onLoadRows(List<String> titles, List<MediaItem> pictures) {
        album = activity.getDataManager().getMediaSet(data.getString("media-path"));
        album.reload();
        items = album.getMediaItem(0, album.getMediaItemCount());
        for (MediaItem item : items) {
            titles.add(item.getName());
            pictures.add(item);
        }
    }

    @Override
    protected void onRowClick(int index) {
        activity.onGetContent(items.get(index), album, index);
    }
}
