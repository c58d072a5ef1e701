package be.jalrovan.doip.ethernet.cloud.connection.internalmessagerouter;

import be.jalrovan.securedoipclient.data.received.AmqpMessage;

/**
 * Routes AMQP messages to their destination functions
 */
public interface InternalMessageRouter {
    /**
     * Implementations choose the destination from the entries of arguments by their position.
     */
    void routeCommand(AmqpMessage message, String[] arguments);
}
