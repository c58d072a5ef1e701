/*
 * Event that stores its SecureData payload apart from the source, so the source can be any object.
 */
package be.jalrovan.securedoipclient.event;

import be.jalrovan.securedoipclient.data.SecureData;

import java.util.EventObject;

public class ResponseEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private SecureData mData = null;

    public ResponseEvent(Object source, SecureData data) {
	super(source);
	this.mData = data;
    }

    public SecureData getData() {
	return this.mData;
    }

}
