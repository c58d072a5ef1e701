package be.jalrovan.securedoipclient.event.listeners;

import be.jalrovan.securedoipclient.event.DoipSecMessageEvent;

import java.util.EventListener;

/**
 * The event's getData casts its source to SecureStatusData, so events must come from one.
 */
public interface DoipSecMessageReceivedListener extends EventListener {
    /**
     * This method gets invoked when a response from the master comes through the secure socket connection.
     * 
     * @param statusEvent the DoipSecMessageEvent
     */
    void doipSecMessageReceived(DoipSecMessageEvent statusEvent);
}
