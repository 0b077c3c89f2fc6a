// Stands in for Cling's service type of the UPnP Device Architecture
// (urn:schemas-upnp-org:service:TYPE:1), such as ContentDirectory or AVTransport.
package org.teleal.cling.model.types;

public class UDAServiceType {
    private final String type;

    public UDAServiceType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof UDAServiceType) && type.equals(((UDAServiceType)o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return "urn:schemas-upnp-org:service:" + type + ":1";
    }
}
