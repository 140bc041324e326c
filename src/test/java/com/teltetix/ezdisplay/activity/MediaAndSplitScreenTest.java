/*
 * Drives the TabActivity shell against a StandInProjector on loopback and checks both the screen
 * and what the projector recorded: media URL, volume, frames and layout. Each test sets projector
 * features, restarts the projector so they take effect, joins a session, then acts on views
 * through Ui. The Projector rule keeps one shared settings object, so values given to with() reach
 * the projector only at restartWith. Waiting goes through Projector.await, which idles the main
 * looper, because playback, thumbnails and projector replies arrive on other threads.
 */
package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.testing.FakeMediaStore;
import com.teltetix.testing.Projector;
import com.teltetix.testing.Shell;
import com.teltetix.testing.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The display shell's media and split-screen tabs, against the stand-in projector. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndSplitScreenTest {
    @Rule
    public Projector projector = new Projector().with("tick_millis", "400");

    /**
     * Idles the UI first so pending fragment transactions have run, then gives whichever fragment
     * now fills root_view; callers read it again after each navigation rather than keep a
     * reference.
     */
    private static Fragment inRoot(TabActivity session) {
        Ui.idle();
        return session.getFragmentManager().findFragmentById(R.id.root_view);
    }

    /**
     * Builds every adapter row through getView and joins each row's texts with commas, so the
     * parent entry plus one movie reads "..,trip.mp4"; an empty list gives an empty string.
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(i > 0 ? "," : "").append(Ui.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    @Test
    public void mediaTabListsStreamableFilesAndPlaysOneOnTheProjector() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File trip = new File(movies, "trip.mp4");
        Files.write(trip.toPath(), new byte[8192]);
        FakeMediaStore.install();
        FakeMediaStore.addVideo(trip);
        android.graphics.Bitmap still = android.graphics.Bitmap.createBitmap(32, 18, android.graphics.Bitmap.Config.ARGB_8888);
        // Registers a frame for trip.mp4 so its row can show a thumbnail; the await below passes
        // only once row 1's image view holds a BitmapDrawable.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(trip.getPath(), -1, still);
        // song.mp3 and notes.txt sit beside the movie but are never added to FakeMediaStore, and
        // the listing below expects only trip.mp4.
        Files.write(new File(movies, "song.mp3").toPath(), new byte[1024]);
        Files.write(new File(movies, "notes.txt").toPath(), new byte[16]);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        Files.write(new File(camera, "party.mp4").toPath(), new byte[4096]);
        // with() only edits the shared settings, and the restart on the next line is what makes
        // the running projector use them.
        projector.with("features", "media");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();

        ListView movieList = inRoot(session).getView().findViewById(android.R.id.list);
        assertEquals("..,trip.mp4", rows(movieList));
        Projector.await(() -> ((android.widget.ImageView) movieList.getAdapter().getView(1, null, movieList)
                .findViewById(R.id.imageView1)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        Ui.clickRow(movieList, 1);
        assertTrue(inRoot(session) instanceof MediaStreamingFragment);
        Projector.await(() -> !((TextView) session.findViewById(R.id.textView_elapse)).getText().toString().equals("0:00"));
        assertTrue(projector.projector.getLastMediaUrl().startsWith("http://127.0.0.1:"));

        Ui.click(session.findViewById(R.id.button_play_pause));
        Ui.click(session.findViewById(R.id.button_volume_down));
        Projector.await(() -> projector.projector.getVolume() == 40);
        // The frame count is read before going back, so the wait after it passes only on a frame
        // sent after leaving playback; that newest frame, fetched with the count as its index,
        // must match start_streaming_media byte for byte.
        int frames = projector.projector.getFrameCount();
        session.onBackPressed();
        projector.awaitFramesAbove(frames);
        assertArrayEquals(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.start_streaming_media)
                .readAllBytes(), Files.readAllBytes(projector.projector.getFrame(projector.projector.getFrameCount()).toPath()));

        // The camera folder item comes from the shadowed options menu and is handed straight to
        // the streaming fragment found by its tag, after which the list shows the camera folder
        // instead of Movies.
        MenuItem cameraFolder = shadowOf(session).getOptionsMenu().findItem(R.id.camera_folder);
        session.getFragmentManager().findFragmentByTag("com.teltetix.remote.TabActivity.media_streaming")
                .onOptionsItemSelected(cameraFolder);
        ListView cameraList = inRoot(session).getView().findViewById(android.R.id.list);
        assertEquals("..,party.mp4", rows(cameraList));
    }

    /**
     * Sends a single ACTION_DOWN at (1, 1) to the view with the given id, with no UP, then idles;
     * the layout check right after it shows that the down alone is enough.
     */
    private void touch(TabActivity session, int position) {
        long time = android.os.SystemClock.uptimeMillis();
        session.findViewById(position).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Ui.idle();
    }

    @Test
    public void splitScreenAsksForALayoutAndPositionAndShowsIt() throws Exception {
        projector.with("features", "split");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();
        projector.awaitFramesAbove(0);
        assertEquals("0-0", ((TextView) session.findViewById(R.id.statusTextView)).getText().toString());

        Ui.click(session.findViewById(R.id.buttonSelectLayout));
        // While the layout picker is open, no listener on the client for this address may be a
        // MultiRegionsDisplayStatus; the list is read by reflection and the client is released
        // afterwards.
        Client client = Pigeon.createPigeonClient("1.0", "127.0.0.1", 2425);
        List<?> listeners = ReflectionHelpers.getField(client, "notificationListeners");
        for (Object listener : listeners) {
            assertTrue(!(listener instanceof MultiRegionsDisplayStatus));
        }
        Pigeon.releasePigeonClient(client);

        // Choosing quad and touching position three sets the projector layout to {4, 3} at once,
        // but the status shows 4-3 only after Finish; choosing single applies {1, 1} and updates
        // the status with no Finish.
        Ui.click(session.findViewById(R.id.quad));
        int frames = projector.projector.getFrameCount();
        touch(session, R.id.three);
        assertArrayEquals(new int[] { 4, 3 }, projector.projector.getLayout());
        projector.awaitFramesAbove(frames);
        Ui.click(session.findViewById(R.id.buttonFinish));
        assertEquals("4-3", ((TextView) session.findViewById(R.id.statusTextView)).getText().toString());

        Ui.click(session.findViewById(R.id.buttonSelectLayout));
        Ui.click(session.findViewById(R.id.single));
        assertArrayEquals(new int[] { 1, 1 }, projector.projector.getLayout());
        assertEquals("1-1", ((TextView) session.findViewById(R.id.statusTextView)).getText().toString());

        // The projector moves this device, and the status follows.
        projector.projector.notifyChangePosition(2, 2);
        Projector.await(() -> ((TextView) session.findViewById(R.id.statusTextView)).getText().toString().equals("2-2"));
    }
}
