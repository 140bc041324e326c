/*
 * The factory methods store the title, message and icon in the arguments Bundle, and
 * onCreateDialog reads them back into an AlertDialog, so the dialog can be rebuilt after the
 * fragment is re-created. setCancelable(false) in onCreate makes the dialog non-cancelable. The
 * Class-based factory builds a subclass by name through Fragment.instantiate.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert with an icon, an optional title, a message and OK, which Back and outside touches do
 * not close. The OK listener may be set before or after show: it is read when OK is pressed.
 */
public class NonCancelableDialogFragment extends DialogFragment {
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ICON_ID = "icon_id";
    /**
     * Kept only in this field, not in the arguments, so a fragment re-created by the system has no
     * listener until it is set again.
     */
    private DialogInterface.OnClickListener positiveButtonOnClickListener;

    /** titleResId 0 means no title. */
    public static NonCancelableDialogFragment newInstance(int titleResId, String message, int iconResId) {
        return withArguments(new NonCancelableDialogFragment(), titleResId, null, message, iconResId);
    }

    /** A null title means no title. */
    public static NonCancelableDialogFragment newInstance(String title, String message, int iconResId) {
        return withArguments(new NonCancelableDialogFragment(), 0, title, message, iconResId);
    }

    /** Builds the given subclass, so that its own onCreateDialog runs. */
    public static NonCancelableDialogFragment newInstance(Context context,
            Class<? extends NonCancelableDialogFragment> dialogClass, int titleResId, String message, int iconResId) {
        // Fragment.instantiate needs the subclass to have a public no-argument constructor; the
        // cast holds because of the Class bound.
        return withArguments((NonCancelableDialogFragment) Fragment.instantiate(context, dialogClass.getName()),
                titleResId, null, message, iconResId);
    }

    private static NonCancelableDialogFragment withArguments(NonCancelableDialogFragment fragment, int titleResId,
            String title, String message, int iconResId) {
        Bundle arguments = new Bundle();
        // Both title forms are always stored: the int factory passes a null string and the string
        // factory passes 0, and onCreateDialog prefers a non-zero resource id.
        arguments.putInt(KEY_TITLE_ID, titleResId);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        arguments.putInt(KEY_ICON_ID, iconResId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setPositiveButtonOnClickListener(DialogInterface.OnClickListener listener) {
        positiveButtonOnClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on the fragment because DialogFragment applies it to the dialog it creates.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(arguments.getInt(KEY_ICON_ID))
                .setMessage(arguments.getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener is allowed; OK still closes the dialog, as AlertDialog
                        // buttons do.
                        if (positiveButtonOnClickListener != null) {
                            positiveButtonOnClickListener.onClick(dialog, which);
                        }
                    }
                });
        // Example: newInstance(0, message, icon) stores 0 and a null title, so neither branch runs
        // and the dialog has no title.
        if (arguments.getInt(KEY_TITLE_ID) != 0) {
            builder.setTitle(arguments.getInt(KEY_TITLE_ID));
        } else if (arguments.getString(KEY_TITLE) != null) {
            builder.setTitle(arguments.getString(KEY_TITLE));
        }
        return builder.create();
    }
}
