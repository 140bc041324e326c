/*
 * Puts a list view into an editing mode driven by an ActionMode, working either on the photo lists
 * or on the document lists depending on a constructor flag. The constructor installs the matching
 * edit adapter over the given file/folder list and picks the table names for that kind of list.
 * When the mode is created it adds a drop-down whose title shows how many rows are checked and
 * whose item selects every row. The move action hands the checked items to a move dialog. The
 * delete action, after a confirmation, removes the checked folders and then the checked files
 * through DbHelper and closes the mode. When the mode ends, the list goes back to single choice,
 * the listener is told, and the database helper is closed.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.adapter.FilesDocListEditAdapter;
import com.brarovex.ezqpresenter2.adapter.FilesPhotoListEditAdapter;
import com.brarovex.ezqpresenter2.customclass.CustomMenu;
import com.brarovex.ezqpresenter2.customclass.FileCls;
import com.brarovex.ezqpresenter2.customclass.FileFolderListCls;
import com.brarovex.ezqpresenter2.customclass.FolderCls;
import com.brarovex.ezqpresenter2.dialogs.MoveFileFolderDialogFragment;
import com.brarovex.ezqpresenter2.helper.DbHelper;

public class ListEditActionModeHandler implements ActionMode.Callback, MoveFileFolderDialogFragment.MoveFileFolderInterface{
	private FilesPhotoListEditAdapter photoListEditAdapter;
	private FilesDocListEditAdapter docListEditAdapter;
	/**
	 * Called when the mode is destroyed and when the move dialog closes. Neither call checks for
	 * null, so this must be set before the action mode starts.
	 */
	ListEditActionModeHandlerInterface listEditActionModeHandlerInterface;
	
	public interface ListEditActionModeHandlerInterface{
		void onEditActionModeFinish();
		void onEditActionMoveFinish();
	}

	public void setListEditActionModeHandlerInterface(ListEditActionModeHandlerInterface listEditActionModeHandlerInterface) {
		this.listEditActionModeHandlerInterface = listEditActionModeHandlerInterface;
	}

	private Activity activity;
	private ListView listView;
	private MenuItem menuItem;
	private DbHelper db;
	/**
	 * Only the adapter for this branch is created, so the other adapter field and its getter stay
	 * null for the life of the handler.
	 */
	private boolean calledByPhotoList;	
	private String folderTableName;
	private String fileTableName;
	private CustomMenu.DropDownMenu dropDownMenu;

	public ListEditActionModeHandler(Activity activity, ListView listView, FileFolderListCls fileFolderList, boolean calledByPhotoList){
		this.listView = listView;
		this.calledByPhotoList = calledByPhotoList;
		this.activity = activity;
		// This helper is closed in onDestroyActionMode, so each handler serves a single action
		// mode session.
		db = new DbHelper(activity, "QPresenter.db", null, 1);
		
		if(this.calledByPhotoList){
			photoListEditAdapter = new FilesPhotoListEditAdapter(activity, db);
			photoListEditAdapter.setList(fileFolderList);
			this.listView.setAdapter(photoListEditAdapter);
			folderTableName = "QPresenterFolderTable";
			fileTableName = "QPresenterFileTable";
		}else{
			docListEditAdapter = new FilesDocListEditAdapter(activity, db);
			docListEditAdapter.setList(fileFolderList);
			this.listView.setAdapter(docListEditAdapter);
			folderTableName = "QPresenterDocFolderTable";
			fileTableName = "QPresenterDocFileTable";
		}
		// Row choice is turned off while editing. onDestroyActionMode switches it to single choice
		// when the mode ends.
		this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);	
	}
	
	public FilesPhotoListEditAdapter getPhotoListEditAdapter(){
		return photoListEditAdapter;
	}
	
	public FilesDocListEditAdapter getDocListEditAdapter(){
		return docListEditAdapter;
	}
	
	/**
	 * Only valid after onCreateActionMode, which sets dropDownMenu and menuItem. For example, 3 of
	 * 5 rows checked gives the title "3 selected" and a button titled "select all".
	 */
	public void updateCustomMenu(){
		if(calledByPhotoList)
			dropDownMenu.setTitle(photoListEditAdapter.getCheckedCount() + " selected");
		
		else
			dropDownMenu.setTitle(docListEditAdapter.getCheckedCount() + " selected");
			
		updateSelectAllButton();
	}
	
	private void updateSelectAllButton(){
		if(calledByPhotoList){
			// Every row checked switches the label to "deselect all". An empty list also matches
			// here, since 0 equals 0.
			if(photoListEditAdapter.getCount() == photoListEditAdapter.getCheckedCount())
				menuItem.setTitle("deselect all");
			else
				menuItem.setTitle("select all");
		}else{
			if(docListEditAdapter.getCount() == docListEditAdapter.getCheckedCount())
				menuItem.setTitle("deselect all");
			else
				menuItem.setTitle("select all");
		}
	}
	
	//ActionMode.Callback Override methods
	//---------------------------------------------------------------------------------------------------
	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		// Returning false for any other id reports the item as not handled by this callback.
		boolean isActionItem = true;

		switch(item.getItemId()) {
			case R.id.move_files_folders:
				// The table names for the current list kind go to the dialog as fragment
				// arguments, next to the checked items.
				final Bundle bundle = new Bundle();
				FileFolderListCls fileToMove;
				if(calledByPhotoList){
					bundle.putString("FolderTableName", "QPresenterFolderTable");
					bundle.putString("FileTableName", "QPresenterFileTable");
					fileToMove = photoListEditAdapter.getCheckedFile();
					
				}else{
					bundle.putString("FolderTableName", "QPresenterDocFolderTable");
					bundle.putString("FileTableName", "QPresenterDocFileTable");
					fileToMove = docListEditAdapter.getCheckedFile();
				}
				
				MoveFileFolderDialogFragment MFFfragment = new MoveFileFolderDialogFragment();
				// The dialog reports back through onMoveFFClose, and the action mode stays open
				// while it is shown.
				MFFfragment.setMoveFileFolderInterface(this);
				MFFfragment.setArguments(bundle);
				MFFfragment.setFilesToMove(fileToMove);
				MFFfragment.show(activity.getFragmentManager(), null);
				break;
				
			case R.id.delete_files_folders:
				new AlertDialog.Builder(activity)
						.setTitle("Delete selected item(s)?")
						.setPositiveButton("yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							// The checked rows are read when "yes" is pressed, so checks changed
							// while the dialog is open are included.
							FileFolderListCls deleteList;
							
							if(calledByPhotoList)
								deleteList = photoListEditAdapter.getCheckedFile();
							else
								deleteList = docListEditAdapter.getCheckedFile();
							
							// Folders are deleted before files. Each folder call is given both the
							// folder table and the file table.
							for(FolderCls folderCls : deleteList.FolderList){
								db.DeleteFolder(folderTableName, fileTableName, folderCls.Id, folderCls.Name, folderCls.Parent);
							}
							
							for(FileCls fileCls : deleteList.FileList){
								db.DeleteFile(fileTableName, fileCls.Name, fileCls.Parent, fileCls.LinkAddress);
							}
							
							// Finishing the mode leads to onDestroyActionMode, which notifies the
							// listener and closes db. Choosing "no" leaves the mode open.
							mode.finish();
							}
						})
						.setNegativeButton("no", null)
						.show();
				break;
	
			default:
				isActionItem = false;
				break;
		}
		return isActionItem;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode,Menu menu) {
		mode.getMenuInflater().inflate(R.menu.photolist_actionmenu, menu);								//inflate the action mode menu
		
		View v = LayoutInflater.from(activity).inflate(R.layout.actionmode_custommenu, null);
		mode.setCustomView(v);
		
		CustomMenu customMenu = new CustomMenu(activity);
		Button selectButton = (Button) v.findViewById(R.id.select_all);
		// The drop-down is anchored to the custom view's select_all button, and its title becomes
		// the checked-count text.
		dropDownMenu = customMenu.addDropDownMenu(selectButton, R.menu.actionmode_custommenu);
		customMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any item clicked in the drop-down calls selectAll, and then the count and button
				// label are refreshed.
				if(calledByPhotoList)
					photoListEditAdapter.selectAll();
				else
					docListEditAdapter.selectAll();
				
				updateCustomMenu();
				return true;
			}
		});
		// This must be found before updateCustomMenu below, because updateSelectAllButton sets
		// this item's title.
		menuItem = dropDownMenu.findItem(R.id.actionmode_select_all);
		updateCustomMenu();
		
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode,Menu menu) {
		// False tells the framework the menu was not changed.
		return false;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		listEditActionModeHandlerInterface.onEditActionModeFinish();
		db.close();
	}
	//---------------------------------------------------------------------------------------------------

	@Override
	public void onMoveFFClose() {
		listEditActionModeHandlerInterface.onEditActionMoveFinish();
	}
}
