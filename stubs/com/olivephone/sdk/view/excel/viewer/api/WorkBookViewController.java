/*
 * Copies the password when opening starts, so a later setPassword has no effect on that load.
 * Sheet names and changeSheet read the list the load stores, which is null until a load succeeds.
 */
package com.olivephone.sdk.view.excel.viewer.api;

import com.olivephone.StandInOffice;
import com.olivephone.sdk.view.excel.view.TableView;
import com.olivephone.sdk.view.excel.viewer.api.event.IProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (see com.olivephone.StandInOffice): opens a workbook off the main thread and reports on
 * that thread. An encrypted workbook asks for a password, and since it cannot be decrypted here,
 * any password given is wrong.
 */
public class WorkBookViewController {
    private final TableView view;
    private volatile List<StandInOffice.Part> sheets;
    private String password;

    public WorkBookViewController(TableView view) {
        this.view = view;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void openExcelFile(final File file, final IProgressListener listener) {
        final String givenPassword = password;
        StandInOffice.inBackground(new Runnable() {
            @Override
            public void run() {
                listener.setProgress(10);
                try {
                    if (StandInOffice.isEncrypted(file)) {
                        if (givenPassword == null) {
                            listener.encrypted();
                        } else {
                            listener.wrongPassword();
                        }
                        return;
                    }
                    sheets = StandInOffice.sheets(file);
                    listener.setProgress(100);
                    listener.loaded();
                } catch (IOException e) {
                    listener.failed(e);
                }
            }
        });
    }

    public List<String> getSheetsName() {
        List<String> names = new ArrayList<String>();
        for (StandInOffice.Part sheet : sheets) {
            names.add(sheet.title);
        }
        return names;
    }

    public void changeSheet(int index) {
        view.show(sheets.get(index));
    }
}
