/*
 * Lets the user pick a destination folder and moves a given set of folders and files there by
 * rewriting their parent in the database. Browsing starts at root Id 0 and lists child folders,
 * leaving out the folders being moved; Next on a row descends and pushes the previous folder Id,
 * and the back button pops it. The target is the highlighted row if there is one, otherwise the
 * folder being browsed. setFilesToMove has to be called before showing, because the first folder
 * query already reads that set.
 */
package com.brarovex.ezqpresenter2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.adapter.MoveFileFolderAdapter;
import com.brarovex.ezqpresenter2.customclass.FileCls;
import com.brarovex.ezqpresenter2.customclass.FileFolderListCls;
import com.brarovex.ezqpresenter2.customclass.FolderCls;
import com.brarovex.ezqpresenter2.helper.DbHelper;

import java.util.ArrayList;
import java.util.Stack;

public class MoveFileFolderDialogFragment extends DialogFragment 
implements MoveFileFolderAdapter.MoveFileFolderAdapterInterface,CreateFolderDialogFragment.OnCreateFolderDialogInterface
{
	
	private View view;
	private ListView listView;
	private FileFolderListCls fileFolderListCls;
	MoveFileFolderInterface moveFileFolderInterface;
	
	private MoveFileFolderAdapter MFFadapter;	
	private ArrayList<FolderCls> FolderList;
	/**
	 * Ids of the folders left when descending, newest on top; the folder now shown is held in
	 * currentParentFolderId.
	 */
	private Stack<Integer> FolderTraceStack = new Stack<Integer>();
	private String FileTableName;
	private String FolderTableName;
	private Integer currentParentFolderId;
	private ImageButton backButton;
	private ImageButton createFolder;
	private TextView backFolderName;
	private DbHelper db;
	
	public void setMoveFileFolderInterface(MoveFileFolderInterface moveFileFolderInterface) {
        this.moveFileFolderInterface=moveFileFolderInterface;}
	
	public void setFilesToMove(FileFolderListCls fileFolderListCls) {
        this.fileFolderListCls = fileFolderListCls;}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    view= inflater.inflate(R.layout.movefilefolder_dialogfragment, null);
	    db = new DbHelper(getActivity(), "QPresenter.db", null, 1);
	    // Order matters: the views must exist before anything touches them, the table names must
	    // be read before getFolder queries, and FolderList must be loaded before the adapter
	    // receives it.
	    setupView();
	    getArgumentsBundle();
	    // 0 is the root folder, which the back button labels as "/".
	    currentParentFolderId=0;
	    getFolder(FolderTableName,currentParentFolderId);
	    // Only the document folder table gets the adapter mode that clears row icon backgrounds.
	    if("QPresenterDocFolderTable".equals(FolderTableName))
	    	MFFadapter = new MoveFileFolderAdapter(getActivity(),true);
	    else
	    	MFFadapter = new MoveFileFolderAdapter(getActivity(),false);
	    MFFadapter.setMoveFileFolderAdapterInterface(this);
	    MFFadapter.setList(FolderList);
	    listView.setAdapter(MFFadapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only highlights the row; moveFiles reads the adapter's selectedPosition when the
				// positive button is pressed.
				MFFadapter.setActivate(position);
			}
	    	
	    });
	    
	    builder.setTitle("Move to");
	    builder.setView(view)
	    .setPositiveButton(R.string.move_filefolder, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   moveFiles();
	               }
	           })
	    .setNegativeButton(R.string.q_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   moveFileFolderInterface.onMoveFFClose();
	                   MoveFileFolderDialogFragment.this.getDialog().cancel();
	               }
	    });      
	    
	    return builder.create();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each dialog opens its own helper in onCreateDialog.
		if (db != null)
			db.close();
	}

	@Override

	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}
	
	@Override
	public void onNextClick(Integer Id){
		backButton.setEnabled(true);	
		backFolderName.setText(db.getFolder(FolderTableName,Id).Name);

		// Pushing the old Id before switching lets the back button return to it. setList also
		// drops the adapter's selection and clearChoices clears the ListView's checked row, so no
		// highlight carries over into the new folder.
		FolderTraceStack.push(currentParentFolderId);
		currentParentFolderId = Id;
		getFolder(FolderTableName,currentParentFolderId);
        MFFadapter.setList(FolderList);
        MFFadapter.notifyDataSetChanged();
		listView.clearChoices();
	};
	
	@Override
	public void CreateFolderClick(String FolderName){
		createFolder(FolderTableName,FolderName,currentParentFolderId);
	}
	
	private void setupView(){
		listView = (ListView)view.findViewById(R.id.moveList);
		backFolderName = (TextView)view.findViewById(R.id.back_folder_name);
		backButton = (ImageButton)view.findViewById(R.id.icon_back);
		backButton.setEnabled(false);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Restores the folder open before the last Next; the button is disabled once the
				// stack empties, so a pop always has an entry.
				currentParentFolderId=FolderTraceStack.pop();
				getFolder(FolderTableName,currentParentFolderId);
				if (currentParentFolderId==0)				
					backFolderName.setText("/");
				else
					backFolderName.setText(db.getFolder(FolderTableName,currentParentFolderId).Name);
				MFFadapter.setList(FolderList);
				if(FolderTraceStack.isEmpty()){//go back to Movefilefolder original menu
					backButton.setEnabled(false);
				}
				listView.clearChoices();
				MFFadapter.notifyDataSetChanged();
			}
			});
		
		createFolder = (ImageButton)view.findViewById(R.id.createFolder);
		createFolder.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new CreateFolderDialogFragment();       
                ((CreateFolderDialogFragment) newFragment).setOnCreateFolderDialog(MoveFileFolderDialogFragment.this);
                newFragment.show(getFragmentManager(),null);
			}
			});
	}
	
	private void getArgumentsBundle(){
		FolderTableName = getArguments().getString("FolderTableName");
		FileTableName = getArguments().getString("FileTableName");
	}
	
	private void moveFiles(){
		// Example: browsing folder 5 with row 1 (Id 9) highlighted moves everything under 9; with
		// nothing highlighted, everything goes under 5 itself.
		if(MFFadapter.selectedPosition!= -1){
			
			for (FolderCls folderCls : fileFolderListCls.FolderList) {
				// MoveFolder gets the folder's Id, name, new parent and old parent; MoveFile is
				// identified by name and old parent instead of an Id.
				db.MoveFolder(FolderTableName,folderCls.Id, folderCls.Name, FolderList.get(MFFadapter.selectedPosition).Id, folderCls.Parent);
			}
			for( FileCls fileCls : fileFolderListCls.FileList){
				db.MoveFile(FileTableName, fileCls.Name,FolderList.get(MFFadapter.selectedPosition).Id, fileCls.Parent);
			}
		}
		else
		{
			for (FolderCls folderCls : fileFolderListCls.FolderList) {
				db.MoveFolder(FolderTableName,folderCls.Id, folderCls.Name, currentParentFolderId, folderCls.Parent);
			}
			for( FileCls fileCls : fileFolderListCls.FileList){
				db.MoveFile(FileTableName, fileCls.Name,currentParentFolderId, fileCls.Parent);
			}
		}
		// The host is notified after all rows are updated, on this path as on cancel.
		moveFileFolderInterface.onMoveFFClose();
		
	}
	/**
	 * Adds the new folder under the folder being browsed, then reloads so it appears in the list
	 * at once.
	 */
	private void createFolder(String FolderTableName,String FolderName, Integer Parent)
	{
		db.addFolder(FolderTableName, FolderName, Parent);
    	getFolder(FolderTableName,currentParentFolderId);
        MFFadapter.setList(FolderList);
        MFFadapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces FolderList with the children of Key, leaving out the folders being moved; callers
	 * must pass the new list to the adapter, which still holds the previous one.
	 */
	public void getFolder(String FolderTableName , Integer Key){
		String notEqualId = new String();
		
		if(fileFolderListCls.FolderListsize() != 0){
			for(int i=0;i<fileFolderListCls.FolderListsize();i++){
				notEqualId += ","+fileFolderListCls.getFolder(i).Id;
			}
			// Folder Ids 3 and 7 build ",3,7"; dropping the leading comma and wrapping gives
			// "(3,7)".
			notEqualId = notEqualId.substring(1);
			notEqualId = "(" + notEqualId + ")";
			FolderList = new ArrayList<FolderCls>(db.getChildFoldersNotEqualto(FolderTableName, Key,notEqualId));
		}else
		{
			// With no folders being moved, every child of Key is listed.
			FolderList = new ArrayList<FolderCls>(db.getChildFolders(FolderTableName, Key));
		}
	}
	
	public interface MoveFileFolderInterface{
    	void onMoveFFClose();
	}
}
