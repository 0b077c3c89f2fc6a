/*
 * Bound service that hands the account framework the binder of a ZaAuthenticator. The
 * authenticator is built once in onCreate, and every bind returns its binder.
 */
package com.galronor.android.photostudio.znrm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galronor.android.library.account.auth.ZaAuthenticator;

//======================================================================================================================
// znrmAuthenticator service
public class ZnrmAuthService extends Service {

//----------------------------------------------------------------------------------------------------------------------
    private ZaAuthenticator mAuthenticator;
    
//----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // The authenticator is created here, so onBind can rely on it being present for every
        // bind.
        mAuthenticator = new ZaAuthenticator(this);
    }
    
//----------------------------------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
    
}

//======================================================================================================================
