/*
 * Shows one photo, given as a content URI, in a zoomable view. Creating the view resolves the URI
 * to a media item and starts a background thumbnail load, while the full-size load starts only
 * when a caller invokes loadImageIfNeeded. Both tasks share lastUri, mediaItem, isLoaded and
 * savedMatrix with the fragment, and a non-null task field means that load is running. When the
 * full image arrives it marks the fragment loaded and cancels the thumbnail. cleanUp and
 * setContentUri recycle the shown bitmap and cancel both loads, so a later loadImageIfNeeded
 * starts afresh.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.util.ThreadPool;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.utils.Image;
import com.teltetix.utils.Log;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

public class SimplePhotoViewerFragment extends Fragment {
    public static final String CONTENT_URI_BUNDLE_KEY = "content_uri";
    private static final String BUNDLE_KEY_LAST_VISITED_URI = "last_visited_uri";
    private static final String TAG = "SimplePhotoViewerFragment";
    private ImageViewTouch imageView;
    /**
     * URI of the photo currently shown; it is saved across recreation under
     * BUNDLE_KEY_LAST_VISITED_URI.
     */
    private Uri lastUri;
    private LoadImageTask loadImageTask;
    private LoadThumbnailTask loadThumbnailTask;
    /**
     * Zoom and pan copied from the image view in cleanUp and reapplied by the next thumbnail or
     * full load; setContentUri resets it to null so a new photo does not inherit the old one's
     * matrix.
     */
    private Matrix savedMatrix;
    private ProgressBar progressBar;
    private MediaItem mediaItem;
    /**
     * True only after the full image is shown. The thumbnail task skips display when it is set,
     * and cleanUpImageView resets it so the full image can load again.
     */
    private boolean isLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.simple_photo_viewer, container, false);
        // The arguments bundle must be present. A saved state then takes precedence, so after
        // recreation the fragment shows the photo last set through setContentUri rather than the
        // original argument.
        lastUri = getArguments().getParcelable(CONTENT_URI_BUNDLE_KEY);
        if (savedInstanceState != null) {
            lastUri = savedInstanceState.getParcelable(BUNDLE_KEY_LAST_VISITED_URI);
        }

        mediaItem = getMediaItemFromUri(lastUri);

        imageView = (ImageViewTouch) view.findViewById(R.id.imageView);
        // Double tap stays off until the full image is shown, when LoadImageTask turns it on.
        imageView.setDoubleTapEnabled(false);
        imageView.setFitToScreen(true);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Only the thumbnail is requested here; the full image waits for loadImageIfNeeded.
        loadThumbnail();
        return view;
    }

    private MediaItem getMediaItemFromUri(Uri uri) {
        GalleryApp app = (GalleryApp) getActivity().getApplication();
        return Utils.getMediaItemFromUri(app.getDataManager(), uri);
    }

    private void loadThumbnail() {
        if (!isLoadingThumbnail()) {
            loadThumbnailTask = new LoadThumbnailTask();
            loadThumbnailTask.execute(lastUri);
        }
    }

    private boolean isLoadingThumbnail() {
        return loadThumbnailTask != null;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Starts the full-size load only when there is a URI, the full image is not already shown and
     * no load is running, so repeated calls start at most one task.
     */
    public void loadImageIfNeeded() {
        if (lastUri != null) {
            if (!isLoaded && !isLoadingImage()) {
                // The saved matrix is handed over when the task is created, so a matrix saved
                // later does not affect this load.
                loadImageTask = new LoadImageTask(savedMatrix);
                loadImageTask.execute(lastUri);
            }
        }
    }

    private boolean isLoadingImage() {
        return loadImageTask != null;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // progressBar is cleared after cleanUp has dropped imageView; both post-execute steps
        // check these fields for null, so a result arriving after the view is gone touches neither
        // view.
        cleanUp();
        progressBar = null;
        super.onDestroyView();
    }

    private void cancelLoadingThumbnail() {
        if (loadThumbnailTask != null) {
            // cancel(true) interrupts the background work, and AsyncTask does not run
            // onPostExecute for a cancelled task, so the field is cleared here instead.
            loadThumbnailTask.cancel(true);
            loadThumbnailTask = null;
        }
    }

    public void cancelLoadingImage() {
        if (loadImageTask != null) {
            loadImageTask.cancel(true);
            loadImageTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_KEY_LAST_VISITED_URI, lastUri);

    }

    private void cleanUpImageView() {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    // Recycling frees the pixel memory at once, and a recycled bitmap must not be
                    // drawn again, which is why the view is cleared right after.
                    bitmapDrawable.getBitmap().recycle();
                } else if (drawable instanceof FastBitmapDrawable) {
                    FastBitmapDrawable fastBitmapDrawable = (FastBitmapDrawable) drawable;
                    fastBitmapDrawable.getBitmap().recycle();
                }
            }
            imageView.clear();
        }
        // Reset even when there is no view, so the next loadImageIfNeeded reloads the full image.
        isLoaded = false;
    }

    public void setContentUri(Uri uri) {
        // Ignores a null URI, the current URI, and any call made while no URI is set; a new URI is
        // only accepted in place of an existing one.
        if (uri == null || lastUri == null || lastUri.equals(uri)) {
            return;
        }
        savedMatrix = null;
        lastUri = uri;
        mediaItem = getMediaItemFromUri(uri);
        // A load still running for the old URI would show the old photo and block the new one.
        cancelLoadingThumbnail();
        cancelLoadingImage();
        cleanUpImageView();
        // Needs a live view, since progressBar is null after onDestroyView. Nothing is loaded
        // here, so the caller must invoke loadImageIfNeeded to show the new photo.
        progressBar.setVisibility(View.VISIBLE);
    }

    public void cleanUp() {
        Log.d(TAG, "clean up " + this);
        cleanUpImageView();
        cancelLoadingThumbnail();
        cancelLoadingImage();
        if (imageView != null) {
            // The matrix is copied rather than referenced, because the view itself is dropped on
            // the next line.
            savedMatrix = new Matrix(imageView.getDisplayMatrix());
        }
        imageView = null;
    }

    private class LoadImageTask extends AsyncTask<Uri, Void, Bitmap> {

        /**
         * Matrix captured when the task was created; it may be null.
         */
        private Matrix matrix;
        /**
         * Set on the background thread when an out-of-memory error could not be recovered from.
         * onPostExecute reads it to show the error dialog instead of an image.
         */
        private Throwable exception;

        LoadImageTask(Matrix matrix) {
            this.matrix = matrix;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... contentUri) {
            Activity activity;
            Uri uri = contentUri[0];
            Bitmap bitmap = null;
            try {
                activity = getActivity();
                try {
                    if (isCancelled()) return null;
                    // With no media item for the URI nothing is decoded.
                    if (activity != null && mediaItem != null) {
                        // full-size image
                        bitmap = (Bitmap) mediaItem.requestImage(3)
                                .run(ThreadPool.JOB_CONTEXT_STUB);
                    }
                } catch (OutOfMemoryError e1) {
                    // Fallback after a full-size decode runs out of memory: the URI is read at
                    // half size through the activity, and a second failure is recorded rather than
                    // retried.
                    try {
                        if (isCancelled()) return null;
                        // out of memory
                        e1.printStackTrace();
                        // try to load half size bitmap
                        bitmap = Image.readBitmapInHalfSize(uri, activity);
                    } catch (OutOfMemoryError e2) {
                        e2.printStackTrace();
                        exception = e2;
                    }
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                // Catches an out-of-memory error that escapes both inner handlers.
                outOfMemoryError.printStackTrace();
                exception = outOfMemoryError;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // An error result shows a dialog naming the error class and leaves the image view and
            // the progress bar untouched.
            if (exception != null) {
                DialogFragment newFragment = ExceptionAlertDialogFragment.newInstance(
                        getString(R.string.title_exception_dialog) + " - "
                                + exception.getClass().getName(), exception);
                newFragment.show(getFragmentManager(), "ExceptionAlertDialogFragment");
            } else {
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap, true, matrix, 1.5f, mediaItem != null ?
                            mediaItem.getRotation() : 0);
                    imageView.setDoubleTapEnabled(true);
                    // Set only when the view still exists, so a result arriving after cleanUp does
                    // not mark the fragment loaded.
                    isLoaded = true;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            loadImageTask = null;
            // Once the full result is in, the thumbnail is no longer needed; cancelling it keeps
            // its result from being shown.
            cancelLoadingThumbnail();
        }

    }

    private class LoadThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... contentUri) {
            Bitmap bitmap = null;
            if (!isCancelled()) {
                // Without a media item the result is null, and onPostExecute then shows nothing.
                if (mediaItem != null) {
                    // thumbnail-size image
                    bitmap = (Bitmap) mediaItem.requestImage(1).run(ThreadPool.JOB_CONTEXT_STUB);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A thumbnail that finishes after the full image is ignored, so it never replaces the
            // sharper image.
            if (!isLoaded && bitmap != null) {
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    Log.d(TAG, "thumbnail loaded");
                    imageView.setImageBitmap(bitmap, true, savedMatrix, 1.5f, mediaItem != null ?
                            mediaItem.getRotation() : 0);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // Cleared whether or not the thumbnail was shown, so loadThumbnail can start a new
            // task.
            loadThumbnailTask = null;
        }

    }
}
