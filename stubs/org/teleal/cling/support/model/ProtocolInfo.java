// Stands in for Cling's protocol info: how a resource is delivered, as
// protocol:network:contentFormat:additionalInfo (e.g. http-get:*:image/jpeg:*).
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

public class ProtocolInfo {
    private final String protocol;
    private final String network;
    private final String contentFormat;
    private final String additionalInfo;

    public ProtocolInfo(String s) {
        String[] parts = s.trim().split(":", 4);
        if (parts.length != 4) throw new IllegalArgumentException("Can't parse protocol info: " + s);
        protocol = parts[0];
        network = parts[1];
        contentFormat = parts[2];
        additionalInfo = parts[3];
    }

    public ProtocolInfo(MimeType contentFormatMimeType) {
        protocol = "http-get";
        network = "*";
        contentFormat = contentFormatMimeType.toString();
        additionalInfo = "*";
    }

    /**
     * Null when the content format is not a MIME type.
     */
    public MimeType getContentFormatMimeType() {
        try {
            return MimeType.valueOf(contentFormat);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return protocol + ":" + network + ":" + contentFormat + ":" + additionalInfo;
    }
}
