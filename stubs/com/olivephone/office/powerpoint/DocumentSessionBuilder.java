/*
 * Hands only the file and status listener to DocumentSession; the context and the three providers
 * are ignored.
 */
package com.olivephone.office.powerpoint;

import android.content.Context;

import com.olivephone.office.powerpoint.android.AndroidFileStorageProvider;

import java.io.File;

/** STAND-IN (see com.olivephone.StandInOffice): builds a session over a presentation file. */
public class DocumentSessionBuilder {
    private final File file;
    private DocumentSessionStatusListener listener;

    public DocumentSessionBuilder(File file, Context context) {
        this.file = file;
    }

    public DocumentSessionBuilder setMessageProvider(IMessageProvider provider) {
        return this;
    }

    public DocumentSessionBuilder setFileStorageProvider(AndroidFileStorageProvider provider) {
        return this;
    }

    public DocumentSessionBuilder setSystemColorProvider(ISystemColorProvider provider) {
        return this;
    }

    public DocumentSessionBuilder setSessionStatusListener(DocumentSessionStatusListener listener) {
        this.listener = listener;
        return this;
    }

    public DocumentSession build() {
        return new DocumentSession(file, listener);
    }
}
