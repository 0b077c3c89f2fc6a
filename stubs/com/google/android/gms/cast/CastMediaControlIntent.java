// Stands in for Play services' CastMediaControlIntent (not served): the media route category of
// cast devices, narrowed to one receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    /** The category that the route of every cast device offers. */
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
