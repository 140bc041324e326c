/*
 * Browses documents stored as folder and file rows in two database tables, one folder level at a
 * time, starting at ROOT. fileFolderList holds the current level with folders first and files
 * after. A list position below the folder count is a folder, and the remaining positions map to
 * file indexes by subtracting that count. Below the root, a back row is put at index 0 of the
 * folders; it is built from the parent folder id on top of folderTraceStack, so it navigates like
 * any folder. Rename, move, delete and add go through dialogs whose callbacks write to the
 * database and then reload the level with updateList.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarovex.ezqpresenter2.adapter.FilesDocAdapter;
import com.brarovex.ezqpresenter2.customclass.FileFolderListCls;
import com.brarovex.ezqpresenter2.customclass.FolderCls;
import com.brarovex.ezqpresenter2.dialogs.AddDocDialogFragment;
import com.brarovex.ezqpresenter2.dialogs.ListOptionItemClickDialogFragment;
import com.brarovex.ezqpresenter2.dialogs.MoveFileFolderDialogFragment;
import com.brarovex.ezqpresenter2.dialogs.RenameDialogFragment;
import com.brarovex.ezqpresenter2.helper.DbHelper;

import java.util.Stack;

public class FilesDocumentListFragment extends ListFragment implements FilesDocAdapter.FilesAdapterInterface,ListOptionItemClickDialogFragment.ListItemDialogInterface,RenameDialogFragment.OnRenameDialog,MoveFileFolderDialogFragment.MoveFileFolderInterface,AddDocDialogFragment.AddDocDialogInterface,ListEditActionModeHandler.ListEditActionModeHandlerInterface {
	
	DocListInterface docListInterface; 
	DocListActionModeNotify docListActionModeNotify;
	private FilesDocAdapter docAdapter;
	private ActionMode actionMode;
	private DbHelper db;
	private ListEditActionModeHandler listEditActionMode;
	 
	
	/**
	 * The folder whose children are listed. updateList does not change it, so callers set it
	 * themselves when navigating.
	 */
	private Integer currentParentFolderId;
	private FileFolderListCls fileFolderList = new FileFolderListCls();
	/**
	 * Ids of the folders above the current one, with the nearest on top. It is empty at the root,
	 * and that empty state is what hides the back row.
	 */
	private Stack<Integer> folderTraceStack = new Stack<Integer>();
	public static final String DocFileTable="QPresenterDocFileTable";
	public static final String DocFolderTable="QPresenterDocFolderTable";
	
	/**
	 * Compared against docAdapter.getItemViewType. backItem also serves as list position 0 in
	 * setListBackStack.
	 */
	private static final int folderItem=1;
	private static final int fileItem=2;
	private static final int backItem=0;
	private static final int ROOT = 0;
	
	public void setDocListInterface(DocListInterface docListInterface){
		this.docListInterface=docListInterface;
	}
	
	public void setDocListActionModeNotify(DocListActionModeNotify docListActionModeNotify){
		this.docListActionModeNotify=docListActionModeNotify;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DbHelper( getActivity(),"QPresenter.db" , null,1 );
		// getFolderAndFile runs here before docAdapter exists. This works because the stack is
		// still empty, so only the null-checked branch is reached.
		currentParentFolderId = ROOT;
		getFolderAndFile(currentParentFolderId);
		docAdapter = new FilesDocAdapter(getActivity(),getFragmentManager(),db);
		docAdapter.setFilesAdapterInterface(this);
		docAdapter.setList(fileFolderList);
		setListAdapter(docAdapter);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);	     
	    getListView().setOnItemLongClickListener(
	    		new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
						// A long press that starts edit mode checks the pressed row itself, in the
						// edit list, which has no back row, and is consumed. In edit mode the
						// click that follows toggles the row.
						if(actionMode==null){
						startActionMode();
						// Example: inside a subfolder, a press on row 3 checks row 2 of the edit
						// list, and a press on the back row gives -1 and checks nothing.
						int editPosition = folderTraceStack.isEmpty() ? position : position - 1;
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
	public void RenameConfirm(String rename,int position,boolean filefolder) {
		// A folder position is a list position, back row included, so it indexes FolderList
		// directly. A file position was already turned into a FileList index by onRename.
		if(filefolder){			
			db.RenameFolder(DocFolderTable, rename, fileFolderList.FolderList.get(position).Id);		
		}else{
			// Files are identified by name and parent folder rather than by an id.
			db.RenameFile(DocFileTable,rename,fileFolderList.FileList.get(position).Name,fileFolderList.FileList.get(position).Parent);
		}
		
	    updateList(currentParentFolderId);
	}
	
	private void startActionMode(){
		// The level is read again from the database, so the edit list has no back row.
		FileFolderListCls newFileFolderList= new FileFolderListCls(db.getChildFolders(DocFolderTable, currentParentFolderId),db.getChildFiles(DocFileTable, currentParentFolderId));
		listEditActionMode = new ListEditActionModeHandler(getActivity(),getListView(), newFileFolderList,false);
		listEditActionMode.setListEditActionModeHandlerInterface(this);
		actionMode = getActivity().startActionMode(listEditActionMode);
		if(docListActionModeNotify!=null){
			docListActionModeNotify.onDocListActionModeStart();
		}
	}
	@Override
	public void onEdit(int position) {
			startActionMode();
	}
	
	@Override
	public void onRename(int position) {
		// Folder rows keep their list position, while file rows are converted to a FileList index
		// before the dialog gets them.
		DialogFragment newFragment = new RenameDialogFragment();
		if(isFolder(position)){
			((RenameDialogFragment) newFragment).setPosition(position, true);
			((RenameDialogFragment) newFragment).setOnRenameDialog(this);
		    newFragment.show(getFragmentManager(), null);
		}else{
			((RenameDialogFragment) newFragment).setPosition(getFilePosition(position), false);
			((RenameDialogFragment) newFragment).setOnRenameDialog(this);
		    newFragment.show(getFragmentManager(), null);
		}
	}
	@Override
	public void onMove(int position) {
		Bundle b = new Bundle();
		b.putString("FolderTableName", DocFolderTable);
		b.putString("FileTableName", DocFileTable);
		FileFolderListCls fileToMove= new FileFolderListCls();
		// The move dialog receives a list holding only the one pressed folder or file.
		if(isFolder(position)){
			fileToMove.FolderList.add(fileFolderList.getFolder(position));	
		}else{
			fileToMove.FileList.add(fileFolderList.getFile(getFilePosition(position)));
		}
		MoveFileFolderDialogFragment MFFfragment= new MoveFileFolderDialogFragment();
		MFFfragment.setMoveFileFolderInterface(this);
		MFFfragment.setArguments(b);
		MFFfragment.setFilesToMove(fileToMove);
		MFFfragment.show(getFragmentManager(), null);
		
	}
	@Override
	public void onDelete(int position) { 
		new AlertDialog.Builder(getActivity())
	    .setTitle("Delete selected item(s)?")
        .setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
		// A folder is deleted by its id, name and parent; a file is deleted by its name, parent
		// and link address.
		if(isFolder(position)){
			db.DeleteFolder(DocFolderTable, DocFileTable, fileFolderList.FolderList.get(position).Id,fileFolderList.FolderList.get(position).Name,fileFolderList.FolderList.get(position).Parent );
		}else{
			db.DeleteFile(DocFileTable, fileFolderList.FileList.get(getFilePosition(position)).Name,fileFolderList.FileList.get(getFilePosition(position)).Parent,fileFolderList.FileList.get(getFilePosition(position)).LinkAddress);
		}
			updateList(currentParentFolderId);
			// docListInterface must be set, since it is called without a null check. The same
			// holds in onMoveFFClose and onEditActionModeFinish.
			docListInterface.onDocDelete();
           }}).setNegativeButton("no", null).show();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(actionMode==null)
		{	
			// Outside edit mode a press navigates or opens a document. In edit mode every press
			// only toggles the row's check and refreshes the menu.
			switch(docAdapter.getItemViewType(position)) {
		
			// The back row shares the folder path because its FolderCls carries the parent's id.
			case backItem:
			case folderItem:
				// Must run before currentParentFolderId changes, because it tests and pushes the
				// id of the folder being left.
				setListBackStack(position);
				currentParentFolderId=fileFolderList.getFolder(position).Id;
				updateList(fileFolderList.getFolder(position).Id);
				getListView().clearChoices();
				if(docListInterface!=null){
					docListInterface.onDocFolderClick();
				}
				break;	
			case fileItem:	
			if(docListInterface!=null){
				Uri uri=Uri.parse(fileFolderList.getFile(getFilePosition(position)).LinkAddress);
				docListInterface.onDocClick(uri);
			}
			// Records the list position rather than the file index, and does so even when no
			// listener is set.
			docAdapter.setLastFile(position);
				break;	
			}
		}else{
			
			listEditActionMode.getDocListEditAdapter().checkFileItem(position);
			listEditActionMode.updateCustomMenu();
		}
	}
	
	@Override
	public void onFilesListItemOptionButtonClick(int position) {
		ListOptionItemClickDialogFragment optionDialog = new ListOptionItemClickDialogFragment();
		optionDialog.setPosition(position);
		optionDialog.setOnListItemDialogInterface(this);
		optionDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// The position, as a string, is used as the dialog's tag.
		optionDialog.show(getFragmentManager(), ""+position);
	} 
	
	// Converts a list position into an index in the file list (files follow the folders)
	public int getFilePosition(int position){
		// Example: with a back row and two folders the count is 3, so position 5 becomes file
		// index 2.
		return position-fileFolderList.FolderListsize();
	}
	 
	public void getFolderAndFile(Integer Key){
		// Example: with stack [0] and Key 5, the back row is folder 0 carrying folder 5's name, so
		// its Id is 0.
		fileFolderList= new FileFolderListCls(db.getChildFolders(DocFolderTable, Key),db.getChildFiles(DocFileTable, Key));
		if(!folderTraceStack.isEmpty()){
			int peek = folderTraceStack.peek();
			FolderCls folderCls = db.getFolder(DocFolderTable, peek);
			folderCls.Name=db.getFolder(DocFolderTable, Key).Name;//把上一層的資料夾名稱變成下一層
			fileFolderList.FolderList.add(0,folderCls);
			// Reached only after leaving the root, by which time onCreate has created docAdapter.
			docAdapter.sethasBack(true);
		}else if(docAdapter!=null){
			docAdapter.sethasBack(false);
		}
	}
	
	public void AddFolder(String Name){
		db.addFolder(DocFolderTable, Name, currentParentFolderId);
		updateList(currentParentFolderId);
	}
	
	public void AddFile(){
		Bundle bundle = new Bundle();
		bundle.putString("FolderTableName", DocFolderTable);
		bundle.putString("FileTableName", DocFileTable);
		bundle.putInt("currentParentFolderId", currentParentFolderId);
		AddDocDialogFragment newFragment = new AddDocDialogFragment();
		newFragment.setArguments(bundle);
		newFragment.setAddDocDialogInterface(this);
		newFragment.show(getFragmentManager(), null);
	}
	
	private void setListBackStack(int position){
		// At the root, row 0 is a real folder, so the root id is pushed; below the root, row 0 is
		// the back row, so the top is popped. Trace: opening folder 5 from the root gives [0],
		// opening 9 gives [0,5], back gives [0] at folder 5, and back again gives [] at the root.
		if(position==backItem){
			if(currentParentFolderId==ROOT){
			folderTraceStack.push(currentParentFolderId);
			}else{
			folderTraceStack.pop();
			}
		}else{
			folderTraceStack.push(currentParentFolderId);
		}
	}
		
	public void updateList(Integer Id){
		// This only reloads the list; currentParentFolderId stays as it was.
		getFolderAndFile(Id);
		docAdapter.setList(fileFolderList);
		docAdapter.notifyDataSetChanged();
	}
	
	public boolean isFolder(int position){
		// The back row counts as a folder here.
		return position<fileFolderList.FolderListsize();
	}
	
	
	
	public int getLastFilePosition(){
		return docAdapter.getLastFilePosition();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// No database call may follow this.
		db.close();
	}
	
	/**
	 * Host callbacks; onDocDelete is also called when edit mode ends.
	 */
	public interface DocListInterface{
		public void onDocClick(Uri pptlinkAddress);
		public void onDocFolderClick();
		public void onDocMove();
		public void onDocDelete();
	}
	
	public interface DocListActionModeNotify{
		public void onDocListActionModeStart();
		public void onDocListActionModeEnd();
	}


	@Override
	public void onMoveFFClose() {
		updateList(currentParentFolderId);
		docListInterface.onDocMove();
	}


	@Override
	public void onAddDocDialogClose() {
		updateList(currentParentFolderId);
	}


	@Override
	public void onEditActionModeFinish() {
		// Cleared first so that later row presses navigate again.
		actionMode=null;
		getFolderAndFile(currentParentFolderId);
		docAdapter.setList(fileFolderList);
		// Puts docAdapter back on the list view that startActionMode handed to the edit handler.
		getListView().setAdapter(docAdapter);
		if(docListActionModeNotify!=null){
			docListActionModeNotify.onDocListActionModeEnd();
		}
		docListInterface.onDocDelete();
		
	}
	@Override
	public void onEditActionMoveFinish() {
		if(actionMode!=null){
			// Does nothing when no edit mode is running.
			actionMode.finish();
		}
	}
}
