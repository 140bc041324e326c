package com.dropbox.client2.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN (see com.dropbox.client2.DropboxAPI) for the Dropbox sign-in, a service that is not
 * rebuilt here: starting the sign-in succeeds at once, without a server; finishing it links this
 * app, and the link is kept in the app's preferences until unlink.
 */
public class AndroidAuthSession {
    private static final String LINKED = "linked";
    private final SharedPreferences preferences;
    private boolean authenticated;

    public AndroidAuthSession(Context context) {
        preferences = context.getSharedPreferences("com.dropbox.client2.session", Context.MODE_PRIVATE);
    }

    public void startAuthentication(Context context) {
        // Marks the session as authenticated at once and shows no sign-in screen, unlike the
        // Dropbox SDK, which opens an activity where the user signs in.
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public void finishAuthentication() {
        authenticated = false;
        preferences.edit().putBoolean(LINKED, true).commit();
    }

    public boolean isLinked() {
        return preferences.getBoolean(LINKED, false);
    }

    public void unlink() {
        preferences.edit().putBoolean(LINKED, false).commit();
    }
}
