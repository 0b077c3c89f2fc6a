/*
 * Wraps the Cling SetAVTransportURI action, which sends a media URI and its metadata string to a
 * renderer, and keeps any failure as a ZException in the public xcpt field, left null when no
 * failure is reported.
 */
package com.galronor.android.photostudio.dlna;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;

public class SynchronousSetAVTransportURI extends SetAVTransportURI
{
    public ZException xcpt;

    /**
     * uri and metadata go unchanged to the Cling action, and the control point is stored on the
     * callback for sending it.
     */
    public SynchronousSetAVTransportURI(Service<?, ?> service, String uri, String metadata, ControlPoint controlPoint)
    {
        super(service, uri, metadata);
        setControlPoint(controlPoint);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
    {
        // The error is read from the invocation the callback holds; with a recorded
        // ActionException its code becomes the de_dlnaremote argument, otherwise the message
        // carries no argument.
        ActionException culprit = actionInvocation != null ? actionInvocation.getFailure() : null;

        if (culprit != null)
            xcpt = new ZException(R.string.de_dlnaremote, Integer.toString(culprit.getErrorCode()));
        else
            xcpt = new ZException(R.string.de_dlnaremote);
    }
}
