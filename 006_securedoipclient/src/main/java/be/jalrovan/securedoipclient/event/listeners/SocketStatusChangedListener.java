package be.jalrovan.securedoipclient.event.listeners;

import be.jalrovan.securedoipclient.event.SocketEvent;

import java.util.EventListener;

/**
 * Both methods must be implemented; SocketEvent carries no state, so the called method alone tells
 * connect from disconnect.
 */
public interface SocketStatusChangedListener extends EventListener {
    /**
     * This method gets invoked everytime the socket connects.
     * 
     * @param socketEvent the SocketEvent
     */
    void socketConnected(SocketEvent socketEvent);

    /**
     * This method gets invoked everytime the socket disconnects.
     * 
     * @param socketEvent the SocketEvent
     */
    void socketDisConnected(SocketEvent socketEvent);
}
