// Stands in for Cling's local device: a device this side offers on the network.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

import java.util.Arrays;

@SuppressWarnings("rawtypes")
public class LocalDevice extends Device<DeviceIdentity, LocalDevice, Service> {
    public LocalDevice(UDN udn, DeviceDetails details, Icon[] icons, Service... services) {
        super(new DeviceIdentity(udn), details, icons, Arrays.asList(services));
    }
}
