package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Base for requests that apply one operation to each file in files.
 */
class IORequest$ReqMultiOp extends IORequest$Req {

    Disk.FileList files;

    IORequest$ReqMultiOp(int type, Disk disk, Disk.FileList files, Handler handler) {
        super(type, disk, handler);
        this.files = files;
    }
}
