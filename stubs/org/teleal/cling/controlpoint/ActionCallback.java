// Stands in for Cling's action callback: one action sent through a control point to a service,
// run on the caller's thread, ending in success or failure.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation actionInvocation;
    protected ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    @Override
    public void run() {
        if (controlPoint == null)
            throw new IllegalStateException("Callback must be executed through a control point");
        try {
            controlPoint.execute(actionInvocation);
        } catch (ActionException ex) {
            actionInvocation.setFailure(ex);
            failure(actionInvocation, null, ex.getMessage());
            return;
        }
        success(actionInvocation);
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
