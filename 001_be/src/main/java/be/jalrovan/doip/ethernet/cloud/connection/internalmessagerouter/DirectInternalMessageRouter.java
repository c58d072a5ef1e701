/*
 * Passes an incoming AMQP message to one of four AmqpConnection handlers, chosen by the
 * message-type entry of the arguments array. A message is treated as DoIP when it is "doip", or
 * when the array has the legacy length and its type entry is all digits. A type that matches
 * nothing is dropped without a log entry. Any exception, including one from a handler, is logged
 * together with the routing key and is not passed to the caller.
 */
package be.jalrovan.doip.ethernet.cloud.connection.internalmessagerouter;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.AmqpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.GatewayAmqpConnection;
import be.jalrovan.securedoipclient.data.received.AmqpMessage;

/**
 * Route amqp messages to destination functions
 *
 * See {@link FunctionalInternalMessageRouter} for a more generic class
 */
public class DirectInternalMessageRouter implements InternalMessageRouter {
    private final AmqpConnection amqpConnection;

    public DirectInternalMessageRouter(AmqpConnection amqpConnection) {
        this.amqpConnection = amqpConnection;
    }

    @Override
    public void routeCommand(AmqpMessage message, String[] arguments) {
        try {
            // If the array is shorter than the type index, reading that entry throws
            // ArrayIndexOutOfBoundsException, which the catch below logs.
            if ((arguments.length == GatewayAmqpConnection.LEGACY_DOIP_MESSAGE_LENGTH && isNumeric(arguments[GatewayAmqpConnection.FIELD_MESSAGETYPE_INDEX])) || "doip".equals(arguments[GatewayAmqpConnection.FIELD_MESSAGETYPE_INDEX])) {
                amqpConnection.messageReceived(message.getData(), message.getRoutingKey());
            } else if ("kal".equals(arguments[GatewayAmqpConnection.FIELD_MESSAGETYPE_INDEX])) {
                amqpConnection.clientKeepAliveReceived(message.getData());
            } else if ("p_handshake".equals(arguments[GatewayAmqpConnection.FIELD_MESSAGETYPE_INDEX])) {
                amqpConnection.prosoftHandshakeReceived(message.getData());
            } else if ("request_tunnel".equals(arguments[GatewayAmqpConnection.FIELD_MESSAGETYPE_INDEX])) {
                amqpConnection.tunnelRequestReceived();
            }
        } catch (Exception ex) {
            TDSMain.cu.log.error("Failed to process amqp message. routingkey= " + message.getRoutingKey() + ". ", ex);
        }
    }

    /**
     * Accepts only the ASCII digits 0 to 9, with no sign or decimal point, so "-1" fails. An empty
     * string passes because the loop never runs.
     */
    private boolean isNumeric(String possibleNumber) {
        for (int i = 0; i < possibleNumber.length(); i++) {
            if (possibleNumber.charAt(i) < '0' || '9' < possibleNumber.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
