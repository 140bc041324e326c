/*
 * Shows the items of a gallery media set as swipeable pages, with one SimplePhotoViewerFragment
 * per position, and keeps those pages in step with changes to the set. onCreateView looks up the
 * set named in the arguments, takes a snapshot of its items and data version, and registers for
 * content changes. A reload runs from onContentDirty and also 100 ms after onResume. When the
 * reload returns a new version, the cached pages get new URIs and the pager returns to the same
 * item path. The adapter stores each page it builds in a position-keyed SparseArray. Scroll
 * handling and the delayed primary-page load both use that array.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.data.ContentListener;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.actions.gallery3d.data.Path;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.utils.Device;
import com.teltetix.utils.Log;

import java.util.ArrayList;

public class PhotoPagerFragment extends SketchFragment implements ViewPager.OnPageChangeListener, ContentListener {
    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";
    private static final String TAG = "PhotoPagerFragment";
    private ViewPager pager;
    private PhotoFragmentPagerAdapter mAdapter;
    /**
     * Page fragments keyed by pager position. getItem adds entries, destroyItem removes them, and
     * onDestroyView empties the array, so a slot exists only for pages the adapter has built and
     * not yet destroyed.
     */
    private SparseArray<SimplePhotoViewerFragment> fragments = new SparseArray<SimplePhotoViewerFragment>();
    /**
     * Snapshot of the set's items that supplies getCount and the position-to-item lookup; a reload
     * replaces it as a whole. When the arguments carry no set path, setMediaItems must supply it
     * before onCreateView attaches the adapter, because getCount reads its size.
     */
    private ArrayList<MediaItem> mediaItems;
    private int scrollState;
    /**
     * The one pending delayed load, kept so that a newer primary position can cancel it before it
     * runs.
     */
    private LoadPrimaryImageRunnable loadPrimaryImageRunnable;
    private MediaSet mediaSet;
    /**
     * The data version the snapshot was taken at; reloadDataIfNeeded rebuilds only when reload
     * returns a different value.
     */
    private long currentDataVersion;
    OnPhotoChangeListener onPhotoChangeListener;

    public PhotoPagerFragment() {
    }

    public void setOnPhotoPagerInterface(OnPhotoChangeListener onPagerInterface) {
        this.onPhotoChangeListener = onPagerInterface;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.pager = (ViewPager) view.findViewById(R.id.pager);
        if(Device.isTablet(this.getActivity())) {
            this.pager.setPageMargin(20);
        }

        this.mAdapter = new PhotoFragmentPagerAdapter(this.getFragmentManager());
        Bundle arguments = this.getArguments();
        if(arguments.containsKey(KEY_MEDIA_SET_PATH)) {
            this.mediaSet = this.getDataManager().getMediaSet(arguments.getString(KEY_MEDIA_SET_PATH));
            // The version is read before the listener is added and the items are fetched, so a
            // later reload compares against the state this snapshot came from.
            this.currentDataVersion = this.mediaSet.getDataVersion();
            this.mediaSet.addContentListener(this);
            // Asking for items from index 0 with the full item count copies the whole set as it
            // stands now.
            this.setMediaItems(this.mediaSet.getMediaItem(0, this.mediaSet.getMediaItemCount()));
        }

        this.pager.setAdapter(this.mAdapter);
        this.pager.setOnPageChangeListener(this);
        // The index is applied after the adapter is set so the pager has a count to position
        // against; a missing hint reads as 0 from the Bundle.
        this.pager.setCurrentItem(arguments.getInt(KEY_INDEX_HINT));
        return view;
    }

    public void setMediaItems(ArrayList<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    public void onResume() {
        super.onResume();
        this.pager.postDelayed(new Runnable() {
            public void run() {
                PhotoPagerFragment.this.reloadDataIfNeeded();
            }
        }, 100L);
    }

    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        this.cleanUp();
        this.mediaItems.clear();
        this.fragments.clear();
        if(this.mediaSet != null) {
            // Clearing the field before removing the listener makes any later reloadDataIfNeeded
            // call, which checks for null, do nothing.
            MediaSet oldValue = this.mediaSet;
            this.mediaSet = null;
            oldValue.removeContentListener(this);
        }

        super.onDestroyView();
    }

    /**
     * Releases each cached page through its own cleanUp and skips null slots; the array itself is
     * left for onDestroyView to clear.
     */
    private void cleanUp() {
        for(int i = 0; i < this.fragments.size(); ++i) {
            SimplePhotoViewerFragment pixViewer = this.fragments.valueAt(i);
            if(pixViewer != null) {
                pixViewer.cleanUp();
            }
        }

    }

    private DataManager getDataManager() {
        return ((GalleryApp)this.getActivity().getApplication()).getDataManager();
    }

    public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged:" + state);
        this.scrollState = state;
        // Dragging pauses capture and cancels every pending page load. Idle restarts capture.
        // Settling changes neither.
        if(this.scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            this.captureView.pause();

            for(int i = 0; i < this.fragments.size(); ++i) {
                SimplePhotoViewerFragment pixViewer = this.fragments.valueAt(i);
                if(pixViewer != null) {
                    pixViewer.cancelLoadingImage();
                }
            }
        } else if(this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
            this.captureView.start();
        }

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only forwards the position. Image loading is driven by setPrimaryItem, not by this callback.
     */
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected:" + position);
        if(this.onPhotoChangeListener != null) {
            this.onPhotoChangeListener.onPageSelected(position);
        }

    }

    /**
     * Debounces loading. Each call removes the previous pending runnable and posts a new one 1000
     * ms later. For example, if primary positions 3 and then 4 arrive within a second, only
     * position 4 is loaded.
     */
    private void loadPrimaryImage(int position) {
        Log.d(TAG, "loadPrimaryImage:" + position);
        if(this.loadPrimaryImageRunnable != null) {
            this.pager.removeCallbacks(this.loadPrimaryImageRunnable);
        }

        this.loadPrimaryImageRunnable = new LoadPrimaryImageRunnable(position);
        this.pager.postDelayed(this.loadPrimaryImageRunnable, 1000L);
    }

    /**
     * Starts loading the primary page if it is cached and cancels loading on every other cached
     * page. A position with no cached fragment only triggers the cancellations.
     */
    private void loadPrimaryImageImp(int position) {
        Log.d(TAG, "loadPrimaryImageImp:" + position);
        SimplePhotoViewerFragment pixViewer = this.fragments.get(position);
        if(pixViewer != null) {
            pixViewer.loadImageIfNeeded();
        }

        for(int i = 0; i < this.fragments.size(); ++i) {
            if(this.fragments.keyAt(i) != position) {
                SimplePhotoViewerFragment v = this.fragments.valueAt(i);
                if(v != null) {
                    v.cancelLoadingImage();
                }
            }
        }

    }

    protected int getLayoutId() {
        return R.layout.photo_pager;
    }

    public void onContentDirty() {
        Log.d(TAG, "onContentDirty");
        this.reloadDataIfNeeded();
    }

    private void reloadDataIfNeeded() {
        if(this.mediaSet != null) {
            // reload returns the set's current data version, which the next line compares with the
            // stored one.
            long dataVersion = this.mediaSet.reload();
            Log.d(TAG, "reloadDataIfNeeded old version:" + this.currentDataVersion + ", new version:" + dataVersion);
            if(dataVersion != this.currentDataVersion) {
                this.currentDataVersion = dataVersion;
                // The path is read from the old list before it is replaced, so it identifies the
                // photo the user was viewing rather than whatever now sits at that index.
                Path currentItemPath = this.getItemPath(this.pager.getCurrentItem());
                this.mediaItems = this.mediaSet.getMediaItem(0, this.mediaSet.getMediaItemCount());
                Log.d(TAG, "reload data mediaItems size:" + this.mediaItems.size());
                this.refreshUrisInFragments();
                // The pager learns the new count before its page is moved by path, so it
                // rebuilds around the same photo.
                this.mAdapter.notifyDataSetChanged();
                this.setCurrentItemWithPath(currentItemPath);
            }
        }

    }

    private void setCurrentItemWithPath(Path currentItemPath) {
        if(currentItemPath != null) {
            // The current index is passed as the lookup hint. A result of -1 means the photo is
            // gone, and the pager stays where the count change left it.
            int newIndex = this.mediaSet.getIndexOfItem(currentItemPath, this.pager.getCurrentItem());
            if(newIndex != -1) {
                this.pager.setCurrentItem(newIndex);
            }
        }

    }

    private Path getItemPath(int currentItem) {
        // Returns null when the index is past the end, for example index 0 in an empty list.
        // setCurrentItemWithPath then skips repositioning.
        return currentItem < this.mediaItems.size()?this.mediaItems.get(currentItem).getPath():null;
    }

    private void refreshUrisInFragments() {
        for(int i = 0; i < this.fragments.size(); ++i) {
            SimplePhotoViewerFragment fragment = this.fragments.valueAt(i);
            // fragments are keyed by pager position
            int position = this.fragments.keyAt(i);
            // Positions beyond the new size are skipped. If the set shrank from 5 to 3 items,
            // cached pages at 3 and 4 keep their old URIs until the pager destroys them.
            if(fragment != null && position < this.mediaItems.size()) {
                MediaItem mediaItem = this.mediaItems.get(position);
                if(mediaItem != null) {
                    fragment.setContentUri(mediaItem.getContentUri());
                }
            }
        }

    }

    /**
     * Runs once. Afterwards it clears the shared field, so the next loadPrimaryImage call has no
     * spent runnable to remove.
     */
    private class LoadPrimaryImageRunnable implements Runnable {
        private final int position;

        public LoadPrimaryImageRunnable(int position) {
            this.position = position;
        }

        public void run() {
            PhotoPagerFragment.this.loadPrimaryImageImp(this.position);
            PhotoPagerFragment.this.loadPrimaryImageRunnable = null;
        }
    }

    public interface OnPhotoChangeListener {
        void onPageSelected(int position);
    }

    public class PhotoFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return PhotoPagerFragment.this.mediaItems.size();
        }

        /**
         * A cached fragment is reused and only its URI is updated. A new fragment gets a copy of
         * this fragment's arguments plus the item's content URI, so the pager's own options reach
         * each page.
         */
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem:" + position);
            SimplePhotoViewerFragment pixViewer = PhotoPagerFragment.this.fragments.get(position);
            MediaItem item = PhotoPagerFragment.this.mediaItems.get(position);
            if(pixViewer == null) {
                pixViewer = new SimplePhotoViewerFragment();
                PhotoPagerFragment.this.fragments.put(position, pixViewer);
                Bundle arguments = new Bundle(PhotoPagerFragment.this.getArguments());
                arguments.putParcelable(SimplePhotoViewerFragment.CONTENT_URI_BUNDLE_KEY, item.getContentUri());
                pixViewer.setArguments(arguments);
            } else {
                pixViewer.setContentUri(item.getContentUri());
            }

            return pixViewer;
        }

        /**
         * The pager may call this repeatedly for the same position. Each call restarts the 1000 ms
         * delay, so the load runs only once paging has been still for that long.
         */
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "setPrimaryItem:" + position);
            super.setPrimaryItem(container, position, object);
            PhotoPagerFragment.this.loadPrimaryImage(position);
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the slot keeps the cache limited to live pages, so later loops do not reach
            // destroyed fragments.
            PhotoPagerFragment.this.fragments.remove(position);
        }
    }
}
