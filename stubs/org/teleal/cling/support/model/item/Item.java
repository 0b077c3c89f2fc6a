// Stands in for Cling's DIDL-Lite item: a piece of content of a media server (not a folder).
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class Item extends DIDLObject {
    public Item(String id, String parentID, String title, String creator) {
        this(id, parentID, title, creator, "object.item");
    }

    protected Item(String id, String parentID, String title, String creator, String upnpClass) {
        super(id, parentID, title, creator, upnpClass);
    }
}
