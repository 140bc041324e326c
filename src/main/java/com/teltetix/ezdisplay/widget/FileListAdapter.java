/*
 * Shows local files as rows with a name and an icon, kept sorted by name without regard to case.
 * When showParentItem is set, a separate "go to parent" row sits at position 0 and every file
 * moves down by one. getCount, getItem and getItemViewType apply that same offset, so the list
 * view recycles the two row kinds separately. An optional IconDelegate chooses icons first;
 * otherwise the icon comes from the directory flag and the file extension.
 */
package com.teltetix.ezdisplay.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.helper.MimeType;
import com.teltetix.pigeon.MediaStreamingFileDataSource;
import com.teltetix.utils.Utils;

import java.io.File;
import java.util.Comparator;

/**
 * An {@link ArrayAdapter} listing files, optionally with a "go to parent" item first.
 */
public class FileListAdapter extends ArrayAdapter<File> {
	private final int textViewResourceId;
	/**
	 * When true, position 0 is the parent row and position n maps to stored item n-1; with three
	 * files getCount returns 4 and getItem(3) is the third file. The setter does not notify the
	 * list on its own.
	 */
	private boolean showParentItem;
	private IconDelegate iconDelegate;
	
	/**
	 * Creates a new <code>FileListAdapter</code> object.
	 * 
	 * @param context A context for the adapter to inflate view.
	 * @param resource A resource identifier for a layout file used by the 
	 * 		  {@link ArrayAdapter}. 
	 * @param textViewResourceId The id of the text view within the layout 
	 * 		  resource to be populated
	 */
	public FileListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public int getCount() {
		return showParentItem ? super.getCount() + 1 : super.getCount();
	}

	@Override
	public File getItem(int position) {
		// Returns null for the parent row, so callers must check for it before using the result.
		return showParentItem ? (position == 0 ? null: super.getItem(position - 1)) : super.getItem(position);
	}

	@Override
	public int getViewTypeCount() {
		return 2;	// either it is file item or parent item
	}

	/**
	 * Two view types keep the list view from handing the parent row's view to the file branch,
	 * where it would have no ViewHolder tag.
	 */
	@Override
	public int getItemViewType(int position) {
		return showParentItem && position == 0 ? 1 : 0;		// either it is parent item or file item
	}

	private class ViewHolder {
		public TextView textView;
		public ImageView iconView;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
    	if (showParentItem && position == 0) {		// a go to parent item
    		 LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		 // The parent row has no content that varies by item, so a recycled view is returned
    		 // unchanged.
    		 view = convertView == null ? inflater.inflate(R.layout.go_to_parent_list_item, parent, false) : convertView;
    	} else {	
    		// super.getView first sets the File's toString(), which is its full path; only the
    		// name is shown after the setText below.
    		view = super.getView(position, convertView, parent);
            ViewHolder viewHolder;
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) view.findViewById(textViewResourceId);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.imageView1);
                view.setTag(viewHolder);
            }
            // getItem already applies the parent-row offset, so the raw position is passed through
            // unchanged.
            File entry = getItem(position);
            viewHolder.textView.setText(entry.getName());
            Drawable iconDrawable = null;
            // The delegate's icon wins; if there is no delegate or it returns null, the built-in
            // mapping is used.
            if (iconDelegate != null)
            	iconDrawable = iconDelegate.getIconForFile(this, entry);
            if (iconDrawable != null)
            	viewHolder.iconView.setImageDrawable(iconDrawable);
            else
            	viewHolder.iconView.setImageResource(getImageResourceForFile(entry));
    	}
        return view;
    }
    
    /**
     * Returns null when MimeTypeMap does not know the extension.
     */
    private static String getMimeTypeFromFile(final File file) {
        String extension = Utils.getFileExtension(file.getAbsolutePath());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }
    
	public boolean isShowParentItem() {
		return showParentItem;
	}

	public void setShowParentItem(boolean showParentItem) {
		this.showParentItem = showParentItem;
	}
	
	/**
	 * The checks run in order: a directory gets the folder icon, then any extension the streaming
	 * data source supports gets the video icon whatever its MIME type, then the MIME type decides.
	 * An unknown or unmatched type gets the generic file icon.
	 */
	private static int getImageResourceForFile(File entry) {
		if (entry.isDirectory())
			return R.drawable.ic_folder;
		else {
			String ext = Utils.getFileExtension(entry.getAbsolutePath());
			if (MediaStreamingFileDataSource.supportsFileExt(ext)) {
				return R.drawable.ic_video_file;
			} else {
				String mime = getMimeTypeFromFile(entry);
				if (mime != null) {
		        	if ("application/pdf".equals(mime)) {
		        		return R.drawable.ic_pdf;
		        	} else if (MimeType.isImageType(mime)) {
		        		return R.drawable.ic_image_file;
		        	} else if (MimeType.isMsWordType(mime)) {
		        		return R.drawable.ic_word;
		        	} else if (MimeType.isMsExcelType(mime)) {
		        		return R.drawable.ic_excel;
		        	} else if (MimeType.isMsPowerPointType(mime)) {
		        		return R.drawable.ic_powerpoint;
		        	} else if (mime.startsWith("video")) {
		        		return R.drawable.ic_video_file;
		        	}
				}
	    		return R.drawable.ic_file;
			}
		}
	}
	
    private static final Comparator<File> FILENAME_COMPARATOR = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	};

	/**
	 * Only the stored files are sorted; the parent row is not stored, so it stays at position 0.
	 * Notification is off during the sort to avoid the re-entry through ArrayAdapter.sort.
	 */
	public void notifyDataSetChanged() {
        // keep items sorted by file name
    	setNotifyOnChange(false);
        sort(FILENAME_COMPARATOR);
        setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

	public IconDelegate getIconDelegate() {
		return iconDelegate;
	}

	public void setIconDelegate(IconDelegate iconDelegate) {
		this.iconDelegate = iconDelegate;
	}	
	
	/**
	 * Lets a caller supply a custom icon per file; returning null keeps the default icon.
	 */
	public static interface IconDelegate {
		Drawable getIconForFile(FileListAdapter adapter, File file);
	}
}
