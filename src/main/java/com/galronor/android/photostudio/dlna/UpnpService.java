/*
 * Supplies the Android UPnP service with a configuration built from the Wi-Fi manager through an
 * empty anonymous subclass, so it behaves as the stock AndroidUpnpServiceConfiguration.
 */
package com.galronor.android.photostudio.dlna;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class UpnpService extends AndroidUpnpServiceImpl
{
    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager)
    {
        return new AndroidUpnpServiceConfiguration(wifiManager)
        {
        };
    }
}
