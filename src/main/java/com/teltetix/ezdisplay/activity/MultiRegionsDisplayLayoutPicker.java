/*
 * First step of layout selection, offering single, twin and quad choices. Single reports 1 region
 * at position 1 to its listener at once. Twin and quad push a position picker for 2 or 4 regions
 * onto the back stack and act as that picker's listener. The position it picks is forwarded
 * together with the picker's region count. The listener is set by the host and is not saved, so it
 * must be reattached if the fragment is re-created.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.ezqpresenter2.R;

public class MultiRegionsDisplayLayoutPicker extends Fragment implements MultiRegionsDisplayPositionPicker.OnPositionSelectListener {
    /**
     * While null, selections are dropped without notice.
     */
    private OnLayoutPositionSelectListener onLayoutPositionSelectListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.multi_regions_layout_picker, container, false);
        contentView.findViewById(R.id.single).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLayoutPositionSelectListener != null) {
                    onLayoutPositionSelectListener.onLayoutPositionSelect(MultiRegionsDisplayLayoutPicker.this, 1, 1);
                }
            }
        });
        contentView.findViewById(R.id.twin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Twin means 2 regions; the position still has to be chosen on the next screen.
                invokePositionPicker(2);
            }
        });
        contentView.findViewById(R.id.quad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokePositionPicker(4);
            }
        });
        return contentView;
    }

    /**
     * The region count travels in the arguments, which survive recreation, unlike the listener set
     * right after. For example, quad gives a position picker whose "layout" argument is 4.
     */
    private void invokePositionPicker(int numberOfRegions) {
        Bundle arguments = new Bundle();
        arguments.putInt(MultiRegionsDisplayPositionPicker.BUNDLE_KEY_LAYOUT, numberOfRegions);
        MultiRegionsDisplayPositionPicker multiRegionsDisplayPositionPicker = new MultiRegionsDisplayPositionPicker();
        multiRegionsDisplayPositionPicker.setArguments(arguments);
        multiRegionsDisplayPositionPicker.setOnPositionSelectListener(this);

        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.root, multiRegionsDisplayPositionPicker);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Unnamed entry: Back returns to this picker, and the host's name check never matches it.
        t.addToBackStack(null);
        t.commit();
    }

    @Override
    public void onPositionSelect(MultiRegionsDisplayPositionPicker picker, int position) {
        if (onLayoutPositionSelectListener != null) {
            onLayoutPositionSelectListener.onLayoutPositionSelect(MultiRegionsDisplayLayoutPicker.this, picker.getNumberOfRegions(), position);
        }
    }

    public OnLayoutPositionSelectListener getOnLayoutPositionSelectListener() {
        return onLayoutPositionSelectListener;
    }

    public void setOnLayoutPositionSelectListener(OnLayoutPositionSelectListener onLayoutPositionSelectListener) {
        this.onLayoutPositionSelectListener = onLayoutPositionSelectListener;
    }

    public interface OnLayoutPositionSelectListener {
        public void onLayoutPositionSelect(MultiRegionsDisplayLayoutPicker picker, int numberOfRegions, int position);
    }
}
