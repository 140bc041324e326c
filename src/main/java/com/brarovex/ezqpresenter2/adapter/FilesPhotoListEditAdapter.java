/*
 * Drives a checkable list of photo folders followed by photo files from a FileFolderListCls, and
 * records checked rows in a SparseArray keyed by row position. setList must come first, since
 * getCount and getView read the list, and it wipes earlier checks. checkFileItem toggles one row,
 * selectAll toggles all rows together, and getCheckedFile builds a new FileFolderListCls from the
 * checked rows. Folder rows show a child count from the QPresenterFileTable table and a 51 by 51
 * thumbnail of the first child. File rows show a decoded thumbnail with size and modification
 * time.
 */
package com.brarovex.ezqpresenter2.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.utils.Utils;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.customclass.FileFolderListCls;
import com.brarovex.ezqpresenter2.helper.DbHelper;

import java.io.File;

public class FilesPhotoListEditAdapter extends BaseAdapter{

	/**
	 * Rows shown: folder entries take the positions below its folder count and files take the
	 * rest. It is null until setList runs.
	 */
	private FileFolderListCls fileFolderList;
	private LayoutInflater mInflater;
	private Activity activity;
	/**
	 * View type ids, kept at 0 and 1 because ListView requires types below getViewTypeCount, which
	 * returns 2.
	 */
	private static final int FOLDERITEM = 0;
	private static final int FILEITEM = 1;
	private DbHelper db;
	/**
	 * Checked rows, mapping position to item name. A row is checked when its key maps to a
	 * non-null value; since keys are positions, they only make sense for the list that was current
	 * when they were added.
	 */
	private SparseArray<String> map = new SparseArray<String>(); 
	public FilesPhotoListEditAdapter(Activity activity,DbHelper db){
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.db = db;
	}
	
	/**
	 * Clears the checks because old positions would point at other items in the new list.
	 */
	public void setList(FileFolderListCls FileFolderList){
		this.fileFolderList = FileFolderList;
		map.clear();
	}

	
	/**
	 * Toggles one row. File positions are shifted by the folder count, so with 4 folders row 6
	 * stores the name at FileList index 2.
	 */
	public void checkFileItem(Integer position){
        if(map.get(position) != null)
			map.remove(position);
		else{
			if(isFolder(position))
				map.put(position, fileFolderList.FolderList.get(position).Name);
			else
				map.put(position, fileFolderList.FileList.get(getFileposition(position)).Name);
		}
        notifyDataSetChanged();

    }
	
	/**
	 * Walks the keys in the ascending order SparseArray keeps, so folders come before files in the
	 * result.
	 */
	public FileFolderListCls getCheckedFile(){
		FileFolderListCls fileList = new FileFolderListCls();
		int amount = map.size();
		for(int i=0;i<amount;i++){
			  int position = map.keyAt(i);
			  if(isFolder(position))
				  fileList.FolderList.add(fileFolderList.getFolder(position));
			  else
				  fileList.FileList.add(fileFolderList.getFile(getFileposition(position)));	  
		}
		return fileList;
	}

	
    /**
     * If all rows are checked this unchecks all; otherwise it clears and re-checks each row via
     * checkFileItem, which always adds after a clear and notifies on every call.
     */
    public void selectAll() {
        if(isAllSelected()){
        	map.clear();
        }else{
        	map.clear();
        	for(int i=0;i<fileFolderList.size();i++){
        		checkFileItem(i);
        	}	
        }
        notifyDataSetChanged();
    }
    
    /**
     * Equal sizes mean every row is checked, since the keys are distinct positions from the
     * current list.
     */
    private boolean isAllSelected(){
    	if(fileFolderList.size() == map.size()){
    		return true;
    	}else{
    		return false;
    	}
    }

	public int getCheckedCount(){
		return map.size();
	}
    
	@Override
	public int getCount() {
		return fileFolderList.size();
	}
	
    @Override
    public int getViewTypeCount() {
        return 2;
    }
   
	@Override
	public Object getItem(int position) {
		// Returns the position, not the folder or file object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
    @Override
    public int getItemViewType(int position) {
        if(isFolder(position)){
            return FOLDERITEM;
        }else{
            return FILEITEM;
    	}
    }
    

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FolderItemHolder folderItemHolder = null;
		FileItemHolder fileItemHolder = null;
		// Recycled views arrive only for the same view type, so the casts below pick up the
		// matching holder.
		if(convertView == null){
    		switch(getItemViewType(position)){
    		case FOLDERITEM :
    			convertView = mInflater.inflate(R.layout.filesphotolist_edit_adaper_folder_listitem, null);
    			folderItemHolder = new FolderItemHolder();

    			folderItemHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
    			folderItemHolder.thumbImage = (ImageView) convertView.findViewById(R.id.FileIcon);
    			folderItemHolder.folderName = (TextView) convertView.findViewById(R.id.FolderName);
    			
    			convertView.setTag(folderItemHolder);
    			break;
    		case FILEITEM :
    			convertView = mInflater.inflate(R.layout.filesphotolist_edit_adapter_listitem, null);
    			fileItemHolder = new FileItemHolder();
    			fileItemHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
    			fileItemHolder.thumbImage = (ImageView) convertView.findViewById(R.id.FileIcon);
    			fileItemHolder.fileName = (TextView) convertView.findViewById(R.id.FileName);
    			fileItemHolder.properties = (TextView) convertView.findViewById(R.id.Properties);
    			
    			convertView.setTag(fileItemHolder);
    			break;
    		}
        }else{
        	switch(getItemViewType(position)){
        	case FOLDERITEM :
        		folderItemHolder = (FolderItemHolder) convertView.getTag();
        	    break;
        	case FILEITEM :
        		fileItemHolder = (FileItemHolder) convertView.getTag();
        	    break;
        	}
        }
    	
    	switch(getItemViewType(position)){
    	case FOLDERITEM :
    		// Child count of this folder in QPresenterFileTable; a count of 3 gives the suffix "
    		// (3)".
    		int fileCount = db.getChildFileCount("QPresenterFileTable",fileFolderList.getFolder(position).Id);
    		String fileCountStr =  " ("+fileCount+")";
    		// A folder with children gets its first child decoded at 51 by 51 on white. An empty
    		// one clears the image and background so a reused row shows nothing left over.
    		if(fileCount!=0){
	    		// Use the first file of the folder as its thumbnail
	    		String firstFilePath = db.getFirstFilePath("QPresenterFileTable",fileFolderList.getFolder(position).Id);
	    		Uri uri = Uri.parse(firstFilePath);
	    		String path = Utils.getRealPathFromURI(activity, uri);
	    		folderItemHolder.thumbImage.setImageBitmap(com.brarovex.ezqpresenter2.helper.Utils.decodeSampledBitmapFromResource(path,51,51));
	    		folderItemHolder.thumbImage.setBackgroundColor(activity.getResources().getColor(R.color.WHITE));
    		}else{
    			folderItemHolder.thumbImage.setImageBitmap(null);
    			folderItemHolder.thumbImage.setBackground(null);
    		}
    		
   		 	folderItemHolder.folderName.setText(fileFolderList.getFolder(position).Name+fileCountStr);
   		 	// Set both ways because a recycled row keeps its previous checkbox state.
   		 	if(map.get(position)!=null)
   		 		folderItemHolder.checkBox.setChecked(true);
   		 	else
   		 		folderItemHolder.checkBox.setChecked(false);
		    break;
    	case FILEITEM :
    		// Resolves the file's LinkAddress URI to a path, which is used for the thumbnail and
    		// for the File that gives the size and last-modified text.
    		Uri uri = Uri.parse(fileFolderList.getFile(getFileposition(position)).LinkAddress);
    		String path = Utils.getRealPathFromURI(activity, uri);
    		File f = new File(path);
   		 	fileItemHolder.thumbImage.setImageBitmap(com.brarovex.ezqpresenter2.helper.Utils.decodeSampledBitmapFromResource(path,51,51));
   		 	fileItemHolder.fileName.setText(fileFolderList.getFile(getFileposition(position)).Name);
   		 	fileItemHolder.properties.setText(com.brarovex.ezqpresenter2.helper.Utils.getFileSize(f.length())+" / "+com.brarovex.ezqpresenter2.helper.Utils.getLastModified(f.lastModified()));		 	
        	if(map.get(position)!=null)
   		 		fileItemHolder.checkBox.setChecked(true);
   		 	else
   		 		fileItemHolder.checkBox.setChecked(false);
        	break;
    	}
        return convertView;
	}
	
    private class FolderItemHolder{
    	CheckBox checkBox;
    	ImageView thumbImage;
    	TextView folderName;
    }

    private class FileItemHolder{
    	CheckBox checkBox;
    	ImageView thumbImage;
    	TextView fileName;
    	TextView properties;
    	
    }
    
    // Folders come first in the list, files follow them
    public int getFileposition(int position){
    	// Example: with 2 folders, row 5 gives FileList index 3; folder rows give negative values.
    	return (position-fileFolderList.FolderListsize());
    }
    
    public boolean isFolder(int position){
    	if(position < fileFolderList.FolderListsize()){
    		return true;
    	}else{
    		return false;
    	}
    }

	/**
	 * True while any row is checked.
	 */
	public boolean hasCheckedFile() {
		if(map.size()!=0)
			return true;
		else
			return false;
	}

}
