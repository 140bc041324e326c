package com.teltetix.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.teltetix.testing.FakeMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void realPathComesFromFileAndContentUris() {
        File photo = new File(context.getFilesDir(), "holiday.jpg");
        FakeMediaStore.install();
        Uri content = FakeMediaStore.addImage(photo);

        assertEquals(photo.getAbsolutePath(), Utils.getRealPathFromURI(context, Uri.fromFile(photo)));
        assertEquals(photo.getAbsolutePath(), Utils.getRealPathFromURI(context, content));
    }

    @Test
    public void extensionIsLowerCaseAfterTheLastDotOfTheName() {
        assertEquals("mp4", Utils.getFileExtension("/sdcard/Movies/Trip.2024.MP4"));
        assertEquals("", Utils.getFileExtension("/sdcard/my.folder/README"));
        assertEquals("", Utils.getFileExtension(null));
    }

    @Test
    public void timeStringUsesShortAndLongFormats() {
        String shortFormat = context.getString(com.brarovex.ezqpresenter2.R.string.durationformatshort);
        String longFormat = context.getString(com.brarovex.ezqpresenter2.R.string.durationformatlong);
        assertEquals("59:59", Utils.makeTimeString(shortFormat, 3599));
        assertEquals("1:00:05", Utils.makeTimeString(longFormat, 3605));
        assertEquals("0:00", Utils.makeTimeString(shortFormat, -1));
    }
}
