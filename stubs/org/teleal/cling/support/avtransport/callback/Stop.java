// Stands in for Cling's Stop callback: stops playback on a renderer's AVTransport service
// (instance 0).
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {
    public Stop(Service<?, ?> service) {
        super(new ActionInvocation(service, "Stop"));
        actionInvocation.setInput("InstanceID", "0");
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
