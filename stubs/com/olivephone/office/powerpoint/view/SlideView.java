package com.olivephone.office.powerpoint.view;

import android.content.Context;

import com.olivephone.StandInOffice;

/** STAND-IN (see com.olivephone.StandInOffice): one slide, its title and text. */
public class SlideView extends StandInOffice.PageView {
    SlideView(Context context, StandInOffice.Part slide) {
        super(context, null);
        show(slide);
    }
}
