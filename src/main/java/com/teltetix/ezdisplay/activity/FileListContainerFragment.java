/*
 * Base for a folder browser that shows one FileListFragment per folder inside a container view,
 * starting at the folder it last visited or at the default folder. That folder is stored in a
 * SharedPreferences file named by the subclass. Tapping a directory replaces the shown list
 * through a back-stack transaction and pushes the new fragment on a Stack that tracks those
 * entries. onBackPressed pops both together while a child is above the root. Subclasses must call
 * initFragment to show the first folder, and they supply shouldListFile and the icon delegate
 * methods.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.widget.FileListAdapter;

import java.io.File;
import java.util.Stack;

public abstract class FileListContainerFragment extends Fragment implements
        FileListFragment.OnFileClickListener, FileListFragment.FileListFragmentDelegate, FileListAdapter.IconDelegate, BackPressedHandler {
	private static final String TAG="FileListContainerFragment";
	private static final String PREFERENCE_KEY_LAST_VISITED_FOLDER = "last_visited_folder";
	private static final String DEFAULT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath();
	
    private FileListFragment rootFragment;
    /**
     * The root sits at the bottom and has no back-stack entry; each fragment above it matches one
     * back-stack entry.
     */
    private Stack<FileListFragment> fragments = new Stack<FileListFragment>();
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs only when the whole fragment is detached, not on every view teardown, so the root
        // list is not left behind in the shared manager.
        if (isDetached() && rootFragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(rootFragment);
            fragmentTransaction.commit();
            rootFragment = null;
        }
    }

    @Override
    public void onClickFile(FileListFragment fragment, File file) {

        // Only directories navigate here; a tapped plain file does nothing unless a subclass
        // overrides this method.
        if(file.isDirectory())
        {
            openFolder(file.getAbsolutePath());
        }
    }
    
    protected void initFragment() {
    	// The stack is cleared so that calling this again does not leave stale fragments under the
    	// new root.
    	fragments.clear();
    	rootFragment = openFolder(getInitialFolder(), false);
    	fragments.push(rootFragment);
    }
    protected String getDefaultFolder() {
        return DEFAULT_FOLDER;
    }
    protected abstract String getSharedPreferenceName();
    /**
     * A saved folder that has since been deleted falls through to the default; for example, a
     * stale saved path yields the external storage root.
     */
    private String getInitialFolder() {
    	SharedPreferences sharedPreference =getActivity().getSharedPreferences(getSharedPreferenceName(), Context.MODE_PRIVATE);
    	String oldFolder;
    	if (sharedPreference.contains(PREFERENCE_KEY_LAST_VISITED_FOLDER)) {
    		oldFolder = sharedPreference.getString(PREFERENCE_KEY_LAST_VISITED_FOLDER, getDefaultFolder());
    		if (new File(oldFolder).exists())
    			return oldFolder;
    	}
    	
    	Log.d(TAG, "Environment.getExternalStorageState():"+Environment.getExternalStorageState());
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		return getDefaultFolder();
    	}
    	return getDefaultFolder();
    }
    
    public void openFolder(String path) {
        fragments.push(openFolder(path, true));
    }
    
    /**
     * Saves the path as the last visited folder before showing it, so even the root is remembered.
     * replace keeps only one list in the container. The root is committed without a back-stack
     * entry so that back never empties the container.
     */
    private FileListFragment openFolder(String path, boolean addToBackStack) {
        saveLastVisitedFolder(path);
        FileListFragment fileListFragment = new FileListFragment();
        fileListFragment.setOnFileClickListener(this);
        fileListFragment.setDelegate(this);
        fileListFragment.setIconDelegate(this);
        
        Bundle arguments = new Bundle();
        arguments.putString(FileListFragment.BUNDLE_KEY_CURRENT_FOLDER, path);
        
        fileListFragment.setArguments(arguments);
        
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(getFragmentContainerViewId(), fileListFragment);
        if (addToBackStack) {
        	fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
        return fileListFragment;
    }
    
    private void saveLastVisitedFolder(String oldFolder) {
        SharedPreferences sharedPreference =getActivity().getSharedPreferences(getSharedPreferenceName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sharedPreference.edit();
        editor.putString(PREFERENCE_KEY_LAST_VISITED_FOLDER,oldFolder);
        // commit writes the preference synchronously on the calling thread.
        editor.commit();
    }
    
    protected int getFragmentContainerViewId() {
    	return R.id.root_view;
    }
    
    protected FileListFragment getTopFragment() {
    	return fragments.peek();
    }

	@Override
	public boolean onBackPressed() {
		// The isVisible check skips cases where something else covers the list. With the root plus
		// two folders open, the size goes from 3 to 2. Returning false at the root lets the caller
		// handle back itself.
		if (fragments.size() > 1 && getTopFragment().isVisible()) {
			getFragmentManager().popBackStack();
			fragments.pop();
			return true;
		}
		return false;
	}
    
}
