/*
 * Its controller is returned as Object; destroy only removes its children.
 */
package com.olivephone.sdk.word.demo.api;

import android.content.Context;
import android.util.AttributeSet;

import com.olivephone.StandInOffice;

/** STAND-IN (see com.olivephone.StandInOffice): shows a Word document's paragraphs. */
public class DocumentView extends StandInOffice.PageView {
    private final WordViewController controller = new WordViewController(this);

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Object getController() {
        return controller;
    }

    public void destroy() {
        removeAllViews();
    }
}
