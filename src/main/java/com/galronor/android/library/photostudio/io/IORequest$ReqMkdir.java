package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Request to create the folder name inside destDir on disk.
 */
class IORequest$ReqMkdir extends IORequest$Req {

    String name;
    FileData destDir;

    IORequest$ReqMkdir(int type, String name, Disk disk, FileData destDir, Handler handler) {
        super(type, disk, handler);
        this.name = name;
        this.destDir = destDir;
    }
}
