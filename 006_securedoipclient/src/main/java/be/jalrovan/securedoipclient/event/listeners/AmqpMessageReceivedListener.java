package be.jalrovan.securedoipclient.event.listeners;

import be.jalrovan.securedoipclient.event.AmqpMessageEvent;

import java.util.EventListener;

/**
 * getData on the event gives the AmqpMessage whose bytes are already Base64-decoded.
 */
public interface AmqpMessageReceivedListener extends EventListener {
    /**
     * This method gets invoked when a response from the master comes through the secure socket connection.
     * 
     * @param amqpEvent the AmqpMessageEvent
     */
    void amqpMessageReceived(AmqpMessageEvent amqpEvent);
}
