package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.doip.ethernet.cloud.connection.http.body.HttpBinaryBodyData;
import be.jalrovan.doip.ethernet.cloud.connection.http.body.HttpJsonBodyData;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doipsecprotocol.DoIPSec;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import be.jalrovan.securedoipclient.communication.GateWayConnection;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Uses the gateway connection to send http requests
 */
public class GatewayHttpConnection extends HttpConnection {

    /**
     * @param postUrl         The url to send the request to
     * @param httpMethod
     * @param writable
     * @param listener
     * @throws CloudCryptoException on general cloud crypto error
     * @throws IOException          for example when there is an error writing the json
     */
    @Override
    public void sendJsonHttpData(URL postUrl, byte httpMethod, JSonReadWritable writable, HttpMessageReceivedListener listener) throws CloudCryptoException, IOException, CloudNetworkException {
        CloudData cloudData = CloudData.getInstance();
        GateWayConnection connection = cloudData.getGatewayConnection();

        String url = postUrl.toString();
        final String username = cloudData.getUserName();
        String password = cloudData.getPassword();


        if (writable != null) {
            ByteArrayOutputStream wr = new ByteArrayOutputStream();
            JsonFactory jf = new JsonFactory();
            JsonGenerator generator = jf.createGenerator(wr);
            writable.writeToJsonGenerator(generator);
            generator.flush();
            connection.sendHttpRequest(url, httpMethod, username, password, new HttpJsonBodyData(wr.toString("UTF-8")), listener);
        } else {
            connection.sendHttpRequest(url, httpMethod, username, password, listener);
        }


    }

    /**
     * put binary data
     *
     * @param putUrl   the right endpoint with /image/name
     * @param data     the actual byte data
     * @param listener the handler of the http reply message
     * @throws CloudCryptoException
     * @throws CloudNetworkException
     */
    @Override
    public void putBinaryData(URL putUrl, byte[] data, HttpReplyMessageReceivedListener listener) throws CloudCryptoException, IOException, CloudNetworkException {
        CloudData cloudData = CloudData.getInstance();
        GateWayConnection connection = cloudData.getGatewayConnection();

        String url = putUrl.toString();
        final String username = cloudData.getUserName();
        String password = cloudData.getPassword();

        connection.sendHttpRequest(url, DoIPSec.HTTP.method_PUT, username, password, new HttpBinaryBodyData(data), listener);
    }

    @Override
    public void sendHttpGet(URL url, HttpMessageReceivedListener listener) throws CloudCryptoException, IOException, CloudNetworkException {
        CloudData cloudData = CloudData.getInstance();
        GateWayConnection connection = cloudData.getGatewayConnection();
        connection.sendHttpRequest(url.toString(), DoIPSec.HTTP.method_GET, cloudData.getUserName(), cloudData.getPassword(), listener);
    }
}
