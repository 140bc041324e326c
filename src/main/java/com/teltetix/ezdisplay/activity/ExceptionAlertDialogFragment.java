/*
 * Static factories that build a non-cancelable alert from a Throwable, with its localized message
 * as the body and the system alert icon, under either a fixed title resource or a title the caller
 * supplies.
 */
package com.teltetix.ezdisplay.activity;

import android.app.DialogFragment;

import com.brarovex.ezqpresenter2.R;

public class ExceptionAlertDialogFragment extends NonCancelableDialogFragment {
    public static DialogFragment newInstance(Throwable e) {
        return newInstance(R.string.title_exception_dialog, e.getLocalizedMessage(), android.R.drawable.ic_dialog_alert);
    }
    public static DialogFragment newInstance(String title, Throwable e) {
        return newInstance(title, e.getLocalizedMessage(), android.R.drawable.ic_dialog_alert);
    }
}
