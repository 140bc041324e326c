/*
 * Shows one level of a database-backed photo tree as a list: folder rows (led by a back row when
 * below root) followed by file rows. It reacts to taps, option dialogs and an edit action mode.
 * Navigation keeps currentParentFolderId and FolderTraceStack in step, and every change reloads
 * fileFolderList from DbHelper through getFolderAndFile before handing it to the adapter. Row
 * positions map to folder or file indexes by comparing against the folder count, so the back row
 * counts as a folder. Results go to the host through PhotoListInterface, and edit mode start and
 * end through PhotoListActionModeNotify.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.teltetix.ezdisplay.activity.Utils;
import com.brarovex.ezqpresenter2.adapter.FilesPhotoAdapter;
import com.brarovex.ezqpresenter2.customclass.FileCls;
import com.brarovex.ezqpresenter2.customclass.FileFolderListCls;
import com.brarovex.ezqpresenter2.customclass.FolderCls;
import com.brarovex.ezqpresenter2.dialogs.ListOptionItemClickDialogFragment;
import com.brarovex.ezqpresenter2.dialogs.MoveFileFolderDialogFragment;
import com.brarovex.ezqpresenter2.dialogs.RenameDialogFragment;
import com.brarovex.ezqpresenter2.helper.DbHelper;

import java.util.ArrayList;
import java.util.Stack;

public class FilesPhotoListFragment extends ListFragment implements
		FilesPhotoAdapter.PhotosAdapterInterface,
		ListOptionItemClickDialogFragment.ListItemDialogInterface,
		RenameDialogFragment.OnRenameDialog,
		MoveFileFolderDialogFragment.MoveFileFolderInterface,
		ListEditActionModeHandler.ListEditActionModeHandlerInterface {
	
	private static final int ROOT = 0;
	/**
	 * Row view types as returned by the adapter's getItemViewType. BACKITEM and FOLDERITEM are
	 * handled alike because the back row is stored as a folder whose Id is the parent.
	 */
	private static final int BACKITEM = 0, FOLDERITEM = 1, FILEITEM = 2;
	private DbHelper db;
	/**
	 * Id of the folder being shown. It starts at ROOT and changes only when a folder or back row
	 * is tapped.
	 */
	private Integer currentParentFolderId;
	private FileFolderListCls fileFolderList = new FileFolderListCls();
	private FilesPhotoAdapter photosAdapter;
	private PhotoListInterface photoListInterface;
	PhotoListActionModeNotify photoListActionModeNotify;
	private Stack<Integer> FolderTraceStack = new Stack<Integer>(); //檢查目前資料夾的父資料夾
	private ListEditActionModeHandler listEditActionMode;
	/**
	 * Non-null while edit mode is running; it switches onListItemClick from navigating to toggling
	 * checks.
	 */
	private ActionMode actionMode;

	public void setPhotoListInterface(PhotoListInterface photoListInterface) {
		this.photoListInterface = photoListInterface;
	}
	public void setPhotoListActionModeNotify(PhotoListActionModeNotify photoListActionModeNotify){
		this.photoListActionModeNotify = photoListActionModeNotify;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DbHelper(getActivity(), "QPresenter.db", null, 1);
		// The first load runs before the adapter exists; the stack is empty then, so
		// getFolderAndFile takes its null-adapter branch and adds no back row.
		currentParentFolderId = ROOT;
		//取得某層資料夾的內容
		getFolderAndFile(currentParentFolderId);
		//將資料丟入Adapter
		photosAdapter = new FilesPhotoAdapter(getActivity(),getFragmentManager(),db);
		photosAdapter.setPhotosAdapterInterface(this);
		photosAdapter.setList(fileFolderList);
		setListAdapter(photosAdapter);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
            @Override 
            public boolean onItemLongClick(AdapterView<?> parent, View view, 
            		int position, long id) {
            	// A long press that starts edit mode checks the pressed row itself, in the edit
            	// list, which has no back row, and is consumed. In edit mode the click that
            	// follows toggles the row.
            	if(actionMode == null){
            		startActionMode();
            		// Example: inside a subfolder, pressing list row 3 checks edit row 2, while
            		// pressing the back row gives -1 and checks nothing.
            		int editPosition = FolderTraceStack.isEmpty() ? position : position - 1;
            		if(editPosition >= 0){
            			onListItemClick(getListView(), view, editPosition, id);
            		}
            		return true;
            	}
                return false; 
            } 
        }); 
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(actionMode == null){
			// Rows 0 to FolderListsize()-1 are folders, with the back row first when present; the
			// rest are files.
			switch(photosAdapter.getItemViewType(position)){
				case BACKITEM:
				case FOLDERITEM:
					//紀錄上一層的位置
					setListBackStack(position);
					//更新List
					currentParentFolderId = fileFolderList.getFolder(position).Id;
					// The back row carries the parent Id, so the same code both enters a folder
					// and goes up one level.
					updateList(fileFolderList.getFolder(position).Id);
					// Clears the single-choice highlight, which would otherwise stay on the same
					// row index in the new folder's list.
					getListView().clearChoices();
					if(photoListInterface != null)
						photoListInterface.onPhotoFolderClick();
					break;
				case FILEITEM:
					if(photoListInterface!=null){
						// The file index is the row minus the folder count. With a back row and
						// two folders, row 5 is file 2 of the list built by createMediaItemList.
						photoListInterface.onPhotoClick(createMediaItemList(),getFilePosition(position));
					}
					photosAdapter.setLastFile(position);
					break;
				default:
					break;
			}
		}else{
			// In edit mode the position indexes the handler's edit list, which has no back row.
			listEditActionMode.getPhotoListEditAdapter().checkFileItem(position);
			listEditActionMode.updateCustomMenu();
		} 
	}
	/**
	 * Builds one MediaItem per file of the current folder from its stored link URI, in
	 * getChildFiles order, the same order the shown files were loaded in, so file indexes line up.
	 */
	public ArrayList<MediaItem> createMediaItemList(){
		ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
		ArrayList<FileCls> photoList = db.getChildFiles(currentParentFolderId);
		for(FileCls file: photoList){
			Uri uri = Uri.parse(file.LinkAddress);
			
			mediaItems.add(Utils.getMediaItemFromUri(getDataManager(), uri));
		}
		return mediaItems;
	}
	private void startActionMode(){
		// Edit mode works on a fresh folder and file list without the back row, so navigation rows
		// can't be selected.
		FileFolderListCls newFileFolderList = new FileFolderListCls(db.getChildFolders(currentParentFolderId),db.getChildFiles(currentParentFolderId));
		listEditActionMode = new ListEditActionModeHandler(getActivity(), getListView(),newFileFolderList,true);
		listEditActionMode.setListEditActionModeHandlerInterface(this);
		actionMode = getActivity().startActionMode(listEditActionMode);
		if(photoListActionModeNotify != null)
			photoListActionModeNotify.onPhotoListActionModeStart();
	}
	@Override
	public void onEdit(int position) {
		startActionMode();
	}
	@Override
	public void onRename(int position) {
		DialogFragment newFragment = new RenameDialogFragment();  
		// Folders are passed by list row and files by file index; RenameConfirm indexes FolderList
		// or FileList with that value accordingly.
		if(isFolder(position)){
			((RenameDialogFragment)newFragment).setPosition(position, true);
			((RenameDialogFragment)newFragment).setOnRenameDialog(this);
			newFragment.show(this.getFragmentManager(), null);
		}
		else{
			((RenameDialogFragment)newFragment).setPosition(getFilePosition(position), false);
			((RenameDialogFragment)newFragment).setOnRenameDialog(this);
			newFragment.show(this.getFragmentManager(), null);
		}
	}
	@Override
	public void onMove(int position) {

		Bundle bundle = new Bundle();
		// The table names tell the move dialog which tables hold the folders and files.
		bundle.putString("FolderTableName", "QPresenterFolderTable");
		bundle.putString("FileTableName", "QPresenterFileTable");
		//將要搬移的檔案放入 fileToMove
		FileFolderListCls fileToMove = new FileFolderListCls();
		// Only the one tapped item is moved; the dialog reports back through onMoveFFClose.
		if (isFolder(position))
			fileToMove.FolderList.add(fileFolderList.getFolder(position));
		else
			fileToMove.FileList.add(fileFolderList.getFile(getFilePosition(position)));
		//MoveFileFolder
		MoveFileFolderDialogFragment MFFfragment = new MoveFileFolderDialogFragment();
		MFFfragment.setMoveFileFolderInterface(this);
		MFFfragment.setArguments(bundle);
		MFFfragment.setFilesToMove(fileToMove); //要搬移的檔案或資料夾
		MFFfragment.show(getFragmentManager(), null); 		
	
	}
	@Override
	public void onDelete(final int position) {
		new AlertDialog.Builder(getActivity()).setTitle("Delete selected item(s)?")
		.setPositiveButton("yes", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int whichButton) {
            	 // Folders are looked up by raw row in FolderList and files by file index;
            	 // afterwards the folder is reloaded from the database and the host is told.
            	 if(isFolder(position))
            		 db.DeleteFolder(fileFolderList.FolderList.get(position).Id, fileFolderList.FolderList.get(position).Name, fileFolderList.FolderList.get(position).Parent);
            	 else
            		 db.DeleteFile("QPresenterFileTable", fileFolderList.FileList.get(getFilePosition(position)).Name, fileFolderList.FileList.get(getFilePosition(position)).Parent,fileFolderList.FileList.get(getFilePosition(position)).LinkAddress);
            	 updateList(currentParentFolderId);
            	 photoListInterface.onPhotoDelete();
             }
        }).setNegativeButton("no", null).show();
	}

	@Override
	public void onPhotosListItemOptionButtonClick(int position) {
		//item option button dialog
		ListOptionItemClickDialogFragment optionDialog = new ListOptionItemClickDialogFragment();
		optionDialog.setPosition(position);
		optionDialog.setOnListItemDialogInterface(this);
		optionDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// The row position doubles as the dialog's fragment tag.
		optionDialog.show(this.getFragmentManager(), "" + position); 
	}

	@Override
	public void RenameConfirm(String newName, int position,
			boolean filefolder) {
		if (filefolder) {
			db.RenameFolder(newName, fileFolderList.FolderList.get(position).Id);
			updateList(currentParentFolderId);
		} 
		else {
			//rename db data
			db.RenameFile(newName, fileFolderList.FileList.get(position).Name, fileFolderList.FileList.get(position).Parent);
			// The adapter's remembered last file is replaced with one carrying the new name, so it
			// still describes the renamed file after the reload.
			photosAdapter.setLastFile(new FileCls(newName,currentParentFolderId,fileFolderList.FileList.get(position).LinkAddress));
			updateList(currentParentFolderId);
			photoListInterface.onPhotoRename();
		}
	}

	/* 將新增資料夾存入db */
	public void AddFolder(String Name) {
		// The new folder goes under the folder being shown and appears once the list is reloaded.
		db.addFolder(Name,currentParentFolderId);
		updateList(currentParentFolderId);
	}

	/* 將新增檔案存入db */
	public void AddFile(Intent data) {
		// Each URI in the content-uris extra becomes a row named by the last component of its
		// resolved file path, with the URI string kept as its link.
		ArrayList<Uri> uris = data.getParcelableArrayListExtra("content-uris");
		for (Uri uri : uris) {
			String filePath = com.teltetix.utils.Utils.getRealPathFromURI(getActivity(), uri);
			db.AddFile(com.teltetix.utils.Utils.getLastPathComponent(filePath), currentParentFolderId, uri.toString());
		}
		updateList(currentParentFolderId);
	}

	/* 新增/移動檔案至某層資料夾時，用來更新該資料夾內容 */
	private void updateList(Integer Id) {
		// getFolderAndFile replaces fileFolderList with a new object, so the adapter must get the
		// new list before it is notified.
		getFolderAndFile(Id);
		photosAdapter.setList(fileFolderList);
		photosAdapter.notifyDataSetChanged();
	}

	/* 設定目前資料夾 */
	private void setListBackStack(int position) {
		// At root, row 0 is an ordinary folder, so entering it pushes ROOT. Below root, row 0 is
		// the back row, so popping drops the parent being returned to. Example: root, then A, then
		// B gives stack [0, A]; back from B pops to [0] and shows A.
		if (position == 0) { // 處理到上一層或 root
			if (currentParentFolderId == ROOT) {
				//取得 root 位置
				FolderTraceStack.push(currentParentFolderId);
			} else {
				//v是 "...",且不位於root，將stack的位置 pop，移至上一層的位置
				FolderTraceStack.pop();
			}
		} else // 進入下一層
		{
			FolderTraceStack.push(currentParentFolderId);
		}
	}
	/**
	 * Also true for the back row, since it sits at index 0 of FolderList.
	 */
	public boolean isFolder(int position){
		if(position < fileFolderList.FolderListsize())
			return true;
		else
			return false;
	}
	/** 取得某層資料夾的內容 **/
	private void getFolderAndFile(Integer Key) {
		// 取得FileFolder的子資料
		fileFolderList = new FileFolderListCls(db.getChildFolders(Key),db.getChildFiles(Key));
		
		// 設置listBack
		if (!FolderTraceStack.isEmpty()) { // 有上一層時，在列表最前面加入返回項目
			// 複製並取得目前資料夾
			int peek = FolderTraceStack.peek();
			// The back row copies the parent folder, keeping its Id so tapping it goes up, but
			// shows the current folder's name.
			FolderCls folderCls = db.getFolder(peek);
			// 將目前此層資料夾名稱存入
			folderCls.Name = db.getFolder(Key).Name;
			// Inserting at index 0 shifts every other folder and file row down by one.
			fileFolderList.FolderList.add(0, folderCls);
			photosAdapter.sethasBack(true);
		} else if (photosAdapter != null){
			photosAdapter.sethasBack(false);
		}
	}
	
	/* 取得最後選取的檔案位置，並在 ListView 中設置為選取狀態 */
	public int getLastFilePosition(){
		int lastfilePosition = photosAdapter.getLastFilePosition();
		// The file index is shifted past the back row and the folders to get the list row, when a
		// file is remembered.
		if (lastfilePosition >= 0)
			getListView().setItemChecked(fileFolderList.FolderListsize() + lastfilePosition, true);
		return lastfilePosition;
	}
	
	/* 將指定檔案在 ListView 中設置為選取狀態 */
	public void setItemChecked(int position){
		// position is a file index; adding the folder count, back row included, turns it into the
		// list row.
		getListView().setItemChecked(fileFolderList.FolderListsize() + position, true); 
	}
	private int getFilePosition(int position){
		// Inverse of the shift in setItemChecked; negative for folder rows.
		return position - fileFolderList.FolderListsize();
	}
	@Override
	public void onMoveFFClose() {
		// Reloads after the move dialog closes, since moved items may have left the folder being
		// shown.
		updateList(currentParentFolderId);
		photoListInterface.onPhotoMove();
		
	}
	@Override
	public void onEditActionModeFinish() {
		actionMode = null;
		// Edit mode ran on the handler's own list and adapter, so the current folder is reloaded
		// and photosAdapter is set on the list view again instead of just being notified.
		getFolderAndFile(currentParentFolderId);
		photosAdapter.setList(fileFolderList);
		getListView().setAdapter(photosAdapter);
		if(photoListActionModeNotify != null)
			photoListActionModeNotify.onPhotoListActionModeEnd();
		photoListInterface.onPhotoDelete();
	}
	@Override
	public void onEditActionMoveFinish() {
		// actionMode is null when edit mode isn't running, so there is nothing to finish then.
		if(actionMode != null)
			actionMode.finish();
		
	}
	private DataManager getDataManager() {
		// The cast needs the application object to be a GalleryApp; its DataManager turns URIs
		// into MediaItems.
		return ((GalleryApp) getActivity().getApplication())
				.getDataManager();
	}
	/**
	 * Lets the host react when edit mode begins and ends.
	 */
	public interface PhotoListActionModeNotify{
		public void onPhotoListActionModeStart();
		public void onPhotoListActionModeEnd();
	}
	public interface PhotoListInterface {
		/**
		 * position is the file index within mediaItems, not the list row.
		 */
		public void onPhotoClick(ArrayList<MediaItem> mediaItems,int position);
		public void onPhotoFolderClick();
		public void onPhotoDelete();
		public void onPhotoMove();
		public void onPhotoRename();
		
	}
}
