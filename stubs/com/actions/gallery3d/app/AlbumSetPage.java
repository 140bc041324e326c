package com.actions.gallery3d.app;

import android.os.Bundle;

import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;

import java.util.List;

/**
 * STAND-IN (see AbstractGalleryActivityInterface): the albums of the set named by the "media-path"
 * data, each with its first picture and its count. Choosing one opens its pictures.
 */
public class AlbumSetPage extends ActivityState {
    private List<MediaSet> albums;

    @Override
    protected void onLoadRows(List<String> titles, List<MediaItem> pictures) {
        MediaSet set = activity.getDataManager().getMediaSet(data.getString("media-path"));
        set.reload();
        albums = set.getSubMediaSets();
        for (MediaSet album : albums) {
            album.reload();
            titles.add(album.getName() + " (" + album.getMediaItemCount() + ")");
            List<MediaItem> first = album.getMediaItem(0, 1);
            pictures.add(first.isEmpty() ? null : first.get(0));
        }
    }

    @Override
    protected void onRowClick(int index) {
        Bundle albumData = new Bundle(data);
        albumData.putString("media-path", albums.get(index).getPath().toString());
        activity.getStateManager().startState(AlbumPage.class, albumData);
    }
}
