// Stands in for Cling's device model: a UPnP device with its identity, details, icons and
// services.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDAServiceType;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class Device<DI extends DeviceIdentity, D extends Device, S extends Service> {
    private final DI identity;
    private final DeviceDetails details;
    private final Icon[] icons;
    private final List<S> services;

    protected Device(DI identity, DeviceDetails details, Icon[] icons, List<S> services) {
        this.identity = identity;
        this.details = details;
        this.icons = (icons != null) ? icons : new Icon[0];
        this.services = services;
    }

    public DI getIdentity() {
        return identity;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /**
     * This gives the UDN, as uuid:IDENTIFIER, where Cling builds the display string from the
     * manufacturer and model details.
     */
    public String getDisplayString() {
        return identity.getUdn().toString();
    }

    public boolean hasIcons() {
        return icons.length > 0;
    }

    public Icon[] getIcons() {
        return Arrays.copyOf(icons, icons.length);
    }

    public S findService(UDAServiceType serviceType) {
        for (S s : services)
            if (s.getServiceType().equals(serviceType)) return s;
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Device) && identity.getUdn().equals(((Device)o).identity.getUdn());
    }

    @Override
    public int hashCode() {
        return identity.getUdn().hashCode();
    }
}
