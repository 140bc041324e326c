/*
 * Shows the gallery_picker layout and does nothing else; any behavior comes from that layout's
 * contents.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brarovex.ezqpresenter2.R;

public class GalleryPickerActivity extends Activity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.gallery_picker );
    }
}
