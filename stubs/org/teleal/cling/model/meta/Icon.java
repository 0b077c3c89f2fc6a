// Stands in for Cling's device icon: its width and where to fetch it, often relative to the
// device's description.
package org.teleal.cling.model.meta;

import java.net.URI;

public class Icon {
    private final int width;
    private final URI uri;

    public Icon(int width, URI uri) {
        this.width = width;
        this.uri = uri;
    }

    public int getWidth() {
        return width;
    }

    public URI getUri() {
        return uri;
    }
}
