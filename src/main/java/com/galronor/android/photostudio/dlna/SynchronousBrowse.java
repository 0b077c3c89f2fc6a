/*
 * Wraps the Cling content-directory Browse action so a caller can read its outcome from public
 * fields instead of callbacks: received stores the parsed DIDL listing in content, and failure
 * turns the UPnP error into a ZException in xcpt. Neither field is cleared here, so a reused
 * instance still holds values from an earlier browse.
 */
package com.galronor.android.photostudio.dlna;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ErrorCode;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;

public class SynchronousBrowse extends Browse
{
    /**
     * Stays null until received runs, so a null value after the action means no listing arrived.
     */
    public DIDLContent content;
    public ZException xcpt;

    public SynchronousBrowse(Service<?, ?> service, String containerId, BrowseFlag browseFlag, String filter, long firstResult, Long maxResults, SortCriterion[] orderBy, ControlPoint controlPoint)
    {
        super(service, containerId, browseFlag, filter, firstResult, maxResults, orderBy);
        setControlPoint(controlPoint);
    }

    @Override
    public void received(ActionInvocation actionInvocation, DIDLContent didl)
    {
        content = didl;
    }

    @Override
    public void updateStatus(Status status)
    {
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
    {
        // A null invocation, or one with no recorded ActionException, yields de_dlformat; a
        // recorded error yields de_dlnastate, with the numeric code added as text except for the
        // generic ACTION_FAILED code.
        ActionException culprit = invocation != null ? invocation.getFailure() : null;

        if (culprit != null)
        {
            int errCode = culprit.getErrorCode();
            if (errCode == ErrorCode.ACTION_FAILED.getCode())
                xcpt = new ZException(R.string.de_dlnastate);
            else
                xcpt = new ZException(R.string.de_dlnastate, Integer.toString(errCode));
        }
        else
            xcpt = new ZException(R.string.de_dlformat);
    }
}
