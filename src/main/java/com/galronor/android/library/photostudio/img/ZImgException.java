/*
 * Image-library exception whose message is the resource string for its resId; the native error
 * text and error code passed to its constructors are not stored.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

public class ZImgException extends ZException {
    private static final long serialVersionUID = 1L;
    
    public ZImgException(int resId, String nativeErrorText) {
        super(resId);
    }
    
    public ZImgException(int resId, int winError, String nativeErrorText) {
        super(resId);
    }
    
    @Override
    public String getMessage() {
		return Globals.res.getString(resId);
	}    
    
    /**
     * True only when resId equals R.string.ze_oom.
     */
    public boolean isOutOfMemory() {
    	return resId == R.string.ze_oom;
    }
}
