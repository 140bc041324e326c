/*
 * The dialog shows an AlertDialog whose view comes from R.layout.createfolder_dialogfragment. The
 * positive button hands the EditText's current text to the registered
 * OnCreateFolderDialogInterface.
 */
package com.brarovex.ezqpresenter2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brarovex.ezqpresenter2.R;

/**
 * Dialog for entering a new folder's name. setOnCreateFolderDialog must be called before the user
 * confirms with text.
 */
public class CreateFolderDialogFragment extends DialogFragment {
    private EditText folderName;
    /**
     * Read when the positive button is pressed, not when the dialog is built, so it may be set
     * after show.
     */
    private OnCreateFolderDialogInterface onCreateFolderDialog;

    public interface OnCreateFolderDialogInterface {
        void CreateFolderClick(String FolderName);
    }

    public void setOnCreateFolderDialog(OnCreateFolderDialogInterface onCreateFolderDialog) {
        this.onCreateFolderDialog = onCreateFolderDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null parent is passed because the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.createfolder_dialogfragment, null);
        // Kept in a field so the button handler reads the text at click time.
        folderName = (EditText) view.findViewById(R.id.CreateFolderName);
        builder.setTitle("Create Folder");

        builder.setView(view).setPositiveButton(R.string.create_folder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Empty input closes the dialog without notifying the listener.
                if (!folderName.getText().toString().isEmpty()) {
                    // Only a truly empty string is rejected: whitespace such as " " is not empty
                    // and is passed on unchanged.
                    onCreateFolderDialog.CreateFolderClick(folderName.getText().toString());
                }
            }
        })
                .setNegativeButton(R.string.q_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() closes the dialog through its cancel path; the folder listener
                        // is never called from here.
                        CreateFolderDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
