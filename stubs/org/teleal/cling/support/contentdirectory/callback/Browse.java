// Stands in for Cling's Browse callback: asks a server's ContentDirectory service for one object
// (metadata) or a page of a container's children, and hands over the DIDL-Lite result parsed.
package org.teleal.cling.support.contentdirectory.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ErrorCode;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;

public abstract class Browse extends ActionCallback {
    /**
     * This stub has no NO_CONTENT. Cling reports that status, with empty content, when the answer
     * counts zero results, while here every answer goes through the parser.
     */
    public enum Status {
        LOADING,
        OK
    }

    /**
     * A null maxResults asks for all results (RequestedCount 0).
     */
    public Browse(Service<?, ?> service, String objectID, BrowseFlag flag, String filter, long firstResult, Long maxResults, SortCriterion... orderBy) {
        super(new ActionInvocation(service, "Browse"));
        actionInvocation.setInput("ObjectID", objectID);
        actionInvocation.setInput("BrowseFlag", flag.toString());
        actionInvocation.setInput("Filter", filter);
        actionInvocation.setInput("StartingIndex", Long.toString(firstResult));
        actionInvocation.setInput("RequestedCount", (maxResults == null) ? "0" : maxResults.toString());
        actionInvocation.setInput("SortCriteria", SortCriterion.toString(orderBy));
    }

    @Override
    public void run() {
        updateStatus(Status.LOADING);
        super.run();
    }

    @Override
    public void success(ActionInvocation invocation) {
        DIDLContent didl;
        try {
            didl = new DIDLParser().parse(invocation.getOutput("Result"));
        } catch (Exception ex) {
            invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't parse DIDL XML response: " + ex));
            failure(invocation, null, invocation.getFailure().getMessage());
            return;
        }
        received(invocation, didl);
        updateStatus(Status.OK);
    }

    public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

    public abstract void updateStatus(Status status);
}
