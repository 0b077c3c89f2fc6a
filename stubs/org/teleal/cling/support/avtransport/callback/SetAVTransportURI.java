// Stands in for Cling's SetAVTransportURI callback: tells a renderer's AVTransport service
// (instance 0) which URI to play next, with its DIDL-Lite metadata.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {
    public SetAVTransportURI(Service<?, ?> service, String uri, String metadata) {
        super(new ActionInvocation(service, "SetAVTransportURI"));
        actionInvocation.setInput("InstanceID", "0");
        actionInvocation.setInput("CurrentURI", uri);
        actionInvocation.setInput("CurrentURIMetaData", metadata);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
