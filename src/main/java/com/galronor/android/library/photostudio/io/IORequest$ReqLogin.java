package com.galronor.android.library.photostudio.io;

import android.app.Fragment;
import android.os.Handler;

/**
 * Login request; fragment and allowLoginUI are passed unchanged to the disk's doLogin.
 */
class IORequest$ReqLogin extends IORequest$Req {

    Fragment fragment;
    boolean allowLoginUI;

    IORequest$ReqLogin(int type, Disk disk, Handler handler, Fragment fragment, boolean allowLoginUI) {
        super(type, disk, handler);
        this.fragment = fragment;
        this.allowLoginUI = allowLoginUI;
    }
}
