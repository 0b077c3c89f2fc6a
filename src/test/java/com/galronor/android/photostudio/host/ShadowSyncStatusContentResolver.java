package com.galronor.android.photostudio.host;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's side of sync status listeners, which Robolectric's ContentResolver lacks: listeners
 * are kept and told of each change of the sync settings the program makes.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {
    private static final List<SyncStatusObserver> sObservers = new ArrayList<>();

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

    @Implementation
    protected static void setSyncAutomatically(android.accounts.Account account, String authority, boolean sync) {
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        List<SyncStatusObserver> copy;
        synchronized (sObservers) {
            copy = new ArrayList<>(sObservers);
        }
        for (SyncStatusObserver o : copy)
            o.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }
}
