/*
 * Event whose source must be a SecureAmqpData; getData casts the source and asks it for its
 * message on each call.
 */
package be.jalrovan.securedoipclient.event;

import be.jalrovan.securedoipclient.data.SecureAmqpData;
import be.jalrovan.securedoipclient.data.received.AmqpMessage;

import java.util.EventObject;

public class AmqpMessageEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AmqpMessageEvent(Object source) {
	super(source);
    }

    public AmqpMessage getData() {
	return ((SecureAmqpData) source).getMessage();
    }

}
