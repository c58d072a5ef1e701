/*
 * Models protocol 2 frames carrying AMQP messages. Outgoing instances are built from a method byte
 * and a list of strings; incoming ones are built from a 15-byte header and then given a payload.
 * The header holds a shared counter in byte 5 and the method in byte 6, and the payload is each
 * string followed by a semicolon. Received frames are split back into string fields and handed to
 * the channel's AMQP listener, if one is set.
 */
package be.jalrovan.securedoipclient.data;

import be.jalrovan.securedoipclient.communication.GateWayChannel;
import be.jalrovan.securedoipclient.data.received.AmqpMessage;
import be.jalrovan.securedoipclient.event.AmqpMessageEvent;

public class SecureAmqpData extends SecureData {

    byte mAmqpMethod;
    String[] mMessageData;

    /**
     * Shared by all instances and advanced only through the synchronized getNextCounter. As a byte
     * it goes from 127 to -128, and the first header sent carries 1.
     */
    static byte mCounter = 0;

    public SecureAmqpData(byte amqpMethod, String[] data)
    {
        mAmqpMethod = amqpMethod;
        mMessageData = data;
    }


    public SecureAmqpData(byte[] data)
    {
        super(data);
        // Reads byte 6 of the received header, the same slot that getHeader writes the method
        // into.
        mAmqpMethod = data[6];
    }

    @Override
    public byte getProtocol() {
        return 2;
    }

    @Override
    public boolean VerifyHeader(byte protocol, byte[] header) {
        return false;
    }

    @Override
    public byte[] getHeader(int payloadLength) {
        byte[] bytes = getStandardHeader(payloadLength);
        bytes[5] = getNextCounter();
        bytes[6] = mAmqpMethod;
        return bytes;
    }

    private static synchronized byte getNextCounter()
    {
        mCounter++;
        return mCounter;
    }

    @Override
    public byte[] getPayLoad() {
        if(mMessageData == null)
        {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < mMessageData.length; i++)
        {
            builder.append(mMessageData[i]);
            builder.append(";");
        }

        // Example: {"a","b"} becomes "a;b;", encoded with the platform default charset.
        return builder.toString().getBytes();
    }

    @Override
    public void setPayLoad(byte[] payLoad) {
        String str = new String (payLoad);
        if (str.endsWith(";"))
        {
            str = str.substring(0, str.length() - 1);
        }
        // One trailing separator is stripped, then the split uses limit -1 so that empty fields
        // are kept. Example: "a;;b;" gives ["a","","b"], and an empty payload gives one empty
        // string.
        mMessageData = str.split(";", -1);
    }

    @Override
    public void fireEventListener(GateWayChannel channel) {
        if(channel.mAmqpSecureResponseListener != null)
        {
            channel.mAmqpSecureResponseListener.amqpMessageReceived(new AmqpMessageEvent(this));
        }
    }

    public AmqpMessage getMessage()
    {
        // Only method 7 maps to an AmqpMessage, built from the first three fields. Other methods
        // yield null, and fewer than three fields throws ArrayIndexOutOfBoundsException.
        if(mAmqpMethod == 7)
        {
            return new AmqpMessage(mMessageData[0], mMessageData[1], mMessageData[2]);
        }
        return null;
    }
}
