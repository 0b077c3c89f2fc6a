package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Delete request for a single file on disk.
 */
class IORequest$ReqDelete extends IORequest$Req {

    FileData file;

    IORequest$ReqDelete(int type, Disk disk, FileData file, Handler handler) {
        super(type, disk, handler);
        this.file = file;
    }
}
