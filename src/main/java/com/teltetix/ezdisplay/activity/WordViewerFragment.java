/*
 * Shows a Word document from a file path passed in the arguments, using the DocumentView found in
 * the word_viewer layout. After the view is built, the controller checks whether the file is
 * encrypted. An unencrypted file loads at once, while an encrypted one waits for a password
 * dialog. Loading reports back through this fragment's LoadListener callbacks. Errors and wrong
 * passwords show a dialog whose OK button leaves the viewer. The activity's progress bar tracks
 * loading and is reset when the fragment is destroyed.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.utils.Log;
import com.olivephone.sdk.word.demo.api.DocumentView;
import com.olivephone.sdk.word.demo.api.WordViewController;
import com.olivephone.sdk.word.demo.api.event.LoadListener;

import java.io.File;
import java.io.IOException;

public class WordViewerFragment extends SketchableBaseFragment implements
		LoadListener {
	private static final String TAG = "WordViewerFragment";
	public static final String FILE_PATH_BUNDLE_KEY = "file_path";
	private WordViewController mController;
	private DocumentView mView;
	private File mFile;

	@Override
	protected int getLayoutId() {
		return R.layout.word_viewer;
	}

	/**
	 * The inflated root must contain test_view, and the arguments must hold FILE_PATH_BUNDLE_KEY.
	 * The encryption check decides whether loading starts now without a password or waits for the
	 * password dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		mView = (DocumentView) root.findViewById(R.id.test_view);
		mController = (WordViewController) mView.getController();
	    mFile = new File(getArguments().getString(FILE_PATH_BUNDLE_KEY));

		try {
			boolean encrypted = mController.checkEncrypted(mFile);
			if (encrypted) {
				requestPassword();
			} else {
				loadFile(null);
			}
		} catch (IOException e) {
			// A failed encryption check shows the error dialog, and its OK button pops the back
			// stack, leaving the viewer.
			showErrorDialog(getActivity().getString(R.string.message_cannot_open_file));
		}

		return root;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Switches the activity's progress bar to determinate mode and shows it, so values from
        // onProgressChanged appear as a fill level.
        getActivity().setProgressBarIndeterminate(false);
        getActivity().setProgressBarVisibility(true);
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
	public void onDestroy() {
        getActivity().setProgressBarIndeterminate(false);
        getActivity().setProgressBarVisibility(false);
		// mView is assigned in onCreateView, so this assumes the view was created. The document
		// view is destroyed, then two GC passes surround runFinalization before the progress
		// resets to 0.
		mView.destroy();
		System.gc();
		System.runFinalization();
		System.gc();
		getActivity().setProgress(0);
		super.onDestroy();
	}

	/**
	 * The update is posted with runOnUiThread, so this can be called from any thread. Once the
	 * fragment has no activity, only the log line runs.
	 */
	public void onProgressChanged(final int newProgress) {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setProgress(newProgress);
				}
			});
		}
		Log.d(TAG, "notifyProgress:" + newProgress);
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
                        getFragmentManager().popBackStack();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onWrongPassword() {
		// A wrong password does not reopen the prompt; the error dialog's OK leaves the viewer.
		showErrorDialog(getActivity().getString(R.string.message_incorrect_password));
	}

	@Override
	public void onError(String description, Throwable throwable) {
		showErrorDialog(getActivity().getString(R.string.message_cannot_open_file));
	}

	/**
	 * password is null for unencrypted files; the controller reports failures back through
	 * onWrongPassword and onError on this fragment.
	 */
	void loadFile(String password) {
		mController.loadFile(password, WordViewerFragment.this);
	}

	void requestPassword() {
		final EditText passEdit = new EditText(getActivity());
		passEdit.setTransformationMethod(PasswordTransformationMethod
				.getInstance());

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_please_input_the_password)
				.setView(passEdit)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								loadFile(passEdit.getText().toString());
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							// Cancelling starts no load and shows no error, so the viewer stays
							// open with nothing loaded.
							@Override
							public void onClick(DialogInterface dialog,
                                                int which) {
								// canceled.
							}
						}).show();
	}
}
