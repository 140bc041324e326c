/*
 * Lists a FileFolderListCls as up to three row kinds: folders first, then files, with an optional
 * back row at position 0 drawn from the first folder entry. Files are addressed by list position
 * minus the folder count. Folder rows show a child count queried from DbHelper on each bind. File
 * rows resolve the stored link URI to a path to show an icon, size and modified time. Option
 * buttons report their list position to the FilesAdapterInterface. setLastFile and
 * getLastFilePosition remember a file and find its index again by link address and name.
 */
package com.brarovex.ezqpresenter2.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.utils.Utils;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.customclass.FileCls;
import com.brarovex.ezqpresenter2.customclass.FileFolderListCls;
import com.brarovex.ezqpresenter2.helper.DbHelper;

import java.io.File;

public class FilesDocAdapter extends BaseAdapter {
	
	public interface FilesAdapterInterface{
		public void onFilesListItemOptionButtonClick(int position);
	}
	
	private LayoutInflater mInflater;

	private FileFolderListCls FileFolderList;
	FilesAdapterInterface filesAdapterInterface;
	/**
	 * Type values 0 to 2 must fit getViewTypeCount of 3.
	 */
	private final static int backItem = 0;
	private final static int folderItem = 1;
	private final static int fileItem = 2;
	/**
	 * When true, position 0 uses the back layout instead of the folder layout.
	 */
	private boolean hasBack;

	private FileCls fileCls;
	private DbHelper db;
	private Activity activity;

	public void setFilesAdapterInterface(FilesAdapterInterface filesAdapterInterface) {
		this.filesAdapterInterface = filesAdapterInterface;
	}

	/**
	 * Stores the file at this list position so getLastFilePosition can search for it later, even
	 * after setList replaces the list.
	 */
	public void setLastFile(int position) {
		fileCls = FileFolderList.getFileAtListPosition(position);
	}

	public void sethasBack(boolean hasBack) {
		this.hasBack = hasBack;
	}

	public FilesDocAdapter(Activity activity, FragmentManager fm, DbHelper db) {
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.db = db;
	}

	public void setList(FileFolderListCls FileFolderList) {
		this.FileFolderList = FileFolderList;
	}

	public int getCount() {
		return FileFolderList.size();
	}

	public int getViewTypeCount() {
		return 3;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		// For example, with hasBack set and 3 folder entries, position 0 is the back row, 1 and 2
		// are folders, and 3 onward are files.
		return hasBack && position == 0 ? backItem : (isFolder(position) ? folderItem
				: fileItem);
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup arg2) {
		BackItemHolder backItemHolder = null;
		FolderItemHolder folderItemHolder = null;
		FileItemHolder fileItemHolder = null;

		if (convertView == null) {
			switch (getItemViewType(position)) {
			case backItem:
				convertView = mInflater.inflate(R.layout.back_listitem, null);
				backItemHolder = new BackItemHolder();
				backItemHolder.FolderName = (TextView) convertView
						.findViewById(R.id.FolderName);
				convertView.setTag(backItemHolder);
				break;

			case folderItem:
				convertView = mInflater.inflate(R.layout.docfolder_listitem,
						null);
				folderItemHolder = new FolderItemHolder();
				folderItemHolder.FolderName = (TextView) convertView
						.findViewById(R.id.FileName);
				folderItemHolder.OptionButton = (ImageButton) convertView
						.findViewById(R.id.Option);
				convertView.setTag(folderItemHolder);
				break;
			case fileItem:
				convertView = mInflater.inflate(R.layout.docfiles_listitem,
						null);
				fileItemHolder = new FileItemHolder();
				fileItemHolder.ThumbImage = (ImageView) convertView
						.findViewById(R.id.FileIcon);
				fileItemHolder.FileName = (TextView) convertView
						.findViewById(R.id.FileName);
				fileItemHolder.Properties = (TextView) convertView
						.findViewById(R.id.Properties);
				fileItemHolder.OptionButton = (ImageButton) convertView
						.findViewById(R.id.Option);
				convertView.setTag(fileItemHolder);
				break;
			}
		} else {
			switch (getItemViewType(position)) {
			case backItem:
				backItemHolder = (BackItemHolder) convertView.getTag();
				break;
			case folderItem:
				folderItemHolder = (FolderItemHolder) convertView.getTag();
				break;
			case fileItem:
				fileItemHolder = (FileItemHolder) convertView.getTag();
				break;
			}
		}
		switch (getItemViewType(position)) {
		case backItem:
			// The back row label is the name of the folder entry at position 0.
			backItemHolder.FolderName.setText(FileFolderList.getFolder(position).Name);
			break;
		case folderItem:
			String childCount;
			// The count is looked up in "QPresenterDocFileTable" by folder Id on each bind, so it
			// reflects the database at draw time.
			childCount = " ("
					+ db.getChildFileCount("QPresenterDocFileTable",
							FileFolderList.getFolder(position).Id) + ")";
			folderItemHolder.FolderName.setText(FileFolderList.getFolder(position).Name + childCount);
			folderItemHolder.OptionButton
					.setOnClickListener(new optionButtonListener(position));
			break;
		case fileItem:
			// LinkAddress holds a URI string that is resolved to a file path. The File built from
			// that path supplies the size and last-modified time shown below.
			String s = FileFolderList.getFile(getFileposition(position)).LinkAddress;
			Uri uri = Uri.parse(s);
			String path = Utils.getRealPathFromURI(activity, uri);
			File file = new File(path);
			fileItemHolder.ThumbImage
					.setImageResource(com.brarovex.ezqpresenter2.helper.Utils.getImageType(path));
			fileItemHolder.FileName
					.setText(FileFolderList.getFile(getFileposition(position)).Name);
			fileItemHolder.OptionButton
					.setOnClickListener(new optionButtonListener(position));
			fileItemHolder.Properties.setText(com.brarovex.ezqpresenter2.helper.Utils.getFileSize(file.length())
					+ " / " + com.brarovex.ezqpresenter2.helper.Utils.getLastModified(file.lastModified()));
			break;
		}
		return convertView;
	}

	class optionButtonListener implements View.OnClickListener {
		private int position;

		public optionButtonListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			// With no callback registered, the click is ignored.
			if (filesAdapterInterface != null)
				filesAdapterInterface.onFilesListItemOptionButtonClick(position);
		}
	}

	/**
	 * Returns an index into FileList, counted among files only, not a list position. It returns -1
	 * when nothing is stored or no file matches both link address and name. For example, a match
	 * on the third file gives 2.
	 */
	public int getLastFilePosition() {
		if (fileCls != null) {
			int i = 0;
			for (FileCls f : FileFolderList.FileList) {
				if (f.LinkAddress.equals(fileCls.LinkAddress)
						&& f.Name.equals(fileCls.Name))
					return i;
				i++;
			}
		}
		return -1;
	}

	/**
	 * With 3 folder entries, list position 5 maps to file index 2.
	 */
	public int getFileposition(int position) {
		return position - FileFolderList.FolderListsize();
	}

	public boolean isFolder(int position) {
		// Positions below the folder count are folders, and that count includes the entry drawn as
		// the back row.
		return position < FileFolderList.FolderListsize();
	}

	private class BackItemHolder {
		TextView FolderName;
	}

	private class FolderItemHolder {
		TextView FolderName;
		ImageButton OptionButton;
	}

	private class FileItemHolder {
		ImageView ThumbImage;
		TextView FileName;
		TextView Properties;
		ImageButton OptionButton;
	}

}
