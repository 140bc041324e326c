/*
 * Numbers slides from 1 and builds a new view on each navigation.
 */
package com.olivephone.office.powerpoint.view;

import android.content.Context;

import com.olivephone.StandInOffice;

import java.util.List;

/** STAND-IN (see com.olivephone.StandInOffice): slides are numbered from 1. */
public class SlideShowNavigator {
    private final List<StandInOffice.Part> slides;

    public SlideShowNavigator(List<StandInOffice.Part> slides) {
        this.slides = slides;
    }

    public int getFirstSlideNumber() {
        return 1;
    }

    public int getSlideCount() {
        return slides.size();
    }

    public SlideView navigateToSlide(Context graphicsContext, int slideNumber) {
        return new SlideView(graphicsContext, slides.get(slideNumber - getFirstSlideNumber()));
    }
}
