/*
 * An HttpConnection whose operations all have empty bodies: putIpAddress and the three request
 * methods return at once without sending anything, throwing, or calling the supplied listener.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

import java.io.IOException;
import java.net.URL;

public class DirectHttpConnection extends HttpConnection {

    protected void putIpAddress(){};

    /**
     * Because the listener is never invoked, a caller that waits on it receives no reply.
     */
    @Override
    public void sendJsonHttpData(URL postUrl, byte htthMethod, JSonReadWritable writable, HttpMessageReceivedListener listener) {
    }

    @Override
    public void putBinaryData(URL putUrl, byte[] data, HttpReplyMessageReceivedListener listener) throws CloudCryptoException, IOException {
    }

    @Override
    public void sendHttpGet(URL url, HttpMessageReceivedListener listener) throws CloudCryptoException, IOException {
    }


}
