/*
 * Base of the framed message types. Subclasses name a protocol byte, build a header, and
 * optionally carry a payload or notify listeners on a channel. A standard header is 15 bytes: the
 * payload length written at offset 0 by UByte.AddIntToByteArray, the protocol byte at offset 4,
 * and the remaining bytes left for the subclass.
 */
package be.jalrovan.securedoipclient.data;

import be.jalrovan.javahelperclasses.UByte;
import be.jalrovan.securedoipclient.communication.GateWayChannel;

public abstract class SecureData {

    public SecureData() {
    }

    public SecureData(int length) {
        this.mLength = length;
    }

    public SecureData(byte[] bytes)
    {
        // Takes the length from the leading bytes of a received header through
        // UByte.ByteArrayToInt.
        this(UByte.ByteArrayToInt(bytes));
    }

    private int mLength;

    public int getLength() {
        return mLength;
    }

    public abstract byte getProtocol();
    public abstract boolean VerifyHeader(byte protocol, byte[] header);
    public byte[] getPayLoad()
    {
        return null;
    }
    public void setPayLoad(byte[] payLoad)
    {
        // Types that receive payloads override this; reaching the default means a payload arrived
        // for a type that cannot hold one.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support payloads");
    }
    public abstract byte[] getHeader(int payloadLength);

    protected final byte[] getStandardHeader(int payloadLength) {

        byte[] bytes = new byte[15];
        UByte.AddIntToByteArray(payloadLength, bytes, 0);
        bytes[4] = getProtocol();
        return bytes;
    }

    public void fireEventListener(GateWayChannel channel)
    {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support events");
    }
}
