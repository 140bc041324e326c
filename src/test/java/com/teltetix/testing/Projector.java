/*
 * A JUnit rule that gives each test a fresh external storage folder and a temporary frames folder,
 * then starts a StandInProjector bound to loopback before the test and closes it afterwards.
 * Settings live in one Properties object that is read only when a projector is built, so a with()
 * change counts from the next restartWith. await polls a condition while idling the main looper,
 * which lets the app's posted callbacks run.
 */
package com.teltetix.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltetix.falcon.Falcon;
import com.teltetix.projector.StandInProjector;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Runs the stand-in projector on loopback for one test, with discovery pointed at it, and waits for
 * what the app does on its own threads while the main looper runs.
 */
public class Projector extends ExternalResource {
    public final Properties settings = new Properties();
    public StandInProjector projector;
    private final TemporaryFolder folder = new TemporaryFolder();

    public Projector with(String key, String value) {
        settings.setProperty(key, value);
        return this;
    }

    @Override
    protected void before() throws Throwable {
        // Robolectric loads its native graphics on first use, which must be on this thread rather
        // than on one of the app's workers.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        // External storage is one fixed folder, as on a device: classes keep its path in statics,
        // which Robolectric carries from test to test.
        File external = new File(System.getProperty("java.io.tmpdir"), "robolectric-external-" + ProcessHandle.current().pid());
        com.teltetix.utils.Utils.deleteRecursively(external);
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        folder.create();
        settings.setProperty("bind", "127.0.0.1");
        // Frames the projector receives are written under the temporary folder, which after()
        // deletes.
        settings.setProperty("out", new File(folder.getRoot(), "frames").getPath());
        System.setProperty(Falcon.ADDRESS_PROPERTY, "127.0.0.1");
        projector = new StandInProjector(settings);
        projector.start();
    }

    @Override
    protected void after() {
        projector.close();
        folder.delete();
    }

    /** Starts the projector again with one setting changed. */
    public void restartWith(String key, String value) throws IOException {
        // The old projector is closed before the new one starts, so the two never run together;
        // all earlier with() settings carry over.
        projector.close();
        settings.setProperty(key, value);
        projector = new StandInProjector(settings);
        projector.start();
    }

    /** The projector as discovery finds it. */
    public Falcon.ProjectorInfo discover() {
        // Collects search results through a listener and waits for the first one, then removes the
        // listener and stops discovery before returning it.
        final java.util.List<Falcon.ProjectorInfo> found = new java.util.ArrayList<Falcon.ProjectorInfo>();
        Falcon.SearchReultListener listener = (falcon, info) -> found.add(info);
        Falcon.getInstance().addSearchResultListener(listener);
        Falcon.getInstance().search();
        await(() -> !found.isEmpty());
        Falcon.getInstance().removeSearchResultListener(listener);
        Falcon.getInstance().stop();
        return found.get(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // Checks every 20 ms and idles the main looper between checks. A timeout fails with an
            // AssertionError, which passes unchanged through the catch below because that catch
            // takes only Exception. An exception thrown by the condition is wrapped in an
            // AssertionError.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the projector has received more than the given number of frames. */
    public void awaitFramesAbove(final int count) {
        // The test is strictly greater, so awaitFramesAbove(0) waits for the first frame.
        await(() -> projector.getFrameCount() > count);
    }
}
