package be.jalrovan.doip.ethernet.cloud.connection.internalmessagerouter;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.AmqpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.GatewayAmqpConnection;
import be.jalrovan.securedoipclient.data.received.AmqpMessage;

import java.util.Arrays;

/**
 * Route AMQP messages to destination functions
 *
 * See {@link DirectInternalMessageRouter} for a simplified implementation
 */
public class FunctionalInternalMessageRouter implements InternalMessageRouter {
    private AmqpConnection amqpConnection;
    private DirectInternalMessageRouter directInternalMessageRouter;

    public FunctionalInternalMessageRouter(AmqpConnection amqpConnection) {
        this.amqpConnection = amqpConnection;
        directInternalMessageRouter = new DirectInternalMessageRouter(amqpConnection);
    }

    @Override
    public void routeCommand(AmqpMessage message, String[] arguments) {
        // arguments[1] holds the functional type; with one part or none there is nothing to route
        // on, so the message is only logged.
        if (arguments.length > 1) {
            String functionalType = arguments[GatewayAmqpConnection.FIELD_FUNCTIONAL_TYPE_INDEX];
            if (functionalType == null || functionalType.length() == 0) {
                TDSMain.cu.log.error("Functional type cannot be empty - can't route message " + Arrays.toString(arguments));
                return;
            }
            // The leading digits are the unit number: "12" is unit 12, and "1abc" routes the same
            // as "1".
            String possibleCentralUnitNumber = functionalType.split("\\D", 2)[0];

            // The unit check runs before the named types, so any type whose leading number is 0 or
            // this unit's number goes to the direct router.
            if (isMyCentralUnitNumber(possibleCentralUnitNumber)) {
                directInternalMessageRouter.routeCommand(message, arguments);
            } else if ("handshake".equals(functionalType)) {
                amqpConnection.isguiHandshakeReceived(message.getData());
            } else if ("sync".equals(functionalType)) {
                String syncType = arguments.length > GatewayAmqpConnection.FIELD_MESSAGETYPE_INDEX ? arguments[GatewayAmqpConnection.FIELD_MESSAGETYPE_INDEX] : null;
                // An empty sync type is handled the same as "user"; unknown sync types are
                // ignored.
                if (syncType == null || syncType.length() == 0) {
                    amqpConnection.syncUserReceived(message);
                } else if ("user".equals(syncType)) {
                    amqpConnection.syncUserReceived(message);
                } else if ("service".equals(syncType)) {
                    amqpConnection.syncServiceReceived(message);
                }
            }
        } else { // length <= 1
            TDSMain.cu.log.error("Too few arguments to determine route's functional type: " + Arrays.toString(arguments));
        }
    }

    /**
     * Is the central unit number this sendmanager is handling
     *
     * @param possibleCentralUnitNumber the leading digits of the functional type
     * @return true for 0 or the number of this central unit
     */
    private boolean isMyCentralUnitNumber(String possibleCentralUnitNumber) {
        return possibleCentralUnitNumber.equals("0") || possibleCentralUnitNumber.equals(String.valueOf(TDSMain.cu.getCpu()));
    }
}
