/*
 * Overrides the base class's two viewer hooks so that a file picked from the Dropbox list goes to
 * a listener set by the owner, as a file Uri, instead of opening a viewer.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.net.Uri;
import android.view.View;

import com.teltetix.ezdisplay.activity.DropboxFragment;

import java.io.File;

public class FilesDropboxListFragment extends DropboxFragment {
    public interface DropboxListInterface{
        void onDropboxItemClick(Uri filePath);
    }
	DropboxListInterface dropboxListInterface;
    View view;

    public void setDropboxListInterface(DropboxListInterface dropboxListInterface) {
        this.dropboxListInterface = dropboxListInterface;
    }
    
    @Override
    protected void invokeDocViewerWithFile(File mFile) {
		// With no listener set, the click is dropped. Photos and documents reach the same single
		// callback.
		if (dropboxListInterface != null) {
			dropboxListInterface.onDropboxItemClick(Uri.fromFile(mFile));
		}
	}
    
    @Override
    protected void invokePhotoViewerWithFile(File mFile) {
		if (dropboxListInterface != null) {
			dropboxListInterface.onDropboxItemClick(Uri.fromFile(mFile));
		}
	}
}
