/*
 * Smoke tests that find each app's launcher activity through the package manager and start it
 * through Robolectric. Each test checks one thing on the first screen and writes a PNG of it.
 * Shell reuses launch, and screenshot relies on Ui.draw to paint the window first.
 */
package com.teltetix.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.brarovex.ezqpresenter2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts each program at the launcher activity that the manifest names, with the stand-in
 * projector on loopback, and saves a screenshot of its first screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh Projector
     * rule around it.
     */
    @Rule
    public Projector projector = new Projector();

    /** The launcher activity of that name, built the way Android starts it. */
    public static Activity launch(String className) throws Exception {
        // The query is limited to this application's package, so only its own MAIN/LAUNCHER
        // entries can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // A class that exists but is not listed as a launcher never matches, so it falls through
        // to the AssertionError.
        for (ResolveInfo launcher : launchers) {
            if (launcher.activityInfo.name.equals(className)) {
                // A copy of the launcher intent is aimed at the matched component. setup() then
                // takes the activity through create, start, resume and visible, and window focus
                // is given as on a real launch.
                return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class),
                        new Intent(main).setClassName(launcher.activityInfo.packageName, className)).setup()
                        .windowFocusChanged(true).get();
            }
        }
        throw new AssertionError(className + " is not a launcher");
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        Bitmap bitmap = Ui.draw(activity);
        // FileOutputStream does not create the target directory, so it must already exist or the
        // open throws FileNotFoundException.
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }

    @Test
    public void presenter() throws Exception {
        Activity home = launch("com.brarovex.ezqpresenter2.HomeScreenActivity");
        assertTrue(home.findViewById(R.id.ProjectorListButton).isShown());
        screenshot(home, "presenter");
    }

    @Test
    public void displayShell() throws Exception {
        // Wi-Fi is marked connected before the launch, as Shell.launch does.
        Wifi.setConnected(true);
        Activity main = launch("com.teltetix.ezdisplay.activity.MainActivity");
        ListView list = main.findViewById(android.R.id.list);
        Projector.await(() -> list.getAdapter().getCount() > 1);
        // The wait above only proves that there are more than one row; this assertion pins the
        // count to exactly two.
        assertEquals(2, list.getCount());
        screenshot(main, "display-shell");
    }
}
