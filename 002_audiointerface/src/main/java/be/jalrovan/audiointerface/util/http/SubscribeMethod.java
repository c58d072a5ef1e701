/*
 * Sends a SUBSCRIBE request by reusing Commons HttpClient's GET handling and overriding only the
 * method name.
 */
package be.jalrovan.audiointerface.util.http;

import org.apache.commons.httpclient.methods.GetMethod;

public class SubscribeMethod extends GetMethod {

    public SubscribeMethod(String uri) {
        super(uri);
    }

    /**
     * HttpClient writes this name into the request line, so the request goes out as SUBSCRIBE.
     */
    public String getName() {
        return HttpVerb.SUBSCRIBE.name();
    }

}
