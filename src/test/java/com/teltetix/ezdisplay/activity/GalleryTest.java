package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Uri beach;
    private File beachFile;

    @Before
    public void setUp() {
        FakeMediaStore.install();
        File dcim = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        beachFile = new File(dcim, "beach.jpg");
        beach = FakeMediaStore.addImage(beachFile);
        FakeMediaStore.addImage(new File(dcim, "dunes.jpg"));
        FakeMediaStore.addVideo(new File(dcim, "clip.mp4"));
    }

    @Test
    public void mediaItemFromAContentOrFileUriOfAnImage() {
        DataManager dataManager = ((GalleryApp) RuntimeEnvironment.getApplication()).getDataManager();

        MediaItem item = Utils.getMediaItemFromUri(dataManager, beach);
        assertEquals("beach.jpg", item.getName());
        assertEquals(beach, item.getContentUri());
        assertEquals(beach, Utils.getMediaItemFromUri(dataManager, Uri.fromFile(beachFile)).getContentUri());
        assertNull(Utils.getMediaItemFromUri(dataManager, Uri.fromFile(new File("/sdcard/unknown.jpg"))));
        assertNull(Utils.getMediaItemFromUri(dataManager, Uri.parse("content://media/external/images/media/99")));
    }

    @Test
    public void pickerReturnsTheCheckedPicturesAsContentUris() {
        ActivityController<GalleryPickerActivity> controller = Robolectric.buildActivity(GalleryPickerActivity.class)
                .setup();
        GalleryPickerActivity picker = controller.get();
        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        list.setItemChecked(1, true);
        MenuItem add = new RoboMenuItem(R.id.action_add);
        picker.onMenuItemSelected(0, add);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        ArrayList<Uri> uris = result.getParcelableArrayListExtra("content-uris");
        assertEquals(1, uris.size());
        assertEquals("dunes.jpg", Utils.getMediaItemFromUri(
                ((GalleryApp) picker.getApplication()).getDataManager(), uris.get(0)).getName());
    }
}
