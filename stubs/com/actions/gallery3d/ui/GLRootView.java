package com.actions.gallery3d.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.concurrent.locks.ReentrantLock;

/**
 * STAND-IN for the gallery library's OpenGL view, a renderer: a plain frame that shows the top page
 * of the StateManager as ordinary views.
 */
public class GLRootView extends FrameLayout implements GLRoot {
    private final ReentrantLock renderLock = new ReentrantLock();

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void lockRenderThread() {
        renderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        renderLock.unlock();
    }

    /**
     * Empty here, where the library's OpenGL view resumes and pauses its rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }
}
