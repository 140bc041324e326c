/*
 * Hands out one WebIconDatabase whose methods all do nothing, so callers can open the database and
 * request or release icons without a WebView provider; icon listeners are never called.
 */
package com.teltetix.testing;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric, the Android host here, has no WebView provider behind WebIconDatabase; this shadow
 * gives the icon database that a device gives, which keeps no icons.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    private static final WebIconDatabase EMPTY = new WebIconDatabase() {
        public void open(String path) {
        }

        public void close() {
        }

        public void removeAllIcons() {
        }

        public void requestIconForPageUrl(String url, IconListener listener) {
        }

        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
        }

        public void retainIconForPageUrl(String url) {
        }

        public void releaseIconForPageUrl(String url) {
        }
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        // The same instance is returned on every call for the whole run.
        return EMPTY;
    }
}
