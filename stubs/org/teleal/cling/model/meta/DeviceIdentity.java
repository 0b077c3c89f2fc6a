// Stands in for Cling's device identity: what names a device on the network.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

public class DeviceIdentity {
    private final UDN udn;

    public DeviceIdentity(UDN udn) {
        this.udn = udn;
    }

    public UDN getUdn() {
        return udn;
    }
}
