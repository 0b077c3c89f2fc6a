/*
 * Hosts the sync adapter for the provider authority and offers static helpers that request,
 * schedule and toggle syncing for the last used account. One ZnrmAdapter per process is created
 * under a lock in onCreate and its binder handed to the framework in onBind; onStartCommand
 * handles the stop intent from the sync notification. The helpers return without effect, or false,
 * when there is no last account.
 */
package com.galronor.android.photostudio.znrm;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.galronor.android.library.account.auth.ZonerAccount;

public class ZnrmSyncService extends Service {

    private static final Object mSyncAdapterLock = new Object();

    /**
     * Static, so repeated service creations in one process share the same adapter.
     */
    private static ZnrmAdapter mSyncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (mSyncAdapterLock) {
            if (mSyncAdapter == null) {
                // No auto-initialize and no parallel syncs, so this adapter runs one sync at a
                // time.
                mSyncAdapter = new ZnrmAdapter(getApplicationContext(), false, false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);

        // Process intent
        if (intent != null && intent.hasExtra("syncStop")) {
            // A null account cancels this authority's syncs for every account, which reaches
            // ZnrmAdapter through onSyncCanceled and sets its cancelled flag.
            ContentResolver.cancelSync(null, "com.galronor.android.photostudio.znrm.provider");
        }

        return ret;
    }

    public static void autoSyncNow(Context ctx, boolean expedited) {
        Account curAccount = ZonerAccount.getInstance(ctx).getLastAccount();
        if (curAccount == null) {
            return;
        }

        Bundle bundle = new Bundle();
        // MANUAL false keeps the framework's usual checks such as the auto-sync setting; EXPEDITED
        // asks for the sync to run ahead of others.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, expedited);
        ContentResolver.requestSync(curAccount, "com.galronor.android.photostudio.znrm.provider", bundle);
    }

    public static void setPeriodicSync(Context ctx, int interval) {
        Account curAccount = ZonerAccount.getInstance(ctx).getLastAccount();
        if (curAccount == null) {
            return;
        }

        // interval is in seconds, as addPeriodicSync expects.
        ContentResolver.addPeriodicSync(curAccount, "com.galronor.android.photostudio.znrm.provider", new Bundle(), interval);

    }

    public static boolean getAutoSync(Context ctx) {
        Account curAccount = ZonerAccount.getInstance(ctx).getLastAccount();
        if (curAccount == null) {
            return false;
        }

        return ContentResolver.getSyncAutomatically(curAccount, "com.galronor.android.photostudio.znrm.provider");
    }

    public static void setAutoSync(Context ctx, boolean value) {
        Account curAccount = ZonerAccount.getInstance(ctx).getLastAccount();
        if (curAccount == null) {
            return;
        }

        ContentResolver.setSyncAutomatically(curAccount, "com.galronor.android.photostudio.znrm.provider", value);
    }

}
