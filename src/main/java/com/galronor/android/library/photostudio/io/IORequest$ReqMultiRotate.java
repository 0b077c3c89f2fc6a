package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Rotates every file in files by direction, stopping at the first failure.
 */
class IORequest$ReqMultiRotate extends IORequest$ReqMultiOp {

    int direction;
    IORequest$ReqMultiRotate(int type, Disk disk, int direction, Disk.FileList files, Handler handler) {
        super(type, disk, files, handler);
        this.direction = direction;
    }
}
