package com.olivephone.sdk.view.excel.viewer.api.event;

/** STAND-IN (see com.olivephone.StandInOffice): how opening a workbook goes. */
public interface IProgressListener {
    void failed(Throwable throwable);

    void loaded();

    void encrypted();

    void wrongPassword();

    void setProgress(int progress);
}
