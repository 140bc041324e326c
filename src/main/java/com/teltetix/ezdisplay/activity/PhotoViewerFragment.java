/*
 * Shows one image in a zoomable ImageViewTouch and starts or stops the inherited capture view
 * around it. The image URI comes from the arguments unless saved state supplies one. onStart loads
 * that URI with the zoom matrix kept from the last onDestroyView. With no URI, onStart sends a
 * bundled standby JPEG to the server unless WANTS_STANDBY_IMAGE is false. The options menu opens a
 * system image picker whose result replaces the URI and resets the zoom. onDestroyView keeps the
 * matrix, recycles the bitmap and drops the view.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.view.SketchView;
import com.teltetix.utils.Image;
import com.teltetix.utils.Log;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoViewerFragment extends SketchableBaseFragment {
    private static final int PICK_FROM_FILE = 0;
    private static final String TAG = "PhotoViewerFragment";
    private static final String BUNDLE_KEY_LAST_VISITED_URI = "last_visited_uri";
    public static final String CONTENT_URI_BUNDLE_KEY = "content_uri";
    public static final String SHOW_OPEN_FILE_MENU_ITEM_BUNDLE_KEY = "show_open_file_menu_item";
    private ImageViewTouch imageView;
    private Uri lastUri;
    /**
     * Only lastUri is written to the saved-state bundle. This matrix lives in the instance alone,
     * so zoom survives view recreation but not recreation of the fragment.
     */
    private Matrix savedMatrix;
    public static final ArrayList<String> SUPPORTED_MIME_TYPES;

    public PhotoViewerFragment() {
    }

    protected int getLayoutId() {
        return R.layout.photo_viewer;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.lastUri = this.getArguments().getParcelable(CONTENT_URI_BUNDLE_KEY);
        if(savedInstanceState != null) {
            // A saved URI overrides the argument URI, so after recreation the most recently picked
            // image is shown instead of the one the fragment was opened with.
            this.lastUri = savedInstanceState.getParcelable(BUNDLE_KEY_LAST_VISITED_URI);
        }

        this.imageView = (ImageViewTouch) view.findViewById(R.id.imageView);
        return view;
    }

    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Capture is stopped before loading, and setImage restarts it only on success, so a failed
        // load leaves capture stopped.
        if(this.captureView != null) {
            this.captureView.stop();
        }

        if(this.lastUri != null) {
            this.setImage(this.lastUri, this.savedMatrix);
        } else if(this.getArguments().getBoolean(WANTS_STANDBY_IMAGE, true)) {
            Utils.sendRawJpegImageToServer(this.getResources(), R.raw.start_pix_viewer, this.getServerVersion(), this.getServerAddress(), this.getServerPort());
        }

    }

    /**
     * Tries a full-size decode first and retries at half size if that runs out of memory. A second
     * out-of-memory error reaches the outer catch and shows a dialog. File and IO errors are only
     * printed, leaving the view cleared.
     */
    private void setImage(Uri uri, Matrix matrix) {
        try {
            this.imageView.clear();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), uri);
            } catch (OutOfMemoryError fullSizeError) {
                fullSizeError.printStackTrace();
                bitmap = Image.readBitmapInHalfSize(uri, this.getActivity());
            }

            this.imageView.setImageBitmap(bitmap, true, matrix, 1.5F, 0);
            if(this.captureView != null) {
                this.captureView.start();
            }
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            DialogFragment dialog = ExceptionAlertDialogFragment.newInstance(this.getString(R.string.title_exception_dialog) + " - " + outOfMemoryError.getClass().getName(), outOfMemoryError);
            dialog.show(this.getFragmentManager(), "ExceptionAlertDialogFragment");
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A newly picked image drops the saved matrix, so the old zoom is not applied to it.
        if(requestCode == PICK_FROM_FILE && Activity.RESULT_OK == resultCode) {
            this.lastUri = data.getData();
            this.savedMatrix = null;
            this.setImage(this.lastUri, this.savedMatrix);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean accept = false;
        if(item.getItemId() == R.id.choose_photo) {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");

            try {
                this.startActivityForResult(pickIntent, PICK_FROM_FILE);
            } catch (ActivityNotFoundException activityNotFoundException) {
                // With no activity able to pick content, the exception's localized message is
                // shown in a non-cancelable alert.
                NonCancelableDialogFragment dialog = NonCancelableDialogFragment.newInstance(null, activityNotFoundException.getLocalizedMessage(), android.R.drawable.ic_dialog_alert);
                dialog.show(this.getFragmentManager(), "NonCancelableDialogFragment");
            }

            // The menu item counts as handled even when no picker could be launched.
            accept = true;
        }

        return accept;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The open-file menu item is shown unless the arguments set this flag to false.
        if(this.getArguments().getBoolean(SHOW_OPEN_FILE_MENU_ITEM_BUNDLE_KEY, true)) {
            inflater.inflate(R.menu.photo_viewer, menu);
        }

    }

    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // A copy is taken because the view's own matrix goes away when cleanUpImageView nulls the
        // view, which is why this step must come first.
        this.savedMatrix = new Matrix(this.imageView.getDisplayMatrix());
        this.cleanUpImageView();
        super.onDestroyView();
    }

    private void cleanUpImageView() {
        Drawable drawable = this.imageView.getDrawable();
        // Bitmaps from both drawable types are recycled; any other drawable is only cleared from
        // the view.
        if(drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        } else if(drawable instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable) drawable).getBitmap().recycle();
        }

        this.imageView.clear();
        this.imageView = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_KEY_LAST_VISITED_URI, this.lastUri);
    }

    protected void onSketchEnabled(SketchView sketchView) {
        if(this.captureView != null) {
            this.captureView.start();
        }

    }

    protected void onSketchDisabled() {
        // Runs only while no image is shown, so disabling sketch over a loaded photo leaves
        // capture running.
        if(this.imageView != null && this.imageView.getDrawable() == null) {
            if(this.captureView != null) {
                this.captureView.stop();
            }

            if(this.getArguments().getBoolean(WANTS_STANDBY_IMAGE, true)) {
                Utils.sendRawJpegImageToServer(this.getResources(), R.raw.start_pix_viewer, this.getServerVersion(), this.getServerAddress(), this.getServerPort());
            }
        }

    }

    static {
        // Holds the single entry "image".
        SUPPORTED_MIME_TYPES = new ArrayList<String>();
        SUPPORTED_MIME_TYPES.add("image");
    }
}
