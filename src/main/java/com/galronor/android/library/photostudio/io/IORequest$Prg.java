package com.galronor.android.library.photostudio.io;

/**
 * Progress snapshot: current of total items done for a request of the given type.
 */
public class IORequest$Prg {

    public int type, total, current;

    IORequest$Prg(int type, int total, int current) {
        this.type = type;
        this.total = total;
        this.current = current;
    }
}
