/*
 * Loads the file last passed to checkEncrypted and ignores the password. It shows only the first
 * paragraph part and signals success as progress 100, though progress 10 arrives on the background
 * thread.
 */
package com.olivephone.sdk.word.demo.api;

import com.olivephone.StandInOffice;
import com.olivephone.sdk.word.demo.api.event.LoadListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * STAND-IN (see com.olivephone.StandInOffice): loads a Word document into its view off the main
 * thread and reports to the listener on the main thread. It cannot decrypt, so an encrypted
 * document reports a wrong password whatever password is given.
 */
public class WordViewController {
    private final DocumentView view;
    private File file;

    WordViewController(DocumentView view) {
        this.view = view;
    }

    public boolean checkEncrypted(File file) throws IOException {
        this.file = file;
        return StandInOffice.isEncrypted(file);
    }

    public void loadFile(String password, final LoadListener listener) {
        final File loading = file;
        StandInOffice.inBackground(new Runnable() {
            @Override
            public void run() {
                listener.onProgressChanged(10);
                try {
                    if (StandInOffice.isEncrypted(loading)) {
                        StandInOffice.onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onWrongPassword();
                            }
                        });
                        return;
                    }
                    final List<StandInOffice.Part> parts = StandInOffice.paragraphs(loading);
                    StandInOffice.onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            view.show(parts.get(0));
                            listener.onProgressChanged(100);
                        }
                    });
                } catch (final IOException e) {
                    StandInOffice.onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage(), e);
                        }
                    });
                }
            }
        });
    }
}
