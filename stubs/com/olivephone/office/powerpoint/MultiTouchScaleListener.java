package com.olivephone.office.powerpoint;

/** STAND-IN (see com.olivephone.StandInOffice): hears a pinch on the presentation view. */
public interface MultiTouchScaleListener {
    void onMultiTouchScaling(float scaleFactor);

    boolean isValidateScaling(float scaleFactor);
}
