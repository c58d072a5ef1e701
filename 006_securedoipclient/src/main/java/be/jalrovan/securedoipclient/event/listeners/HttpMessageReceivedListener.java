package be.jalrovan.securedoipclient.event.listeners;

import be.jalrovan.securedoipclient.event.HttpMessageEvent;

import java.util.EventListener;

/**
 * getData on the event gives the HttpReply with its status code and body text.
 */
public interface HttpMessageReceivedListener extends EventListener {
    /**
     * This method gets invoked when a response from the master comes through the secure socket connection.
     * 
     * @param storeEvent the HttpMessageEvent
     */
    void httpMessageReceived(HttpMessageEvent storeEvent);
}
