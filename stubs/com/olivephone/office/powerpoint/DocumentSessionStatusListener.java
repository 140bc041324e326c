package com.olivephone.office.powerpoint;

/** STAND-IN (see com.olivephone.StandInOffice): how a presentation session goes. */
public interface DocumentSessionStatusListener {
    void onSessionStarted();

    void onDocumentReady();

    void onDocumentException(Exception e);

    void onSessionEnded();
}
