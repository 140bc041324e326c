/*
 * Feeds a browsing list whose rows are, in order, an optional back row at position 0, then
 * folders, then files, all drawn from a FileFolderListCls. Folder rows show a child count from the
 * QPresenterFileTable table plus a 51 by 51 thumbnail of the folder's first file. File rows show a
 * thumbnail, name, size and modification time. Each folder or file row's option button reports its
 * row position to a PhotosAdapterInterface set by the caller. setLastFile remembers one file, and
 * getLastFilePosition later finds it again in the current FileList by link and name.
 */
package com.brarovex.ezqpresenter2.adapter;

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

public class FilesPhotoAdapter extends BaseAdapter{

	/**
	 * When true, position 0 is drawn as a back row instead of a folder row.
	 */
	private boolean hasBack;
	private FileFolderListCls FileFolderList;
	/**
	 * Receives option button clicks; it may be left null, in which case clicks do nothing.
	 */
	PhotosAdapterInterface photosAdapterInterface;
	private LayoutInflater mInflater;
	/**
	 * File remembered by setLastFile and matched later by getLastFilePosition.
	 */
	private FileCls fileCls;
	private Activity activity;
	/**
	 * View type ids; ListView requires them to run from 0 to getViewTypeCount minus one, which
	 * matches the 3 returned there.
	 */
	private static final int backItem = 0;
	private static final int folderItem = 1;
	private static final int fileItem = 2;
	private DbHelper db;
	
	public FilesPhotoAdapter(Activity activity,FragmentManager fm,DbHelper db){
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.db = db;
	}
	
	public void setPhotosAdapterInterface(PhotosAdapterInterface photosAdapterInterface) {
		this.photosAdapterInterface = photosAdapterInterface;
	}
	
	public void setList(FileFolderListCls FileFolderList){
		this.FileFolderList = FileFolderList;
	}
	
	/**
	 * Looks the file up in the current list, so setList must already have been called.
	 */
	public void setLastFile(int index){
		this.fileCls = FileFolderList.getFileAtListPosition(index);

	}
	
		public void setLastFile(FileCls fileCls){
			this.fileCls = fileCls;

		}

	public void sethasBack(boolean hasBack){
		this.hasBack = hasBack;
	}
	
	public FileFolderListCls getFileFolderList(){
		return FileFolderList;
	}
	
	@Override
	public int getCount() {
		// The back row uses one of the list's own entries, so the count is not increased for it.
		return FileFolderList.size();
	}
	
    @Override
    public int getViewTypeCount() {
        return 3;
    }

   
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
    @Override
    public int getItemViewType(int position) {
        // The back type applies only at position 0 with hasBack set; every other position splits
        // on the folder count.
        if(hasBack&&position==0){
            return backItem;
        }else if(isFolder(position)){
            return folderItem;
        	
        }else{
            return fileItem;
    	}
    }
    

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BackItemHolder backItemHolder = null;
		FolderItemHolder folderItemHolder = null;
		FileItemHolder fileItemHolder = null;
		// Prints the position, the recycled view and the type to standard output on every bind.
		System.out.println("getView "+position +" "+convertView +" type = "+getItemViewType(position));
		if(convertView == null){
    		switch(getItemViewType(position)){
    		case backItem :
    			convertView = mInflater.inflate(R.layout.back_listitem, null);
    			backItemHolder = new BackItemHolder();

    			backItemHolder.FolderName = (TextView) convertView.findViewById(R.id.FolderName);
    			
    			convertView.setTag(backItemHolder);
    			break;
    		case folderItem :
    			convertView = mInflater.inflate(R.layout.photofolder_listitem, null);
    			folderItemHolder = new FolderItemHolder();

    			folderItemHolder.ThumbImage = (ImageView) convertView.findViewById(R.id.FileIcon);
    			folderItemHolder.FolderName = (TextView) convertView.findViewById(R.id.FileName);
    			folderItemHolder.OptionButton = (ImageButton) convertView.findViewById(R.id.Option);
    			
    			convertView.setTag(folderItemHolder);
    			break;
    		case fileItem :
    			convertView = mInflater.inflate(R.layout.photofiles_listitem, null);
    			fileItemHolder = new FileItemHolder();
    			fileItemHolder.ThumbImage = (ImageView) convertView.findViewById(R.id.FileIcon);
    			fileItemHolder.FileName = (TextView) convertView.findViewById(R.id.FileName);
    			fileItemHolder.Properties = (TextView) convertView.findViewById(R.id.Properties);
    			fileItemHolder.OptionButton = (ImageButton) convertView.findViewById(R.id.Option);
    			
    			convertView.setTag(fileItemHolder);
    			break;
    		}
        }else{
        	switch(getItemViewType(position)){
        	case backItem :
        		backItemHolder = (BackItemHolder) convertView.getTag();
        	    break;
        	case folderItem :
        		folderItemHolder = (FolderItemHolder) convertView.getTag();
        	    break;
        	case fileItem :
        		fileItemHolder = (FileItemHolder) convertView.getTag();
        	    break;
        	}
        }
    	
    	switch(getItemViewType(position)){
    	case backItem :
    		 // The back row's label is the name of folder 0, so the back row takes up the first
    		 // FolderList entry and is counted as a folder by isFolder and getFileposition.
    		 backItemHolder.FolderName.setText(FileFolderList.getFolder(position).Name);
		    break;
    	case folderItem :
    		// Counts the children of this folder in the QPresenterFileTable table; a count of 7
    		// gives the suffix " (7)".
    		int fileCount = db.getChildFileCount("QPresenterFileTable",FileFolderList.getFolder(position).Id);
    		
    		String fileCountStr =  " ("+fileCount+")";
    		// With children, the first file's path from the database is resolved and decoded at 51
    		// by 51 on a white background. With none, the image and background are both cleared so
    		// a recycled row does not keep another folder's thumbnail.
    		if(fileCount!=0){
	    		// Use the first file of the folder as its thumbnail
	    		String firstFilePath = db.getFirstFilePath("QPresenterFileTable",FileFolderList.getFolder(position).Id);
	    		Uri uri = Uri.parse(firstFilePath);
	    		String path = Utils.getRealPathFromURI(activity, uri);
	    		folderItemHolder.ThumbImage.setImageBitmap(com.brarovex.ezqpresenter2.helper.Utils.decodeSampledBitmapFromResource(path,51,51));
	    		folderItemHolder.ThumbImage.setBackgroundColor(activity.getResources().getColor(R.color.WHITE));
    		}else{
    			folderItemHolder.ThumbImage.setImageBitmap(null);
    			folderItemHolder.ThumbImage.setBackground(null);
    		}
    		
   		 	folderItemHolder.FolderName.setText(FileFolderList.getFolder(position).Name+fileCountStr);
   		 	// A new listener on each bind captures this position, so a recycled row reports the
   		 	// row it now shows, not the one it was created for.
   		 	folderItemHolder.OptionButton.setOnClickListener(new optionButtonListener(position));
		    break;
    	case fileItem :
    		// LinkAddress is parsed as a URI and resolved to a path; that path feeds both the
    		// decoded thumbnail and the File used for the size and last-modified text.
    		Uri uri = Uri.parse(FileFolderList.getFile(getFileposition(position)).LinkAddress);
    		String path = Utils.getRealPathFromURI(activity, uri);
    		File f = new File(path);
   		 	fileItemHolder.ThumbImage.setImageBitmap(com.brarovex.ezqpresenter2.helper.Utils.decodeSampledBitmapFromResource(path,51,51));
   		 	fileItemHolder.FileName.setText(FileFolderList.getFile(getFileposition(position)).Name);
   		 	fileItemHolder.Properties.setText(com.brarovex.ezqpresenter2.helper.Utils.getFileSize(f.length())+" / "+com.brarovex.ezqpresenter2.helper.Utils.getLastModified(f.lastModified()));		 	
   		 	fileItemHolder.OptionButton.setOnClickListener(new optionButtonListener(position));
        	break;
    	}

        return convertView;
	}
	
	/**
	 * Scans FileList for an entry with the same LinkAddress and Name as the remembered file. The
	 * result is a FileList index, not a row position: with 2 folders, index 1 is row 3. Returns -1
	 * when nothing was remembered or no entry matches.
	 */
	public int getLastFilePosition(){
		if(fileCls!=null){
			int position = 0;
			for(FileCls FileCls : FileFolderList.FileList){
				if(FileCls.LinkAddress.equals(fileCls.LinkAddress)&&FileCls.Name.equals(fileCls.Name))
					return position;
				position++;
			}
		}
		return -1;
	}
	
	
    private class BackItemHolder{
    	TextView FolderName;
    }

    private class FolderItemHolder{
    	ImageView ThumbImage;
    	TextView FolderName;
        ImageButton OptionButton;
    }

    private class FileItemHolder{
    	ImageView ThumbImage;
    	TextView FileName;
        TextView Properties;
        ImageButton OptionButton;
    }
    
    // Folders come first in the list, files follow them
    public int getFileposition(int position){
    	// Turns a row position into a FileList index by subtracting the folder count; a folder
    	// position gives a negative value.
    	return (position-FileFolderList.FolderListsize());
    }
    
    public boolean isFolder(int position){
    	if(position < FileFolderList.FolderListsize()){
    		return true;
    	}else{
    		return false;
    	}
    }

	
	/**
	 * Callback for a row's option button; the argument is the adapter row position, so folder rows
	 * are counted in it.
	 */
	public interface PhotosAdapterInterface{
		public void onPhotosListItemOptionButtonClick(int position);
	}
	
    /**
     * Click handler bound at getView time to one row position.
     */
    class optionButtonListener implements View.OnClickListener
    { 
    	private int position;
    	 
        public optionButtonListener(int position) 
        {
        	this.position = position;
        } 
        
        @Override 
        public void onClick(View v) 
        { 
        	// Forwards only when a callback has been set.
        	if(photosAdapterInterface!=null)
        		photosAdapterInterface.onPhotosListItemOptionButtonClick(position);
        } 
        
    }
}
