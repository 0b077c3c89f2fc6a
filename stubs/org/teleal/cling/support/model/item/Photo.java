// Stands in for Cling's DIDL-Lite photo (object.item.imageItem.photo): an image item of an album.
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.Res;

public class Photo extends ImageItem {
    public Photo(String id, String parentID, String title, String creator, String album, Res... resource) {
        super(id, parentID, title, creator, "object.item.imageItem.photo");
        addProperty(new Property.UPNP.ALBUM(album));
        for (Res r : resource) addResource(r);
    }
}
