/*
 * Keeps a touch gesture with a child once the child consumes it. dispatchTouchEvent records
 * whether each event was handled. onInterceptTouchEvent allows the pager's normal interception
 * only on ACTION_DOWN or after an unhandled event, and otherwise never steals the gesture.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltetix.utils.Log;

public class IosLikeViewPager extends ViewPager{
    private static final String TAG = "IosLikeViewPager";
    /**
     * Holds the result of the previous dispatch, because interception runs inside the current
     * dispatch before this field is assigned.
     */
    private boolean handled;

    public IosLikeViewPager(Context context) {
        super(context);
    }

    public IosLikeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        handled = super.dispatchTouchEvent(event);
        Log.d(TAG, "handled:"+(handled?"YES":"NO"));
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d(TAG, "onInterceptTouchEvent:"+ev);
        if(ev.getAction() == MotionEvent.ACTION_DOWN || !handled)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }
}
