// Stands in for Cling's DIDL-Lite container: a folder of a media server, with the number of its
// children when the server tells it.
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;

public class Container extends DIDLObject {
    private final Integer childCount;

    public Container(String id, String parentID, String title, String creator, Integer childCount) {
        super(id, parentID, title, creator, "object.container");
        this.childCount = childCount;
    }

    public Integer getChildCount() {
        return childCount;
    }
}
