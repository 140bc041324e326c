/*
 * Shows a rename dialog with one text field and reports the typed name to a listener. The caller
 * first registers an OnRenameDialog with setOnRenameDialog and stores a position and a filefolder
 * flag with setPosition, then shows the fragment. When Rename is clicked with non-empty text, the
 * listener's RenameConfirm receives that text together with the stored position and flag,
 * unchanged. Cancel only closes the dialog.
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

public class RenameDialogFragment extends DialogFragment {
    private EditText Rename;
    private View view;
    /**
     * Receives the result. It must be set before the user clicks Rename, or the call on it throws
     * a NullPointerException.
     */
    private OnRenameDialog onRenameDialog;
    private int position;
    private boolean filefolder;

    public interface OnRenameDialog {
        void RenameConfirm(String newName, int position, boolean filefolder);
    }

    public void setOnRenameDialog(OnRenameDialog onRenameDialog) {
        this.onRenameDialog = onRenameDialog;
    }

    /**
     * Neither value is used by the dialog itself. Both are echoed back in RenameConfirm so the
     * listener knows which item is being renamed.
     */
    public void setPosition(int position, boolean filefolder) {
        this.filefolder = filefolder;
        this.position = position;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.rename_dialogfragment, null);
        Rename = (EditText) view.findViewById(R.id.RenameFolderName);
        builder.setTitle("Rename");

        builder.setView(view).setPositiveButton(R.string.rename_folder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Empty input skips the callback, but the dialog still closes because AlertDialog
                // buttons dismiss it by default.
                if (!Rename.getText().toString().isEmpty()) {
                    onRenameDialog.RenameConfirm(Rename.getText().toString(), position, filefolder);
                }
            }
        })
                .setNegativeButton(R.string.q_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RenameDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
