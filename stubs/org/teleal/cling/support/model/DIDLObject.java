// Stands in for Cling's DIDL-Lite object: what containers and items share, their id, parent,
// title, creator, UPnP class, resources and further properties (dc:date, upnp:album,
// upnp:albumArtURI).
package org.teleal.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {
    /**
     * One DIDL-Lite property element: its namespace prefix (dc or upnp), its name and its value.
     */
    public static abstract class Property<V> {
        private final String prefix;
        private final String descriptorName;
        private final V value;

        protected Property(String prefix, String descriptorName, V value) {
            this.prefix = prefix;
            this.descriptorName = descriptorName;
            this.value = value;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getDescriptorName() {
            return descriptorName;
        }

        public V getValue() {
            return value;
        }

        public static class DC {
            public static class DATE extends Property<String> {
                public DATE(String value) {
                    super("dc", "date", value);
                }
            }
        }

        public static class UPNP {
            public static class ALBUM extends Property<String> {
                public ALBUM(String value) {
                    super("upnp", "album", value);
                }
            }

            public static class ALBUM_ART_URI extends Property<URI> {
                public ALBUM_ART_URI(URI value) {
                    super("upnp", "albumArtURI", value);
                }
            }
        }
    }

    private final String id;
    private final String parentID;
    private final String title;
    private final String creator;
    private final String upnpClass;
    private final List<Res> resources = new ArrayList<Res>();
    @SuppressWarnings("rawtypes")
    private final List<Property> properties = new ArrayList<Property>();

    /**
     * The UPnP class is a plain string here, where Cling takes a DIDLObject.Class object that
     * holds that string. There are also no restricted or write-status arguments, which Cling's
     * DIDLObject constructors have.
     */
    protected DIDLObject(String id, String parentID, String title, String creator, String upnpClass) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.upnpClass = upnpClass;
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public String getUpnpClass() {
        return upnpClass;
    }

    public List<Res> getResources() {
        return resources;
    }

    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }

    public DIDLObject addResource(Res res) {
        resources.add(res);
        return this;
    }

    @SuppressWarnings("rawtypes")
    public List<Property> getProperties() {
        return properties;
    }

    public DIDLObject addProperty(Property<?> property) {
        properties.add(property);
        return this;
    }

    /**
     * Puts the property in place of the first one of its class, or adds it.
     */
    public DIDLObject replaceFirstProperty(Property<?> property) {
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getClass() == property.getClass()) {
                properties.set(i, property);
                return this;
            }
        }
        return addProperty(property);
    }

    @SuppressWarnings("unchecked")
    public <V> V getFirstPropertyValue(Class<? extends Property<V>> propertyClass) {
        for (Property<?> p : properties)
            if (propertyClass.isInstance(p)) return (V)p.getValue();
        return null;
    }
}
