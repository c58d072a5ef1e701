/*
 * Event that carries an HTTP reply through its source: getData casts the source to SecureHttpData
 * and asks it for the reply on each call.
 */
package be.jalrovan.securedoipclient.event;

import be.jalrovan.securedoipclient.data.SecureHttpData;
import be.jalrovan.securedoipclient.data.received.HttpReply;

import java.util.EventObject;

public class HttpMessageEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public HttpMessageEvent(Object source) {
	super(source);
    }

    public HttpReply getData() {
	return ((SecureHttpData) this.source).getReply();
    }

}
