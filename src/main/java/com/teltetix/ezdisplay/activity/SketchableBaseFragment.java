/*
 * Lets one registered listener hear when this sketchable fragment stops; setting a new listener
 * replaces the previous one.
 */
package com.teltetix.ezdisplay.activity;

import com.teltetix.ezdisplay.helper.FragmentStateListenerHost;

public abstract class SketchableBaseFragment extends SketchFragment implements FragmentStateListenerHost {

    private FragmentStateListenerHost.FragmentStateListener fragmentStateListener;

    @Override
    public void setFragmentStateListener(FragmentStateListenerHost.FragmentStateListener fragmentStateListener) {
        this.fragmentStateListener = fragmentStateListener;
    }

    /**
     * The listener is told after the superclass has finished stopping, and nothing extra happens
     * when no listener is set.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (fragmentStateListener != null) {
            fragmentStateListener.onStop(this);
        }
    }

}
