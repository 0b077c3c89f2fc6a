package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Request to rename file to name on disk.
 */
class IORequest$ReqRename extends IORequest$Req {

    String name;
    FileData file;

    IORequest$ReqRename(int type, Disk disk, String name, FileData file, Handler handler) {
        super(type, disk, handler);
        this.name = name;
        this.file = file;
    }
}
