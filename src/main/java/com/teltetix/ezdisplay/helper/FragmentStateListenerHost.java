/*
 * Lets a host take a listener that is told, with the fragment, when a fragment stops.
 */
package com.teltetix.ezdisplay.helper;

import android.app.Fragment;

public interface FragmentStateListenerHost {
	public interface FragmentStateListener {
		public void onStop(Fragment fragment);
	}

	public void setFragmentStateListener(FragmentStateListener listener);
}
