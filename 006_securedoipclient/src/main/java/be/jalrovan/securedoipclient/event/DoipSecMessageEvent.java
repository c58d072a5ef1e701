/*
 * Event whose source must be a SecureStatusData; getData casts the source and returns its message,
 * so any other source type throws ClassCastException.
 */
package be.jalrovan.securedoipclient.event;

import be.jalrovan.securedoipclient.data.SecureStatusData;
import be.jalrovan.securedoipclient.data.received.DoipSecMessage;

import java.util.EventObject;

public class DoipSecMessageEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public DoipSecMessageEvent(Object source) {
	super(source);
    }

    public DoipSecMessage getData() {
	return ((SecureStatusData) this.source).getMessage();
    }

}
