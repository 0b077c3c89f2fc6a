// Stands in for Cling's DIDL-Lite image item (object.item.imageItem), which carries its date.
package org.teleal.cling.support.model.item;

public class ImageItem extends Item {
    protected ImageItem(String id, String parentID, String title, String creator, String upnpClass) {
        super(id, parentID, title, creator, upnpClass);
    }

    public ImageItem setDate(String date) {
        replaceFirstProperty(new Property.DC.DATE(date));
        return this;
    }
}
