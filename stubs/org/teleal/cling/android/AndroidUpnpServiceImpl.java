// Stands in for Cling's Android UPnP service: an Android Service that holds one registry of
// devices and one control point, and hands both to whoever binds it.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {
    protected AndroidUpnpServiceConfiguration configuration;
    protected Registry registry;
    protected ControlPoint controlPoint;
    private final Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        configuration = createConfiguration((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Cling's service starts a UPnP stack with its network router here, while this stub only
        // makes an empty registry and a control point that never uses the network.
        registry = new Registry();
        controlPoint = new ControlPoint();
    }

    protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
        return new AndroidUpnpServiceConfiguration(wifiManager);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
