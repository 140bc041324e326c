/*
 * A non-cancelable information dialog showing the paused-by-projector message. It is built through
 * NonCancelableDialogFragment's factory with this class, a message string resource and the
 * standard info icon. Its positive button is given a listener that takes no action of its own.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brarovex.ezqpresenter2.R;

public class PausedByProjectorAlert extends NonCancelableDialogFragment {
    public static DialogFragment newInstance(Context context) {
        NonCancelableDialogFragment dialogFragment = NonCancelableDialogFragment.newInstance(context,
                PausedByProjectorAlert.class,
                0,
                context.getString(R.string.message_paused_by_projector),
                android.R.drawable.ic_dialog_info);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set before calling super, so it is already in place when the base class builds the
        // dialog.
        setPositiveButtonOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        return super.onCreateDialog(savedInstanceState);
    }
}
