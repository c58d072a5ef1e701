package be.jalrovan.securedoipclient.communication;

import be.jalrovan.javahelperclasses.Base64;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.data.SecureAmqpData;
import be.jalrovan.securedoipclient.data.SecureHttpData;
import be.jalrovan.securedoipclient.data.http.HttpBodyData;
import be.jalrovan.securedoipclient.event.listeners.AmqpMessageReceivedListener;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;
import be.jalrovan.securedoipclient.event.listeners.SocketStatusChangedListener;

import java.util.Vector;

import javax.net.ssl.SSLContext;

/**
 * Public entry point wrapping one GateWayChannel. Requests are queued and sent only after
 * connect() has finished setup on the channel thread.
 */
public class GateWayConnection {
	
	public static String TOPIC_NAME = "topic";
	
	private GateWayChannel channel;

	/**
	 * Default constructor
     *
	 * @param ampqConnectionInfo host, installationid and centralunits on the installation
	 * @param url gateway url
	 * @param centralUnitAuthUser
	 * @param centralUnitAuthPass
	 * @param context
	 * @param logger
	 * @param timeout socket timeout
	 */
	public GateWayConnection(BrokerConnectionInfo ampqConnectionInfo, String url, String centralUnitAuthUser, String centralUnitAuthPass, SSLContext context, JProsoftLogger logger, int timeout) {
        // Logger is static, so the logger from the most recently built connection serves every
        // connection.
        Logger.init(logger);
		channel = new GateWayChannel(ampqConnectionInfo, url, centralUnitAuthUser, centralUnitAuthPass, context, timeout);
	}

	/**
	 * Adds a listener for connection status changes.
     *
	 * @param l SocketStatusChangedListener
	 */
	public void addSocketStatusChangedListener(SocketStatusChangedListener l) {
		channel.addSocketStatusChangedListener(l);
	}

	/**
	 * Removes a listener for connection status changes.
     *
	 * @param l SocketStatusChangedListener
	 */
	public void removeSocketStatusChangedListerner(SocketStatusChangedListener l) {
		channel.removeSocketStatusChangedListerner(l);
	}

    /**
     * Add the listener for AMQP method
     *
     * @param l AmqpMessageReceivedListener
     */
	public void addAmqpResultListener(AmqpMessageReceivedListener l) {
		// Only one AMQP listener is held; adding one replaces the previous one.
		this.channel.mAmqpSecureResponseListener = l;
	}

	/**
     * Remove the listener for AMQP method
     *
	 * @param l AmqpMessageReceivedListener
	 */
	public void removeAmqpResultListener(AmqpMessageReceivedListener l) {
		// Clears the listener whatever argument is passed.
		this.channel.mAmqpSecureResponseListener = null;
	}

	public void connect() {
		// Returns at once. Setup runs on the channel thread and reports its result through
		// SocketStatusChangedListener.
		channel.start();
    }

	public void disconnect() {
        channel.stop();
    }

	/**
	 * @param url post/get endpoint
	 * @param method post/get
	 * @param authUser central unit user
	 * @param authpass central unit password
	 * @param dataBody body data
	 * @param listener HttpMessageReceivedListener
	 */
	public void sendHttpRequest(String url, byte method, String authUser, String authpass, HttpBodyData dataBody, HttpMessageReceivedListener listener) {
		SecureHttpData httpData = new SecureHttpData(url, method, authUser, authpass,dataBody, listener, channel);
		// Queued only; no error is reported here if the channel never connects.
		channel.send(httpData);
	}

    /**
     * @param url post/get endpoint
     * @param method post/get
     * @param authUser central unit user
     * @param authpass central unit password
     * @param listener HttpMessageReceivedListener
     */
	public void sendHttpRequest(String url,  byte method, String authUser, String authpass, HttpMessageReceivedListener listener) {
		sendHttpRequest(url, method, authUser, authpass, null, listener);
	}


    /**
     * Sends an AMQP message to the OUT exchange
     *
     * @param data Data to send
     * @param routingKey routing key
     */
	public void sendAmqpRequestToExchangeOut(byte[] data, String routingKey) {
		sendAmqpRequest(data, channel.getExchangeOutName(), routingKey);
	}

	public void sendAmqpRequestToQueue(byte[] data, String queueName) {
		// In AMQP the default exchange, named by the empty string, routes straight to the queue
		// named by the routing key.
		sendAmqpRequest(data,"",queueName);
	}
	
	private void sendAmqpRequest(byte[] data, String  exchange, String routingKey)
	{
		// The binary data travels as Base64 text alongside the string fields.
		String[] payLoad = new String[] {exchange, routingKey, Base64.encodeBytes(data,false) };
		SecureAmqpData amqpData = new SecureAmqpData((byte) 6, payLoad);
		channel.send(amqpData);
	}

    /**
     * @return packets counter
     */
	public int getPacketsFromServerCounter() {
		return channel.getPacketsFromServerCounter();
	}

	public void resetPacketsFromServerCounter() {
		channel.resetPacketsFromServerCounter();
	}

    /**
     * @return the number of running channel threads
     */
	public static int getThreadCount() {
		return GateWayChannel.getThreadCount();
	}

    /**
     * @return queue
     */
	public Vector getAmqpBufferQueue() {
		return channel.getAmqpBufferQueue();
	}
}
