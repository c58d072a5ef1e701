/*
 * Callback that receives each parsed request after the 200 response has been sent.
 */
package be.jalrovan.simplehttpserver;

import java.util.Properties;

public interface ServerListener {

    void messageReceived(String remoteHost, String method, String path, Properties headers, byte[] body);

}
