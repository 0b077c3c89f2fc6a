package com.galronor.android.library.photostudio.io;

/**
 * Outcome of a queued request; failedFile and errString are null on success.
 */
public class IORequest$Res {

    public int type;
    public FileData failedFile;
    public String errString;

    IORequest$Res(int type, int total, int current, FileData failedFile, String errString) {
        this.type = type;
        this.failedFile = failedFile;
        this.errString = errString;
    }
}
