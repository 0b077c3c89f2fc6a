// Stands in for Cling's DIDL-Lite resource: where an object's content is fetched (its URI), how,
// and its size in bytes.
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

public class Res {
    private final ProtocolInfo protocolInfo;
    private final Long size;
    private final String value;

    public Res(ProtocolInfo protocolInfo, Long size, String value) {
        this.protocolInfo = protocolInfo;
        this.size = size;
        this.value = value;
    }

    public Res(MimeType mimeType, Long size, String value) {
        this(new ProtocolInfo(mimeType), size, value);
    }

    public ProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public Long getSize() {
        return size;
    }

    public String getValue() {
        return value;
    }
}
