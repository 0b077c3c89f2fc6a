// Stands in for Cling's service model: one service of a device, of one type, whose actions the
// control point invokes. Here the device's own code answers them, through an Executor.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.types.UDAServiceType;

@SuppressWarnings("rawtypes")
public class Service<D extends Device, S extends Service> {
    public interface Executor {
        void execute(ActionInvocation invocation) throws ActionException;
    }

    private final UDAServiceType serviceType;
    private final Executor executor;

    public Service(UDAServiceType serviceType, Executor executor) {
        this.serviceType = serviceType;
        this.executor = executor;
    }

    public UDAServiceType getServiceType() {
        return serviceType;
    }

    public void execute(ActionInvocation invocation) throws ActionException {
        executor.execute(invocation);
    }
}
