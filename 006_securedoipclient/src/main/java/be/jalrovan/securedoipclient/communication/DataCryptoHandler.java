/*
 * Turns a SecureData packet into the bytes written to the socket. The payload is encrypted first
 * because the header must carry the encrypted payload's length. The separately encrypted header
 * goes in front of it.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.securedoipclient.data.SecureData;
import be.jalrovan.securedoipclient.exceptions.CryptoException;

class DataCryptoHandler {

    static byte[] encryptData(SecureData data, SecureConnectionInfo sslInfo) throws CryptoException {
        byte[] encryptedPayLoad = sslInfo.encryptData(data.getPayLoad());
        int encryptedPayLoadLength = 0;
        if (encryptedPayLoad != null) {
            encryptedPayLoadLength = encryptedPayLoad.length;
        }
        // The receiver learns from this length how many payload bytes follow the header, so it has
        // to be the length after encryption, not the plain payload's length.
        byte[] unencryptedHeader = data.getHeader(encryptedPayLoadLength);
        byte[] encryptedHeader = sslInfo.encryptData(unencryptedHeader);

        // A packet without payload is sent as the encrypted header alone, announcing a length of
        // 0.
        if (encryptedPayLoad == null) {
            return encryptedHeader;
        }
        else {
            byte[] encryptedData = new byte[encryptedHeader.length + encryptedPayLoadLength];
            System.arraycopy(encryptedHeader, 0, encryptedData, 0, encryptedHeader.length);
            System.arraycopy(encryptedPayLoad, 0, encryptedData, encryptedHeader.length,
                    encryptedPayLoadLength);
            return encryptedData;
        }
    }
}
