/*
 * Carries AMQP traffic for the AmqpConnection base over the GateWayConnection that CloudData holds
 * rather than over a connection of its own. createConnection must run first: it fetches that
 * connection, throwing CloudNetworkException if CloudData has none, and registers this object for
 * socket status changes and incoming AMQP messages. The connected flag follows those socket
 * events, and a disconnect also triggers the base class shutdown. Each incoming message is passed,
 * with its routing key split on dots, to a FunctionalInternalMessageRouter; outgoing messages go
 * only to the exchange.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.doip.ethernet.ServerManager;
import be.jalrovan.doip.ethernet.cloud.connection.internalmessagerouter.FunctionalInternalMessageRouter;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.securedoipclient.communication.GateWayConnection;
import be.jalrovan.securedoipclient.data.received.AmqpMessage;
import be.jalrovan.securedoipclient.event.AmqpMessageEvent;
import be.jalrovan.securedoipclient.event.SocketEvent;
import be.jalrovan.securedoipclient.event.listeners.AmqpMessageReceivedListener;
import be.jalrovan.securedoipclient.event.listeners.SocketStatusChangedListener;

import java.util.Vector;

public class GatewayAmqpConnection extends AmqpConnection implements SocketStatusChangedListener, AmqpMessageReceivedListener {

    /**
     * Positions and values of routing-key fields; amqpMessageReceived splits a key such as
     * "42.sync.user" into index 0 "42", index 1 "sync" and index 2 "user".
     */
    public static final int FIELD_INSTALLATIONID_INDEX = 0;
    public static final int FIELD_FUNCTIONAL_TYPE_INDEX = 1;
    public static final int FIELD_MESSAGETYPE_INDEX = 2;
    public static final int LEGACY_DOIP_MESSAGE_LENGTH = 5;
    public static final String FIELD_FUNCTIONAL_TYPE_VALUE_HANDSHAKE = "handshake";
    // handshake of old prosoft
    public static final String FIELD_FUNCTIONAL_TYPE_VALUE_PROSOFT_HANDSHAKE = "p_handshake";
    public static final String FIELD_FUNCTIONAL_TYPE_VALUE_SYNC = "sync";
    public static final String FIELD_MESSAGETYPE_VALUE_USER = "user";
    public static final String FIELD_MESSAGETYPE_VALUE_CHANNEL = "channel";
    public static final String FIELD_MESSAGETYPE_VALUE_DEVICE = "device";
    public static final String FIELD_MESSAGETYPE_VALUE_SERVICE = "service";
    public static final String FIELD_MESSAGETYPE_VALUE_DOIP = "doip";
    // doip messages sent by prosoft over amqp
    //INSTALLATION_ID . FUNCTIONAL_TYPE_VALUE_X . MESSAGETYPE_VALUE . DATA
    // FUNCTIONAL_TYPE_VALUE_X can for example be: tunnel
    // MESSAGETYPE_VALUE can for example be: request_tunnel
    //
    public static final String FIELD_MESSAGETYPE_VALUE_KEEP_ALIVE = "kal";
    public static final String FIELD_MESSAGETYPE_VALUE_REQUEST_TUNNEL = "request_tunnel";
    private boolean mIsConnected = false;

    private GateWayConnection mGateWayConnection;
    /**
     * The router receives this instance during field initialisation, before the constructor body
     * runs.
     */
    private FunctionalInternalMessageRouter functionalInternalMessageRouter = new FunctionalInternalMessageRouter(this);

    GatewayAmqpConnection(ServerManager serverManager) {
        super(serverManager);
    }

    @Override
    void createConnection() throws CloudNetworkException, CloudCryptoException {
        // CloudData.initializeGateWayConnection must have succeeded earlier, since
        // getGatewayConnection throws when no connection is cached.
        this.mGateWayConnection = CloudData.getInstance().getGatewayConnection();

        // add listener for lifecycle
        this.mGateWayConnection.addSocketStatusChangedListener(this);
        // add incoming message listener
        this.mGateWayConnection.addAmqpResultListener(this);
    }

    /**
     * Removes the listeners and disconnects the gateway connection
     */
    @Override
    public void closeAmqpConnection() {
        if (mGateWayConnection != null) {
            // Listeners are removed before disconnecting, so the resulting disconnect event does
            // not reach socketDisConnected and connectionShutDown is not called from here.
            mGateWayConnection.removeSocketStatusChangedListerner(this);
            mGateWayConnection.removeAmqpResultListener(this);
            mGateWayConnection.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    protected void sendToExchange(byte[] message, String routingKey) {
        // Requires createConnection to have run; before that mGateWayConnection is null.
        mGateWayConnection.sendAmqpRequestToExchangeOut(message, routingKey);
    }

    @Override
    protected void sendToQueue(byte[] message, String queueName) {
        // if you implement this functionality make sure your broker supports this!!!
        throw new UnsupportedOperationException("Our broker doesn't allow this! " +
                "A client cannot send messages over the default broker");
    }

    @Override
    public void socketConnected(SocketEvent e) {
        // assume replies can be sent as soon as the socket is connected
        mIsConnected = true;
        // isClosed is inherited from AmqpConnection and is cleared on every socket connect.
        isClosed = false;
    }

    @Override
    public void socketDisConnected(SocketEvent e) {
        mIsConnected = false;
        // connectionShutDown is inherited and runs on every socket drop the gateway connection
        // reports to this listener.
        connectionShutDown();
    }

    @Override
    public void amqpMessageReceived(AmqpMessageEvent event) {
        // fetch the amqp data container from the socket
        final AmqpMessage message = event.getData();
        if (message == null) {
            return;
        }
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character and leave an empty array. Trailing empty fields are dropped, so
        // "42.sync." yields two elements.
        final String[] headerBits = message.getRoutingKey().split("\\.");
        functionalInternalMessageRouter.routeCommand(message, headerBits);

    }

    public Vector getAmqpBufferQueue() {
        // Delegates to the gateway connection, so createConnection must have run first.
        return mGateWayConnection.getAmqpBufferQueue();
    }

}
