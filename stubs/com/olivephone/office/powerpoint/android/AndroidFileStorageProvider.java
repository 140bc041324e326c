/*
 * The context is ignored.
 */
package com.olivephone.office.powerpoint.android;

import android.content.Context;

/** STAND-IN (see com.olivephone.StandInOffice). */
public class AndroidFileStorageProvider {
    public AndroidFileStorageProvider(Context context) {
    }
}
