/*
 * Holds one received AMQP message: its exchange name, its routing key and its payload, which is
 * decoded from text to bytes once at construction.
 */
package be.jalrovan.securedoipclient.data.received;

import be.jalrovan.javahelperclasses.Base64;

public class AmqpMessage {

	String mExchangeName;
	String mRoutingKey;
	byte[] mData;

	public AmqpMessage(String exchangeName, String routingKey, String binaryData) {
		mExchangeName = exchangeName;
		mRoutingKey = routingKey;
		mData = Base64.decode(binaryData);
	}

	public String getRoutingKey() {
		return mRoutingKey;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getData() {
		return mData;
	}

	public String getExchangeName() {
		return mExchangeName;
	}

}
