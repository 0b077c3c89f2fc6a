// Stands in for the host's package monitor callbacks (ApplicationPackageManager.registerPackageMonitorCallback,
// which a ShareActionProvider's chooser model calls), which Robolectric's package manager lacks: no package
// is installed or removed on the host, so a registered callback is kept and never called. Registered for
// every test in robolectric.properties.
package com.galronor.android.photostudio.host;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

@Implements(ApplicationPackageManager.class)
public class HostPackageManager extends ShadowApplicationPackageManager {
    private final List<IRemoteCallback> mMonitors = new ArrayList<>();

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        mMonitors.add(callback);
    }

    @Implementation
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
        mMonitors.remove(callback);
    }
}
