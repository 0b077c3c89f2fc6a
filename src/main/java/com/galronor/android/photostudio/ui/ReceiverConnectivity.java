/*
 * On each connectivity broadcast, tells the DLNA device list about the change and, unless the
 * broadcast reports no connectivity, asks the auto-uploader, if one exists, to upload new photos.
 */
package com.galronor.android.photostudio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ReceiverConnectivity extends BroadcastReceiver {	
	@Override
	public void onReceive(Context context, Intent intent) {
		ZPS.dlnaDevices.onConnectivityChange();
		// A missing extra counts as connected.
		if(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
			if(ZPS.mAutoUplader != null)
				ZPS.mAutoUplader.uploadNewPhotos();
	}
}
