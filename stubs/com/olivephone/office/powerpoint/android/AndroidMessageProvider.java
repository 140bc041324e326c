/*
 * The context is ignored.
 */
package com.olivephone.office.powerpoint.android;

import android.content.Context;

import com.olivephone.office.powerpoint.IMessageProvider;

/** STAND-IN (see com.olivephone.StandInOffice). */
public class AndroidMessageProvider implements IMessageProvider {
    public AndroidMessageProvider(Context context) {
    }
}
