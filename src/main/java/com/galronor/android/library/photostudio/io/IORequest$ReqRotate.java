package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Request to rotate one file by direction.
 */
class IORequest$ReqRotate extends IORequest$Req {

    int direction;
    FileData file;

    IORequest$ReqRotate(int type, Disk disk, int direction, FileData file, Handler handler) {
        super(type, disk, handler);
        this.direction = direction;
        this.file = file;
    }
}
