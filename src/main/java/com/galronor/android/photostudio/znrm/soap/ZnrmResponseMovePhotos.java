/*
 * Runs the base parse on a MovePhotos response with a null handler; the class has no fields of its
 * own to fill.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmResponseMovePhotos extends ZnrmResponse {
    ZnrmResponseMovePhotos() throws ZException { super(); }

    public void parse(InputSource is) throws ZException {
        super.parse(is, "MovePhotosResponse", "MovePhotosResult", null);
    }
}
