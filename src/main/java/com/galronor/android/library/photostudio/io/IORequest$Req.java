package com.galronor.android.library.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;

class IORequest$Req {

    int type;
    Disk disk;
    WeakReference<Handler> handlerRef;

    IORequest$Req(int type, Disk disk, Handler handler) {
        this.type = type;
        this.disk = disk;
        // handlerRef stays null when no handler is given.
        this.handlerRef = handler == null ? null : new WeakReference<Handler>(handler);
    }
}
