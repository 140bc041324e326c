package com.android.browser;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * STAND-IN for the browser's URL helper: turns what the user typed into a URL to load.
 */
public class UrlUtils {
    private static final Pattern HAS_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    private static final Pattern LOOKS_LIKE_HOST = Pattern.compile(
            "^(localhost|[\\w-]+(\\.[\\w-]+)+|\\[[0-9a-fA-F:]+\\])(:\\d+)?([/?#].*)?$");
    private static final String SEARCH_URL = "https://www.google.com/search?q=";

    /**
     * A URL with a scheme stays as typed; a host name or address with an optional port and path
     * gets "http://"; other text becomes a web search. Empty input gives null.
     */
    public static String smartUrlFilter(String typed) {
        String text = typed == null ? "" : typed.trim();
        if (text.length() == 0) {
            return null;
        }
        if (text.indexOf(' ') < 0) {
            if (LOOKS_LIKE_HOST.matcher(text).matches()) {
                return "http://" + text;
            }
            if (HAS_SCHEME.matcher(text).matches()) {
                return text;
            }
        }
        return SEARCH_URL + Uri.encode(text);
    }
}
