package com.android.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.ui.FaceView;
import com.android.camera.ui.RotateLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the camera app's FocusManager, with the members that the live camera calls: tap to
 * focus. A tap sets a focus and metering area around the touched point (in the camera's -1000 to
 * 1000 coordinates), moves the focus indicator there, and asks the listener to set the parameters
 * and, in auto mode, to focus; a successful focus plays the focus sound. Three seconds after the
 * focus ends, the touch area is dropped again.
 */
public class FocusManager {
    private static final int AREA_SIZE = 200;
    private static final long RESET_DELAY_MS = 3000;
    private static final int FOCUS_COMPLETE_SOUND = 0;

    public interface Listener {
        void autoFocus();

        void cancelAutoFocus();

        boolean capture();

        void setFocusParameters();

        void playSound(int soundId);

        void startFaceDetection();

        void stopFaceDetection();
    }

    private final String[] defaultFocusModes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable resetTouchFocus = new Runnable() {
        @Override
        public void run() {
            resetTouchFocus();
            if (listener != null) {
                listener.setFocusParameters();
            }
        }
    };
    private List<String> supportedFocusModes;
    private boolean areasSupported;
    private RotateLayout indicator;
    private View previewFrame;
    private Listener listener;
    private boolean mirror;
    private boolean previewing;
    private boolean focusing;
    private List<Camera.Area> focusAreas;
    private String overrideFocusMode;

    public FocusManager(String[] defaultFocusModes) {
        this.defaultFocusModes = defaultFocusModes;
    }

    public void initializeParameters(Camera.Parameters parameters) {
        supportedFocusModes = parameters.getSupportedFocusModes();
        areasSupported = parameters.getMaxNumFocusAreas() > 0 || parameters.getMaxNumMeteringAreas() > 0;
    }

    public void initialize(RotateLayout focusIndicatorRotate, View previewFrame, FaceView faceView,
            Listener listener, boolean mirror, int displayOrientation) {
        // faceView and displayOrientation are ignored; the camera app's FocusManager builds a
        // matrix from mirror and display orientation to map touches into camera coordinates, while
        // onTouch here maps view coordinates straight to -1000..1000, flipping only for mirror.
        this.indicator = focusIndicatorRotate;
        this.previewFrame = previewFrame;
        this.listener = listener;
        this.mirror = mirror;
    }

    public void onPreviewStarted() {
        previewing = true;
    }

    public void onPreviewStopped() {
        previewing = false;
        focusing = false;
    }

    public void onCameraReleased() {
        onPreviewStopped();
        resetTouchFocus();
    }

    public void removeMessages() {
        handler.removeCallbacks(resetTouchFocus);
    }

    public void resetTouchFocus() {
        focusAreas = null;
        if (indicator != null) {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    public boolean onTouch(MotionEvent event) {
        if (!previewing || !areasSupported || previewFrame == null || listener == null
                || event.getAction() != MotionEvent.ACTION_UP) {
            return previewing && areasSupported;
        }
        removeMessages();
        float x = event.getX() / Math.max(1, previewFrame.getWidth());
        float y = event.getY() / Math.max(1, previewFrame.getHeight());
        if (mirror) {
            x = 1 - x;
        }
        int cx = clamp((int) (x * 2000 - 1000));
        int cy = clamp((int) (y * 2000 - 1000));
        Rect area = new Rect(clamp(cx - AREA_SIZE / 2), clamp(cy - AREA_SIZE / 2), clamp(cx + AREA_SIZE / 2),
                clamp(cy + AREA_SIZE / 2));
        focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(new Camera.Area(area, 1));
        if (indicator != null) {
            indicator.setTranslationX(event.getX() - indicator.getWidth() / 2f);
            indicator.setTranslationY(event.getY() - indicator.getHeight() / 2f);
            indicator.setVisibility(View.VISIBLE);
        }
        listener.setFocusParameters();
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(getFocusMode())) {
            focusing = true;
            listener.autoFocus();
        } else {
            handler.postDelayed(resetTouchFocus, RESET_DELAY_MS);
        }
        return true;
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public void onAutoFocus(boolean success) {
        if (!focusing) {
            return;
        }
        focusing = false;
        if (success && listener != null) {
            listener.playSound(FOCUS_COMPLETE_SOUND);
        }
        if (focusAreas != null) {
            handler.postDelayed(resetTouchFocus, RESET_DELAY_MS);
        }
    }

    public List<Camera.Area> getFocusAreas() {
        return focusAreas;
    }

    public List<Camera.Area> getMeteringAreas() {
        // Returns the focus list itself, where the camera app's FocusManager computes a separate,
        // larger metering area.
        return focusAreas;
    }

    public void overrideFocusMode(String focusMode) {
        overrideFocusMode = focusMode;
    }

    /**
     * The overriding mode; else auto while a touch area is set; else the first default mode that
     * the camera supports.
     */
    public String getFocusMode() {
        if (overrideFocusMode != null) {
            return overrideFocusMode;
        }
        if (supportedFocusModes == null) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        if (focusAreas != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        for (String mode : defaultFocusModes) {
            if (supportedFocusModes.contains(mode)) {
                return mode;
            }
        }
        return supportedFocusModes.isEmpty() ? Camera.Parameters.FOCUS_MODE_AUTO : supportedFocusModes.get(0);
    }
}
