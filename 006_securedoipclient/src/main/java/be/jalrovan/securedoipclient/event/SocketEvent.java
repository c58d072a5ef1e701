/*
 * Event with no payload beyond its source, passed to socket status listeners.
 */
package be.jalrovan.securedoipclient.event;

import java.util.EventObject;

public class SocketEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public SocketEvent(Object source) {
	super(source);
    }

}
