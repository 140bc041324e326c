/*
 * Adds a drawing overlay and its toolbox to a display fragment. Creating the view finds the
 * SketchView, registers a layout listener and requests an options menu. When the menu is wanted,
 * building it makes the menu item's SketchActionProvider both the SketchView's paint source and
 * the trigger for saveSketch. Expanding the item adds the accessory toolbox at the bottom of the
 * root view and shows the overlay; collapsing it saves the tool settings, removes the toolbox, and
 * clears and hides the overlay. On each toggle the subclass hook runs before the delegate, and the
 * layout listener keeps the toolbox clear of a split action bar.
 */
package com.teltetix.ezdisplay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.view.SketchView;
import com.teltetix.utils.Image;

import java.io.FileNotFoundException;

public abstract class SketchFragment extends WifiDisplayFragment {

    private MenuItem sketchMenuItem;
    private SketchFragmentDelegate delegate;
    protected SketchView sketchView;
    protected SketchActionProvider sketchActionProvider;
    protected View accessoryView;
    /**
     * Visible menu items, counted when the toolbox is added or removed; the layout listener
     * adjusts the margin only when more than one is visible.
     */
    private int visibleMenuCount;

    public SketchFragmentDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(SketchFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sketchView = (com.teltetix.ezdisplay.view.SketchView) view.findViewById(R.id.sketchView);
        // Repositions the accessory after each layout pass; it is removed again in onDestroyView.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (sketchMenuItem != null) {
            // Collapsing triggers the collapse listener, which saves settings and uses sketchView,
            // so it is done before sketchView is dropped below.
            sketchMenuItem.collapseActionView();
            sketchMenuItem = null;
        }
        if (sketchView != null) {
            sketchView.cleanUp();
            sketchView = null;
        }
        if (accessoryView != null) {
            ((ViewGroup) getView()).removeView(accessoryView);
            accessoryView = null;
        }
        // getView is still non-null at this point, because super.onDestroyView has not run yet.
        getView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without the sketch menu, sketchActionProvider stays null, the SketchView gets no drawing
        // delegate and the toolbox never appears.
        if (wantsSketchMenu()) {
            inflater.inflate(R.menu.sketch, menu);
            sketchMenuItem = menu.findItem(R.id.menu_sketch);
            sketchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Settings are saved on each collapse, so the next inflate restores the last
                    // tool, width and opacity.
                    sketchActionProvider.saveSettings();
                    if (accessoryView != null) {
                        ((ViewGroup) getView()).removeView(accessoryView);
                        accessoryView = null;
                        countVisibleMenuItem(menu);
                    }
                    SketchFragment.this.disableSketch();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Drops any toolbox left from an earlier expand, so only one is attached.
                    if (accessoryView != null) {
                        ((ViewGroup) getView()).removeView(accessoryView);
                    }
                    accessoryView = sketchActionProvider.onCreateAccessoryView();
                    if (accessoryView != null) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Full width and pinned to the bottom; the layout listener later reads and
                        // edits these RelativeLayout params.
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        if (getView() != null) {
                            ((ViewGroup) getView()).addView(accessoryView, lp);
                            countVisibleMenuItem(menu);
                        }
                    }
                    enableSketch();
                    return true;
                }
            });
            // The provider comes from the inflated menu item, and this one object serves as both
            // the SketchView's delegate and the save button's source.
            sketchActionProvider = (SketchActionProvider) sketchMenuItem.getActionProvider();
            sketchView.setDrawingToolDelegate(sketchActionProvider);
            sketchActionProvider.setOnSaveListener(new SketchActionProvider.OnSaveListener() {
                @Override
                public void onSave(SketchActionProvider sketchActionProvider) {
                    saveSketch();
                }
            });
        }
    }

    private void countVisibleMenuItem(Menu menu) {
        // A menu with one item or none gives a count of 0, which keeps the layout listener from
        // moving the toolbox; three items with two visible give 2, and the listener then acts.
        if (menu.size() > 1) {
            visibleMenuCount = 0;
            for (int index = 0; index < menu.size(); index++) {
                MenuItem item = menu.getItem(index);
                if (item.isVisible()) {
                    visibleMenuCount++;
                }
            }
        } else {
            visibleMenuCount = 0;
        }
    }

    protected boolean wantsSketchMenu() {
        // The menu is shown by default when there is no delegate to decide.
        return delegate != null ? delegate.wantsSketchMenu() : true;
    }

    /**
     * Hook for subclasses; it is called before the delegate is told.
     */
    protected void onSketchEnabled(SketchView sketchView) {

    }

    protected void onSketchDisabled() {

    }

    public void setSketchMenuItemEnabled(boolean enabled) {
        if (sketchMenuItem != null) {
            sketchMenuItem.setEnabled(enabled);
        }
    }

    public void saveSketch() {
        // captureView comes from the superclass. A null drawing cache means nothing is saved and
        // no message appears.
        Bitmap imageBitmap = captureView.getDrawingCache();
        if (imageBitmap != null) {
            try {
                Image.saveImageToUniqueJpegFileInPicturesFolder(getActivity(), imageBitmap);
                Toast.makeText(getActivity(), R.string.message_annotation_saved, Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (accessoryView != null) {
                // Acts only while the toolbox is shown, the fragment is attached and more than one
                // menu item is visible.
                if (getActivity() != null && visibleMenuCount > 1) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) accessoryView.getLayoutParams();
                    int bottomMargin = 0;
                    boolean splitted = com.teltetix.utils.Utils.isActionBarSplitted();
                    if (splitted) {
                        bottomMargin = com.teltetix.utils.Utils.getBottomMargin(getActivity());
                    }
                    // Layout params are set only when the margin changes, because setting them
                    // requests another layout, which would fire this listener again.
                    if (bottomMargin != lp.bottomMargin) {
                        lp.bottomMargin = bottomMargin;
                        accessoryView.setLayoutParams(lp);
                    }
                }
            }
        }
    };

    public boolean isSketchEnabled() {
        // Visibility is the only record of the sketch state, and sketchView must still be set when
        // this is called.
        return sketchView.getVisibility() == View.VISIBLE;
    }

    public void disableSketch() {
        // The drawing is cleared before the overlay is hidden, so re-enabling always starts from a
        // blank overlay.
        sketchView.clear();
        sketchView.setVisibility(View.INVISIBLE);
        onSketchDisabled();
        if (delegate != null) {
            delegate.onSketchDisabled();
        }
    }

    public void enableSketch() {
        sketchView.setVisibility(View.VISIBLE);
        onSketchEnabled(sketchView);
        if (delegate != null) {
            delegate.onSketchEnabled(sketchView);
        }
    }

    public void clearSketchView() {
        if (sketchView != null) {
            sketchView.clear();
        }
    }

    public interface SketchFragmentDelegate {

        public boolean wantsSketchMenu();

        public void onSketchEnabled(SketchView sketchView);

        public void onSketchDisabled();

    }
}
