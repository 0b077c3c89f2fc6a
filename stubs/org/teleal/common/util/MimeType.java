// Stands in for Teleal Common's MIME type: a type and subtype such as image/jpeg.
package org.teleal.common.util;

public class MimeType {
    private final String type;
    private final String subtype;

    public MimeType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Parses type/subtype; parameters after ';' are dropped.
     */
    public static MimeType valueOf(String s) {
        int semi = s.indexOf(';');
        String t = (semi < 0) ? s.trim() : s.substring(0, semi).trim();
        int slash = t.indexOf('/');
        if (slash <= 0 || slash == t.length() - 1) throw new IllegalArgumentException("Not a MIME type: " + s);
        return new MimeType(t.substring(0, slash), t.substring(slash + 1));
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
