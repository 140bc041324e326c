/*
 * A list of the entries in the folder named by the current_folder argument, filtered by accept,
 * with an extra parent row whenever the folder has a parent. A tap resolves to a File, where a
 * null adapter item means the parent folder, and is reported to the click listener. While the
 * fragment is started, the action bar title shows the folder path. A global layout listener, added
 * in onActivityCreated and removed in onDestroyView, keeps the list's top margin equal to the
 * action bar height in overlay mode.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ActionBar;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.widget.FileListAdapter;

import java.io.File;
import java.io.FileFilter;

/**
 * The fragment is its own FileFilter, so listFiles calls accept for every entry.
 */
public class FileListFragment extends ListFragment implements FileFilter {
    public static final String BUNDLE_KEY_CURRENT_FOLDER = "current_folder";
    public interface OnFileClickListener {
        public void onClickFile(FileListFragment fragment, File file);
    }
    /**
     * When a delegate is set, it alone decides which files are listed and replaces the default
     * rule that hides hidden files.
     */
    public interface FileListFragmentDelegate {
        public boolean shouldListFile(File file);
    }
    private OnFileClickListener onFileClickListener;

    public OnFileClickListener getOnFileClickListener() {
        return onFileClickListener;
    }

    public void setOnFileClickListener(OnFileClickListener onFileClickListener) {
        this.onFileClickListener = onFileClickListener;
    }
    private FileListFragmentDelegate fileListFragmentDelegate;

	public FileListFragmentDelegate getDelegate() {
		return fileListFragmentDelegate;
	}

	public void setDelegate(FileListFragmentDelegate fileListFragmentDelegate) {
		this.fileListFragmentDelegate = fileListFragmentDelegate;
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list, container, false);
    }
    
    
    private ListView listView;
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The listener must be removed before the view goes away; otherwise it could run later on
    	// a list from a destroyed view, and the null check in onGlobalLayout covers any call in
    	// between.
    	listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    	listView = null;
    }
    
    // Keeps the list below the action bar when the action bar overlays the content
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    	@Override
    	public void onGlobalLayout() {
    		if (listView == null || getActivity() == null)
    			return;
    		// This cast requires the list's parent to be a FrameLayout in file_list.
    		FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) listView.getLayoutParams();
    		int topMargin = 0;
    		
			// The margin is the bar height only in overlay mode with the bar showing; otherwise it
			// is 0, so hiding the bar moves the list back to the top.
			if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
				int actionBarHeight = getActivity().getActionBar().getHeight();
				if (getActivity().getActionBar().isShowing()) {
					topMargin = actionBarHeight;
				}
			}
			// Params are set only on a change, because setLayoutParams requests a new layout, and
			// doing it on every pass would cause endless layout passes.
			if (topMargin != alp.topMargin) {
				alp.topMargin = topMargin;
				listView.setLayoutParams(alp);
			}
    	}
    };
    private String getCurrentFolder() {
        return getArguments().getString(BUNDLE_KEY_CURRENT_FOLDER);
    }
    private FileListAdapter fileListAdapter;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fileListAdapter = new FileListAdapter(getActivity(), R.layout.file_list_item, R.id.text1);
        // Applies a delegate that was set before the adapter existed; setIconDelegate forwards any
        // later one directly.
        fileListAdapter.setIconDelegate(iconDelegate);
        File pathDir = new File(getCurrentFolder());
        File pathParent = pathDir.getParentFile();
        // A folder with no parent, such as "/", gets no parent row.
        fileListAdapter.setShowParentItem(pathParent != null);
        
        
        // listFiles returns null when the path is not a readable directory, and the list is then
        // left empty.
        File files[] = pathDir.listFiles(this);
        if(files!=null) {
        	fileListAdapter.addAll(files);
        }
        
        setListAdapter(fileListAdapter);
        listView = getListView();
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// A null item is taken as the parent row and becomes the parent folder. At the top folder
    	// that is null too, and nothing is reported.
    	File file = fileListAdapter.getItem(position);
        if (file == null) {
            File pathDir = new File(getCurrentFolder());
            file = pathDir.getParentFile();
        }
        if (file != null && onFileClickListener != null) {
            onFileClickListener.onClickFile(this, file);
        }
        
    }
    
    @Override
    public boolean accept(File file) {
        if (fileListFragmentDelegate != null)
            return fileListFragmentDelegate.shouldListFile(file); 
        return !file.isHidden();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getCurrentFolder());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle("");
    }
    
    private FileListAdapter.IconDelegate iconDelegate;

    public FileListAdapter.IconDelegate getIconDelegate() {
        return iconDelegate;
    }
    
    public void setIconDelegate(FileListAdapter.IconDelegate iconDelegate) {
        this.iconDelegate = iconDelegate;
        if (fileListAdapter != null)
            fileListAdapter.setIconDelegate(iconDelegate);
    }
    
    /**
     * Redraws the rows from the adapter's current items; the folder is not read from disk again.
     */
    public void updateFile(File file) {
        if (fileListAdapter != null)
            fileListAdapter.notifyDataSetChanged();
    }
    
}
