// Stands in for Cling's remote device: a device found on the network, reached at the address of
// its description.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

@SuppressWarnings("rawtypes")
public class RemoteDevice extends Device<DeviceIdentity, RemoteDevice, Service> {
    private final URL descriptorURL;

    public RemoteDevice(UDN udn, URL descriptorURL, DeviceDetails details, Icon[] icons, Service... services) {
        super(new DeviceIdentity(udn), details, icons, Arrays.asList(services));
        this.descriptorURL = descriptorURL;
    }

    /**
     * Resolves a URI given by the device against the address of its description.
     */
    public URI normalizeURI(URI relativeOrAbsoluteURI) {
        try {
            return descriptorURL.toURI().resolve(relativeOrAbsoluteURI);
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
