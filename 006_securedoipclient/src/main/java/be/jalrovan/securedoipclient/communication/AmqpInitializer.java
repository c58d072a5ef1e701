/*
 * Configures the broker side of the gateway connection by sending a fixed sequence of
 * SecureAmqpData setup commands over a GateWayChannel. Each command is a type byte plus a string
 * array, and sendAndVerifyAmqpInitializeMessage blocks until the gateway's status reply matches,
 * so a command runs only after the one before it has been acknowledged. The order is: open the
 * broker connection, declare the OUT exchange, declare the client's queue, declare the IN
 * exchange, bind the queue to the IN exchange once per routing key, then start consuming. Exchange
 * and binding names are all derived from the installation id in BrokerConnectionInfo.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.data.SecureAmqpData;
import be.jalrovan.securedoipclient.exceptions.CryptoException;
import be.jalrovan.securedoipclient.exceptions.DoipSecProtocolException;
import be.jalrovan.securedoipclient.exceptions.HandShakeFailedException;

import java.io.IOException;
import java.util.Iterator;

class AmqpInitializer {

    private final static String TOPIC_NAME = "topic";

    static void InitAmqp(GateWayChannel con, String centralUnitAuthUser, String centralUnitAuthPass, BrokerConnectionInfo data)
            throws IOException, DoipSecProtocolException, CryptoException, HandShakeFailedException, InterruptedException {
        Logger.debug("DoIPSec: init amqp");

        // Payload order is host, port as text ("5671"), the literal "root", then the unit's user
        // and password; the gateway reads these fields by position.
        String[] payLoad = new String[] {data.mHost,data.getPort()+"","root", centralUnitAuthUser, centralUnitAuthPass };
        con.sendAndVerifyAmqpInitializeMessage(new SecureAmqpData((byte) 0, payLoad));

        //out exchange
        InitAmqpDeclareExchange(con,getExchangeName(data,"OUT"),TOPIC_NAME);

        // One queue per unit user, e.g. user "cu7" gives "Q.cu7". It is declared non-durable,
        // which travels as the string "false".
        String queueName = "Q." + centralUnitAuthUser;
        InitAmqpDeclareQueue(con,queueName,false);

        //in exchange
        InitAmqpDeclareExchange(con,getExchangeName(data,"IN"),TOPIC_NAME);

        // This walks the iterator stored in BrokerConnectionInfo. An iterator can be walked only
        // once, so a second InitAmqp call with the same BrokerConnectionInfo would bind no
        // per-unit keys. Elements are unboxed to int, so anything other than an Integer fails
        // here.
        for (Iterator<Integer> it = data.mCentralUnitNumbers; it.hasNext(); ) {
            int cuNr = it.next();
            // Only central unit 0 also receives the handshake routing keys; its own numbered
            // binding follows in the same pass.
            if (cuNr == 0) {
                InitAmqpBind(con,queueName,getExchangeName(data,"IN"),getBindingKeyName(data,"handshake.#"));
            }

            InitAmqpBind(con,queueName,getExchangeName(data,"IN"),getBindingKeyName(data,cuNr + ".#"));
        }

        // The sync binding is added once, after all per-unit bindings.
        InitAmqpBind(con,queueName,getExchangeName(data,"IN"),getBindingKeyName(data,"sync.#"));


        // Consuming starts last, so no message reaches the client before every binding exists.
        InitAmqpConsume(con,queueName);
    }

    /**
     * Binding keys are prefixed with the installation id, e.g. id "inst1" and sub "3.#" give
     * "inst1.3.#".
     */
    private static String getBindingKeyName(BrokerConnectionInfo data, String sub) {
        return data.mInstallationId + "." + sub;
    }
    /**
     * For example, id "inst1" and sub "IN" give "X.inst1.IN". GateWayChannel uses the same method
     * to name the OUT exchange it publishes to, so the two names always agree.
     */
    static String getExchangeName(BrokerConnectionInfo data, String sub) {
        return "X." + data.mInstallationId + "." + sub;
    }

    private static void InitAmqpBind(GateWayChannel con, String queueName, String exchangeInOut, String routingKey)
            throws IOException, DoipSecProtocolException, CryptoException, HandShakeFailedException, InterruptedException {
        String[] payLoad = new String[] {queueName , exchangeInOut , routingKey };
        con.sendAndVerifyAmqpInitializeMessage(new SecureAmqpData((byte) 4, payLoad));
    }

    private static void InitAmqpConsume(GateWayChannel con, String queueName)
            throws IOException, DoipSecProtocolException, CryptoException, HandShakeFailedException, InterruptedException {
        String[] payLoad = new String[] {queueName };
        con.sendAndVerifyAmqpInitializeMessage(new SecureAmqpData((byte) 5, payLoad));
    }

    private static void InitAmqpDeclareQueue(GateWayChannel con, String queueName, boolean durable)
            throws IOException, DoipSecProtocolException, CryptoException, HandShakeFailedException, InterruptedException {
        String[] payLoad = new String[] {queueName ,durable + ""};
        con.sendAndVerifyAmqpInitializeMessage(new SecureAmqpData((byte) 3, payLoad));
    }

    private static void InitAmqpDeclareExchange(GateWayChannel con, String exchangeName, String exchangeType)
            throws IOException, DoipSecProtocolException, CryptoException,
            HandShakeFailedException, InterruptedException {
        String[] payLoad = new String[] {exchangeName,exchangeType};
        con.sendAndVerifyAmqpInitializeMessage(new SecureAmqpData((byte) 2, payLoad));
    }
}
