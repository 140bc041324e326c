/*
 * Controls playback on the projector. A DataSource supplies the URL, user agent and length that
 * start a session, and the other calls steer whichever session was started last, since they carry
 * no session id.
 */
package com.teltetix.pigeon;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Media played by the projector itself, from a URL that it fetches. Times are in seconds. The
 * calls that return an int return 0 on success.
 */
public interface MediaStreaming {

    enum PlayerState {
        STOPPED, PLAYING, PAUSED
    }

    /** One media item, and the listener that hears how its playback goes. */
    abstract class DataSource {
        /**
         * Volatile because it may be set on any thread and is read on the main thread when
         * playback events arrive.
         */
        private volatile MediaStreamingStateListener listener;

        public void setMediaStreamingStateListener(MediaStreamingStateListener listener) {
            this.listener = listener;
        }

        MediaStreamingStateListener getMediaStreamingStateListener() {
            return listener;
        }

        /** The URL that the projector fetches; local is this phone's address on its network. */
        abstract String open(InetAddress local) throws IOException;

        /**
         * An empty user agent is sent when a source does not set one.
         */
        String getUserAgent() {
            return "";
        }

        /**
         * -1 is sent when a source gives no length.
         */
        long getContentLength() {
            return -1;
        }

        /**
         * Called when its session stops or fails, or when the client is released; it must undo
         * whatever open set up.
         */
        void close() {
        }
    }

    PlayerState getPlayerState();

    int startMediaStreaming(DataSource dataSource);

    int stopMediaStreaming();

    int pauseMediaStreaming();

    int resumeMediaStreaming();

    int seekTo(int seconds);

    int increaseVolume();

    int decreaseVolume();
}
