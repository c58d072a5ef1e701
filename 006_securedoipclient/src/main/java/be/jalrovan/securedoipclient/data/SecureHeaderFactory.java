/*
 * Turns a received 15-byte header into the SecureData subclass that matches its protocol byte at
 * offset 4. Any other length or an unknown protocol is rejected with DoipSecProtocolException.
 */
package be.jalrovan.securedoipclient.data;

import be.jalrovan.securedoipclient.exceptions.DoipSecProtocolException;

public class SecureHeaderFactory {
    public static SecureData CreateSecureHeader(byte[] data) throws DoipSecProtocolException {

        if (data.length != 15) {
            throw new DoipSecProtocolException("Invalid header length");
        }

        // Protocol 4, used by SecureVersionData when sending, has no case here, so a received
        // header with that byte is rejected.
        switch (data[4]) {
            case 0:
                return new SecureKeepAliveData(data);
            case 1:
                return new SecureStatusData(data);
            case 2:
                return new SecureAmqpData(data);
            case 3:
                return new SecureHttpData(data);
            default:
                throw new DoipSecProtocolException("Invalid protocol type: " + data[4]);
        }
    }
}
