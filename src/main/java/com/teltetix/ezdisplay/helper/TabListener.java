package com.teltetix.ezdisplay.helper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * One fragment per action bar tab. It is created on first selection, then detached and re-attached
 * so its state survives tab switches.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener
{
    private final Activity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private final Bundle arguments;
    private T mFragment;

    public TabListener(Activity activity, String tag, Class<T> clz, Bundle arguments)
    {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        this.arguments = arguments;

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Check if the fragment is already initialized
        if (mFragment == null)
        {
            // If not, fragment could be restored by FragmentManager
            mFragment = (T) mActivity.getFragmentManager().findFragmentByTag(mTag);
        }

        if (mFragment == null)
        {
            // If it could not be restored, instantiate fragment and add it
            mFragment = (T) Fragment.instantiate(mActivity, mClass.getName(), arguments);
            // This hook runs before the fragment is added, so subclasses can configure it first.
            fragmentDidCreate(mFragment);

            ft.add(android.R.id.content, mFragment, mTag);
        }
        else
        {
            // If it exists, simply attach it in order to show it
            ft.attach(mFragment);
        }
    }

    protected void fragmentDidCreate(T fragment)
    {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        if (mFragment != null)
        {
            FragmentManager fm = mActivity.getFragmentManager();
            // Clears entries pushed on top of this tab at once, before the tab's detach, so they
            // don't stay on screen over the next tab.
            while(fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStackImmediate();
            }

            // Detach fragment, because another one is being attached
            ft.detach(mFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    public T getFragment()
    {
        return mFragment;
    }

}
