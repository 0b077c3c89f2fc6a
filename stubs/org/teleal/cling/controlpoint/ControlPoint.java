// Stands in for Cling's control point: it searches for devices and carries actions to them.
// There is no multicast network here: devices come onto the registry when they are put there, and
// an action goes straight to the service that answers it in this process.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;

public class ControlPoint {
    /**
     * Asks the network for its devices. Without a multicast network no answer comes: the devices
     * already on the registry are all there is.
     */
    public void search() {
    }

    void execute(ActionInvocation invocation) throws ActionException {
        invocation.getService().execute(invocation);
    }
}
