package com.actions.gallery3d.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * STAND-IN (see AbstractGalleryActivityInterface): the stack of gallery pages. The top page is
 * shown in the host's GLRoot; Back removes it.
 */
public class StateManager {
    private static final String KEY_STATES = "gallery-states";
    private static final String KEY_CLASS = "class";
    private static final String KEY_DATA = "data";
    private final AbstractGalleryActivityInterface activity;
    private final ArrayList<ActivityState> stack = new ArrayList<ActivityState>();

    public StateManager(AbstractGalleryActivityInterface activity) {
        this.activity = activity;
    }

    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        ActivityState state;
        try {
            state = klass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(klass.getName(), e);
        }
        state.initialize(activity, data);
        state.view = state.createView();
        stack.add(state);
        showTop();
    }

    private void showTop() {
        ViewGroup root = (ViewGroup) activity.getGLRoot();
        if (root != null) {
            root.removeAllViews();
            if (!stack.isEmpty()) {
                root.addView(stack.get(stack.size() - 1).view);
            }
        }
    }

    public void resume() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).reloadRows();
        }
    }

    /**
     * Does nothing in this stub, while the library's StateManager pauses the page on top of its
     * stack.
     */
    public void pause() {
    }

    public void destroy() {
        stack.clear();
        showTop();
    }

    public int getStateCount() {
        return stack.size();
    }

    public void onBackPressed() {
        if (!stack.isEmpty()) {
            stack.remove(stack.size() - 1);
            showTop();
        }
    }

    /**
     * Ignores the configuration in this stub, while the library's StateManager passes it on to the
     * pages of its stack.
     */
    public void onConfigurationChange(Configuration config) {
    }

    public void saveState(Bundle outState) {
        ArrayList<Bundle> states = new ArrayList<Bundle>();
        for (ActivityState state : stack) {
            Bundle saved = new Bundle();
            saved.putString(KEY_CLASS, state.getClass().getName());
            saved.putBundle(KEY_DATA, state.data);
            states.add(saved);
        }
        outState.putParcelableArrayList(KEY_STATES, states);
    }

    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle inState) {
        stack.clear();
        ArrayList<Bundle> states = inState.getParcelableArrayList(KEY_STATES);
        if (states != null) {
            for (Bundle saved : states) {
                try {
                    startState((Class<? extends ActivityState>) Class.forName(saved.getString(KEY_CLASS)),
                            saved.getBundle(KEY_DATA));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
