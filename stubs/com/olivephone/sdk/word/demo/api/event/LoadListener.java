package com.olivephone.sdk.word.demo.api.event;

/** STAND-IN (see com.olivephone.StandInOffice): how loading a Word document goes. */
public interface LoadListener {
    void onProgressChanged(int progress);

    void onWrongPassword();

    void onError(String description, Throwable throwable);
}
