/*
 * Received status frames, protocol 1: header byte 5 is the status code, byte 6 the type and byte 7
 * a counter. getHeader returns null, so this type is never framed for sending. VerifyHeader
 * compares the stored bytes with an expected short array. fireEventListener notifies the channel's
 * status listener only for code 0 with type 2 or 3.
 */
package be.jalrovan.securedoipclient.data;

import be.jalrovan.securedoipclient.communication.GateWayChannel;
import be.jalrovan.securedoipclient.data.received.DoipSecMessage;
import be.jalrovan.securedoipclient.event.DoipSecMessageEvent;

public class SecureStatusData extends SecureData
{
    private byte mStatusCode;
    private byte mStatusType;
    private byte mStatusCounter;

    public SecureStatusData(byte[] data) {
        super(data);
         mStatusCode = data[5];
         mStatusType = data[6];
        // Headers from SecureHeaderFactory are 15 bytes long; shorter arrays passed in directly
        // leave the counter at 0.
        if(data.length > 7) {
            mStatusCounter = data[7];
        }

    }

    /**
     * The expected header is code, type and an optional counter. Example: {0,2} matches code 0 and
     * type 2 with any counter, while {0,2,5} also needs counter 5. A protocol other than 1, or
     * fewer than two bytes, never matches.
     */
    @Override
    public boolean VerifyHeader(byte protocol, byte[] header) {

        if(protocol != getProtocol())
        {
            return false;
        }

        if(header.length < 2)
        {
            return false;
        }

        if(mStatusCode != header[0])
        {
            return false;
        }

        if(mStatusType != header[1])
        {
            return false;
        }

        if(header.length > 2)
        {
            if(mStatusCounter != header[2])
            {
                return false;
            }
        }

        return true;

    }

    @Override
    public byte[] getHeader(int payloadLength) {
        return null;
    }

    @Override
    public byte getProtocol() {
        return 1;
    }

    @Override
    public void fireEventListener(GateWayChannel channel) {
        if(mStatusCode == 0
                && (mStatusType == 2 || mStatusType == 3)
                && channel.mStatusSecureResponseListener != null)
        {
            channel.mStatusSecureResponseListener.doipSecMessageReceived(new DoipSecMessageEvent(this));
        }
    }

    public DoipSecMessage getMessage()
    {
        return null;
    }
}
