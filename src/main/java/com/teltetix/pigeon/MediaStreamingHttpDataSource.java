/*
 * Wraps a web URL with the User-Agent and length to send along with it. open ignores the local
 * address because the projector fetches the URL directly, and close keeps the empty default
 * because nothing is opened.
 */
package com.teltetix.pigeon;

import java.net.InetAddress;

/** Media on the web: the projector fetches the URL itself, with the given User-Agent. */
public class MediaStreamingHttpDataSource extends MediaStreaming.DataSource {
    private final String url;
    private final String userAgent;
    private final long contentLength;

    public MediaStreamingHttpDataSource(String url, String userAgent, long contentLength) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentLength = contentLength;
    }

    @Override
    String open(InetAddress local) {
        return url;
    }

    @Override
    String getUserAgent() {
        return userAgent;
    }

    @Override
    long getContentLength() {
        return contentLength;
    }
}
