/*
 * Backs a list of path strings in which directories and files get different row layouts, and only
 * file rows carry a checkbox. Check state lives in a SparseArray from list position to path.
 * checkFileItem toggles it, selectAll sets or clears it for all files, and getCheckedFile reads it
 * in ascending position order. setList clears the state because its positions referred to the old
 * list. The row kind is recomputed with File.isDirectory on every call.
 */
package com.brarovex.ezqpresenter2.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.helper.Utils;

import java.io.File;
import java.util.ArrayList;

public class AddDocAdapter extends BaseAdapter {
	
	public interface AddDocAdapterInterface{
		
	}
	private LayoutInflater mInflater;
	AddDocAdapterInterface addDocAdapterInterface;
	public void setAddDocAdapterInterface(AddDocAdapterInterface addDocAdapterInterface){
		this.addDocAdapterInterface = addDocAdapterInterface;
	}

	/**
	 * View type values must stay 0 and 1 to fit getViewTypeCount of 2.
	 */
	public final static int folderItem = 0;
	public final static int fileItem = 1;
	private ArrayList<String> fileList;
	// checked file paths keyed by list position
	private SparseArray<String> map = new SparseArray<String>();

	public AddDocAdapter(Activity activity) {
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(ArrayList<String> FileList) {
		this.fileList = FileList;
		map.clear();
	}

	// Toggle the check state of a file item and refresh
	public void checkFileItem(Integer position) {
		// Toggle: the first call at position 3 stores fileList.get(3), and a second call removes
		// it.
		if (map.get(position) != null)
			map.remove(position);
		else
			map.put(position, fileList.get(position));
		this.notifyDataSetChanged();
	}

	public boolean hasCheckedFile() {
		return map.size() != 0;
	}
	
	/**
	 * SparseArray keeps its keys sorted, so the paths come back in list order. For example,
	 * checking 5 then 2 returns the path at 2 first.
	 */
	public ArrayList<String> getCheckedFile() {
		ArrayList<String> checkedList = new ArrayList<String>();
		int key, size;
		size = map.size();
		for (int i = 0; i < size; i++) {
			key = map.keyAt(i);
			checkedList.add(map.get(key));
		}
		return checkedList;
	}

	

	public int getCount() {
		return fileList.size();
	}

	public int getViewTypeCount() {
		return 2;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the path.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		// Queries the file system each time it is called, including up to three times per getView.
		File file = new File(fileList.get(position));
		return file.isDirectory() ? folderItem : fileItem;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup arg2) {
		FolderItemHolder folderItemHolder = null;
		FileItemHolder fileItemHolder = null;

		// A recycled row is passed only for the same view type, so the holder cast below matches
		// the layout.
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case folderItem:
				convertView = mInflater.inflate(R.layout.adddocfolder_listitem,
						null);
				folderItemHolder = new FolderItemHolder();
				folderItemHolder.FolderName = (TextView) convertView
						.findViewById(R.id.FolderName);
				convertView.setTag(folderItemHolder);
				break;
			case fileItem:
				convertView = mInflater.inflate(R.layout.adddocfile_listitem,
						null);
				fileItemHolder = new FileItemHolder();
				fileItemHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				fileItemHolder.FileIcon = (ImageView) convertView
						.findViewById(R.id.FileIcon);
				fileItemHolder.FileName = (TextView) convertView
						.findViewById(R.id.FileName);
				convertView.setTag(fileItemHolder);
				break;
			}
		} else {
			switch (getItemViewType(position)) {
			case folderItem:
				folderItemHolder = (FolderItemHolder) convertView.getTag();
				break;
			case fileItem:
				fileItemHolder = (FileItemHolder) convertView.getTag();
				break;
			}
		}
		switch (getItemViewType(position)) {
		case folderItem:
			// Folder rows show the full path string, while file rows show only the file name.
			folderItemHolder.FolderName.setText(fileList.get(position));
			break;
		case fileItem:
			File file = new File(fileList.get(position));
			fileItemHolder.FileName.setText(file.getName());
			fileItemHolder.FileIcon.setImageResource(Utils.getImageType((file
					.getName())));
			// The checkbox is set on every bind because a recycled row still shows its previous
			// state.
			if (map.get(position) != null)
				fileItemHolder.checkBox.setChecked(true);
			else
				fileItemHolder.checkBox.setChecked(false);
			break;
		}
		return convertView;
	}

	/**
	 * Toggles selection. If every file is checked it clears the map; otherwise it checks every
	 * non-directory position, and folders are never added.
	 */
	public void selectAll() {
		if (isAllSelected()) {
			map.clear();
		} else {
			map.clear();
			int i = 0;
			for (String s : fileList) {
				File file = new File(s);
				if (!file.isDirectory())
					map.put(i, fileList.get(i));
				i++;
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Counts non-directory entries and compares that with the number checked. For example, 3 files
	 * with 2 checked gives false. An empty list gives 0 == 0, so selectAll only clears.
	 */
	private boolean isAllSelected() {
		int fileNum = 0;
		for (String s : fileList) {
			File file = new File(s);
			if (!file.isDirectory())
				fileNum += 1;
		}
		return (fileNum == map.size());
	}

	private class FileItemHolder {
		CheckBox checkBox;
		ImageView FileIcon;
		TextView FileName;
	}

	private class FolderItemHolder {
		TextView FolderName;
	}
}
