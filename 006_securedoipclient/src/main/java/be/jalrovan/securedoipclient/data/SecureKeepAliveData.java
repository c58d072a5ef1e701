/*
 * Keep-alive frames, protocol 0, carrying no payload. A static id starts as a random value from 1
 * to 254 cast to byte. Each received keep-alive overwrites that shared id with its byte 5. Each
 * outgoing header puts the negated id in byte 5.
 */
package be.jalrovan.securedoipclient.data;

import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.communication.GateWayChannel;

import java.util.Random;

public class SecureKeepAliveData extends SecureData
{
    public SecureKeepAliveData(byte[] data) {
        super(data);
        mId = data[5];
        Logger.info("Received keep alive counter index = " + mId);
    }


    /**
     * Example: an id of 5 is sent as -5, and a drawn 200 becomes (byte) -56 and is sent as 56.
     */
    private static byte mId = (byte) ((new Random()).nextInt(254) + 1);

    public SecureKeepAliveData() {
        super(0);
    }

    @Override
    public byte getProtocol() {
        return 0;
    }

    @Override
    public boolean VerifyHeader(byte protocol, byte[] header) {
        return false;
    }

    /**
     * Empty override so that a received keep-alive does not reach the base class's throwing
     * version.
     */
    @Override
    public void fireEventListener(GateWayChannel channel) {

    }

    @Override
    public byte[] getHeader(int payloadLength) {
        byte[] bytes = getStandardHeader(payloadLength);
        Logger.info("sending keep alive counter index = " + (byte)(-1 * mId) + " mId = " + mId );
        bytes[5] = (byte) (-1 * mId);
        return bytes;
    }
}
