/*
 * Shows the areas of a 2- or 4-region layout, chosen from its "layout" argument, and reports the
 * area the user touches to its listener. Each area view with id one to four gets a touch listener
 * that carries its number. A touch clears the pressed state on all areas, marks the touched one
 * pressed and reports its number at once. The finish button pops the whole back stack.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.ezqpresenter2.R;

public class MultiRegionsDisplayPositionPicker extends Fragment {
    /**
     * Stored by the creator; getNumberOfRegions returns 0 if it is absent.
     */
    public static final String BUNDLE_KEY_LAYOUT = "layout";

    private OnPositionSelectListener onPositionSelectListener;

    /**
     * Read from the arguments on every call, so it stays correct after recreation; the layout
     * picker uses it to pair the region count with the position.
     */
    public int getNumberOfRegions() {
        return getArguments().getInt(BUNDLE_KEY_LAYOUT);
    }

    /**
     * Pressed state is managed by hand, so the highlight stays on one area. It needs an existing
     * view, and area ids missing from the layout, such as three and four in the 2-region layout,
     * are skipped.
     */
    private void cleanSelection() {
        View contentView = getView();
        View one = contentView.findViewById(R.id.one);
        if (one != null)
            one.setPressed(false);
        View two = contentView.findViewById(R.id.two);
        if (two != null)
            two.setPressed(false);
        View three = contentView.findViewById(R.id.three);
        if (three != null)
            three.setPressed(false);
        View four = contentView.findViewById(R.id.four);
        if (four != null)
            four.setPressed(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = null;
        // A value of 1, or anything other than 2 or 4 (for example 3), leaves contentView null, so
        // the fragment gets no view.
        switch (getNumberOfRegions()) {
            case 1:
                break;
            case 2:
                contentView = inflater.inflate(R.layout.multi_regions_position_picker_2, container, false);
                break;
            case 4:
                contentView = inflater.inflate(R.layout.multi_regions_position_picker_4, container, false);
                break;
        }
        if (contentView != null) {
            // Each id is optional, so one listener serves both layouts; absent ids are skipped.
            View one = contentView.findViewById(R.id.one);
            if (one != null)
                one.setOnTouchListener(new OnPositionTouchListener(1));
            View two = contentView.findViewById(R.id.two);
            if (two != null)
                two.setOnTouchListener(new OnPositionTouchListener(2));
            View three = contentView.findViewById(R.id.three);
            if (three != null)
                three.setOnTouchListener(new OnPositionTouchListener(3));
            View four = contentView.findViewById(R.id.four);
            if (four != null)
                four.setOnTouchListener(new OnPositionTouchListener(4));
            // Both layouts must contain buttonFinish, because it is looked up without a null
            // check.
            contentView.findViewById(R.id.buttonFinish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pop the whole back stack, including its first entry
                    FragmentManager fragmentManager = getFragmentManager();
                    // Needs at least one back stack entry. Popping inclusively by the first
                    // entry's id clears every entry; in the flow shown that is the layout picker
                    // and this picker, leaving the status fragment.
                    FragmentManager.BackStackEntry rootEntry = fragmentManager.getBackStackEntryAt(0);
                    fragmentManager.popBackStack(rootEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        }
        return contentView;
    }

    public OnPositionSelectListener getOnPositionSelectListener() {
        return onPositionSelectListener;
    }

    public void setOnPositionSelectListener(OnPositionSelectListener onPositionSelectListener) {
        this.onPositionSelectListener = onPositionSelectListener;
    }

    /**
     * Drops the selection if no listener is attached.
     */
    private void onPositionSelect(int position) {
        if (onPositionSelectListener != null) {
            onPositionSelectListener.onPositionSelect(this, position);
        }
    }

    public interface OnPositionSelectListener {
        public void onPositionSelect(MultiRegionsDisplayPositionPicker picker, int position);
    }

    /**
     * Fires on every event it receives and consumes each one by returning true, so a single tap
     * can report the same position several times (down, moves, up).
     */
    private class OnPositionTouchListener implements View.OnTouchListener {
        private final int position;

        public OnPositionTouchListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            cleanSelection();
            v.setPressed(true);
            onPositionSelect(position);
            return true;
        }

    }

    private class OnPositionClickListener implements View.OnClickListener {
        private final int position;

        public OnPositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onPositionSelect(position);
        }

    }
}
