/*
 * Constants for the projector protocol: each value is the type byte that starts a message, and the
 * doc comments list the fields that follow it in order. Upper- and lower-case letters are distinct
 * codes, so 's' (MEDIA_STOP) and 'S' (START), or 'a' (MEDIA_ANSWER) and 'A' (ANSWER), must not be
 * swapped when adding or reading a type.
 */
package com.teltetix.pigeon;

/**
 * The projector's TCP protocol. Every message is one type byte and its fields, written with
 * DataOutputStream. The phone connects to the projector's display port (images, requests, media)
 * and remote control port (keys); the projector answers and notifies on the display connection.
 */
public final class Protocol {
    // phone to projector, display port
    /** int length, then the JPEG bytes. */
    public static final int IMAGE = 'J';
    /** int numberOfRegions, int position; answered by ANSWER. */
    public static final int REQUEST = 'R';
    /** int mediaId, UTF url, UTF userAgent, long contentLength (-1 unknown). */
    public static final int MEDIA_START = 'M';
    /** No fields; answered by MEDIA_ANSWER. */
    public static final int MEDIA_PAUSE = 'p';
    public static final int MEDIA_RESUME = 'r';
    public static final int MEDIA_STOP = 's';
    /** int seconds. */
    public static final int MEDIA_SEEK = 'k';
    /** int step, +1 or -1. */
    public static final int MEDIA_VOLUME = 'v';

    // phone to projector, remote control port
    /** int keyCode. */
    public static final int KEY = 'K';

    // projector to phone
    /** int RequestResult ordinal, int numberOfRegions, int position (the layout now shown). */
    public static final int ANSWER = 'A';
    /** int numberOfRegions, int position. */
    public static final int START = 'S';
    public static final int STOP = 'P';
    /** int numberOfRegions, int position. */
    public static final int CHANGE_POSITION = 'C';
    public static final int DISCONNECT = 'D';
    /** int mediaId, int event, int value (seconds for DURATION and TIME, a code for FAILED). */
    public static final int MEDIA_EVENT = 'E';
    /** int result, 0 on success. */
    public static final int MEDIA_ANSWER = 'a';

    /**
     * Values for the event int inside MEDIA_EVENT; they are plain ints, not type bytes, so they
     * may overlap the letter codes above.
     */
    public static final int EVENT_STARTED = 0;
    public static final int EVENT_DURATION = 1;
    public static final int EVENT_TIME = 2;
    public static final int EVENT_STOPPED = 3;
    public static final int EVENT_FAILED = 4;

    /**
     * Private so that the class only holds constants and is never instantiated.
     */
    private Protocol() {
    }
}
