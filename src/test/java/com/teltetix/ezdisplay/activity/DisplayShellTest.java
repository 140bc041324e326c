/*
 * Drives the display shell end to end from its launcher against the Projector rule. It covers
 * discovery and passcode, session events and Back, and each tab: photos, web, live camera,
 * documents, the dropbox feature and sketching. Each test sets the projector's settings with
 * with() and restartWith() before Shell.join(), so the session sees those features. Results are
 * checked by comparing the projector's frames with raw resources, or by waiting for new frames
 * after drawing. The helpers idle the main looper before they read the latest dialog or top
 * fragment, and select finds tabs by title so tests do not depend on tab positions.
 */
package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.testing.Documents;
import com.teltetix.testing.FakeMediaStore;
import com.teltetix.testing.Projector;
import com.teltetix.testing.Shell;
import com.teltetix.testing.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The display shell, from its launcher, against the stand-in projector. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayShellTest {
    /**
     * The rule starts from its default settings; each test changes them through with(),
     * restartWith() or settings.
     */
    @Rule
    public Projector projector = new Projector();

    /**
     * Idles so that a dialog posted from a callback is shown first. This reads the latest dialog
     * without a null check, so callers that may run before any dialog exists check for one
     * themselves.
     */
    private static String message() {
        Ui.idle();
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /**
     * Titles are collected in action-bar order, which select relies on when it turns a title into
     * an index.
     */
    private static List<String> tabs(TabActivity session) {
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < session.getActionBar().getTabCount(); i++) {
            tabs.add(session.getActionBar().getTabAt(i).getText().toString());
        }
        return tabs;
    }

    private static Fragment top(Activity activity) {
        Ui.idle();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void select(TabActivity session, String tab) {
        // The tab is found by title because the features in use change which index each tab has.
        session.getActionBar().selectTab(session.getActionBar().getTabAt(tabs(session).indexOf(tab)));
        Ui.idle();
    }

    private byte[] raw(int id) throws Exception {
        return RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes();
    }

    @Test
    public void findFilterAskForThePasscodeAndJoinOrBeDenied() throws Exception {
        MainActivity main = Shell.launch();
        ListView list = main.findViewById(android.R.id.list);
        // Waits for a row after row 0. Row 1 then shows the projector's name and model on one line
        // and its address and version on the other.
        Projector.await(() -> list.getCount() > 1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Stand-in (SP-1)", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("127.0.0.1 v1.0", ((TextView) row.findViewById(R.id.text2)).getText().toString());

        // After a restart with a different vendor and a refresh, the projector drops out and one
        // row is left. The sleep and idle give discovery time to update the list.
        projector.restartWith("vendor", "Other");
        Ui.refresh(main);
        Thread.sleep(500);
        Ui.idle();
        assertEquals(1, list.getCount());

        // The vendor is restored directly in settings, so the next restart, now with passcode
        // 9876, puts the projector back in the list.
        projector.settings.setProperty("vendor", "Teltetix");
        projector.restartWith("passcode", "9876");
        Ui.refresh(main);
        Shell.tapProjector(main);
        AlertDialog passcode = Ui.dialog(main, "passcodeDialogFragment");
        ((EditText) passcode.findViewById(R.id.editText1)).setText("1234");
        Ui.click(passcode, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The passcode is not correct.", message());

        // Clearing the passcode means the refuse case is reached without a prompt.
        projector.settings.setProperty("passcode", "");
        projector.restartWith("refuse", "true");
        Ui.refresh(main);
        Shell.tapProjector(main);
        Projector.await(() -> "The projector refused to show this device.".equals(message()));

        projector.restartWith("refuse", "false");
        Shell.tapProjector(main);
        // With no refusal and no passcode, tapping starts TabActivity with the projector's address
        // as an extra.
        TabActivity session = Ui.startNext(main, TabActivity.class);
        assertEquals("127.0.0.1", session.getIntent().getStringExtra(TabActivity.SERVER_ADDRESS_BUNDLE_KEY));
    }

    @Test
    public void theSessionFollowsFeaturesNotificationsWifiAndBack() throws Exception {
        // The four listed features give four tabs. Remote follows them without being listed.
        projector.with("features", "pix,web,media,split");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();
        assertEquals("[Photos, Web, Media, Split screen, Remote]", tabs(session).toString());
        projector.awaitFramesAbove(0);

        projector.projector.notifyStop();
        // The check returns null while no dialog exists, so message() is not called before
        // notifyStop's alert appears.
        Projector.await(() -> "The projector has paused showing this device.".equals(
                ShadowDialog.getLatestDialog() == null ? null : message()));
        // After notifyStart the projector gets the start_pix_viewer image again, as frame 2.
        projector.projector.notifyStart();
        projector.awaitFramesAbove(1);
        assertArrayEquals(raw(R.raw.start_pix_viewer), Files.readAllBytes(projector.projector.getFrame(2).toPath()));

        // A DISCONNECTED network info sent with the Wi-Fi state-change action makes the session
        // report the lost connection.
        Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, NetworkInfo.State.DISCONNECTED));
        session.sendBroadcast(lost);
        Projector.await(() -> "The Wi-Fi connection is lost.".equals(message()));

        projector.projector.notifyDisconnect();
        Projector.await(() -> "The projector has ended the session.".equals(message()));

        // The first Back only shows a toast and the second one finishes. In a new session, the
        // home item finishes at once.
        session.onBackPressed();
        assertEquals("Press Back again to leave.", ShadowToast.getTextOfLatestToast());
        session.onBackPressed();
        assertTrue(session.isFinishing());

        TabActivity again = Shell.join();
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(again.isFinishing());
    }

    /** Legacy graphics: the gallery decodes on worker threads, where native graphics can abort the JVM. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void photoTabListsAlbumsThenShowsAPictureOnTheProjector() throws Exception {
        // The fake media store is installed and filled with two JPEGs under DCIM/Camera before
        // joining, so the gallery lists them.
        FakeMediaStore.install();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        for (String name : new String[] { "beach.jpg", "dunes.jpg" }) {
            FakeMediaStore.addImage(Documents.jpeg(new File(camera, name)));
        }
        TabActivity session = Shell.join();
        projector.awaitFramesAbove(0);
        assertArrayEquals(raw(R.raw.start_pix_viewer), Files.readAllBytes(projector.projector.getFrame(1).toPath()));

        ViewGroup albums = session.findViewById(R.id.gl_root_view);
        ListView albumList = (ListView) albums.getChildAt(0);
        // The album row shows the folder name and its picture count.
        assertEquals("Camera (2)", Ui.texts(albumList.getAdapter().getView(0, null, albumList)));
        Ui.clickRow(albumList, 0);
        // The activity is recreated after the album opens, checking that the picture list
        // survives; row 1 is dunes.jpg.
        session = Ui.recreate(session);
        albums = session.findViewById(R.id.gl_root_view);
        ListView pictures = (ListView) albums.getChildAt(0);
        assertEquals("dunes.jpg", Ui.texts(pictures.getAdapter().getView(1, null, pictures)));
        Ui.clickRow(pictures, 1);

        // Picking a picture opens PhotoPagerFragment, and drawing the session sends a new frame.
        assertTrue(top(session) instanceof PhotoPagerFragment);
        int frames = projector.projector.getFrameCount();
        Ui.draw(session);
        projector.awaitFramesAbove(frames);
    }

    @Test
    public void webTabLoadsATypedAddressAndProjectsThePage() throws Exception {
        projector.with("features", "web");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();
        // The web viewer is found by its tab tag, not by its position.
        View web = session.getFragmentManager().findFragmentByTag(TabActivity.TAB_ID_WEB_VIEWER).getView();
        android.webkit.WebView page = web.findViewById(R.id.webView);
        EditText address = web.findViewById(R.id.urlText);
        address.setText("http://example.com/news");
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/news", shadowOf(page).getLastLoadedUrl());

        // Robolectric's WebView loads nothing: the test reports the page as the browser engine would.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://example.com/news");
        int frames = projector.projector.getFrameCount();
        Ui.draw(session);
        projector.awaitFramesAbove(frames);
    }

    @Test
    public void liveCamTabProjectsAPreviewFrame() throws Exception {
        // A default CameraInfo at id 0 gives the live camera tab a camera to open.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        projector.with("features", "livecam");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();
        projector.awaitFramesAbove(0);
        assertArrayEquals(raw(R.raw.start_live_cam), Files.readAllBytes(projector.projector.getFrame(1).toPath()));

        // Two private fields, both named camera, lead from the tab's fragment to the platform
        // Camera.
        android.hardware.Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(
                session.getFragmentManager().findFragmentByTag(TabActivity.TAB_ID_LIVE_CAM_VIEWER), "camera"), "camera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is sized at 12 bits per pixel, width*height*3/2, so a 320 by 240 preview
        // would take 115200 bytes. Feeding it to the preview callback makes the tab send frame 2.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        projector.awaitFramesAbove(1);
        assertEquals(0xd8, Files.readAllBytes(projector.projector.getFrame(2).toPath())[1] & 0xff);
    }

    @Test
    public void documentTabBrowsesOpensAndChoosesFiles() throws Exception {
        // Docs gets a two-slide pptx, a sub folder with a docx, and a one-byte notes.txt.
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        Documents.pptx(new File(docs, "slides.pptx"), "Plan", "Budget");
        Documents.docx(new File(docs, "sub/memo.docx"), "Memo");
        Files.write(new File(docs, "notes.txt").toPath(), new byte[1]);
        projector.with("features", "doc");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();

        ListView root = top(session).getView().findViewById(android.R.id.list);
        // docsRow ends as the last row whose text is "Docs", and stays -1 if no row matches.
        int docsRow = -1;
        for (int i = 0; i < root.getCount(); i++) {
            docsRow = Ui.texts(root.getAdapter().getView(i, null, root)).equals("Docs") ? i : docsRow;
        }
        Ui.clickRow(root, docsRow);
        ListView folder = session.getFragmentManager().findFragmentById(R.id.root_view).getView().findViewById(android.R.id.list);
        // The folder shows 3 rows with ".." first; row 1 opens a PowerPointViewerFragment.
        assertEquals(3, folder.getCount());
        assertEquals("..", Ui.texts(folder.getAdapter().getView(0, null, folder)));
        Ui.clickRow(folder, 1);
        assertTrue(session.getFragmentManager().findFragmentById(R.id.root_view) instanceof PowerPointViewerFragment);

        int frames = projector.projector.getFrameCount();
        // Back from the viewer makes the projector's newest frame the start_streaming_doc image.
        session.onBackPressed();
        projector.awaitFramesAbove(frames);
        assertArrayEquals(raw(R.raw.start_streaming_doc),
                Files.readAllBytes(projector.projector.getFrame(projector.projector.getFrameCount()).toPath()));

        Menu menu = shadowOf(session).getOptionsMenu();
        MenuItem chooseFile = menu.findItem(R.id.choose_file);
        assertNotNull(chooseFile);
        // choose_file starts a chooser that wraps ACTION_GET_CONTENT. Returning memo.docx as the
        // result opens a WordViewerFragment.
        top(session).onOptionsItemSelected(chooseFile);
        Intent chooser = shadowOf(session).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(session).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(docs, "sub/memo.docx"))));
        Ui.idle();
        assertTrue(session.getFragmentManager().findFragmentById(R.id.root_view) instanceof WordViewerFragment);

        // After switching to Remote and back, the tab shows the last folder visited, with its 3
        // rows, rather than the root.
        select(session, "Remote");
        select(session, "Documents");
        ListView lastVisited = session.getFragmentManager().findFragmentById(R.id.root_view).getView()
                .findViewById(android.R.id.list);
        assertEquals(3, lastVisited.getCount());
    }

    /** Signs in from the Dropbox tab: the sign-in screen succeeds, and the tab comes back. */
    private static ListView signInToDropbox(TabActivity session) {
        // The login click leaves the app for the sign-in screen, and pause and resume bring the
        // tab back, which then shows its listView.
        Ui.click(session.findViewById(R.id.button_login));
        Ui.pauseAndResume(session);
        return session.findViewById(R.id.listView);
    }

    @Test
    public void dropboxTabBrowsesFoldersAndRefusesAFileOfUnknownType() throws Exception {
        File box = new File(Environment.getExternalStorageDirectory(), "Dropbox");
        Documents.docx(new File(box, "memo.docx"), "From the cloud");
        Documents.jpeg(new File(box, "Album/beach.jpg"));
        Files.write(new File(box, "README").toPath(), new byte[1]);
        projector.with("features", "dropbox");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();

        ListView entries = signInToDropbox(session);
        // The root has three entries: the Album folder, memo.docx and README. Each row's text
        // joins the name and the path with a semicolon.
        Projector.await(() -> entries.getCount() == 3);
        assertEquals("memo.docx;/memo.docx", Ui.texts(entries.getAdapter().getView(1, null, entries)));
        // A finger on the first row, the folder, at its place on screen: the action bar must not cover it.
        Ui.idle();
        // The touch goes through the decor view at the row's centre on screen, so anything drawn
        // over the row, such as the action bar, would get it instead. DOWN is stamped at time and
        // UP at time+10.
        View row = entries.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long time = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            session.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * action, action,
                    at[0] + row.getWidth() / 2, at[1] + row.getHeight() / 2, 0));
        }
        Ui.idleFor(200);
        // Opening Album leaves one entry, its picture. Back returns to the 3 root entries, where
        // row 2, README, is refused with a toast.
        Projector.await(() -> entries.getCount() == 1);
        assertEquals("beach.jpg;/Album/beach.jpg", Ui.texts(entries.getAdapter().getView(0, null, entries)));
        session.onBackPressed();
        Projector.await(() -> entries.getCount() == 3);
        Ui.clickRow(entries, 2);
        assertEquals("This file cannot be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropboxTabOpensADocumentAndAnImageInTheirViewers() throws Exception {
        File box = new File(Environment.getExternalStorageDirectory(), "Dropbox");
        Documents.docx(new File(box, "memo.docx"), "From the cloud");
        Documents.jpeg(new File(box, "view.jpg"));
        projector.with("features", "dropbox");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();

        ListView entries = signInToDropbox(session);
        // Row 0, memo.docx, opens a WordViewerFragment. Two Back presses return to the listing,
        // where row 1, the image, opens a PhotoViewerFragment.
        Projector.await(() -> entries.getCount() == 2);
        Ui.clickRow(entries, 0);
        Projector.await(() -> session.getFragmentManager().findFragmentById(R.id.root_view) instanceof WordViewerFragment);

        session.onBackPressed();
        session.onBackPressed();
        Ui.clickRow(entries, 1);
        Projector.await(() -> top(session) instanceof PhotoViewerFragment);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theSketchMenuOffersItsToolboxAndSaves() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        Documents.docx(new File(docs, "memo.docx"), "Memo");
        projector.with("features", "doc");
        projector.restartWith("name", "Stand-in");
        TabActivity session = Shell.join();
        // Calling onActivityResult on the top fragment directly stands for a file picked in the
        // chooser, without starting one.
        top(session).onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(docs, "memo.docx"))));
        Ui.idle();
        WordViewerFragment viewer = (WordViewerFragment) session.getFragmentManager().findFragmentById(R.id.root_view);

        // The action bar rebuilds its menu on the next frame; the toolbox opens in that menu.
        session.invalidateOptionsMenu();
        Ui.idleFor(100);
        // The menu shown is read from the platform action bar view's private mOptionsMenu field,
        // found by its system id.
        Menu menu = ReflectionHelpers.getField(session.findViewById(
                android.content.res.Resources.getSystem().getIdentifier("action_bar", "id", "android")), "mOptionsMenu");
        MenuItem sketch = menu.findItem(R.id.menu_sketch);
        sketch.expandActionView();
        Ui.idleFor(100);
        assertTrue(viewer.isSketchEnabled());
        SketchActionProvider toolbox = (SketchActionProvider) sketch.getActionProvider();
        RadioGroup pens = sketch.getActionView().findViewById(R.id.toolPalette);
        // On a phone-width screen each pen can still be brought wholly into view.
        for (int i = 0; i < pens.getChildCount(); i++) {
            View pen = pens.getChildAt(i);
            pen.requestRectangleOnScreen(new android.graphics.Rect(0, 0, pen.getWidth(), pen.getHeight()), true);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(i + ": " + shown, pen.getGlobalVisibleRect(shown) && pen.getWidth() > 0 && shown.width() == pen.getWidth());
        }
        Ui.click(pens.findViewById(R.id.bluePen));
        // The blue pen gives an opacity bar that runs to 255 and an opaque blue drawing colour in
        // ARGB. The eraser sets a transfer mode on the same paint.
        assertEquals(255, ((android.widget.SeekBar) viewer.getView().findViewById(R.id.opacityBar)).getMax());
        assertEquals(0xff0000ff, toolbox.getDrawingPaint().getColor());
        Ui.click(pens.findViewById(R.id.eraser));
        assertTrue(toolbox.getDrawingPaint().getXfermode() != null);

        // The session is drawn first so there is something to save. Saving writes exactly one file
        // to Pictures and confirms with a toast.
        Ui.draw(session);
        Ui.click(viewer.getView().findViewById(R.id.saveButton));
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles().length);
        assertEquals("The annotation is saved in Pictures.", ShadowToast.getTextOfLatestToast());
    }
}
