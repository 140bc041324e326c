package com.dropbox.client2.exception;

/** STAND-IN (see com.dropbox.client2.DropboxAPI): a failed Dropbox call. */
public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
