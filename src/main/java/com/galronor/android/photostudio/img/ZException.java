/*
 * Exception for image-processing errors that carries a string resource id and, optionally, a
 * native status code and a debug text. getMessage() returns only the localized resource string,
 * looked up through ZPS.ctx, so the status and the text are left out of it.
 */
package com.galronor.android.photostudio.img;

import com.galronor.android.photostudio.io.Disk;
import com.galronor.android.photostudio.ui.ZPS;

public class ZException extends Disk.DiskException {
    
    private static final long serialVersionUID = 1L;

    private static final boolean mDebug = false;

    private String mMsg = null;
    private int mSts = 0;
    private boolean mHasSts = false;
    
    public ZException (int resId) {
        super (resId);
    }
    
    public ZException (int resId, int sts) {
        super (resId);
        
        mSts = sts;
        mHasSts = true;
    }
    
    public ZException (int resId, int sts, String msg) {
        super (resId);
        
        mSts = sts;
        mHasSts = true;
        mMsg = msg;
    }
    
    public ZException (int resId, String msg) {
	super (resId);
	
	mMsg = msg;
    }
    
    @Override
    public String getMessage () {
        // resId is the inherited field set by every constructor through super(resId).
        String msg = ZPS.ctx.getString (resId);
        return msg;
    }
    
    private String getMsg () {
        return (mMsg == null ? "" : mMsg);
    }
    
    private String getSts () {
	// Formats the status as its high and low parts joined by a slash.
	return ZSts.high(mSts) + "/" + ZSts.low(mSts);
    }
}
