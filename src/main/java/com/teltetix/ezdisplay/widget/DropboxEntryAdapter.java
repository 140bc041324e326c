/*
 * Binds Dropbox entries to list rows showing the file name, the path and an icon picked from the
 * entry's MIME type. When a cached 64x64 thumbnail is available, it replaces the type icon.
 * getView reuses row views through a ViewHolder stored as the view tag and asks
 * DropboxCacheManager for the thumbnail. When the listener reports a loaded thumbnail, the
 * overridden notifyDataSetChanged re-sorts the items by name and redraws the list, so the row is
 * bound again and can pick the thumbnail up.
 */
package com.teltetix.ezdisplay.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.dropbox.DropboxCacheManager;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.helper.MimeType;
import com.teltetix.utils.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.ThumbSize;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.util.Comparator;

public class DropboxEntryAdapter extends ArrayAdapter<Entry> {
	protected static final String TAG = "DropboxEntryAdapter";
	/**
	 * Id of the TextView that receives the file name; it is also passed to the superclass so
	 * ArrayAdapter can find the same view.
	 */
	private int textViewResourceId;
	private DropboxAPI<AndroidAuthSession> dropboxApi;

	public DropboxEntryAdapter(DropboxAPI<AndroidAuthSession> api, Context context,
			int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
        this.textViewResourceId = textViewResourceId;
        this.dropboxApi = api;
	}

	private class ViewHolder {
		public TextView textView;
		public TextView subTextView;
		public ImageView iconView;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills the name view with the entry's
        // toString(); that text is overwritten below.
        View view = super.getView(position, convertView, parent);
        ViewHolder viewHolder;
        // A non-null convertView was built by an earlier call of this method, so its tag already
        // holds the ViewHolder and the view lookups can be skipped.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(textViewResourceId);
            viewHolder.subTextView = (TextView) view.findViewById(R.id.text2);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.imageView1);
            view.setTag(viewHolder);
        }
        Entry entry = getItem(position);
        viewHolder.textView.setText(entry.fileName());
        viewHolder.subTextView.setText(entry.path);
        
        // The type icon is always set first, so a recycled row never keeps the previous entry's
        // thumbnail.
        // A folder, or a file of unknown type, has no type and gets the generic icon.
        String mime = entry.mimeType != null ? entry.mimeType : "";
        if ("application/pdf".equals(mime)) {
        	viewHolder.iconView.setImageResource(R.drawable.ic_pdf);
        } else if (MimeType.isImageType(mime)) {
        	viewHolder.iconView.setImageResource(R.drawable.ic_image_file);
        } else if (MimeType.isMsWordType(mime)) {
        	viewHolder.iconView.setImageResource(R.drawable.ic_word);
        } else if (MimeType.isMsExcelType(mime)) {
        	viewHolder.iconView.setImageResource(R.drawable.ic_excel);
        } else if (MimeType.isMsPowerPointType(mime)) {
        	viewHolder.iconView.setImageResource(R.drawable.ic_powerpoint);
        } else if (MimeType.isVideoType(mime)) {
        	viewHolder.iconView.setImageResource(R.drawable.ic_video_file);
        } else {
        	viewHolder.iconView.setImageResource(R.drawable.ic_dropbox);
        }
        
        // A null result leaves the type icon set above in place; onThumbnailLoaded triggers a
        // re-sort and redraw, and the next bind of this row can then read the file.
        File thumbnailFile = DropboxCacheManager.getInstance().getThumbnailFile(getContext(), dropboxApi, entry, ThumbSize.ICON_64x64, new DropboxCacheManager.ThumbnailLoaderListener() {
			
			@Override
			public void onThumbnailLoadingFailed(Entry entry,
					DropboxException e) {
				Log.e(TAG, "onThumbnailLoadingFailed:");
				e.printStackTrace();
			}
			
			@Override
			public void onThumbnailLoaded(Entry entry, File thumbnailFile) {
				notifyDataSetChanged();
			}
		});
        if (thumbnailFile != null) {
        	// The thumbnail is decoded from disk on every bind of the row; nothing in this class
        	// caches the bitmap.
        	viewHolder.iconView.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getPath()));
        }
        
        return view;
    }
	
    /**
     * Ignores case, so "A.pdf" sorts before "b.txt" even though 'b' < 'A' is false only in
     * case-insensitive order.
     */
    private static final Comparator<Entry> FILENAME_COMPARATOR = new Comparator<Entry>() {
		@Override
		public int compare(Entry lhs, Entry rhs) {
			return lhs.fileName().compareToIgnoreCase(rhs.fileName());
		}
	};

	/**
	 * Notification is switched off during the sort because ArrayAdapter.sort calls
	 * notifyDataSetChanged itself when it is on, which would re-enter this override without end;
	 * it is switched back on so later add and remove calls still refresh the list.
	 */
	public void notifyDataSetChanged() {
        // keep items sorted by file name
    	setNotifyOnChange(false);
        sort(FILENAME_COMPARATOR);
        setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }	
}
