// Stands in for Cling's UPnP response: the HTTP answer to a control message. Actions here go to
// services in this process, with no HTTP in between, so callbacks are handed none.
package org.teleal.cling.model.message;

public class UpnpResponse {
}
