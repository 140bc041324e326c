package com.dropbox.client2.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN (see com.dropbox.client2.DropboxAPI) for the Dropbox sign-in, a service that is not
 * rebuilt here: signing in links this app at once, without a server, and the link is kept in the
 * app's preferences until unlink.
 */
public class AndroidAuthSession {
    private static final String LINKED = "linked";
    private final SharedPreferences preferences;

    public AndroidAuthSession(Context context) {
        preferences = context.getSharedPreferences("com.dropbox.client2.session", Context.MODE_PRIVATE);
    }

    public void startAuthentication(Context context) {
        preferences.edit().putBoolean(LINKED, true).commit();
    }

    public boolean isLinked() {
        return preferences.getBoolean(LINKED, false);
    }

    public void unlink() {
        preferences.edit().putBoolean(LINKED, false).commit();
    }
}
