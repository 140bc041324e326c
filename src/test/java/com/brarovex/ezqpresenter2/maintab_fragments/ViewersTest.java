/*
 * Opens documents and photos from the Files tab of MainTabActivity launched with the discovered
 * projector. Each test checks which viewer fragment appears in root_view and what reaches the
 * projector. openFilesTab writes file rows straight into the database and reloads the root list,
 * so tests pick files by row index. Documents are built on external storage, photos go through
 * FakeMediaStore, and gestures are dispatched as raw MotionEvents. Frames are counted before a
 * draw and awaited above that count, so every check reads a newly sent frame.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.MainTabActivity;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.helper.DbHelper;
import com.teltetix.ezdisplay.activity.PhotoPagerFragment;
import com.teltetix.ezdisplay.activity.SimplePhotoViewerFragment;
import com.teltetix.testing.Documents;
import com.teltetix.testing.FakeMediaStore;
import com.teltetix.testing.Projector;
import com.teltetix.testing.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Opening files from the presenter's Files tab, joined to the stand-in projector. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest {
    @Rule
    public Projector projector = new Projector();
    private MainTabActivity tabs;

    private FilesMainFragment openFilesTab(File... documents) {
        tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("projInfo", projector.discover()))
                .setup().get();
        DbHelper db = new DbHelper(tabs, DbHelper.DbName, null, 1);
        for (File document : documents) {
            // Rows go under parent 0 with file Uris as links; updateList(0) then reloads the root,
            // so they show without any user step.
            db.AddFile(DbHelper.DocFileTable, document.getName(), 0, Uri.fromFile(document).toString());
        }
        Ui.idle();
        ((FilesDocumentListFragment) tabs.getFragmentManager().findFragmentById(R.id.listPlace)).updateList(0);
        return (FilesMainFragment) tabs.getFragmentManager().findFragmentById(R.id.fragmentplace);
    }

    private ListView list() {
        Ui.idle();
        return (ListView) tabs.getFragmentManager().findFragmentById(R.id.listPlace).getView()
                .findViewById(android.R.id.list);
    }

    private Fragment viewer() {
        Ui.idle();
        // Viewers replace one another in root_view, so this always returns the one opened last.
        return tabs.getFragmentManager().findFragmentById(R.id.root_view);
    }

    private static File documents(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Documents/" + name);
    }

    @Test
    public void eachDocumentOpensInItsViewerAndReachesTheProjector() throws Exception {
        File pdf = documents("d-help.pdf");
        pdf.getParentFile().mkdirs();
        // The help raw resource is copied out, giving a real PDF on storage.
        java.nio.file.Files.copy(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.help),
                pdf.toPath());
        openFilesTab(Documents.docx(documents("a-memo.docx"), "Hello projector"),
                Documents.xlsx(documents("b-budget.xlsx"), "Income", "Costs"),
                Documents.pptx(documents("c-talk.pptx"), "Welcome", "Thanks"), pdf);

        // Rows 0 to 3 are the Word, Excel, PowerPoint and PDF files, in the order they were added.
        Ui.clickRow(list(), 0);
        assertEquals("WordViewerFragment", viewer().getClass().getSimpleName());
        Projector.await(() -> Ui.texts(viewer().getView()).contains("Hello projector"));
        Ui.draw(tabs);
        projector.awaitFramesAbove(0);

        Ui.clickRow(list(), 1);
        Projector.await(() -> viewer().getView().findViewById(R.id.sheetbarview).getVisibility() == View.VISIBLE);
        // The sheet bar shows the workbook's sheet names in order.
        assertEquals("Income;Costs", Ui.texts(viewer().getView().findViewById(R.id.sheetbar)));

        // Counted before the slide change, so the await below needs a frame sent after it.
        int frames = projector.projector.getFrameCount();
        Ui.clickRow(list(), 2);
        View controls = viewer().getView().findViewById(R.id.control_box);
        Projector.await(() -> controls.getVisibility() == View.VISIBLE);
        assertTrue(Ui.texts(viewer().getView()).contains("Welcome"));
        Ui.click(viewer().getView().findViewById(R.id.next));
        assertTrue(Ui.texts(viewer().getView()).contains("Thanks"));
        Ui.draw(tabs);
        projector.awaitFramesAbove(frames);

        Ui.clickRow(list(), 3);
        assertEquals(1, ((ViewGroup) viewer().getView().findViewById(R.id.pdfView)).getChildCount());
    }

    private AlertDialog awaitDialog(String message) {
        Projector.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anEncryptedOrUnreadableDocumentGivesItsViewersDialog() throws Exception {
        File unreadable = documents("b-broken.xlsx");
        // A directory with a workbook name, so the viewer cannot read it as a file.
        unreadable.mkdirs();
        openFilesTab(Documents.encrypted(documents("a-secret.docx")), unreadable);

        Ui.clickRow(list(), 0);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter the document password", shadowOf(password).getTitle().toString());
        ((EditText) shadowOf(password).getView()).setText("guess");
        Ui.click(password, DialogInterface.BUTTON_POSITIVE);
        awaitDialog("The password is not correct.");

        Ui.clickRow(list(), 1);
        Ui.click(awaitDialog("This file cannot be opened."), DialogInterface.BUTTON_POSITIVE);
    }

    private PhotoPagerFragment pager() {
        return (PhotoPagerFragment) viewer();
    }

    private SimplePhotoViewerFragment currentPage() {
        android.support.v4.view.ViewPager pager = pager().getView().findViewById(R.id.pager);
        // instantiateItem returns the fragment already made for the current page.
        return (SimplePhotoViewerFragment) ((android.support.v13.app.FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, pager.getCurrentItem());
    }

    private String currentPhoto() {
        return FakeMediaStore.name(currentPage().getArguments().getParcelable("content_uri"));
    }

    /** Drags a finger across the view from right to left, as a swipe to the next page. */
    private static void swipeLeft(View view) {
        long time = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Starts at 90% of the width and moves left by 10% eight times, ending at 10%; on a
        // 1000-pixel view the finger goes from 900 to 100 over 80 ms and lifts at 90 ms.
        float x = view.getWidth() * 0.9f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= view.getWidth() * 0.1f;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 10, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 90, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aPhotoOpensInThePagerAndSwipingProjectsTheNextAndHighlightsItsRow() throws Exception {
        FakeMediaStore.install();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        FilesMainFragment files = openFilesTab();
        DbHelper db = new DbHelper(tabs, DbHelper.DbName, null, 1);
        String[] names = { "a.jpg", "b.jpg", "c.jpg" };
        // Opaque red, green and blue, so a projected pixel tells which photo is shown.
        int[] colors = { 0xffcc3333, 0xff33cc33, 0xff3333cc };
        for (int i = 0; i < names.length; i++) {
            // Uses the AddFile overload without a table, and the rows show under the Photo
            // sub-tab.
            db.AddFile(names[i], 0, FakeMediaStore.addImage(Documents.jpeg(new File(camera, names[i]), colors[i])).toString());
        }
        Ui.click(files.getView().findViewById(R.id.Photo));

        // Row 1, b.jpg, opens the pager at page 1.
        Ui.clickRow(list(), 1);
        android.support.v4.view.ViewPager pager = pager().getView().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        Projector.await(() -> currentPage().getView().findViewById(R.id.imageView).isShown());
        swipeLeft(pager);
        Ui.idleFor(600);
        // The swipe moved to page 2, c.jpg, and the list highlight followed it.
        assertEquals(2, list().getCheckedItemPosition());
        com.teltetix.ezdisplay.view.CaptureView capture = pager().getView().findViewById(R.id.capture_view);
        // Each poll draws again until the capture view is capturing and the new page's image is
        // shown.
        Projector.await(() -> Ui.draw(tabs) != null && capture.isCapturing()
                && currentPage().getView().findViewById(R.id.imageView).isShown());
        int frames = projector.projector.getFrameCount();
        Ui.draw(tabs);
        projector.awaitFramesAbove(frames);
        android.graphics.Bitmap shown = android.graphics.BitmapFactory.decodeFile(
                projector.projector.getFrame(projector.projector.getFrameCount()).getPath());
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The centre of the newest frame must be blue, the colour of c.jpg.
        assertTrue(Integer.toHexString(pixel), android.graphics.Color.blue(pixel) > 150 && android.graphics.Color.green(pixel) < 100);

        // Deleting an earlier photo moves the tapped one to a new index, which a tab switch reopens.
        Ui.click(list().getAdapter().getView(0, null, list()).findViewById(R.id.Option));
        // Option 3 of row 0's menu, confirmed next, removes a.jpg.
        Ui.clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 3);
        Ui.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Ui.click(files.getView().findViewById(R.id.Document));
        Ui.click(files.getView().findViewById(R.id.Photo));
        // The reopened pager still shows b.jpg, although its index dropped from 1 to 0.
        assertEquals("b.jpg", currentPhoto());
    }

    private FilesMainFragment openMemo() throws Exception {
        FilesMainFragment files = openFilesTab(Documents.docx(documents("memo.docx"), "Hello projector"));
        Ui.clickRow(list(), 0);
        Projector.await(() -> Ui.texts(viewer().getView()).contains("Hello projector"));
        return files;
    }

    @Test
    public void fullScreenHidesTheListAndCancelBringsItBack() throws Exception {
        FilesMainFragment files = openMemo();
        files.onOptionsItemSelected(new RoboMenuItem(R.id.FullScreen));
        // Full screen hides the list and shows the tab's own bar in place of the action bar.
        assertEquals(View.GONE, files.getView().findViewById(R.id.left_split).getVisibility());
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.fake_actionbar).getVisibility());
        assertTrue(!tabs.getActionBar().isShowing());

        Ui.click(files.getView().findViewById(R.id.f_cancel));
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.left_split).getVisibility());
        assertTrue(tabs.getActionBar().isShowing());
    }

    /** Puts a finger down, then moves it through two batched points; it stays down. */
    private static android.view.MotionEvent stroke(View view, float... xy) {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        android.view.MotionEvent move = android.view.MotionEvent.obtain(time, time + 10, android.view.MotionEvent.ACTION_MOVE, xy[2], xy[3], 0);
        // A batched point makes this one move event carry the stroke from the second point to the
        // third.
        move.addBatch(time + 20, xy[4], xy[5], 1, 1, 0);
        view.dispatchTouchEvent(move);
        Ui.idle();
        // The up event is returned unsent, so the caller can check the projected frame while the
        // stroke is still in progress.
        return android.view.MotionEvent.obtain(time, time + 30, android.view.MotionEvent.ACTION_UP, xy[4], xy[5], 0);
    }

    @Test
    public void sketchWithTheDrawingToolReachesTheProjectorAndIsSavedAndCleared() throws Exception {
        FilesMainFragment files = openMemo();
        files.onOptionsItemSelected(new RoboMenuItem(R.id.Skecth));
        Ui.idle();
        View tool = tabs.findViewById(R.id.sketchdrawingtool_place);
        Ui.click(tool.findViewById(R.id.color_btn));
        Ui.click(tool.findViewById(R.id.blue));
        // The alpha bar runs 0 to 255, one step for each alpha value.
        assertEquals(255, ((android.widget.SeekBar) tool.findViewById(R.id.alpha_seekbar)).getMax());
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.f_save).getVisibility());

        View sketch = viewer().getView().findViewById(R.id.sketchView);
        int frames = projector.projector.getFrameCount();
        // The stroke runs along y 20 from x 20 through 40 to 80.
        android.view.MotionEvent lift = stroke(sketch, 20, 20, 40, 20, 80, 20);
        Ui.draw(tabs);
        projector.awaitFramesAbove(frames);
        android.graphics.Bitmap drawn = android.graphics.BitmapFactory.decodeFile(
                projector.projector.getFrame(projector.projector.getFrameCount()).getPath());
        int[] location = new int[2];
        sketch.getLocationInWindow(location);
        int[] viewer = new int[2];
        viewer().getView().findViewById(R.id.capture_view).getLocationInWindow(viewer);
        // Moves a point near the stroke's end from sketch coordinates into the capture view's
        // frame; with the sketch at window (0,100) and the capture view at (0,50), pixel (78,70)
        // is read.
        int pixel = drawn.getPixel(78 + location[0] - viewer[0], 20 + location[1] - viewer[1]);
        assertTrue(Integer.toHexString(pixel), android.graphics.Color.blue(pixel) > 200 && android.graphics.Color.red(pixel) < 80);
        // Lifts the finger only after the frame was checked.
        sketch.dispatchTouchEvent(lift);

        Ui.click(files.getView().findViewById(R.id.f_save));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals("The annotation is saved in Pictures.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        Ui.click(files.getView().findViewById(R.id.f_clean));
        android.graphics.Bitmap cleared = android.graphics.Bitmap.createBitmap(sketch.getWidth(), sketch.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        sketch.draw(new android.graphics.Canvas(cleared));
        // A zero pixel is fully transparent, so cleaning removed the stroke.
        assertEquals(0, cleared.getPixel(78, 20));
    }

    @Test
    public void dropboxSignsInListsItsFolderAndOpensADocumentAndAnImage() throws Exception {
        // Files under the Dropbox folder on storage are what the signed-in list is expected to
        // show, two entries here.
        File box = new File(Environment.getExternalStorageDirectory(), "Dropbox");
        Documents.docx(new File(box, "plan.docx"), "From the cloud");
        Documents.jpeg(new File(box, "view.jpg"));
        FilesMainFragment files = openFilesTab();
        Ui.click(files.getView().findViewById(R.id.Dropbox));
        Ui.click(tabs.findViewById(R.id.button_login));
        Ui.pauseAndResume(tabs);
        ListView entries = tabs.findViewById(R.id.listView);
        // The count is polled because the list fills only some time after the pause and resume.
        Projector.await(() -> entries.getCount() == 2);

        Ui.clickRow(entries, 0);
        Projector.await(() -> viewer() != null && Ui.texts(viewer().getView()).contains("From the cloud"));
        Ui.clickRow(entries, 1);
        Projector.await(() -> viewer() instanceof com.teltetix.ezdisplay.activity.PhotoViewerFragment);
    }
}
