package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView created with the application context, so it does not keep the given context alive.
 */
public class NonLeakingWebView extends WebView {
    /**
     * Every constructor swaps in the application context, so the view never holds the Activity
     * context passed in.
     */
    public NonLeakingWebView(Context context) {
        super(context.getApplicationContext());
    }

    public NonLeakingWebView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
    }

    public NonLeakingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
    }

    /**
     * This only delegates to WebView.finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
