/*
 * Runs a live camera view that, when a server address is given, forwards NV21 preview frames to a
 * remote display through a pigeon Client, and can freeze on the last frame for annotation.
 * onCreate enumerates cameras, and onResume creates the client and then either starts the camera
 * or restores the frozen view; onPause releases both, so each resume reopens them. Each accepted
 * frame is mirrored for the front camera and rotated to the current display orientation into a
 * reusable buffer. A short-lived thread then sends it while holding previewFrameLock, so frames
 * that arrive during a send are dropped. Timing averages from mirroring, rotation and sending move
 * the camera up or down through its supported fps ranges, and remote start, stop and disconnect
 * requests switch between live, paused and frozen states.
 */
package com.teltetix.ezdisplay.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.helper.CameraPreviewHelper;
import com.teltetix.ezdisplay.rs.ScriptC_yuv_mirror;
import com.teltetix.ezdisplay.view.CaptureView;
import com.teltetix.ezdisplay.view.PreviewFrameLayout;
import com.teltetix.ezdisplay.view.SketchView;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.utils.Device;
import com.teltetix.utils.Image;
import com.teltetix.utils.Log;
import com.teltetix.utils.TimeProber;
import com.android.camera.FocusManager;
import com.android.camera.ui.FaceView;
import com.android.camera.ui.RotateLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as the camera's preview and autofocus callback, the client's notification and exception
 * listener, the preview's touch listener and the focus manager's listener, so camera, network and
 * UI events all reach this one object and share its fields. Several methods synchronize on this
 * instance to keep previewSize and the camera parameters consistent between the frame callback and
 * parameter updates.
 */
public class LiveCamViewerFragment extends Fragment implements Camera.PreviewCallback, Client.OnNotificationListener, Client.OnExceptionListener, View.OnTouchListener, FocusManager.Listener, Camera.AutoFocusCallback {
    private static final String TAG = "LiveCamViewerFragment";
    /**
     * Ids for menu items added in code; onOptionsItemSelected tells them apart from R.id.pause,
     * which comes from the inflated menu resource.
     */
    private static final int MENU_ID_SWITCH_FACING = 430;
    private static final int MENU_ID_AUTO_FOCUS = 431;
    private static final int MENU_ID_QUALITY_LOW = 432;
    private static final int MENU_ID_QUALITY_HIGH = 433;
    /**
     * Keys for onSaveInstanceState; onCreate reads the facing and orientation back, and
     * onCreateView reads the frame bitmap and the frozen flag.
     */
    private static final String BUNDLE_KEY_LAST_FRAME_IMAGE = "BUNDLE_KEY_LAST_FRAME_IMAGE";
    private static final String BUNDLE_KEY_PREVIEW_STATE = "BUNDLE_KEY_PREVIEW_STATE";
    private static final String BUNDLE_KEY_PREFERRED_FACING = "BUNDLE_KEY_PREFERRED_FACING";
    private static final String BUNDLE_KEY_PREFERRED_ORIENTATION = "BUNDLE_KEY_PREFERRED_ORIENTATION";
    /**
     * Values stored under PREFERENCE_KEY_QUALITY in the LIVE_CAM_PREFERENCE file; when nothing is
     * saved, initializeCamera treats the choice as low and uses the medium size.
     */
    private static final int CAMERA_PREVIEW_LOW_QUALITY = 0;
    private static final int CAMERA_PREVIEW_HIGH_QUALITY = 1;
    private static final String PREFERENCE_KEY_QUALITY = "quality";
    private static final String LIVE_CAM_PREFERENCE = "LiveCamViewerFragmentPreferences";
	private CaptureView captureView;
    /**
     * The selected camera; its camera field is null while the device camera is closed, which many
     * methods check before touching it.
     */
    private CameraWrapper camera;
    private SurfaceView previewView;
    /**
     * Newest NV21 frame, already mirrored and rotated; it is either the copy buffer's backing
     * array or the callback's own array, and it is read by the send thread and by
     * updateImageViewWithLastPreivewFrame when freezing.
     */
    private byte[] lastPreviewFrame;
    /**
     * Heap buffer sized to exactly one frame, into which rotated frames are written. It is null
     * when allocation failed, and onPreviewFrame then works on the callback's array and waits for
     * each send.
     */
    private ByteBuffer lastPreviewFrameCopy;
    private Client pigeonClient;
    private CameraPreviewHelper previewHelper;
    private android.hardware.Camera.Size previewSize;
    private SketchActionProvider sketchActionProvider;
    private OrientationEventListener orientationEventListener;
    /**
     * Keyed by facing constant, holding one wrapper per facing; initializeCameras keeps the first
     * camera id found for each facing.
     */
    private SparseArray<CameraWrapper> cameras = new SparseArray<CameraWrapper>();
    /**
     * Average timings of mirroring, rotation and sending; adjustFpsIfNeeded adds the three to
     * estimate the rate the pipeline can sustain.
     */
    private TimeProber yuvMirrorTimeProber = new TimeProber();
    private TimeProber yuvRotateTimeProber = new TimeProber();
    private TimeProber previewTrasnmissionTimeProber = new TimeProber();
    /**
     * Held by whichever side is handling the current frame: the preview callback takes it with
     * tryLock and hands it to the send thread, so at most one send runs and frames arriving
     * meanwhile are skipped.
     */
    private ReentrantLock previewFrameLock = new ReentrantLock();
    private String focusMode;
    private android.hardware.Camera.Size lastPreviewSize;
    private SketchView sketchView;
    /**
     * Gate for onPreviewFrame; set after the camera is started and cleared by pause or by stopping
     * the camera.
     */
    private boolean isCapturingCameraPreview;
    private boolean isPreviewFrozen;
    /**
     * Facing to select on the next camera enumeration; the default 0 is
     * Camera.CameraInfo.CAMERA_FACING_BACK. Saved across recreation.
     */
    private int perferredCameraFacing = 0;
    private PreviewFrameLayout previewFrame;
    private ImageViewTouch imageView;
    /**
     * Target for the medium size, 518400 pixels; getBestMatchingPreviewSize picks the largest
     * supported size whose area is strictly below that.
     */
    private static final int PREVIEW_SIZE_MEDIUM_WIDTH = 960;
    private static final int PREVIEW_SIZE_MEDIUM_HEIGHT = 540;
    private MenuItem menuItemSketch;
    protected View accessoryView;
    /**
     * True once the arguments carry a server address; frames are sent only when it is set.
     */
    private boolean hasServer;
    /**
     * Preview format read when the camera opens; frames are processed only when it is NV21, the
     * layout all the mirror and rotate code assumes.
     */
    private int previewFormat;
    private RotateLayout mFocusAreaIndicator;
    private FocusManager mFocusManager;
	private FaceView mFaceView;
	private boolean mFocusAreaSupported;
	private boolean mMeteringAreaSupported;
	private boolean autofocusSupported;
    /**
     * Fps ranges in the order the camera reported them, each {min, max} scaled by 1000;
     * previewFpsRangeIndex is the range now applied, and adjustFpsIfNeeded moves it one step at a
     * time.
     */
    private List<int[]> supportedPreviewFpsRange;
    private int previewFpsRangeIndex;
    private AlertDialogInterface alertDialogInterface;
    /**
     * Degrees last passed to setDisplayOrientation; rotateYuvDataIfNeeded uses the same angle so
     * sent frames match what the user sees.
     */
    private int displayOrientation;
    /**
     * Requested activity orientation; -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, meaning
     * nothing has been locked yet.
     */
    private int preferredOrientation = -1;
    private LiveCamViewerDelegate delegate;

    public void setAlertDialogInterface(AlertDialogInterface alertDialogInterface) {
        this.alertDialogInterface = alertDialogInterface;
    }

    public LiveCamViewerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(LiveCamViewerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs before any view exists. It builds the focus manager from the default focus modes,
     * restores the facing and requested orientation, enumerates cameras and starts the orientation
     * listener. The camera itself is opened later, from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        String[] defaultFocusModes = getResources().getStringArray(
                R.array.pref_camera_focusmode_default_array);
        mFocusManager = new FocusManager(defaultFocusModes);

        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            perferredCameraFacing = savedInstanceState.getInt(BUNDLE_KEY_PREFERRED_FACING, 0);
            preferredOrientation = savedInstanceState.getInt(BUNDLE_KEY_PREFERRED_ORIENTATION, -1);
            // Reapplies the saved lock; a saved -1 asks for no specific orientation.
            getActivity().setRequestedOrientation(preferredOrientation);
        }
        initializeCameras();
        setupOrientationListener();
    }

    /**
     * Locks the activity to the selected camera's natural orientation only when nothing is locked
     * yet and the device is not a tablet. The value then sticks, because preferredOrientation is
     * no longer -1 and is saved with the instance state.
     */
    private void forceActivityOrientationToMatchCameraOrientation() {
        if (preferredOrientation == -1) {
            if (camera != null && !Device.isTablet(getActivity())) {
                int cameraNatualOrientation = getCameraNaturalOrientation(camera);
                Log.d(TAG, "getCameraNaturalOrientation:" + cameraNatualOrientation);
                preferredOrientation = cameraNatualOrientation;
                getActivity().setRequestedOrientation(preferredOrientation);
            }
        }
    }

    /**
     * Inflates the layout and looks up its views; no camera work happens here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Cleared first so a fresh view starts live; saved state below may set it again, and
        // onResume then freezes instead of starting the camera.
        isPreviewFrozen = false;
        View contentView = inflater.inflate(R.layout.live_cam_viewer,
                container, false);

        previewView = (SurfaceView) contentView.findViewById(R.id.preview_view);
        previewFrame = (PreviewFrameLayout) contentView.findViewById(R.id.preview_frame);
        imageView = (ImageViewTouch) contentView.findViewById(R.id.imageView);

        captureView = (CaptureView) contentView.findViewById(R.id.capture_view);
        if (captureView != null) {
            // On first creation the client does not exist yet and this attaches null; onResume
            // attaches the client once it has created it.
            captureView.attachPigeonClient(pigeonClient);
            captureView.setDrawingCacheEnabled(false);
        }

        sketchView = (SketchView) contentView.findViewById(R.id.sketchView);

        if (savedInstanceState != null) {
            // Bitmap saved by onSaveInstanceState, so a frozen frame survives recreation even
            // though the camera is closed.
            Bitmap lastFrame = savedInstanceState.getParcelable(BUNDLE_KEY_LAST_FRAME_IMAGE);
            if (lastFrame != null) {
                imageView.setImageBitmap(lastFrame);
            }
            isPreviewFrozen = savedInstanceState.getBoolean(BUNDLE_KEY_PREVIEW_STATE, false);
        }

        mFocusAreaIndicator = (RotateLayout) contentView.findViewById(
                R.id.focus_indicator_rotate_layout);
        mFaceView = (FaceView) contentView.findViewById(R.id.face_view);


        return contentView;
    }

    /**
     * The angle passed in is ignored; each sensor change recomputes the display orientation from
     * the window's current rotation, and that method returns at once while the camera is closed.
     */
    private void setupOrientationListener() {
        orientationEventListener = new OrientationEventListener(getActivity()) {

            @Override
            public void onOrientationChanged(int orientation) {
                setPreviewOrientationAccordingToWindowRotation();
            }
        };
        orientationEventListener.enable();
    }

    /**
     * Maps the sensor orientation and facing to an ActivityInfo screen orientation constant,
     * separately for devices whose natural orientation is portrait and those whose natural
     * orientation is landscape. Front cameras swap the 90 and 270 cases relative to back cameras.
     * For example, a back camera at 90 on a portrait-natural device gives
     * SCREEN_ORIENTATION_LANDSCAPE. An orientation other than 0, 90, 180 or 270 yields 0, which is
     * the value of SCREEN_ORIENTATION_LANDSCAPE.
     */
    private int getCameraNaturalOrientation(CameraWrapper cameraWrapper) {
        int rotation;
        int deviceNaturlOrientation = Device.getDeviceNaturlOrientation(getActivity());
        Log.d(TAG, "deviceNaturlOrientation:" + deviceNaturlOrientation + ", cameraWrapper.orientation:" + cameraWrapper.orientation);
        if (deviceNaturlOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (cameraWrapper.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                switch (cameraWrapper.orientation) {
                    case 0:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case 90:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case 180:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case 270:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    default:
                        rotation = 0;
                }
            } else {
                switch (cameraWrapper.orientation) {
                    case 0:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case 90:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case 180:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case 270:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        rotation = 0;
                }
            }
        } else {
            if (cameraWrapper.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                switch (cameraWrapper.orientation) {
                    case 0:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case 90:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case 180:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case 270:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    default:
                        rotation = 0;
                }
            } else {
                switch (cameraWrapper.orientation) {
                    case 0:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case 90:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case 180:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case 270:
                        rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        rotation = 0;
                }
            }
        }
        return rotation;
    }

    /**
     * Depends only on the size, so 960x540 gives about 1.78; the wrapper argument does not enter
     * the result.
     */
    private double getPreviewAspectRatio(CameraWrapper cameraWrapper, int previewWidth, int preivewHeight) {
        return (double) previewWidth / preivewHeight;
    }

    /**
     * Converts the window rotation to degrees and combines it with the sensor orientation to get
     * the clockwise rotation the preview needs. For a back camera at 90 with the screen at
     * rotation 0, (90 - 0 + 360) % 360 = 90. For a front camera at 270 with rotation 0, 270
     * becomes (360 - 270) % 360 = 90. It returns early while the camera is closed, so
     * displayOrientation keeps its last value.
     */
    private void setPreviewOrientationAccordingToWindowRotation() {
        if (camera == null || camera.camera == null) {
            return;
        }
        int degrees = 0;
        int rotation = getActivity().getWindowManager().getDefaultDisplay()
                .getRotation();
        Log.d(TAG, "getDefaultDisplay().getRotation():" + rotation);
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        Log.d(TAG, "camera.orientation:" + camera.orientation);
        if (camera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            result = (camera.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Adding 360 keeps the result non-negative; for example, orientation 0 with 270
            // degrees gives 90 rather than -270.
            result = (camera.orientation - degrees + 360) % 360;
        }
        Log.d(TAG, "displayOrientation:" + result);
        camera.camera.setDisplayOrientation(result);
        // Stored for the frame callback, which rotates outgoing frames by this same angle.
        displayOrientation = result;
    }

    private void logSupportedPreviewSizes(android.hardware.Camera.Parameters parameters) {
        List<android.hardware.Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Iterator<android.hardware.Camera.Size> iterator = previewSizes.iterator();
        Log.d(TAG, "getSupportedPreviewSizes:");
        while(iterator.hasNext()) {
            android.hardware.Camera.Size size = iterator.next();
            Log.d(TAG, "w:" + size.width + " h:" + size.height);
        }
    }

    /**
     * Picks the supported size with the largest pixel area; when two areas are equal, the earlier
     * size stays. Returns null for an empty list.
     */
    private android.hardware.Camera.Size getMaxPreviewSize(android.hardware.Camera.Parameters parameters) {
        List<android.hardware.Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Iterator<android.hardware.Camera.Size> iterator = previewSizes.iterator();
        android.hardware.Camera.Size maxSize = null;
        while(iterator.hasNext()) {
            android.hardware.Camera.Size size = iterator.next();
            if (maxSize == null) {
                maxSize = size;
            } else if (size.width*size.height > maxSize.width*maxSize.height) {
                maxSize = size;
            }
        }
        return maxSize;
    }

    /**
     * Leaves the parameters unchanged when the camera reports no sizes.
     */
    private void setPreviewSizeToMax(android.hardware.Camera.Parameters parameters) {
        android.hardware.Camera.Size maxSize = getMaxPreviewSize(parameters);
        if (maxSize != null) {
            setPreviewSize(parameters, maxSize);
        }
    }

    /**
     * Changes only the Parameters object and the layout's aspect ratio; the caller must still pass
     * the parameters to setParameters before the camera uses the size.
     */
    private void setPreviewSize(android.hardware.Camera.Parameters parameters, android.hardware.Camera.Size size) {
        parameters.setPreviewSize(size.width, size.height);
        Log.d(TAG, "setPreviewSize:w:" + size.width + " h:" + size.height);

        previewFrame.setAspectRatio(getPreviewAspectRatio(camera, size.width, size.height));
        synchronized (this) {
            // Read back from the parameters rather than from the argument, under the same monitor
            // the frame callback holds while it reads previewSize. The callback therefore sees the
            // new size and a freshly reset transmission timing together, so averages start over
            // for the new size.
            previewSize = parameters.getPreviewSize();
            previewTrasnmissionTimeProber.reset();
        }
    }

    /**
     * Constant switch between the RenderScript mirror and the plain Java one in
     * flipYuvHorizontally; with true, the Java loop is not reached.
     */
    private static final boolean useRenderScript = true;

    /**
     * Called by the camera for each preview frame. Frames are skipped when there is no client,
     * while capture is off, in any format other than NV21, or when the array length does not match
     * the current preview size, as can happen right after a size change. Frames are also skipped
     * while a send still holds previewFrameLock.
     */
    @Override
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
        if (data == null || pigeonClient == null || !isCapturingCameraPreview) {
            return;
        }
        Log.d(TAG, "onPreviewFrame");
        synchronized (this) {
            // NV21 is a full-size Y plane plus a half-size interleaved VU plane, so 960x540 takes
            // 960 * 540 * 1.5 = 777600 bytes.
            int frameSizeInBytes = (int)(previewSize.width * previewSize.height * 1.5);
            // Uses tryLock rather than lock, so a frame arriving during a send is dropped instead
            // of blocking the camera's callback thread.
            if (previewFormat == ImageFormat.NV21 && data.length == frameSizeInBytes && previewFrameLock.tryLock()) {
                Log.d(TAG, "onPreviewFrame - good to go");
                preparePreviewFrameBufferWithSize(frameSizeInBytes);
                if (this.camera.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Mirrors the callback's array in place before any copy, so both the rotated
                    // copy and the fallback path send the mirrored image.
                    flipYuvDataHorizontally(data);
                }
                android.hardware.Camera.Size previewSizeAccordingToOrientation = previewSize;
                if (lastPreviewFrameCopy != null) {
                    // Resets the position so that put in the 0 degree case starts at index 0; the
                    // rotate routines write the backing array directly and ignore the position.
                    lastPreviewFrameCopy.rewind();
                    // For 90 and 270 degrees the returned size has width and height swapped; the
                    // send thread and freezing later use it to read lastPreviewFrame.
                    previewSizeAccordingToOrientation = rotateYuvDataIfNeeded(data, camera);
                    lastPreviewFrame = lastPreviewFrameCopy.array();
                } else {
                    // Without a copy buffer no rotation happens and the callback's own array is
                    // sent, which is why the callback waits for the send further down.
                    lastPreviewFrame = data;
                }
                lastPreviewSize = previewSizeAccordingToOrientation;

                if (hasServer) {
                    // new Handler() binds to the looper of the thread running this callback, so
                    // the error handling below runs back on that thread rather than on the send
                    // thread.
                    final Handler mainThreadHandler = new Handler();
                    Thread yuvThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                previewTrasnmissionTimeProber.start();
                                Log.d(TAG, "yuvThread start");
                                // Blocks until the callback thread drops its hold just after
                                // start(). From then on this thread holds the lock for the whole
                                // send, and new frames are skipped in the meantime. The lock is
                                // released in finally, after a failed send too.
                                previewFrameLock.lock();
                                // Reads lastPreviewFrame and lastPreviewSize as they are once this
                                // thread holds the lock; the callback writes them only while it
                                // holds the lock itself.
                                YuvImage img = new YuvImage(lastPreviewFrame, ImageFormat.NV21,
                                        lastPreviewSize.width, lastPreviewSize.height, null);


                                // Passes the frame with 70 as the client's quality argument; an
                                // IllegalArgumentException or IOException here tears down the
                                // camera and the client.
                                pigeonClient.sendImageToServer(img, 70);
                            } catch (IllegalArgumentException e) {
                                handleException(mainThreadHandler, e);
                            } catch (IOException e) {
                                handleException(mainThreadHandler, e);
                            } finally {
                                previewFrameLock.unlock();
                                previewTrasnmissionTimeProber.stop();
                                // The intervals are logged as milliseconds, so 1000 divided by the
                                // average gives frames per second; for example, 50 ms gives 20.
                                Log.d(TAG, "yuvThread done. avg fps:" + 1000. / previewTrasnmissionTimeProber.getAverageInterval());
                            }
                        }

                        // Prints the error and posts the teardown to the handler's thread, where
                        // the camera and client are released. Then either the built-in exception
                        // dialog or the registered AlertDialogInterface is shown.
                        private void handleException(final Handler mainThreadHandler,
                                final Exception e) {
                            e.printStackTrace();
                            mainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    stopCameraPreviewAndCapturing();
                                    stopPigeon();
                                    if (alertDialogInterface == null) {
                                        DialogFragment exceptionAlertDialogFragment = ExceptionAlertDialogFragment.newInstance(getString(R.string.title_exception_dialog) + " - " + e.getClass().getName(), e);
                                        exceptionAlertDialogFragment.show(getFragmentManager(), "ExceptionAlertDialogFragment");
                                    } else {
                                        alertDialogInterface.onAlertDialogShow();
                                    }
                                }
                            });
                        }
                    });
                    yuvThread.start();
                    // Releases the callback's hold so the already started send thread can take the
                    // lock; the monitor on this stays held until this method returns.
                    previewFrameLock.unlock();
                    // With no copy buffer the thread reads the camera's own array, so the callback
                    // blocks until the send finishes before handing that array back.
                    if (lastPreviewFrameCopy == null) {
                        waitForTransmissionComplete(yuvThread);
                    }
                }
                // Runs for every accepted frame, whether or not a server was given.
                adjustFpsIfNeeded();
            }
        }
    }

    /**
     * Blocks the callback thread until the send thread ends; if the wait is interrupted, the error
     * is printed and the callback returns without waiting further.
     */
    private void waitForTransmissionComplete(Thread yuvThread) {
        try {
            yuvThread.join();
            Log.d(TAG, "yuvThread join done");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates the mirrored frame from data into the copy buffer by displayOrientation and returns
     * the size of the result. A 960x540 frame at 90 or 270 degrees comes back as 540x960, while 0
     * and 180 keep the size. Any other angle writes nothing and returns the original size. The
     * caller must have rewound the buffer and sized it to the frame.
     */
    private android.hardware.Camera.Size rotateYuvDataIfNeeded(byte[] data,
                                                               android.hardware.Camera camera) {
        android.hardware.Camera.Size previewSizeAccordingToOrientation = previewSize;
        yuvRotateTimeProber.start();
        if (displayOrientation == 0) {
            lastPreviewFrameCopy.put(data);
        } else if (displayOrientation == 90) {
            rotateYuvBuffer90(data, previewSize, lastPreviewFrameCopy.array());
            previewSizeAccordingToOrientation = camera.new Size(previewSize.height, previewSize.width);
        } else if (displayOrientation == 180) {
            rotateYuvBuffer180(data, previewSize, lastPreviewFrameCopy.array());
        } else if (displayOrientation == 270) {
            rotateYuvBuffer270(data, previewSize, lastPreviewFrameCopy.array());
            previewSizeAccordingToOrientation = camera.new Size(previewSize.height, previewSize.width);
        }
        yuvRotateTimeProber.stop();
        Log.d(TAG, "rotate avg:" + yuvRotateTimeProber.getAverageInterval() + "ms");
        return previewSizeAccordingToOrientation;
    }

    /**
     * Reallocates only when the frame size changes, so one buffer is reused across frames. If the
     * heap cannot hold it, the buffer becomes null and frames are sent unrotated from the
     * callback's array.
     */
    private void preparePreviewFrameBufferWithSize(int frameSizeInBytes) {
        if (lastPreviewFrameCopy == null
                || lastPreviewFrameCopy.capacity() != frameSizeInBytes) {
            try {
                Log.d(TAG, "allocate lastPreviewFrameCopy");
                lastPreviewFrameCopy = ByteBuffer.allocate(frameSizeInBytes);
            } catch (OutOfMemoryError e) {
                lastPreviewFrameCopy = null;
            }
        }
    }

    /**
     * Times the in-place mirror; the average is logged before stop, so it does not yet include the
     * current frame.
     */
    private void flipYuvDataHorizontally(byte[] data) {
        yuvMirrorTimeProber.start();
        if (useRenderScript) {
            flipYuvHorizontallyRS(data, previewSize);
            Log.d(TAG, "flipYuvHorizontallyRS:" + yuvMirrorTimeProber.getAverageInterval() + "ms");
        } else {
            flipYuvHorizontally(data, previewSize);
            Log.d(TAG, "flipYuvHorizontally:" + yuvMirrorTimeProber.getAverageInterval() + "ms");
        }
        yuvMirrorTimeProber.stop();
    }

    /**
     * Estimates the sustainable rate from the three average timings and may move one step through
     * supportedPreviewFpsRange, either down or up. Nothing happens while the transmission average
     * is 0. When the gap to the current maximum is large but the index is already 0, or the lower
     * range's maximum is below the live rate, nothing changes and the upward branch is not tried.
     */
    private void adjustFpsIfNeeded() {
        if (previewTrasnmissionTimeProber.getAverageInterval() != 0) {
            // 1000000 / the average time per frame in ms (send, mirror and rotate) gives the rate
            // in the camera's units. A 50 ms average gives 20000, which is 20 fps.
            int currentLiveFps = (int) (1000000. / (previewTrasnmissionTimeProber.getAverageInterval()
                    + yuvMirrorTimeProber.getAverageInterval() + yuvRotateTimeProber.getAverageInterval()));
            // The value is in the camera's units of fps times 1000, so it can be compared directly
            // with the range maxima.
            Log.d(TAG, "scaled fps:" + currentLiveFps);

            int currentMaxPreviewFps = getCurrentMaxPreviewFps();
            Log.d(TAG, "getCurrentMaxPreviewFps:" + currentMaxPreviewFps);

            // Downward case, where the camera delivers more than 1000 (1 fps) above what the
            // pipeline achieves. For example, with maxima {15000, 30000} at index 1, a live rate
            // of 12000 is 18000 short and not above 15000, so index 0 is applied. At 20000 nothing
            // changes, because 20000 exceeds 15000.
            if (currentLiveFps < currentMaxPreviewFps
                    && currentMaxPreviewFps - currentLiveFps > 1000) {
                if (previewFpsRangeIndex > 0) {
                    int slowerFps = getMaxPreviewFpsAtIndex(previewFpsRangeIndex - 1);
                    if (currentLiveFps <= slowerFps) {
                        updatePreviewFpsAtIndex(previewFpsRangeIndex - 1);
                    }
                }
            } else {
                // Upward case, where the next range's maximum must be exceeded outright; a 0 from
                // getMaxPreviewFpsAtIndex means there is no next range. The index moves only if
                // the camera accepts the new range.
                int nextLevelMaxFps = getMaxPreviewFpsAtIndex(previewFpsRangeIndex + 1);
                if (nextLevelMaxFps != 0
                        && currentLiveFps > nextLevelMaxFps) {
                    updatePreviewFpsAtIndex(previewFpsRangeIndex + 1);
                }
            }
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Creates a client whenever none exists, which is every resume, since onPause releases it;
     * getArguments() must be non-null and supply the server keys. Then it either freezes or starts
     * the camera, depending on the restored frozen flag.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        if (pigeonClient == null) {
            Bundle arguments = getArguments();
            if (arguments.getString(SERVER_ADDRESS_BUNDLE_KEY) != null) {
                // Without an address the client is still created and still offered the starting
                // image, but no preview frames are sent.
                hasServer = true;
            }
            pigeonClient = Pigeon.createPigeonClient(
                    arguments.getString(SERVER_VERSION_BUNDLE_KEY),
                    arguments.getString(SERVER_ADDRESS_BUNDLE_KEY),
                    arguments.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
            pigeonClient.addOnExceptionListener(this);
            pigeonClient.addOnNotificationListener(this);

            if (captureView != null) {
                captureView.attachPigeonClient(pigeonClient);
            }

            // Sent once for each new client, before any camera frame.
            sendStartingImage();
        }
        if (isPreviewFrozen()) {
            // In the frozen case after onPause, the device camera is already closed and
            // lastPreviewFrame is null, so the bitmap restored in the image view is kept rather
            // than rebuilt.
            freezeLiveCamImp();
        } else {
            unfreezeLiveCamImp();
        }
        super.onResume();
    }

    /**
     * Streams the raw resource to the server; failures are only printed, so a missing resource or
     * a network error does not stop the resume.
     */
    private void sendStartingImage() {
        try {
            pigeonClient.sendJpegStreamToServer(getResources().openRawResource(R.raw.start_live_cam));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Capture is switched on after initializeCamera returns, including when that method caught an
     * error and showed a dialog.
     */
    private void startCameraPreviewAndCapturing() {
        initializeCamera();
        isCapturingCameraPreview = true;
    }

    /**
     * A null list counts as not supported.
     */
    private static boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    /**
     * Opens the selected camera and configures it in a fixed order: read the format, choose the
     * preview size from the saved quality, pick a focus mode, load the fps ranges and select the
     * first, then apply everything in one setParameters call. Focus capabilities are recorded only
     * if that call succeeds. The preview then starts, the focus manager and timings are reset, and
     * the display orientation is set. Does nothing when no camera was found; a RuntimeException,
     * such as one from Camera.open, is reported through a dialog.
     */
    private void initializeCamera() {
        if (camera != null) {
            try {
                camera.open();
                android.hardware.Camera.Parameters parameters = camera.camera.getParameters();
                previewFormat = parameters.getPreviewFormat();
                logSupportedPreviewSizes(parameters);
                SharedPreferences prefs = getActivity().getSharedPreferences(LIVE_CAM_PREFERENCE, Context.MODE_PRIVATE);
                // This local shadows the field; setPreviewSize updates the field from the
                // parameters.
                android.hardware.Camera.Size previewSize = getMediumQualityPreviewSize(parameters);
                if (prefs.getInt(PREFERENCE_KEY_QUALITY, CAMERA_PREVIEW_LOW_QUALITY) == CAMERA_PREVIEW_HIGH_QUALITY) {
                    previewSize = getMaxPreviewSize(parameters);
                }
                setPreviewSize(parameters, previewSize);
                setupFocusMode(parameters);
                updateSupportedPreivewFpsList(parameters);
                // Index 0 is the first range the camera listed; previewFpsRangeIndex is reset to
                // match only when the parameters are accepted.
                setPreivewFpsAtIndex(parameters, 0);

                if (updateCameraParameters(parameters)) {
                    autofocusSupported = isSupported(
                            Camera.Parameters.FOCUS_MODE_AUTO,
                            parameters.getSupportedFocusModes());
                    mFocusAreaSupported = (parameters.getMaxNumFocusAreas() > 0
                            && autofocusSupported);
                    mMeteringAreaSupported = (parameters.getMaxNumMeteringAreas() > 0);

                    mFocusManager.initializeParameters(parameters);
                    previewFpsRangeIndex = 0;
                }
                previewHelper = new CameraPreviewHelper(camera.camera,
                        previewView.getHolder(), this);
                previewHelper.startPreview();

                mFocusManager.resetTouchFocus();
                mFocusManager.onPreviewStarted();
                previewView.setOnTouchListener(this);
                mFocusManager.initialize(mFocusAreaIndicator, previewView, mFaceView,
                        this, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT == camera.facing, 0);

                // Timings restart so that averages from a previous camera or size do not drive the
                // fps choice for this one.
                yuvMirrorTimeProber.reset();
                yuvRotateTimeProber.reset();
                previewTrasnmissionTimeProber.reset();

                // Needs the open camera, so it runs after the preview is set up; otherwise the
                // orientation listener would only set it on the next sensor change.
                setPreviewOrientationAccordingToWindowRotation();

                // Menu items depend on focus support, quality sizes and camera count, so the menu
                // is rebuilt once these are known.
                getActivity().invalidateOptionsMenu();
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (alertDialogInterface == null) {
                    DialogFragment exceptionAlertDialogFragment = ExceptionAlertDialogFragment.newInstance(getString(R.string.title_exception_dialog) + " - " + e.getClass().getName(), e);
                    exceptionAlertDialogFragment.show(getFragmentManager(), "ExceptionAlertDialogFragment");
                } else {
                    alertDialogInterface.onAlertDialogShow();
                }
            }
        }
    }

    /**
     * range.toString() logs only the array's identity; the inner loop logs the actual min and max
     * values.
     */
    private void updateSupportedPreivewFpsList(android.hardware.Camera.Parameters parameters) {
        supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
        Log.d(TAG, "getSupportedPreviewFpsRange:");
        for (int[] range : supportedPreviewFpsRange) {
            Log.d(TAG, range.toString());
            for (int i : range) {
                Log.d(TAG, "fps:" + i);
            }
        }
    }

    /**
     * Indices outside the list are ignored. Requires updateSupportedPreivewFpsList to have run
     * first, since the list starts out null.
     */
    private void setPreivewFpsAtIndex(android.hardware.Camera.Parameters parameters, int index) {
        if (index >= 0 && index < supportedPreviewFpsRange.size()) {
            int []fps = supportedPreviewFpsRange.get(index);
            Log.d(TAG, "setPreviewFpsRange:{" + fps[0] + ", " + fps[1] + "}");
            parameters.setPreviewFpsRange(fps[0], fps[1]);
        }
    }

    /**
     * Reads fresh parameters from the open camera, changes only the fps range, and records the new
     * index only if the camera accepts them.
     */
    private void updatePreviewFpsAtIndex(int index) {
        android.hardware.Camera.Parameters parameters = camera.camera.getParameters();
        setPreivewFpsAtIndex(parameters, index);
        if (updateCameraParameters(parameters)) {
            previewFpsRangeIndex = index;
        }
    }

    /**
     * Returns false instead of throwing when the camera rejects the parameters. It is synchronized
     * on this, the monitor onPreviewFrame also holds, so parameters are not applied while the
     * callback is processing a frame. The monitor is reentrant, so adjustFpsIfNeeded can call this
     * from inside the callback.
     */
    private boolean updateCameraParameters(android.hardware.Camera.Parameters parameters) {
        boolean succeded = false;
        try {
            synchronized (this) {
                camera.camera.setParameters(parameters);
                succeded = true;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return succeded;
    }

    /**
     * Returns the upper bound of the range, in fps times 1000; 0 marks an index outside the list.
     */
    private int getMaxPreviewFpsAtIndex(int index) {
        if (index >= 0 && index < supportedPreviewFpsRange.size()) {
            return supportedPreviewFpsRange.get(index)[1];
        } else {
            return 0;
        }
    }

    private int getCurrentMaxPreviewFps() {
        return getMaxPreviewFpsAtIndex(previewFpsRangeIndex);
    }

    /**
     * Prefers continuous video, then continuous picture, then auto; if none of these is supported,
     * the camera's current mode stays. The chosen mode is cached in focusMode for the menu, which
     * is rebuilt.
     */
    private void setupFocusMode(android.hardware.Camera.Parameters parameters) {
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        Iterator<String> iterator = supportedFocusModes.iterator();
        Log.d(TAG, "getMaxNumFocusAreas:" + parameters.getMaxNumFocusAreas());
        Log.d(TAG, "supportedFocusModes:");
        while (iterator.hasNext()) {
            String next = iterator.next();
            Log.d(TAG, next);

        }
        if (supportedFocusModes
                .contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters
                    .setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedFocusModes
                .contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(
                    android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes
                .contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
        }
        focusMode = parameters.getFocusMode();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Keeps the first camera id found for each facing. The selected camera is the first one found,
     * replaced by the one matching perferredCameraFacing when that facing exists. For example,
     * with id 0 back and id 1 front and front preferred, id 0 is selected first and then id 1
     * replaces it.
     */
    private void initializeCameras() {
        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        Log.d(TAG, "numberOfCameras:" + numberOfCameras);
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            if (cameras.get(cameraInfo.facing) == null) {
                CameraWrapper cameraWrapper = new CameraWrapper(i, cameraInfo.facing, cameraInfo.orientation);
                cameras.put(cameraInfo.facing, cameraWrapper);
                if (perferredCameraFacing == cameraInfo.facing || camera == null) {
                    camera = cameraWrapper;
                }
            }
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Returns false, leaving the event unconsumed, when the camera supports neither focus nor
     * metering areas; otherwise the focus manager handles the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return !mFocusAreaSupported && !mMeteringAreaSupported ? false :
                mFocusManager.onTouch(event);
    }

    /**
     * Releases the camera and the client so both are reopened in onResume. Clearing
     * lastPreviewFrame makes a later freeze keep the image already shown instead of decoding an
     * old frame.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        mFocusManager.removeMessages();
        stopCameraPreviewAndCapturing();
        stopPigeon();
        lastPreviewFrame = null;
    }

    /**
     * Saves the facing, the orientation lock, the frozen flag and the image view's bitmap. The
     * bitmap may be held in either a BitmapDrawable or the zoom library's FastBitmapDrawable; any
     * other drawable type is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(BUNDLE_KEY_PREFERRED_FACING, perferredCameraFacing);
            outState.putInt(BUNDLE_KEY_PREFERRED_ORIENTATION, preferredOrientation);
            outState.putBoolean(BUNDLE_KEY_PREVIEW_STATE, isPreviewFrozen());
            if (imageView != null) {
                Drawable currentDrawable = imageView.getDrawable();

                if (currentDrawable != null) {
                    if (currentDrawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) currentDrawable).getBitmap();
                        if (bitmap != null) {
                            outState.putParcelable(BUNDLE_KEY_LAST_FRAME_IMAGE, bitmap);
                        }
                    } else if (currentDrawable instanceof FastBitmapDrawable) {
                        Bitmap bitmap = ((FastBitmapDrawable) currentDrawable).getBitmap();
                        if (bitmap != null) {
                            outState.putParcelable(BUNDLE_KEY_LAST_FRAME_IMAGE, bitmap);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Stops sending without closing the camera; preview frames keep arriving and are dropped at
     * the top of onPreviewFrame.
     */
    private void pause() {
        isCapturingCameraPreview = false;
    }

    /**
     * Tears down the preview helper before releasing the camera, and tells the focus manager that
     * the preview stopped and the camera was released. A second call finds the helper null, and
     * release does nothing on a closed camera, though the focus manager is still notified.
     */
    private void stopCameraPreviewAndCapturing() {
        if (previewHelper != null) {
            previewHelper.cleanUp();
            previewHelper = null;
        }
        if (camera != null) {
            camera.release();
            mFocusManager.onPreviewStopped();
            mFocusManager.onCameraReleased();
        }
        isCapturingCameraPreview = false;
    }

    /**
     * Unregisters this fragment before releasing the client, and nulls the field so that onResume
     * creates a new client.
     */
    private void stopPigeon() {
        if (pigeonClient != null) {
            pigeonClient.removeOnExceptionListener(this);
            pigeonClient.removeOnNotificationListener(this);
            Pigeon.releasePigeonClient(pigeonClient);
            pigeonClient = null;
        }
    }

    /**
     * Returns false for items this fragment does not handle, leaving them to other handlers.
     * Switching facing is ignored when there are fewer than two cameras.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == MENU_ID_SWITCH_FACING) {
            if (cameras.size() >= 2) {
                switchCameraFacing();
            }
        } else if (itemId == MENU_ID_AUTO_FOCUS) {
            autoFocus();
        } else if (itemId == MENU_ID_QUALITY_LOW) {
            switchToLowQuality();
        } else if (itemId == MENU_ID_QUALITY_HIGH) {
            switchToHighQuality();
        } else if (itemId == R.id.pause) {
            togglePreviewFrozen();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Saves the choice first so the next initializeCamera reuses it, then applies the largest size
     * to the running camera. Requires an open camera.
     */
    public void switchToHighQuality() {
        SharedPreferences prefs = getActivity().getSharedPreferences(LIVE_CAM_PREFERENCE, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREFERENCE_KEY_QUALITY, CAMERA_PREVIEW_HIGH_QUALITY).commit();

        android.hardware.Camera.Parameters parameters = camera.camera.getParameters();
        android.hardware.Camera.Size previewSize = getMaxPreviewSize(parameters);
        updatePreviewSize(previewSize);
    }

    /**
     * Same as switchToHighQuality but with the medium size.
     */
    public void switchToLowQuality() {
        SharedPreferences prefs = getActivity().getSharedPreferences(LIVE_CAM_PREFERENCE, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREFERENCE_KEY_QUALITY, CAMERA_PREVIEW_LOW_QUALITY).commit();

        android.hardware.Camera.Parameters parameters = camera.camera.getParameters();
        android.hardware.Camera.Size previewSize = getMediumQualityPreviewSize(parameters);
        updatePreviewSize(previewSize);
    }

    /**
     * Stops the preview around the size change, applies the new size through setParameters and
     * restarts the preview. Frames of the old size that still arrive are rejected by the length
     * check in onPreviewFrame, and the copy buffer is reallocated on the next accepted frame.
     */
    private void updatePreviewSize(android.hardware.Camera.Size previewSize) {
        android.hardware.Camera.Parameters parameters = camera.camera.getParameters();

        camera.camera.stopPreview();
        Log.d(TAG, "stopPreview");
        setPreviewSize(parameters, previewSize);
        updateCameraParameters(parameters);
        camera.camera.startPreview();
        Log.d(TAG, "startPreview");

        getActivity().invalidateOptionsMenu();
    }

    public void togglePreviewFrozen() {
        if (isPreviewFrozen()) {
            unfreezeLiveCam();
        } else {
            freezeLiveCam();
        }
    }

    public boolean isPreviewFrozen() {
        return isPreviewFrozen;
    }

    /**
     * Does nothing when already frozen; onResume calls freezeLiveCamImp directly to restore the
     * state without this check.
     */
    public void freezeLiveCam() {
        if (!isPreviewFrozen()) {
            freezeLiveCamImp();
        }
    }

    /**
     * Order matters: the last frame is turned into the image view's bitmap before the camera is
     * released, because that step reads the open camera's parameters. Then the capture view starts
     * and replaces the preview on screen. Does nothing when the device has no camera.
     */
    @SuppressLint("NewApi")
	private void freezeLiveCamImp() {
        if (camera != null) {
            updateImageViewWithLastPreivewFrame(camera.camera);
            stopCameraPreviewAndCapturing();
            captureView.start();
            captureView.setVisibility(View.VISIBLE);
            previewFrame.setVisibility(View.INVISIBLE);
            isPreviewFrozen = true;

            getActivity().invalidateOptionsMenu();
        }
    }

    public void unfreezeLiveCam() {
        if (isPreviewFrozen()) {
            unfreezeLiveCamImp();
        }
    }

    /**
     * Collapsing the sketch item runs its collapse listener, which clears and hides the sketch
     * view; the tools go away and the frozen bitmap is cleared before the camera restarts and the
     * preview is shown again.
     */
    private void unfreezeLiveCamImp() {
        captureView.stop();
        imageView.clear();
        if (menuItemSketch != null) {
            menuItemSketch.collapseActionView();
        }
        hideSketchToolSet();
        startCameraPreviewAndCapturing();
        captureView.setVisibility(View.INVISIBLE);
        previewFrame.setVisibility(View.VISIBLE);
        isPreviewFrozen = false;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Takes a full picture and shows the decoded image in the image view, then starts the capture
     * view and releases the camera.
     */
    private void takePictureAndFreeze() {
        camera.camera.takePicture(null, null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                captureView.start();
                stopCameraPreviewAndCapturing();
                captureView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Releases the current camera and selects the wrapper of the other facing, remembering that
     * facing for recreation, then reopens through initializeCamera. With only one camera the map
     * lookup yields null and initializeCamera does nothing, which is why onOptionsItemSelected
     * checks the count first.
     */
    public void switchCameraFacing() {
        if (previewHelper != null) {
            previewHelper.cleanUp();
            previewHelper = null;
        }
        if (camera != null) {
            camera.release();
            if (camera.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = cameras.get(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                perferredCameraFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                camera = cameras.get(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
                perferredCameraFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            mFocusManager.onPreviewStopped();
            mFocusManager.onCameraReleased();
        }
        initializeCamera();
    }

    public boolean isSketchMode() {
        return isPreviewFrozen();
    }

    /**
     * True only with an open camera whose medium and largest sizes differ.
     */
    public boolean supportsQualitySwitch() {
        return camera != null && camera.camera != null
                && shouldSupportQualitySwitch(camera.camera.getParameters());
    }

    /**
     * False whenever the camera is closed, so it is not simply the negation of isHighQualityMode.
     */
    public boolean isLowQualityMode() {
        return camera != null && camera.camera != null
                && !isHighQualityMode();
    }


    public boolean isHighQualityMode() {
        return camera != null && camera.camera != null
                && isHighQualityMode(camera.camera.getParameters());
    }

    private boolean isHighQualityMode(android.hardware.Camera.Parameters parameters) {
        android.hardware.Camera.Size maxPreviewSize = getMaxPreviewSize(parameters);
        return isHighQualityMode(parameters, maxPreviewSize);
    }

    /**
     * Camera.Size.equals compares width and height, so high quality means the current preview size
     * equals the largest supported one.
     */
    private boolean isHighQualityMode(android.hardware.Camera.Parameters parameters,
                                      android.hardware.Camera.Size maxPreviewSize) {
        android.hardware.Camera.Size previewSize = parameters.getPreviewSize();
        return previewSize.equals(maxPreviewSize);
    }

    public boolean hasMoreThanOneCamera() {
        return cameras.size() > 1;
    }

    /**
     * Builds the menu only when there is no delegate or the delegate wants one. When frozen, it
     * adds the sketch toolbox plus the base menu, with the pause item showing a play icon. When
     * live, it adds an autofocus button, a quality submenu and a facing switch, each only when it
     * applies, followed by the base menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (delegate == null || delegate.wantsMenu()) {
            if (isSketchMode()) {
                installSketchToolbox(menu, inflater);
                inflater.inflate(R.menu.live_cam_viewer, menu);
                MenuItem menuItem = menu.findItem(R.id.pause);
                menuItem.setIcon(R.drawable.ic_play_holo_dark);
            } else {
                // The autofocus button appears only in plain auto mode without focus areas.
                // autofocusSupported becomes true only after setupFocusMode has set focusMode, so
                // the equals call never sees null.
                if (autofocusSupported && !mFocusAreaSupported && focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    menu.add(0, MENU_ID_AUTO_FOCUS, 0, R.string.title_autofocus)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (camera != null && camera.camera != null) {
                    android.hardware.Camera.Parameters parameters = camera.camera.getParameters();
                    if (shouldSupportQualitySwitch(parameters)) {
                        SubMenu qualityMenu = menu.addSubMenu(R.string.title_quality);
                        qualityMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        android.hardware.Camera.Size maxPreviewSize = getMaxPreviewSize(parameters);
                        // Both items are checkable and exactly one is checked, depending on
                        // whether the current size is the largest.
                        qualityMenu.add(0, MENU_ID_QUALITY_LOW, 0, R.string.title_quality_low).setCheckable(true).setChecked(!isHighQualityMode(parameters, maxPreviewSize));
                        qualityMenu.add(0, MENU_ID_QUALITY_HIGH, 0, R.string.title_quality_high).setCheckable(true).setChecked(isHighQualityMode(parameters, maxPreviewSize));
                    }
                }
                if (hasMoreThanOneCamera()) {
                    menu.add(0, MENU_ID_SWITCH_FACING, 0, R.string.title_switch_camera_facing).setIcon(R.drawable.ic_switch_video_facing_holo_light).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                inflater.inflate(R.menu.live_cam_viewer, menu);
            }
        }
    }

    /**
     * A switch is offered only when it would change something; a camera whose only size is 640x480
     * yields the same size for both choices and gets no quality menu.
     */
    private boolean shouldSupportQualitySwitch(android.hardware.Camera.Parameters parameters) {
        return !getMediumQualityPreviewSize(parameters).equals(
                getMaxPreviewSize(parameters));
    }

    private android.hardware.Camera.Size getMediumQualityPreviewSize(android.hardware.Camera.Parameters parameters) {
        android.hardware.Camera.Size size = getBestMatchingPreviewSize(
                parameters, PREVIEW_SIZE_MEDIUM_WIDTH,
                PREVIEW_SIZE_MEDIUM_HEIGHT);
        return size;
    }

    /**
     * Starts with the first listed size and replaces it with any size whose area is strictly below
     * the target and that is either larger than the current pick or the current pick lies above
     * the target. With target 518400 and sizes 1920x1080, 1280x720, 640x480 and 320x240: 1280x720
     * is not below the target, 640x480 replaces 1920x1080, and 320x240 is smaller, giving 640x480.
     * If no size is below the target, the first size is returned, and null for an empty list.
     */
    private android.hardware.Camera.Size getBestMatchingPreviewSize(
            android.hardware.Camera.Parameters parameters, int previewSizeMediumWidth,
            int previewSizeMediumHeight) {
        List<android.hardware.Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        android.hardware.Camera.Size bestSize = null;
        for (android.hardware.Camera.Size size : previewSizes) {
            if (bestSize == null) {
                bestSize = size;
            } else if (size.width* size.height <
                        previewSizeMediumWidth*previewSizeMediumHeight
                    && (size.width*size.height >
                            bestSize.width*bestSize.height
                        || bestSize.width*bestSize.height >
                                previewSizeMediumWidth*previewSizeMediumHeight)) {
                bestSize = size;
            }
        }
        return bestSize;
    }

    /**
     * Inflates the sketch menu and wires expanding and collapsing the sketch item to showing and
     * hiding the tool set and sketch view. It also hands the action provider to the sketch view as
     * its drawing tool delegate and saves the annotation when the provider reports a save.
     * Returning true from both listeners lets the expand and collapse go ahead.
     */
    private void installSketchToolbox(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sketch, menu);
        menuItemSketch = menu.findItem(R.id.menu_sketch);
        menuItemSketch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showSketchToolSet();
                enableSketch();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideSketchToolSet();
                disableSketch();
                return true;
            }
        });
        sketchActionProvider = (SketchActionProvider) menuItemSketch.getActionProvider();
        sketchView.setDrawingToolDelegate(sketchActionProvider);
        sketchActionProvider.setOnSaveListener(new SketchActionProvider.OnSaveListener() {

            @Override
            public void onSave(SketchActionProvider sketchActionProvider) {
                saveSketch();
            }
        });

    }


    /**
     * Clears the camera map; onCreate fills it again on recreation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cameras.clear();
    }

    /**
     * Collapses the sketch item and releases the capture and sketch views before the view
     * hierarchy goes away; the accessory view is removed together with its layout listener.
     */
    @Override
    public void onDestroyView() {
        if (menuItemSketch != null) {
            menuItemSketch.collapseActionView();
        }
        if (captureView != null) {
            captureView.stop();
            captureView.cleanUp();
            captureView = null;
        }
        sketchView.cleanUp();
        sketchView = null;
        // The listener is set up again when a new view is created.
        orientationEventListener.disable();
        if (accessoryView != null) {
            ((ViewGroup)getView()).removeView(accessoryView);
            accessoryView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            accessoryView = null;
        }
        super.onDestroyView();
    }

    /**
     * Rotates an NV21 frame 90 degrees clockwise from src into dest, which must hold width *
     * height * 1.5 bytes; the result is height wide and width tall. Even width and height are
     * assumed, since the chroma loops halve them.
     */
    private void rotateYuvBuffer90(byte[] src, android.hardware.Camera.Size previewSize,
                                   byte[] dest) {
        // Rotate the Y luma
        int i = 0;
        int width = previewSize.width;
        int height = previewSize.height;
        // Source row x goes to dest column height - 1 - x, one dest row per source pixel. With
        // width 4 and height 2, row 0 lands at offsets 1, 3, 5, 7 and row 1 at 0, 2, 4, 6.
        for (int x = 0; x < height; x++) {
            int x_reverse = height - x - 1;
            int offset = x_reverse;
            for (int y = 0; y < width; y++) {
                dest[offset] = src[i++];
                offset += height;
            }
        }
        // Rotate the U and V color components
        int size = width * height;
        int height_div_2 = (int) (height * 0.5);
        int width_div_2 = (int) (width * 0.5);
        int height_x_2 = height_div_2 * 2;
        // Same mapping on the VU plane at half resolution, moving two bytes per pair; height_x_2
        // is the length of a dest chroma row in bytes.
        for (int x = 0; x < height_div_2; x++) {
            int x_reverse = height_div_2 - x;
            // x_reverse counts from 1, so step back one VU pair
            int offset = size + x_reverse + x_reverse - 2;
            for (int y = 0; y < width_div_2; y++) {
                dest[offset] = src[i++];
                dest[offset + 1] = src[i++];
                offset += height_x_2;
            }
        }
    }

    /**
     * Rotates 90 degrees counterclockwise: source row x goes to dest column x, filled from the
     * bottom row upward. With width 4 and height 2, row 0 lands at offsets 6, 4, 2, 0 and row 1 at
     * 7, 5, 3, 1. The result is height wide and width tall, with the same buffer size and
     * even-dimension assumptions as rotateYuvBuffer90.
     */
    private void rotateYuvBuffer270(byte[] src, android.hardware.Camera.Size previewSize,
                                    byte[] dest) {
        // Rotate the Y luma
        int i = 0;
        int width = previewSize.width;
        int height = previewSize.height;
        for (int x = 0; x < height; x++) {
            int offset = (width - 1) * height + x;
            for (int y = 0; y < width; y++) {
                dest[offset] = src[i++];
                offset -= height;
            }
        }
        // Rotate the U and V color components
        int size = width * height;
        int height_div_2 = (int) (height * 0.5);
        int width_div_2 = (int) (width * 0.5);
        int height_x_2 = height_div_2 * 2;
        for (int x = 0; x < height_div_2; x++) {
            // Starts each chroma column in the last dest chroma row, which begins at size +
            // (width_div_2 - 1) * height_div_2 * 2, and moves up one chroma row per pair.
            int offset = (width_div_2 - 1) * height_div_2 * 2 + size + x * 2;
            for (int y = 0; y < width_div_2; y++) {
                dest[offset] = src[i++];
                dest[offset + 1] = src[i++];
                offset -= height_x_2;
            }
        }
    }

    /**
     * Rotates 180 degrees by writing luma bytes in reverse order and VU pairs in reverse pair
     * order, keeping V before U inside each pair; the size is unchanged.
     */
    private void rotateYuvBuffer180(byte[] src, android.hardware.Camera.Size previewSize,
                                    byte[] dest) {
        // Rotate the Y luma
        int i = 0;
        int width = previewSize.width;
        int height = previewSize.height;
        int offset = width * height - 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dest[offset] = src[i++];
                offset--;
            }
        }
        // Rotate the U and V color components
        int size = width * height;
        int height_div_2 = (int) (height * 0.5);
        int width_div_2 = (int) (width * 0.5);
        // Points at the last VU pair of the chroma plane.
        offset = size + (width_div_2 * height_div_2 - 1) * 2;
        for (int y = 0; y < height_div_2; y++) {
            for (int x = 0; x < width_div_2; x++) {
                dest[offset] = src[i++];
                dest[offset + 1] = src[i++];
                offset -= 2;
            }
        }
    }

    /**
     * Java mirror, used only when useRenderScript is false. It treats the frame as height * 1.5
     * rows of width bytes: luma rows swap single bytes end to end, and chroma rows swap whole VU
     * pairs, so V0 U0 V1 U1 becomes V1 U1 V0 U0. The extra j++ is needed because each pair step
     * covers two of the width / 2 iterations.
     */
    private static void flipYuvHorizontally(byte[] data, android.hardware.Camera.Size previewSize) {
        int rowHeight = (int) (previewSize.height * 1.5);
        for (int i = 0; i < rowHeight; i++) {
            int index = i * previewSize.width;
            int rindex = (i + 1) * previewSize.width - 1;
            for (int j = 0; j < previewSize.width / 2; j++) {
                if (i < previewSize.height) {
                    byte tmp = data[index];
                    data[index] = data[rindex];
                    data[rindex] = tmp;
                    index++;
                    rindex--;
                } else {
                    // cb and cr
                    byte tmp = data[index];
                    data[index] = data[rindex - 1];
                    data[rindex - 1] = tmp;
                    tmp = data[index + 1];
                    data[index + 1] = data[rindex];
                    data[rindex] = tmp;
                    index += 2;
                    rindex -= 2;
                    j++;
                }
            }
        }
    }

    /**
     * Copies the frame into a RenderScript allocation and runs the yuv_mirror script's filter with
     * the frame dimensions and an allocation of row indices from 0 to height * 1.5 - 1. It then
     * copies the result back over data, so it changes data in place as flipYuvHorizontally does.
     * The context and script are cached, but both allocations are created on every call.
     */
    private void flipYuvHorizontallyRS(byte[] data, android.hardware.Camera.Size previewSize) {
        RenderScript rs = getRenderScript();
        int num_rows = (int) (previewSize.height * 1.5);
        int[] row_indices = new int[num_rows];
        for (int i = 0; i < row_indices.length; i++) {
            row_indices[i] = i;
        }
        Allocation row_indices_alloc = Allocation.createSized(rs,
                Element.I32(rs), num_rows, Allocation.USAGE_SCRIPT);
        row_indices_alloc.copyFrom(row_indices);
        Allocation yuvPixelsAlloc = Allocation.createSized(rs, Element.U8(rs),
                (int) (previewSize.width * previewSize.height * 1.5),
                Allocation.USAGE_SCRIPT);
        yuvPixelsAlloc.copyFrom(data);

        ScriptC_yuv_mirror yuvMirrorScript = getYuvMirrorScript(rs);
        yuvMirrorScript.set_mImageWidth(previewSize.width);
        yuvMirrorScript.set_mImageHeight(previewSize.height);
        yuvMirrorScript.bind_gInOutPixels(yuvPixelsAlloc);
        yuvMirrorScript.set_gIn(row_indices_alloc);
        yuvMirrorScript.set_gScript(yuvMirrorScript);
        yuvMirrorScript.invoke_filter();

        yuvPixelsAlloc.copyTo(data);
    }


    /**
     * On a remote start, only the capture view restarts in frozen mode; otherwise the camera is
     * reopened and capture resumes.
     */
    @Override
    public void onRemoteRequestToStart(Client client, int numberOfWindows, int position) {
        if (isPreviewFrozen()) {
            captureView.start();
        } else {
            startCameraPreviewAndCapturing();
        }
    }

    /**
     * A remote stop pauses the capture view when frozen; when live, it only stops sending while
     * the camera keeps running.
     */
    @Override
    public void onRemoteRequestToStop(Client client) {
        if (isPreviewFrozen()) {
            captureView.pause();
        } else {
            pause();
        }
    }

    /**
     * A frozen image produces no new frames, so the client is asked to resend the last one after
     * the position changes; errors are only printed.
     */
    @Override
    public void onRemoteRequestToChangePostion(Client client, int numberOfWindows,
                                               int position) {
        if (isPreviewFrozen()) {
            try {
                client.resendLastImage();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops whichever source is active and releases the client; onResume creates a new one.
     */
    @Override
    public void onRemoteRequestToDisconnect(Client client) {
        if (isPreviewFrozen() && captureView != null) {
            captureView.stop();
        } else {
            stopCameraPreviewAndCapturing();
        }
        stopPigeon();
    }

    /**
     * One RenderScript context is created lazily and reused for the fragment's lifetime.
     */
    private RenderScript getRenderScript() {
        if (renderScript == null) {
            renderScript = RenderScript.create(getActivity());
        }
        return renderScript;
    }

    private RenderScript renderScript;

    private ScriptC_yuv_mirror yuvMirrorScript;

    /**
     * Loaded once from R.raw.yuv_mirror and then reused.
     */
    private ScriptC_yuv_mirror getYuvMirrorScript(RenderScript rs) {
        if (yuvMirrorScript == null) {
            yuvMirrorScript = new ScriptC_yuv_mirror(rs,
                    getResources(), R.raw.yuv_mirror);
        }
        return yuvMirrorScript;
    }

    /**
     * Unregisters from further exception notifications from this client and stops the capture
     * view; the camera and the client itself are left as they are.
     */
    @Override
    public void onException(Client client, Exception e) {
        client.removeOnExceptionListener(this);
        if (captureView != null) {
            captureView.stop();
        }
    }

    /**
     * Replaces any existing accessory view with a fresh one from the sketch action provider,
     * pinned to the bottom of the fragment's root with RelativeLayout params, and registers
     * layoutListener to keep its bottom margin current.
     */
    private void showSketchToolSet() {
        if (accessoryView != null) {
            ((ViewGroup)getView()).removeView(accessoryView);
        }
        accessoryView = sketchActionProvider.onCreateAccessoryView();
        if (accessoryView != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((ViewGroup)getView()).addView(accessoryView, layoutParams);
            accessoryView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Keeps the accessory view above a split action bar: the bottom margin is the utility's value
     * when the bar is split and 0 otherwise. It writes the layout params only when the margin
     * differs, because setLayoutParams starts another layout pass and this listener would fire
     * again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {


        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout() {
            if (accessoryView != null && getActivity() != null) {
                RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) accessoryView.getLayoutParams();
                int bottomMargin = 0;
                boolean isActionBarSplitted = com.teltetix.utils.Utils.isActionBarSplitted();
                if (isActionBarSplitted) {
                    bottomMargin = com.teltetix.utils.Utils.getBottomMargin(getActivity());
                }
                if (bottomMargin != layoutParams.bottomMargin) {
                    layoutParams.bottomMargin = bottomMargin;
                    accessoryView.setLayoutParams(layoutParams);
                }
            }
        }
    };

    /**
     * Saves the provider's settings and removes the accessory view from the hierarchy; the field
     * keeps its reference, so onDestroyView can still remove it along with its layout listener.
     */
    private void hideSketchToolSet() {
        if (sketchActionProvider != null) {
            sketchActionProvider.saveSettings();
        }
        if (accessoryView != null) {
            ((ViewGroup)getView()).removeView(accessoryView);
        }

    }

    /**
     * Turns lastPreviewFrame into a bitmap by compressing it to JPEG at quality 100 and decoding
     * the result, since YuvImage offers only JPEG output. It uses lastPreviewSize, which already
     * has width and height swapped for rotated frames, so the image matches what was sent. It
     * needs the open camera for its parameters and does nothing without a stored NV21 frame.
     */
    private void updateImageViewWithLastPreivewFrame(android.hardware.Camera camera) {
        if (camera == null) {
            return;
        }
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        android.hardware.Camera.Size previewSize = lastPreviewSize;
        int imageFormat = parameters.getPreviewFormat();
        if (imageFormat == ImageFormat.NV21 && lastPreviewFrame != null) {
            YuvImage yuvImage = new YuvImage(lastPreviewFrame,
                    ImageFormat.NV21, previewSize.width, previewSize.height, null);
            Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
            // 1 MB is only the starting capacity; the stream grows as needed.
            ByteArrayOutputStream compressionBuffer = new ByteArrayOutputStream(1024*1024);
            yuvImage.compressToJpeg(rect, 100, compressionBuffer);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(compressionBuffer.toByteArray(), 0, compressionBuffer.size()));
            try {
                compressionBuffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the focus manager; the result comes back through onAutoFocus. Requires an open
     * camera.
     */
    @Override
    public void autoFocus() {
        camera.camera.autoFocus(this);
    }

    @Override
    public void cancelAutoFocus() {

    }

    /**
     * Always returns false to the focus manager.
     */
    @Override
    public boolean capture() {
        return false;
    }

    /**
     * Applies the focus manager's focus and metering areas, each only if supported, along with its
     * focus mode, under the same monitor as the frame callback. focusMode changes only if the
     * camera accepts the parameters; the menu is rebuilt either way.
     */
    @Override
    public void setFocusParameters() {
        synchronized (this) {
            android.hardware.Camera.Parameters parameters = camera.camera.getParameters();
            if (mFocusAreaSupported) {
                parameters.setFocusAreas(mFocusManager.getFocusAreas());
            }
            if (mMeteringAreaSupported) {
                // Use same areas for focus and metering.
                parameters.setMeteringAreas(mFocusManager.getMeteringAreas());
            }
            mFocusManager.overrideFocusMode(null);
            parameters.setFocusMode(mFocusManager.getFocusMode());
            if (updateCameraParameters(parameters)) {
                focusMode = parameters.getFocusMode();
            }
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Ignores soundId and always plays the focus sound; each call creates its own player, which is
     * released once playback completes.
     */
    @Override
    public void playSound(int soundId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.camera_focus);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mediaPlayer.start();
    }

    @Override
    public void startFaceDetection() {
    }

    @Override
    public void stopFaceDetection() {
    }

    @Override
    public void onAutoFocus(boolean success, android.hardware.Camera camera) {
        mFocusManager.onAutoFocus(success);
    }

    /**
     * Recreates the whole activity on any configuration change that reaches here, so the fragment
     * goes through onSaveInstanceState and onCreate again and restores its facing, orientation
     * lock, frozen state and frame from the bundle.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getActivity().recreate();
	}

    /**
     * Saves the capture view's drawing cache as a JPEG in the pictures folder. A null cache saves
     * nothing, and a file error is only printed, with no toast.
     */
    public void saveSketch() {
        Bitmap annotation = captureView.getDrawingCache();
        if (annotation != null) {
            try {
                Image.saveImageToUniqueJpegFileInPicturesFolder(getActivity(), annotation);
                Toast.makeText(getActivity(), R.string.message_annotation_saved, Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the sketch view and passes it to the delegate, if there is one.
     */
    public void enableSketch() {
        sketchView.setVisibility(View.VISIBLE);
        if (delegate != null) {
            delegate.onSketchEnabled(sketchView);
        }
    }

    /**
     * Clears the drawings before hiding, so reopening the sketch starts blank.
     */
    public void disableSketch() {
        clearSketchView();
        sketchView.setVisibility(View.INVISIBLE);
        if (delegate != null) {
            delegate.onSketchDisabled();
        }
    }

    public void clearSketchView() {
        if (sketchView != null) {
            sketchView.clear();
        }
    }

    /**
     * Ties a camera id to its facing and sensor orientation, fixed at enumeration, and holds the
     * open device camera, if any.
     */
    private class CameraWrapper {
        public final int id;
        public final int facing;
        public final int orientation;

        public CameraWrapper(int id, int facing, int orientation) {
            this.id = id;
            this.facing = facing;
            this.orientation = orientation;
        }

        public Camera camera;

        /**
         * Returns the camera already open instead of opening it twice; Camera.open throws a
         * RuntimeException when the device camera cannot be opened, and initializeCamera catches
         * it.
         */
        public Camera open() {
            if (camera != null) {
                return camera;
            }
            camera = Camera.open(id);
            return camera;
        }

        /**
         * Stops the preview and drops the frame callback before releasing, then nulls the field so
         * that open can reopen later and callers see the camera as closed.
         */
        public void release() {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Argument keys read in onResume: the presence of an address decides hasServer, and the port
     * is read as an int.
     */
    public static final String SERVER_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.LiveCamViewerFragment.server_port_number";
    public static final String SERVER_ADDRESS_BUNDLE_KEY = "com.teltetix.remote.LiveCamViewerFragment.server_address";
    public static final String SERVER_VERSION_BUNDLE_KEY = "com.teltetix.remote.LiveCamViewerFragment.server_version";

    /**
     * Lets the host decide whether the fragment adds menu items, and react when sketching is
     * turned on or off.
     */
    public interface LiveCamViewerDelegate {
        public boolean wantsMenu();
        public void onSketchEnabled(SketchView sketchView);
        public void onSketchDisabled();
    }

    /**
     * When set, replaces the built-in exception dialog after camera or send failures.
     */
    public interface AlertDialogInterface {
        void onAlertDialogShow();
    }
}
