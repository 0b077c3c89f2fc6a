// Stands in for Cling's Play callback: starts playback on a renderer's AVTransport service
// (instance 0) at normal speed.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class Play extends ActionCallback {
    public Play(Service<?, ?> service) {
        super(new ActionInvocation(service, "Play"));
        actionInvocation.setInput("InstanceID", "0");
        actionInvocation.setInput("Speed", "1");
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
