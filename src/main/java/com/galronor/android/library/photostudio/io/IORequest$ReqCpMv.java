package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Copy or move request: files from srcDisk go into destDir on disk.
 */
class IORequest$ReqCpMv extends IORequest$ReqMultiOp {

    Disk srcDisk;
    FileData destDir;

    IORequest$ReqCpMv(int type, Disk srcDisk, Disk.FileList files, Disk disk, FileData destDir, Handler handler) {
        super(type, disk, files, handler);
        this.srcDisk = srcDisk;
        this.destDir = destDir;
    }
}
