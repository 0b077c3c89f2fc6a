/*
 * Wraps the Cling AVTransport Play action and records any failure as a ZException in the public
 * xcpt field, which the caller checks once the action has run; only failure assigns it, so it
 * stays null on success.
 */
package com.galronor.android.photostudio.dlna;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.avtransport.callback.Play;

public class SynchronousPlay extends Play
{
    public ZException xcpt;

    public SynchronousPlay(Service<?, ?> service, ControlPoint controlPoint)
    {
        super(service);
        setControlPoint(controlPoint);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
    {
        // Every failure maps to de_dlnaremote; the UPnP error code is passed as a decimal string
        // only when an ActionException was recorded.
        ActionException culprit = invocation != null ? invocation.getFailure() : null;

        if (culprit != null)
            xcpt = new ZException(R.string.de_dlnaremote, Integer.toString(culprit.getErrorCode()));
        else
            xcpt = new ZException(R.string.de_dlnaremote);
    }
}
