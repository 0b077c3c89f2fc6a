// Stands in for Cling's registry: the devices known on the network, remote ones found there and
// local ones this side offers. Listeners hear of each change on the thread that made it.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final List<Device<?, ?, ?>> devices = new ArrayList<Device<?, ?, ?>>();
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();

    public void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public void addDevice(Device<?, ?, ?> device) {
        synchronized (devices) {
            if (devices.contains(device)) return;
            devices.add(device);
        }
        for (DefaultRegistryListener l : listeners) {
            if (device instanceof RemoteDevice) l.remoteDeviceAdded(this, (RemoteDevice)device);
            else l.localDeviceAdded(this, (LocalDevice)device);
        }
    }

    public boolean removeDevice(Device<?, ?, ?> device) {
        synchronized (devices) {
            if (!devices.remove(device)) return false;
        }
        for (DefaultRegistryListener l : listeners) {
            if (device instanceof RemoteDevice) l.remoteDeviceRemoved(this, (RemoteDevice)device);
            else l.localDeviceRemoved(this, (LocalDevice)device);
        }
        return true;
    }

    public void removeAllRemoteDevices() {
        for (Device<?, ?, ?> d : snapshot())
            if (d instanceof RemoteDevice) removeDevice(d);
    }

    public void removeAllLocalDevices() {
        for (Device<?, ?, ?> d : snapshot())
            if (d instanceof LocalDevice) removeDevice(d);
    }

    /**
     * Devices here have no embedded devices, so every device is a root device.
     */
    public Device<?, ?, ?> getDevice(UDN udn, boolean rootOnly) {
        for (Device<?, ?, ?> d : snapshot())
            if (d.getIdentity().getUdn().equals(udn)) return d;
        return null;
    }

    private List<Device<?, ?, ?>> snapshot() {
        synchronized (devices) {
            return new ArrayList<Device<?, ?, ?>>(devices);
        }
    }
}
