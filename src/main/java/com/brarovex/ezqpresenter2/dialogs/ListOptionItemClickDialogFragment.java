/*
 * Shows a four-entry action menu for one list item and reports the choice, with the item position
 * set beforehand, to a ListItemDialogInterface. The host calls setPosition and
 * setOnListItemDialogInterface before showing, and the index of the tapped entry decides which
 * callback runs.
 */
package com.brarovex.ezqpresenter2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

public class ListOptionItemClickDialogFragment extends DialogFragment {
	/**
	 * Stays 0 unless setPosition is called before a choice is made.
	 */
	private int itemPosition;
	ListItemDialogInterface listItemDialogInterface;

    public void setOnListItemDialogInterface(ListItemDialogInterface listItemDialogInterface) {
    	this.listItemDialogInterface = listItemDialogInterface;
    }
    
    public void setPosition(int Position){
    	this.itemPosition = Position;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
		arrayAdapter.add("Edit");		
		arrayAdapter.add("Rename");
		arrayAdapter.add("Move");
		arrayAdapter.add("Delete");
		
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // Cases follow the order the entries were added: 0 Edit, 1 Rename, 2 Move, 3
                // Delete; reordering the adds means reordering these cases.
                switch(position){
                	case 0:
                		// Without a registered listener a choice does nothing beyond closing the
                		// menu.
                		if (listItemDialogInterface != null) {
                			listItemDialogInterface.onEdit(itemPosition);
                		}
                		break;
                	case 1:
                		if (listItemDialogInterface != null) {
                			listItemDialogInterface.onRename(itemPosition);
                		}
                		break;
                	case 2:
                		if (listItemDialogInterface != null) {
                			listItemDialogInterface.onMove(itemPosition);
                		}
                		break;
                	case 3:
                		if (listItemDialogInterface != null) {
                			listItemDialogInterface.onDelete(itemPosition);
                		}
                		break;
                }
            }
    });
		return builder.create();
	}

	/**
	 * Each callback receives the position passed to setPosition, not the menu index.
	 */
	public interface ListItemDialogInterface{
		void onEdit(int itemPosition);
		void onRename(int itemPosition);
		void onMove(int itemPosition);
		void onDelete(int itemPosition);
	}
}
