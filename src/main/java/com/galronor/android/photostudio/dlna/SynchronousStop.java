/*
 * Wraps the Cling AVTransport Stop action with a control point attached to the callback; the class
 * declares no fields of its own, so, unlike the Play and SetAVTransportURI wrappers, it exposes no
 * outcome value.
 */
package com.galronor.android.photostudio.dlna;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.avtransport.callback.Stop;

public class SynchronousStop extends Stop
{
    public SynchronousStop(Service<?, ?> service, ControlPoint controlPoint)
    {
        super(service);
        setControlPoint(controlPoint);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
    {
        // The branch picks the ZException form: with an ActionException its error code is passed
        // as a string, otherwise de_dlnaremote is used alone.
        ActionException culprit = invocation != null ? invocation.getFailure() : null;

        if (culprit != null)
            new ZException(R.string.de_dlnaremote, Integer.toString(culprit.getErrorCode()));
        else
            new ZException(R.string.de_dlnaremote);
    }
}
