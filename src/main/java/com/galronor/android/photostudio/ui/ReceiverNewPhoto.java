/*
 * Reacts to every intent it receives, whatever its action or extras, by calling
 * ZnrmSyncService.autoSyncNow with false.
 */
package com.galronor.android.photostudio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.android.photostudio.znrm.ZnrmSyncService;

public class ReceiverNewPhoto extends BroadcastReceiver
{
    public ReceiverNewPhoto()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ZnrmSyncService.autoSyncNow(context, false);
    }
}
