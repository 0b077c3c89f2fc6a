package com.galronor.android.library.photostudio.io;

import android.os.Handler;

/**
 * Request to resolve a favorite and list its folder.
 */
class IORequest$ReqGotoFav extends IORequest$Req {

    Disk.Favorite favorite;

    public IORequest$ReqGotoFav(int type, Disk disk, Disk.Favorite favorite, Handler handler) {
        super(type, disk, handler);
        this.favorite = favorite;
    }
}
