/*
 * Exercises the Files tab of MainTabActivity started in offline mode, with no projector. Tests
 * drive the tab through menu items, dialogs and list rows, and read the visible rows back as text.
 * They check the app's database through a second DbHelper opened on the same database name. Real
 * JPEG files are written to external storage, so the add-documents dialog and the photo picker
 * have something to list. Helpers call Ui.idle before each lookup, so rows and dialogs are found
 * only after the preceding step.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.MainTabActivity;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.customclass.FolderCls;
import com.brarovex.ezqpresenter2.helper.DbHelper;
import com.teltetix.ezdisplay.activity.GalleryPickerActivity;
import com.teltetix.testing.FakeMediaStore;
import com.teltetix.testing.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The Files tab of MainTabActivity without a projector: its libraries, dialogs and database. */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
    private MainTabActivity tabs;
    private FilesMainFragment files;
    /**
     * Opens the database the tab writes, so tests can check parent ids and links that the rows do
     * not show.
     */
    private DbHelper db;

    @Before
    public void openFilesTab() {
        // offlineMode starts the tabs without projector info.
        tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("offlineMode", true)).setup().get();
        Ui.idle();
        files = (FilesMainFragment) tabs.getFragmentManager().findFragmentById(R.id.fragmentplace);
        db = new DbHelper(tabs, DbHelper.DbName, null, 1);
    }

    /**
     * The document list lives in the listPlace fragment inside the tab, and its ListView has the
     * standard list id.
     */
    private ListView list() {
        Ui.idle();
        return (ListView) tabs.getFragmentManager().findFragmentById(R.id.listPlace).getView()
                .findViewById(android.R.id.list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            TextView name = row.findViewById(R.id.FileName);
            // Folder rows have FolderName instead of FileName; a folder row reads like "Archive
            // (0)", while the row that leads back out of a folder shows only that folder's name,
            // like "Reports".
            rows.add((name != null ? name : (TextView) row.findViewById(R.id.FolderName)).getText().toString());
        }
        return rows;
    }

    private void menu(int id) {
        // Calls the fragment's handler directly instead of going through the action bar.
        files.onOptionsItemSelected(new RoboMenuItem(id));
        Ui.idle();
    }

    private AlertDialog lastDialog() {
        Ui.idle();
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private void typeAndConfirm(int editTextId, String text) {
        // Works on whatever dialog is latest, so the caller must have just opened the dialog that
        // holds the field.
        AlertDialog dialog = lastDialog();
        ((EditText) dialog.findViewById(editTextId)).setText(text);
        Ui.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void createFolder(String name) {
        menu(R.id.AddFolder);
        typeAndConfirm(R.id.CreateFolderName, name);
    }

    /** Taps the row's option button, then the option at the index (Edit, Rename, Move, Delete). */
    private void option(int row, int option) {
        // The row view is built fresh from the adapter for the click, so the row need not be laid
        // out on screen.
        Ui.click(list().getAdapter().getView(row, null, list()).findViewById(R.id.Option));
        ListView options = lastDialog().getListView();
        Ui.clickRow(options, option);
    }

    /**
     * Writes a real 60x40 JPEG rather than an empty file, so anything that decodes it gets an
     * image; parent folders are created first.
     */
    private static File file(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private void addDocuments(String... names) throws Exception {
        // Files go under DOWNLOAD; entry 1 of the add dialog's list is then opened and everything
        // in it selected, so every written file is added to the folder currently shown.
        File download = new File(Environment.getExternalStorageDirectory(), "DOWNLOAD");
        for (String name : names) {
            file(download, name);
        }
        menu(R.id.AddFile);
        AlertDialog add = lastDialog();
        Ui.clickRow((ListView) add.findViewById(R.id.addDocList), 1);
        Ui.click(add.findViewById(R.id.select_all));
        Ui.click(add, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void eachSubTabShowsItsOwnPlaceholder() {
        // Each button pairs with the placeholder drawable at the same index.
        int[] buttons = { R.id.Photo, R.id.Dropbox, R.id.Document };
        int[] placeholders = { R.drawable.icon_default_photo, R.drawable.icon_default_dropbox, R.drawable.icon_default_document };
        for (int i = 0; i < buttons.length; i++) {
            Ui.click(files.getView().findViewById(buttons[i]));
            ImageView placeholder = tabs.findViewById(R.id.default_image);
            assertEquals(placeholders[i], shadowOf(placeholder.getDrawable()).getCreatedFromResId());
            assertTrue(files.getView().findViewById(buttons[i]).isSelected());
        }
    }

    @Test
    public void foldersShowTheirFileCountAndABackRowInside() throws Exception {
        createFolder("Reports");
        // Opens Reports; inside it, row 0 is the row named after the folder, without a count, and
        // tapping it returns to the root.
        Ui.clickRow(list(), 0);
        addDocuments("q1.docx", "q2.pdf");
        createFolder("Archive");
        assertEquals("[Reports, Archive (0), q1.docx, q2.pdf]", rows().toString());

        Ui.clickRow(list(), 0);
        // Reports holds two files and the Archive folder yet shows (2), so the count covers files
        // only.
        assertEquals("[Reports (2)]", rows().toString());
    }

    /** The row of the add-documents list whose path or name ends with the text. */
    private static int choice(ListView choices, String end) {
        for (int i = 0; i < choices.getCount(); i++) {
            View row = choices.getAdapter().getView(i, null, choices);
            TextView name = row.findViewById(R.id.FileName);
            name = name != null ? name : (TextView) row.findViewById(R.id.FolderName);
            if (name.getText().toString().endsWith(end)) {
                return i;
            }
        }
        // A missing entry fails the test with the searched text as the message.
        throw new AssertionError(end);
    }

    @Test
    public void addDocumentsListsOfficeAndPdfFilesOfTheStorageFolders() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "DOWNLOAD");
        file(download, "notes.docx");
        file(download, "todo.txt");
        file(new File(download, "old"), "deck.pps");
        menu(R.id.AddFile);
        AlertDialog add = lastDialog();
        ListView choices = add.findViewById(R.id.addDocList);
        // At the storage root the dialog lists two entries.
        assertEquals(2, choices.getCount());

        Ui.clickRow(choices, choice(choices, "/DOWNLOAD/"));
        assertEquals(2, choices.getCount());
        Ui.clickRow(choices, choice(choices, "/old"));
        // old holds only deck.pps, which is listed, so .pps is offered too.
        assertEquals(1, choices.getCount());
        Ui.click(add.findViewById(R.id.icon_back));
        Ui.clickRow(choices, choice(choices, "notes.docx"));
        Ui.click(add, DialogInterface.BUTTON_POSITIVE);

        assertEquals("[notes.docx]", rows().toString());
        // The link is stored as a file Uri under parent 0, the root.
        assertEquals(android.net.Uri.fromFile(new File(download, "notes.docx")).toString(),
                db.getChildFiles(DbHelper.DocFileTable, 0).get(0).LinkAddress);
    }

    @Test
    public void addPhotosFromThePickerShowsThemWithThumbnails() throws Exception {
        // FakeMediaStore is installed before images are added, so the picker can find them.
        FakeMediaStore.install();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        FakeMediaStore.addImage(file(dcim, "beach.jpg"));
        FakeMediaStore.addImage(file(dcim, "dunes.jpg"));
        // The Photo sub-tab makes AddFile start the picker instead of the documents dialog.
        Ui.click(files.getView().findViewById(R.id.Photo));
        menu(R.id.AddFile);

        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // The picker is built by hand from the intent the tab started, and its result is handed
        // back to the tab, as the system would do.
        GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, pick).setup().get();
        ListView choices = picker.findViewById(android.R.id.list);
        choices.setItemChecked(0, true);
        choices.setItemChecked(1, true);
        picker.onMenuItemSelected(0, new RoboMenuItem(R.id.action_add));
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(2, rows().size());
        assertTrue(rows().contains("beach.jpg"));
        ImageView thumbnail = list().getAdapter().getView(0, null, list()).findViewById(R.id.FileIcon);
        // A BitmapDrawable shows the row got a decoded thumbnail rather than a resource icon.
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void renameMoveAndRecursiveDeleteFromTheRowOptions() throws Exception {
        // Builds the root with A and B, puts A1 and plan.docx inside A, then returns through the
        // back row.
        createFolder("A");
        createFolder("B");
        Ui.clickRow(list(), 0);
        createFolder("A1");
        addDocuments("plan.docx");
        Ui.clickRow(list(), 0);

        // Option 1 renames row 1, B, to C.
        option(1, 1);
        typeAndConfirm(R.id.RenameFolderName, "C");
        // A shows (1) for plan.docx; its subfolder A1 is not counted.
        assertEquals("[A (1), C (0)]", rows().toString());
        // The latest dialog is still the Rename one after confirming, so confirming opened no
        // further dialog.
        assertEquals("Rename", shadowOf(lastDialog()).getTitle().toString());

        // Option 2 moves C; A is the only target offered, and after the move the root shows only
        // A.
        option(1, 2);
        AlertDialog move = lastDialog();
        ListView targets = move.findViewById(R.id.moveList);
        assertEquals(1, targets.getCount());
        Ui.clickRow(targets, 0);
        Ui.click(move, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[A (1)]", rows().toString());

        // Recreating the activity shows the tree is read back from the database and not kept in
        // memory.
        tabs = Ui.recreate(tabs);
        // Option 3 deletes A, which by now holds A1, C and plan.docx.
        option(0, 3);
        Ui.click(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", rows().toString());
        assertTrue(db.getChildFolders(DbHelper.DocFolderTable, 0).isEmpty());
        assertEquals(1, db.getAllFolders(DbHelper.DocFolderTable, 0).size());
        // No file rows remain, so plan.docx went with its folder.
        assertEquals(0, db.getAllFiles(DbHelper.DocFileTable, 0).size());
    }

    /** Holds a finger on the row until the long press fires, then lifts it, as Android delivers both. */
    private void longPress(int row) {
        ListView list = list();
        // A frame lays the list out after its last change, so that the press finds its row.
        Ui.idleFor(100);
        // getChildAt counts only visible children, hence the offset by the first visible position.
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        // On the row's icon, away from its option button.
        float x = 10, y = view.getTop() + view.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting twice the long-press timeout lets the long press fire while the finger is still
        // down.
        Ui.idleFor(2 * android.view.ViewConfiguration.getLongPressTimeout());
        long up = android.os.SystemClock.uptimeMillis();
        // The up event keeps the original down time, so it ends the same gesture.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, up, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle();
    }

    private String checkedInEditMode() {
        ListEditActionModeHandler handler = ReflectionHelpers.getField(
                tabs.getFragmentManager().findFragmentById(R.id.listPlace), "listEditActionMode");
        com.brarovex.ezqpresenter2.customclass.FileFolderListCls checked = handler.getDocListEditAdapter().getCheckedFile();
        // Gives the count and one name; one checked folder named Reports reads "1:Reports", and a
        // file's name is used whenever any file is checked.
        return checked.FolderList.size() + checked.FileList.size() + ":"
                + (checked.FileList.isEmpty() ? checked.FolderList.get(0).Name : checked.FileList.get(0).Name);
    }

    @Test
    public void aLongPressStartsEditModeWithThePressedRowChecked() throws Exception {
        createFolder("Reports");
        longPress(0);
        assertEquals("1:Reports", checkedInEditMode());
        ((ActionMode) ReflectionHelpers.getField(tabs.getFragmentManager().findFragmentById(R.id.listPlace), "actionMode")).finish();
        // Edit mode is ended first, so the next row tap opens Reports instead of toggling a check.
        Ui.idle();

        // Inside Reports row 0 is the way back, so row 1 is q1.docx.
        Ui.clickRow(list(), 0);
        addDocuments("q1.docx", "q2.pdf");
        longPress(1);
        assertEquals("1:q1.docx", checkedInEditMode());
    }

    @Test
    public void editModeSelectsAllThenMovesSeveralFoldersAtOnce() throws Exception {
        // The root gets Target, X and Y; Target gets Inner, and the back row returns to the root.
        createFolder("Target");
        createFolder("X");
        createFolder("Y");
        Ui.clickRow(list(), 0);
        createFolder("Inner");
        Ui.clickRow(list(), 0);

        // Option 0, Edit, on Target starts edit mode.
        option(0, 0);
        Object handler = ReflectionHelpers.getField(tabs.getFragmentManager().findFragmentById(R.id.listPlace),
                "listEditActionMode");
        ActionMode mode = ReflectionHelpers.getField(tabs.getFragmentManager().findFragmentById(R.id.listPlace),
                "actionMode");
        Button selectAll = (Button) mode.getCustomView().findViewById(R.id.select_all);
        Ui.click(selectAll);
        android.widget.PopupMenu dropDown = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The select-all popup's listener is called with its own menu item, checking all three
        // root folders.
        shadowOf(dropDown).getOnMenuItemClickListener().onMenuItemClick(dropDown.getMenu().findItem(R.id.actionmode_select_all));
        assertEquals("3 selected", selectAll.getText().toString());
        // A row tap in edit mode unchecks Target, leaving X and Y.
        Ui.clickRow(list(), 0);
        assertEquals("2 selected", selectAll.getText().toString());

        ((ActionMode.Callback) handler).onActionItemClicked(mode, mode.getMenu().findItem(R.id.move_files_folders));
        AlertDialog move = lastDialog();
        ListView targets = move.findViewById(R.id.moveList);
        assertEquals(1, targets.getCount());
        Ui.clickRow(targets, 0);
        Ui.click(move, DialogInterface.BUTTON_POSITIVE);

        // Target (0) shows X and Y went in as folders, since the count covers files only.
        assertEquals("[Target (0)]", rows().toString());
        List<String> moved = new ArrayList<String>();
        // Lists the children of the root's first folder, Target, by its id.
        for (FolderCls folder : db.getChildFolders(DbHelper.DocFolderTable, db.getChildFolders(DbHelper.DocFolderTable, 0).get(0).Id)) {
            moved.add(folder.Name);
        }
        assertEquals("[Inner, X, Y]", moved.toString());
    }
}
