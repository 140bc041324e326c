/*
 * A gallery screen that, once content is picked, opens PhotoPagerFragment on the picked item and
 * fills the screen. The new fragment gets a copy of this fragment's arguments plus the item, set
 * and index, and the projector's version, address and port. Projector details come from the
 * parcelable argument read in onActivityCreated; without it the server getters give null, null and
 * 0. startGetContent opens the album set page in get-content mode, and each resume sends a standby
 * image to the server.
 */
package com.teltetix.ezdisplay.activity;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.actions.gallery3d.app.AbstractGalleryActivityInterface;
import com.actions.gallery3d.app.AlbumSetPage;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.falcon.Falcon;

@SuppressLint("ValidFragment")
public class GalleryFragment extends GalleryFragmentBase implements AbstractGalleryActivityInterface, BackPressedHandler {
	public static final String PROJECTOR_INFO_BUNDLE_KEY = "projector_info";
    Falcon.ProjectorInfo projectorInfo;
    public GalleryFragment() {
    	super();
    }
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			projectorInfo = getArguments().getParcelable(PROJECTOR_INFO_BUNDLE_KEY);
		}

	}

	@Override
	protected void startGetContent() {
        Bundle data = new Bundle();
        data.putBoolean("get-content", true);
        data.putInt("type-bits", 5);
        // The same type-bits value picks the top set path, so the page and its media path agree on
        // the media type.
        data.putString("media-path", getDataManager().getTopSetPath(5));
        getStateManager().startState(AlbumSetPage.class, data);
	}
	
	@Override
	public void onGetContent(MediaItem item, MediaSet mMediaSet, int index) {
		PhotoPagerFragment f = new PhotoPagerFragment();
		// A copy is made so the pager's arguments do not share this fragment's Bundle, while flags
		// such as wantsStandByImage still carry over.
		Bundle newArgs = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
		newArgs.putString("com.teltetix.remote.WifiDisplayFragment.server_version", getServerVersion());
		newArgs.putString("com.teltetix.remote.WifiDisplayFragment.server_address", getServerAddress());
		newArgs.putInt("com.teltetix.remote.WifiDisplayFragment.server_port_number", getServerPort());
		
		newArgs.putString("media-item-path", item.getPath().toString());
		newArgs.putString("media-set-path", mMediaSet.getPath().toString());
		newArgs.putInt("index-hint", index);
		f.setArguments(newArgs);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Replacing the activity's whole content with a back-stack entry means back returns to the
		// gallery.
		fragmentTransaction.replace(android.R.id.content, f);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * These return null or 0 before onActivityCreated has run or when no projector argument was
	 * given.
	 */
	final String getServerVersion() {
        return projectorInfo !=null ? projectorInfo.getOsVerion() : null;
    }
    final String getServerAddress() {
        return projectorInfo !=null ? projectorInfo.getAddress().getHostAddress() : null;
    }
    final int getServerPort() {
        return projectorInfo !=null ? projectorInfo.getWifiDisplayPortNumber() : 0;
    }

	@Override
	public void onResume() {
		super.onResume();
		// The standby image is sent on every resume unless the wantsStandByImage argument is
		// false. Without arguments there is no server to send it to.
		if (getArguments() != null && getArguments().getBoolean("wantsStandByImage", true))
			Utils.sendRawJpegImageToServer(getResources(), R.raw.start_pix_viewer, getServerVersion(), getServerAddress(), getServerPort());
	}
	
}
