package com.galronor.android.photostudio.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's sync manager, which Robolectric's ContentResolver lacks: sync status listeners are
 * kept and told of each change of the sync settings, and a requested sync of an authority whose
 * automatic sync is on (or a manual one) runs through the sync adapter service that the manifest
 * declares, as the system's sync manager would, and so does turning automatic sync on. requestSync
 * returns when the sync has finished.
 */
@Implements(ContentResolver.class)
public class HostSyncManager extends ShadowContentResolver {
    private static final List<SyncStatusObserver> sObservers = new ArrayList<>();
    /** How many syncs the host has run. */
    public static int syncsRun;

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        synchronized (sObservers) {
            sObservers.add(callback);
        }
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        synchronized (sObservers) {
            sObservers.remove(handle);
        }
    }

    /** How many sync status listeners are registered. */
    public static int statusListeners() {
        synchronized (sObservers) {
            return sObservers.size();
        }
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        boolean was = ShadowContentResolver.getSyncAutomatically(account, authority);
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        if (sync && !was) // turning it on asks for a sync, as the system's sync manager does
            requestSync(account, authority, new Bundle());
        List<SyncStatusObserver> copy;
        synchronized (sObservers) {
            copy = new ArrayList<>(sObservers);
        }
        for (SyncStatusObserver o : copy)
            o.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) && !ShadowContentResolver.getSyncAutomatically(account, authority))
            return;
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent("android.content.SyncAdapter"), 0);
        if (services.isEmpty())
            return;
        try {
            Class<? extends android.app.Service> cls = Class.forName(services.get(0).serviceInfo.name).asSubclass(android.app.Service.class);
            IBinder binder = Robolectric.setupService(cls).onBind(new Intent("android.content.SyncAdapter"));
            final CountDownLatch done = new CountDownLatch(1);
            ISyncContext context = new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    done.countDown();
                }
            };
            ShadowBinder.setCallingUid(Process.SYSTEM_UID); // an adapter takes syncs from the system only
            try {
                ISyncAdapter.Stub.asInterface(binder).startSync(context, authority, account, extras);
            } finally {
                ShadowBinder.reset();
            }
            done.await(60, TimeUnit.SECONDS);
            syncsRun++;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
