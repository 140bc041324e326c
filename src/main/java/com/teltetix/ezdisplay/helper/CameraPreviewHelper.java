/*
 * Keeps a camera preview bound to a surface. The constructor registers for surface events, and
 * surface creation starts the preview. A size change stops and restarts it, while cleanUp stops it
 * and unregisters. The camera is never released here, so its owner must do that after cleanUp.
 */
package com.teltetix.ezdisplay.helper;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.teltetix.utils.Log;

import java.io.IOException;

public class CameraPreviewHelper implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreviewHelper";
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private Camera.PreviewCallback previewCallback;

	public CameraPreviewHelper(Camera camera, SurfaceHolder surfaceHolder,
			Camera.PreviewCallback previewCallback) {
		this.camera = camera;
		this.surfaceHolder = surfaceHolder;
		this.previewCallback = previewCallback;
		surfaceHolder.addCallback(this);
	}
	
	public void stop() {
		camera.stopPreview();
	}

	public  void cleanUp() {
		stop();
		surfaceHolder.removeCallback(this);
        surfaceHolder = null;
        previewCallback = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(TAG, "surfaceChanged width:" + w + " height:" + h);
		// Checks the stored holder rather than the holder argument; without a surface there is
		// nothing to restart.
		if (surfaceHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			camera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
		Log.d(TAG, "surfaceCreated");
	}

	/**
	 * The display is set before the callback, and both before the preview starts. An IOException
	 * from setPreviewDisplay is only logged, and the later calls are skipped, so the preview stays
	 * stopped.
	 */
	public void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
	}
}
