/*
 * A page view that owns one workbook controller bound to it.
 */
package com.olivephone.sdk.view.excel.view;

import android.content.Context;
import android.util.AttributeSet;

import com.olivephone.StandInOffice;
import com.olivephone.sdk.view.excel.viewer.api.WorkBookViewController;

/** STAND-IN (see com.olivephone.StandInOffice): shows one sheet of a workbook. */
public class TableView extends StandInOffice.PageView {
    private final WorkBookViewController controller = new WorkBookViewController(this);

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkBookViewController getController() {
        return controller;
    }
}
