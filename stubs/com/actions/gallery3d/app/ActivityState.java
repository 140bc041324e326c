package com.actions.gallery3d.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.util.Future;
import com.actions.gallery3d.util.FutureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (see AbstractGalleryActivityInterface): one page of the gallery, kept by the
 * StateManager. A page is a plain list: one row per entry, with a small picture and a title.
 */
public abstract class ActivityState {
    protected AbstractGalleryActivityInterface activity;
    protected Bundle data;
    View view;
    private final List<String> titles = new ArrayList<String>();
    private final List<MediaItem> pictures = new ArrayList<MediaItem>();
    private BaseAdapter adapter;

    void initialize(AbstractGalleryActivityInterface activity, Bundle data) {
        this.activity = activity;
        this.data = data;
    }

    /** Fills the rows, each a title and the item whose picture it shows (or null). */
    protected abstract void onLoadRows(List<String> titles, List<MediaItem> pictures);

    protected abstract void onRowClick(int index);

    /**
     * Builds a platform ListView of rows, while the library's pages are drawn by its GL renderer
     * rather than as Android views.
     */
    View createView() {
        final Context context = activity.getAndroidContext();
        ListView list = new ListView(context);
        list.setBackgroundColor(Color.BLACK);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public Object getItem(int position) {
                return titles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(context);
                row.setPadding(8, 8, 8, 8);
                final ImageView picture = new ImageView(context);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(picture, new LinearLayout.LayoutParams(96, 96));
                TextView title = new TextView(context);
                title.setText(titles.get(position));
                title.setTextColor(Color.WHITE);
                title.setTextSize(18);
                title.setPadding(16, 0, 0, 0);
                row.addView(title);
                MediaItem item = pictures.get(position);
                if (item != null) {
                    activity.getThreadPool().submit(item.requestImage(MediaItem.TYPE_MICROTHUMBNAIL),
                            new FutureListener<Bitmap>() {
                                @Override
                                public void onFutureDone(Future<Bitmap> future) {
                                    picture.setImageBitmap(future.get());
                                }
                            });
                }
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
        reloadRows();
        return list;
    }

    /** Reads the rows again, as when the page comes back into view. */
    void reloadRows() {
        titles.clear();
        pictures.clear();
        onLoadRows(titles, pictures);
        adapter.notifyDataSetChanged();
    }
}
