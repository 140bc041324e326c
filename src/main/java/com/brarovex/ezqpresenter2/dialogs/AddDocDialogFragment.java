/*
 * Lets the user browse device storage and pick document files to register in the database under
 * the current folder. Browsing starts from two fixed storage directories; tapping a folder row
 * lists its documents and subfolders, and the back button walks the path stack upward.
 * AddDocAdapter keeps track of which files are checked, and on confirm each checked path is
 * written as a file row in the table named by the arguments. Either button notifies
 * AddDocDialogInterface so the host can refresh.
 */
package com.brarovex.ezqpresenter2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.adapter.AddDocAdapter;
import com.brarovex.ezqpresenter2.helper.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class AddDocDialogFragment extends DialogFragment{
	private AddDocAdapter addDocAdapter;
	private View view;
	private ListView listview;
	/**
	 * Paths currently shown, in the same order as the adapter's rows, so a click position indexes
	 * into it.
	 */
	private ArrayList<String> FileList = null;
	private ImageButton backButton;
	private TextView backFolderName;
	private ImageButton selectAll;
	
	private String FolderTableName;
	private String FileTableName;
	private Integer currentParentFolderId;
	private DbHelper db;
	/**
	 * Paths of the folders entered, newest on top; the top is the folder now shown, and an empty
	 * stack means the starting list.
	 */
	private Stack<String> FolderTraceStack = new Stack<String>();
	AddDocDialogInterface addDocDialogInterface;

    public void setAddDocDialogInterface(AddDocDialogInterface addDocDialogInterface) {
    	this.addDocDialogInterface=addDocDialogInterface;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		FolderTableName = getArguments().getString("FolderTableName");
		FileTableName = getArguments().getString("FileTableName");
		// getInt yields 0 when the key is absent, so new files then land under folder Id 0.
		currentParentFolderId = getArguments().getInt("currentParentFolderId");
		db = new DbHelper(getActivity(), "QPresenter.db", null, 1);

		view = inflater.inflate(R.layout.adddoc_dialogfragment, null);
	    findView();
	    
	    // The adapter has to exist before initFileList, which hands it the first list.
	    addDocAdapter = new AddDocAdapter(getActivity());
	    initFileList();
	    listview.setAdapter(addDocAdapter);

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle("Add File");
       
		builder.setView(view)
        // Add action buttons
        .setPositiveButton(R.string.add_doc, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	if (addDocAdapter.hasCheckedFile()){
            		ArrayList<String> list = new ArrayList<String>();;
            		for(String listEntry: addDocAdapter.getCheckedFile()){
            			File file = new File(listEntry);
            			// Stores the file's last path segment as its name and a file URI built
            			// from the full path as its link.
            			db.AddFile(FileTableName, file.getName().toString(), currentParentFolderId, Uri.fromFile(file).toString());
            		}
            	}
            	// Runs whether or not anything was checked, so the host is told on every confirm.
            	addDocDialogInterface.onAddDocDialogClose();
            }
        })
        .setNegativeButton(R.string.q_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AddDocDialogFragment.this.getDialog().cancel();
                addDocDialogInterface.onAddDocDialogClose();
            }
        });      
    	
	    return builder.create();
	}
	
	/**
	 * Starting list: the DCIM and DOWNLOAD directories under the external storage root, shown
	 * before any folder is entered.
	 */
	private void initFileList(){
		
		FileList = new ArrayList<String>();
		FileList.add(Environment.getExternalStorageDirectory().getPath()+"/DCIM/");
		FileList.add(Environment.getExternalStorageDirectory().getPath()+"/DOWNLOAD/");
		
		addDocAdapter.setList(FileList);
		addDocAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds FileList from a directory, keeping subdirectories and files whose path ends with
	 * one of the listed document extensions and skipping everything else. The match is
	 * case-sensitive, so a name ending in .PDF is left out.
	 */
	private void getDir(File f)
	{
		FileList = new ArrayList<String>();
	    File[] files = f.listFiles();

	    // listFiles() returns null for missing or unreadable directories
	    if (files != null) {
	    for(File cfile : files)
	    {
	        if(getImageType(cfile.getPath()) || cfile.isDirectory())
	        	FileList.add(cfile.getPath());
	    }
	    }
	    
	    addDocAdapter.setList(FileList);
	    addDocAdapter.notifyDataSetChanged();
	}
	private boolean getImageType(String filename){
		return filename.endsWith(".doc") || filename.endsWith(".docx") || filename.endsWith(".xls") 
				|| filename.endsWith(".xlsx") || filename.endsWith(".ppt") || filename.endsWith(".pptx") || filename.endsWith(".pps") || filename.endsWith(".pdf");
	}
	
	

	private void findView()
    {   
		backFolderName = (TextView)view.findViewById(R.id.back_folder_name);
		listview = (ListView)view.findViewById(R.id.addDocList);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(addDocAdapter.getItemViewType(position) == 0){//folder item
					FolderTraceStack.push(FileList.get(position));//record for back
					File File = new File(FileList.get(position));
					getDir(File);
					backButton.setEnabled(true);	
					backFolderName.setText(File.getAbsolutePath());
				} else{//file item
					addDocAdapter.checkFileItem(position);
				}
			}
		});
		
		backButton = (ImageButton)view.findViewById(R.id.icon_back);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// The button is enabled only after a push and disabled again when the stack
				// empties, so pop always has an entry. Example: after entering A and then A/B the
				// stack is [A, A/B]; back pops A/B and shows A.
				FolderTraceStack.pop();//discard current location
				if(FolderTraceStack.isEmpty()){//go back to add doc original menu
					backButton.setEnabled(false);	
					backFolderName.setText("");
					initFileList();
				} else{ //update to previous location
					File File = new File(FolderTraceStack.peek());
					backFolderName.setText(File.getAbsolutePath());
					getDir(File);
				}
			}
			});
		backButton.setEnabled(false);
		
		selectAll = (ImageButton)view.findViewById(R.id.select_all);
		selectAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				addDocAdapter.selectAll();
			}
			});
    }
	
	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Closes the helper opened in onCreateDialog.
	        db.close();
	    }
	 
	 public interface AddDocDialogInterface{
	    	void onAddDocDialogClose();
	    }
}
