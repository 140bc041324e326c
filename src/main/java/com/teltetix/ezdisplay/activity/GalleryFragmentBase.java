/*
 * Hosts the gallery's GL-rendered state stack inside a Fragment and supplies the
 * AbstractGalleryActivityInterface services that gallery states expect from an activity: state
 * manager, data manager, thread pool, GL root, action bar, orientation and panorama helpers.
 * Lifecycle callbacks forward to the StateManager and DataManager while holding the GLRootView
 * render lock, so state changes never overlap a GL frame. State survives in two ways: onStop saves
 * the StateManager into savedState and destroys it, and onActivityCreated or onStart rebuild it
 * from either the system bundle or savedState. Subclasses supply the first content through
 * startGetContent, which runs only when there is nothing to restore. A global layout listener
 * keeps the GL view's top margin in step with an overlaid action bar.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;

import com.actions.gallery3d.app.AbstractGalleryActivityInterface;
import com.actions.gallery3d.app.GalleryActionBar;
import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.app.OrientationManager;
import com.actions.gallery3d.app.StateManager;
import com.actions.gallery3d.app.TransitionStore;
import com.actions.gallery3d.data.BitmapPool;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.ui.GLRoot;
import com.actions.gallery3d.ui.GLRootView;
import com.actions.gallery3d.util.LightCycleHelper;
import com.actions.gallery3d.util.ThreadPool;
import com.brarovex.ezqpresenter2.R;

public abstract class GalleryFragmentBase extends Fragment implements AbstractGalleryActivityInterface, BackPressedHandler {
    private GLRootView mGLRootView;
    private StateManager mStateManager;
    private GalleryActionBar mActionBar;
    private OrientationManager mOrientationManager;
    /**
     * Created eagerly, so getTransitionStore never returns null, even before onActivityCreated.
     */
    private TransitionStore mTransitionStore = new TransitionStore();
    private LightCycleHelper.PanoramaViewHelper mPanoramaViewHelper;

    /**
     * Filled by onStop and consumed, then nulled, by onActivityCreated or onStart. While non-null,
     * the StateManager has been destroyed and not yet rebuilt, so onSaveInstanceState copies this
     * bundle instead of asking the manager.
     */
    private Bundle savedState;

    /**
     * The thumbnail pool getters' results are null-checked through this helper, while the bytes
     * buffer pool in onPause is cleared directly.
     */
    private static void clearBitmapPool(BitmapPool pool) {
        if (pool != null) pool.clear();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the Fragment framework attaches the returned
        // view itself. mGLRootView is null before this runs and again after onDestroyView.
        View contentView = inflater.inflate(R.layout.gallery, container, false);
        mGLRootView = (GLRootView) contentView.findViewById(R.id.gl_root_view);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both helpers need the host Activity, which is available here.
        mOrientationManager = new OrientationManager(getActivity());

        mPanoramaViewHelper = new LightCycleHelper.PanoramaViewHelper(getActivity());
        mPanoramaViewHelper.onCreate();

        // Restore priority: a system bundle wins, then the bundle kept by onStop when the view is
        // rebuilt without one, and only with neither is fresh content requested. savedState is
        // nulled after use so onStart does not restore it a second time.
        if (savedInstanceState != null) {
            getStateManager().restoreFromState(savedInstanceState);
        } else if (savedState!=null) {
            getStateManager().restoreFromState(savedState);
            savedState = null;
        }else{
            startGetContent();
        }

        // Added here and removed in onDestroyView, so the listener lives exactly as long as the GL
        // view.
        mGLRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Covers a stop/start cycle without view recreation: onStop destroyed the manager, so it
        // is rebuilt here before onResume calls resume on it.
        if(savedState != null) {
            getStateManager().restoreFromState(savedState);
            savedState = null;
        }

        mPanoramaViewHelper.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // States and data resume under the render lock so a frame never sees them half-resumed;
        // the view itself is resumed only after the unlock.
        mGLRootView.lockRenderThread();
        try {
            getStateManager().resume();
            getDataManager().resume();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        mGLRootView.onResume();
        mOrientationManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reverse of onResume: orientation and the GL view pause first, then states and data under
        // the render lock.
        mOrientationManager.pause();
        mGLRootView.onPause();
        mGLRootView.lockRenderThread();
        try {
            getStateManager().pause();
            getDataManager().pause();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        // Cached thumbnails and byte buffers are dropped on every pause, so their memory is not
        // held while the fragment is in the background.
        clearBitmapPool(MediaItem.getMicroThumbPool());
        clearBitmapPool(MediaItem.getThumbPool());
        MediaItem.getBytesBufferPool().clear();
    }

    protected abstract void startGetContent();


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mGLRootView is already null after onDestroyView, so the lock is taken only while the
        // view exists, and the same check guards the unlock.
        if(mGLRootView != null)
            mGLRootView.lockRenderThread();
        try{
            super.onSaveInstanceState(outState);
            // After onStop the states are already saved and the manager destroyed.
            if (savedState != null)
                outState.putAll(savedState);
            else
                getStateManager().saveState(outState);
        }finally {
            if(mGLRootView != null)
                mGLRootView.unlockRenderThread();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        mPanoramaViewHelper.onStop();

        mGLRootView.lockRenderThread();
        // States are serialized while still alive and only then destroyed. From here on, a
        // non-null savedState tells onStart, onActivityCreated and onSaveInstanceState that the
        // manager is gone.
        savedState = new Bundle();
        try {
            getStateManager().saveState(savedState);
            getStateManager().destroy();
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed before the reference is cleared; afterwards getGLRoot returns null, and
        // onSaveInstanceState and onDestroy skip the lock.
        mGLRootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        mGLRootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mGLRootView != null)
            mGLRootView.lockRenderThread();
        try {
            // Runs with or without the render lock, depending on whether the view still exists.
            getStateManager().destroy();
        } finally {
            if(mGLRootView != null)
                mGLRootView.unlockRenderThread();
        }
    }

    @Override
    public synchronized StateManager getStateManager() {
        if (mStateManager == null) {
            mStateManager = new StateManager(this);
        }
        return mStateManager;
    }

    @Override
    public Looper getMainLooper() {
        // These getActivity-based getters need the fragment to be attached, since getActivity
        // returns null otherwise.
        return getActivity().getMainLooper();
    }

    @Override
    public Context getAndroidContext() {
        return getActivity();
    }


    @Override
    public TransitionStore getTransitionStore() {
        return mTransitionStore;
    }

    @Override
    public GLRoot getGLRoot() {
        return mGLRootView;
    }
    @Override
    public GalleryActionBar getGalleryActionBar() {
        if(mActionBar == null){
            mActionBar = new GalleryActionBar(this);
        }
        return mActionBar;
    }

    @Override
    public DataManager getDataManager() {
        // The data manager and thread pool are application-wide. The Application must implement
        // GalleryApp, or the cast throws ClassCastException.
        return ((GalleryApp) getActivity().getApplication()).getDataManager();
    }

    @Override
    public ThreadPool getThreadPool() {
        return ((GalleryApp) getActivity().getApplication()).getThreadPool();
    }

    @Override
    public OrientationManager getOrientationManager() {
        return mOrientationManager;
    }

    @Override
    public LightCycleHelper.PanoramaViewHelper getPanoramaViewHelper(){
        return mPanoramaViewHelper;
    }

    @Override
    public boolean onBackPressed() {
        // Pops a state only when more than one is stacked. With a single state it returns false,
        // so the caller handles the press itself.
        if (getStateManager().getStateCount() > 1) {
            GLRoot root = getGLRoot();
            root.lockRenderThread();
            try {
                getStateManager().onBackPressed();
            } finally {
                root.unlockRenderThread();
            }
            return true;
        }
        return false;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mStateManager.onConfigurationChange(newConfig);
        getGalleryActionBar().onConfigurationChanged();
    }

    // Keeps the GL view below an overlaid action bar while it is showing.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Guards against layout callbacks arriving after detach or after onDestroyView cleared
            // the view.
            if(getActivity()!= null && mGLRootView != null) {
                // The cast requires the GL view's parent in the gallery layout to be a
                // RelativeLayout.
                RelativeLayout.LayoutParams params=  (RelativeLayout.LayoutParams) mGLRootView.getLayoutParams();
                int topMargin = 0;
                // Only an overlay action bar covers the content, so only then is a margin applied.
                // A hidden bar also yields 0.
                boolean hasActionBar = getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
                if (hasActionBar) {
                    topMargin = getActivity().getActionBar().getHeight();
                    if (!getActivity().getActionBar().isShowing()) {
                        topMargin = 0;
                    }
                }
                // setLayoutParams requests a new layout, which fires this listener again, so
                // params are set only on change. For example, a showing bar of height 96 moves the
                // margin from 0 to 96 once, and the next pass finds them equal and stops.
                if(topMargin != params.topMargin) {
                    params.topMargin = topMargin;
                    mGLRootView.setLayoutParams(params);
                }
            }
        }
    };
}
