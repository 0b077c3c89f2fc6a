package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Request to list the children of one tree node, dir.
 */
class IORequest$ReqExpand extends IORequest$Req {

    DirTree.DirData dir;

    IORequest$ReqExpand(int type, Disk disk, DirTree.DirData dir, Handler handler) {
        super(type, disk, handler);
        this.dir = dir;
    }

}
