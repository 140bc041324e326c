/*
 * Drives the Camera tab of MainTabActivity under Robolectric, with a back and a front shadow
 * camera and the Projector rule receiving frames. Each test starts from openCameraTab, which
 * registers the cameras, builds the activity with the discovered projector info and selects the
 * second action-bar tab. The helpers reach the live-camera fragment and its camera by reflection.
 * frame() pushes one preview frame through the camera callback while holding the fragment's
 * sending lock, so a test knows the send has ended before it counts projector frames. The tests
 * cover the standby image, preview sizes, camera switching, freeze and sketch, and recovery after
 * a failed send.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.brarovex.ezqpresenter2.MainTabActivity;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import com.teltetix.testing.Projector;
import com.teltetix.testing.Ui;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The Camera tab, joined to the stand-in projector; the host has a back and a front camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTabTest {
    /**
     * Supplies the projector info the activity is launched with, and exposes the received frames
     * and the restart call the tests use.
     */
    @Rule
    public Projector projector = new Projector();
    private MainTabActivity tabs;
    private org.robolectric.android.controller.ActivityController<MainTabActivity> controller;
    /**
     * The fragment in fragmentplace after the Camera tab is chosen; its buttons drive quality,
     * switching, the shutter and the freeze tools.
     */
    private CameraMainFragment cameraTab;

    @Before
    public void openCameraTab() {
        // Both cameras are registered before the activity is built, so they are already in place
        // when the tab first opens a camera.
        for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // Each camera id equals its facing value, which is why the switch test can compare the
            // last opened id with CAMERA_FACING_FRONT.
            ShadowCamera.addCameraInfo(facing, info);
        }
        controller = Robolectric.buildActivity(MainTabActivity.class,
                new Intent().putExtra("projInfo", projector.discover())).setup();
        tabs = controller.get();
        // Tab index 1 holds CameraMainFragment, as the cast below relies on.
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(1));
        Ui.idle();
        cameraTab = (CameraMainFragment) tabs.getFragmentManager().findFragmentById(R.id.fragmentplace);
    }

    /**
     * The live-camera fragment sits in root_view, a different container from the tab's own
     * fragmentplace.
     */
    private LiveCamViewerFragment liveCam() {
        return (LiveCamViewerFragment) tabs.getFragmentManager().findFragmentById(R.id.root_view);
    }

    private Camera camera() {
        // Reads the fragment's private camera field, then that object's own camera field; the
        // failed-send test treats a null result as the camera having been given up.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(liveCam(), "camera"), "camera");
    }

    /**
     * Feeds one NV21 frame of the preview size, as the camera does, then waits until the sender
     * that it starts has finished and what that sender queued on the main looper has run. The
     * sending lock is held meanwhile, so the sender is seen waiting for it before it may finish.
     */
    private void frame() {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size, so a
        // 640x480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0x80);
        java.util.concurrent.locks.ReentrantLock sending = ReflectionHelpers.getField(liveCam(), "previewFrameLock");
        sending.lock();
        try {
            shadowOf(camera()).invokePreviewCallback(nv21);
            // Without this wait, the check below could pass before the sender even reached the
            // lock, and the test would go on while the frame was still unsent.
            Projector.await(sending::hasQueuedThreads);
        } finally {
            sending.unlock();
        }
        // The lock is free with nobody queued only after the sender has taken and released it.
        Projector.await(() -> !sending.isLocked() && !sending.hasQueuedThreads());
        Ui.idle();
    }

    @Test
    public void theStandbyImageThenPreviewFramesReachTheProjector() throws Exception {
        // Frame 1 is sent before any preview frame and must equal the start_live_cam raw resource
        // byte for byte; frames are numbered from 1.
        projector.awaitFramesAbove(0);
        byte[] standby = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.start_live_cam)
                .readAllBytes();
        assertArrayEquals(standby, Files.readAllBytes(projector.projector.getFrame(1).toPath()));

        frame();
        projector.awaitFramesAbove(1);
        byte[] jpeg = Files.readAllBytes(projector.projector.getFrame(2).toPath());
        // Byte 1 of the JPEG start-of-image marker is 0xD8, so frame 2 is a JPEG encoded from the
        // preview.
        assertEquals(0xd8, jpeg[1] & 0xff);
    }

    @Test
    public void qualityChangesThePreviewSizeAndSwitchOpensTheOtherCamera() {
        Camera.Parameters parameters = camera().getParameters();
        // Adds 1280x720 to the supported sizes, so the high setting has a 1280-wide size to pick;
        // setParameters writes the change back to the camera.
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        camera().setParameters(parameters);

        Ui.click(cameraTab.getView().findViewById(R.id.resolution_high));
        assertEquals(1280, camera().getParameters().getPreviewSize().width);
        Ui.click(cameraTab.getView().findViewById(R.id.resolution_low));
        // Only an upper bound is checked for the low setting.
        assertTrue(camera().getParameters().getPreviewSize().width < 960);

        Ui.click(cameraTab.getView().findViewById(R.id.camera_switch));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void freezeSketchSaveClearAndUnfreeze() throws Exception {
        // A preview frame is sent first, so the shutter freezes a real image.
        frame();
        projector.awaitFramesAbove(1);
        Ui.click(cameraTab.getView().findViewById(R.id.camera_shutter));
        assertEquals(View.VISIBLE, liveCam().getView().findViewById(R.id.capture_view).getVisibility());
        assertEquals(View.GONE, cameraTab.getView().findViewById(R.id.camera_item_place).getVisibility());
        // The count is read before the draw, so the await proves the frozen view sent a new frame.
        int frames = projector.projector.getFrameCount();
        Ui.draw(tabs);
        projector.awaitFramesAbove(frames);

        Ui.click(cameraTab.getView().findViewById(R.id.f_sketch));
        assertEquals(View.VISIBLE, liveCam().getView().findViewById(R.id.sketchView).getVisibility());
        Ui.click(cameraTab.getView().findViewById(R.id.f_save));
        // Exactly one file is expected in Pictures, so the folder must start empty.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles().length);
        Ui.click(cameraTab.getView().findViewById(R.id.f_clean));

        // Cancel is tapped twice, once for each mode entered (freeze, then sketch), before the
        // live preview is checked.
        Ui.click(cameraTab.getView().findViewById(R.id.f_cancel));
        Ui.click(cameraTab.getView().findViewById(R.id.f_cancel));
        assertEquals(View.INVISIBLE, liveCam().getView().findViewById(R.id.capture_view).getVisibility());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void aFailedSendShowsTheConnectionErrorDialogAndFramesFlowAgainAfterwards() throws Exception {
        // The first frame shows the link worked before the projector is closed.
        projector.awaitFramesAbove(0);
        projector.projector.close();
        // Frames go on, one send at a time, until a send fails and the live camera gives up its
        // camera.
        Projector.await(() -> {
            // Returning false keeps the poll going; once the camera is null no more frames are
            // pushed and the poll waits for the dialog.
            if (camera() != null) {
                frame();
                return false;
            }
            return ShadowDialog.getLatestDialog() != null;
        });
        assertEquals("Connection Error", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // After the restart the projector's frames are counted from zero again, so one frame and
        // then a second, sent from a preview frame, show that the link came back.
        projector.restartWith("name", "Stand-in");
        controller.pause().resume();
        Ui.click(cameraTab.getView().findViewById(R.id.camera_shutter));
        projector.awaitFramesAbove(0);
        frame();
        projector.awaitFramesAbove(1);
    }
}
