/*
 * Decides when photo auto-upload may run and starts ZnrmUploadService with an "upload" extra.
 * Upload starts only if the auto-upload preference is on and an active network is connected; a
 * mobile connection also needs the 3G preference. It also keeps a "prefAutoUploadLast" timestamp
 * in the shared preferences, which it can set to now or reset to zero.
 */
package com.galronor.android.photostudio.znrm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galronor.android.library.photostudio.Globals;

//======================================================================================================================
public class ZnrmPhotoUploader {

//----------------------------------------------------------------------------------------------------------------------
    private ConnectivityManager mCM = (ConnectivityManager)Globals.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

//----------------------------------------------------------------------------------------------------------------------
    public void ignoreOldPhotos() {
        // Storing the current time marks everything up to now as already handled.
        Globals.prefs.edit().putLong("prefAutoUploadLast", System.currentTimeMillis()).commit();
    }
    
//----------------------------------------------------------------------------------------------------------------------
    public void resetHistory() {
        // Zero is the earliest possible mark.
        Globals.prefs.edit().putLong("prefAutoUploadLast", 0).commit();
    }

//----------------------------------------------------------------------------------------------------------------------
    public void uploadNewPhotos() {
        if (canRun()) {
            Intent i = new Intent(Globals.ctx, ZnrmUploadService.class);
            i.putExtra("upload", true);
            Globals.ctx.startService(i);
        }
    }
    
//----------------------------------------------------------------------------------------------------------------------
    private boolean canRun() {
        boolean canRun = false;
        
        if (Globals.prefs.getBoolean("prefAutoUpload", false)) {
            NetworkInfo ni = mCM.getActiveNetworkInfo(); 
            if (ni != null) {
                boolean connected = ni.isConnected();
                // Example: connected Wi-Fi passes whatever the 3G setting is, while connected
                // mobile data passes only when prefAutoUpload3G is true. A null or disconnected
                // network never passes.
                if ((connected) && ((ni.getType() != ConnectivityManager.TYPE_MOBILE) || Globals.prefs.getBoolean("prefAutoUpload3G", false)))
                    canRun = true;
            }
        }
        
        return canRun;
    }
}

//======================================================================================================================
