package com.olivephone.office.powerpoint;

import com.olivephone.StandInOffice;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * STAND-IN (see com.olivephone.StandInOffice): reads a presentation's slides off the main thread
 * and tells the listener from that thread. An encrypted presentation cannot be read here.
 */
public class DocumentSession {
    private final File file;
    private final DocumentSessionStatusListener listener;
    private volatile List<StandInOffice.Part> slides;

    DocumentSession(File file, DocumentSessionStatusListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public void startSession() {
        StandInOffice.inBackground(new Runnable() {
            @Override
            public void run() {
                listener.onSessionStarted();
                try {
                    if (StandInOffice.isEncrypted(file)) {
                        throw new IOException("encrypted presentation: " + file.getName());
                    }
                    slides = StandInOffice.slides(file);
                    listener.onDocumentReady();
                } catch (IOException e) {
                    listener.onDocumentException(e);
                }
            }
        });
    }

    public void endSession() {
        listener.onSessionEnded();
    }

    /** The slides, for a SlideShowNavigator. */
    public List<StandInOffice.Part> getPPTContext() {
        return slides;
    }
}
