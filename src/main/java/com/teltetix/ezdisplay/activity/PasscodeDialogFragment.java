/*
 * The view's EditText is read by the OK handler at click time. Both buttons report to the one
 * listener set with setOnClickListener, and the dialog closes either way.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brarovex.ezqpresenter2.R;

/**
 * Asks for the projector's passcode. OK hands the typed text to the listener, Cancel tells it
 * that the user gave up; the host checks the passcode.
 */
public class PasscodeDialogFragment extends DialogFragment {
    /**
     * Optional: with none set, both buttons only close the dialog. It is not restored when the
     * fragment is re-created.
     */
    private OnClickListener onClickListener;

    public interface OnClickListener {
        void onUserSubmitPasscode(String passcode);

        void onUserCancel();
    }

    public static PasscodeDialogFragment newInstance() {
        return new PasscodeDialogFragment();
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.passcode_dialogfragment, null);
        // Final so the anonymous OK handler can read it; its text is passed on as typed, even when
        // empty.
        final EditText passcode = (EditText) view.findViewById(R.id.editText1);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_passcode)
                .setMessage(R.string.title_passcode_message)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            onClickListener.onUserSubmitPasscode(passcode.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Cancel button reaches onUserCancel; closing the dialog with
                        // Back or an outside touch does not call the listener.
                        if (onClickListener != null) {
                            onClickListener.onUserCancel();
                        }
                    }
                })
                .create();
    }
}
