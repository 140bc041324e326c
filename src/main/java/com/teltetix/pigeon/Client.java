/*
 * Declares what the app can do with a projector connection: ask for a screen region, push frames
 * as JPEG in three ways, repeat the last frame, and hear notifications and failures through
 * listeners. Pigeon hands out the instances, so many callers may hold the same one and share its
 * listeners. Each send stores its frame, and that stored frame is what resendLastImage repeats.
 */
package com.teltetix.pigeon;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

import java.io.IOException;
import java.io.InputStream;

/**
 * A connection to one projector, shared by every part of the app that shows something on it (see
 * Pigeon). Calls may come from the main thread: all socket work runs on the client's own threads,
 * and every listener is called on the main looper.
 */
public interface Client {

    /**
     * PigeonClient maps the projector's answer code to a value by ordinal, so the order here must
     * match the codes the projector sends. ERROR is also returned locally when no answer arrives.
     */
    enum RequestResult {
        ALLOW, DENY, BUSY, ERROR
    }

    /** Server to phone messages: resume, pause, layout change and end of the session. */
    interface OnNotificationListener {
        void onRemoteRequestToStart(Client client, int numberOfWindows, int position);

        void onRemoteRequestToStop(Client client);

        void onRemoteRequestToChangePostion(Client client, int numberOfWindows, int position);

        void onRemoteRequestToDisconnect(Client client);
    }

    /** Loss of the connection, or a failed asynchronous send. */
    interface OnExceptionListener {
        void onException(Client client, Exception e);
    }

    /**
     * Buffer handshake for sendImageToServerAsync: Begin claims the bitmap (false when its owner has
     * reused it, and the frame is skipped); End gives it back.
     */
    interface BitmapManager {
        boolean onProcessBitmapBegin(Client client, Bitmap bitmap);

        void onProcessBitmapEnd(Client client, Bitmap bitmap);
    }

    /**
     * Asks the projector to show this phone in region position of a numberOfRegions split; (0, 0)
     * keeps the projector's current layout. Waits for the answer, at most a few seconds.
     */
    RequestResult requestStreaming(int numberOfRegions, int position);

    /** Sends an encoded JPEG read whole from the stream, which is closed. */
    void sendJpegStreamToServer(InputStream jpeg) throws IOException;

    /** Compresses the frame to JPEG and sends it; returns when it is sent. */
    void sendImageToServer(YuvImage image, int quality) throws IOException;

    /** Queues the frame, replacing any frame not yet sent; failures go to the exception listeners. */
    void sendImageToServerAsync(Bitmap bitmap, Bitmap.CompressFormat format, int quality);

    /** Sends the last image again, after the projector changed the layout or resumed. */
    void resendLastImage() throws IOException;

    /**
     * Only sendImageToServerAsync consults the manager. With null, frames are compressed without
     * being claimed.
     */
    void setBitmapManager(BitmapManager manager);

    /**
     * Null for an inert client created without an address.
     */
    String getServerAddress();

    int getPortNumber();

    /**
     * A null listener, or one already added, is ignored. Added listeners hear each event after the
     * primary one.
     */
    void addOnNotificationListener(OnNotificationListener listener);

    void removeOnNotificationListener(OnNotificationListener listener);

    void addOnExceptionListener(OnExceptionListener listener);

    void removeOnExceptionListener(OnExceptionListener listener);

    /** The one primary listener, kept apart from the added ones; null clears it. */
    void setOnExceptionListener(OnExceptionListener listener);

    /**
     * The primary notification listener, called before the added ones; null clears it.
     */
    void setOnNotificationListener(OnNotificationListener listener);
}
