package be.jalrovan.doip.ethernet.cloud.connection.http.body;

import be.jalrovan.securedoipclient.data.http.HttpBodyData;

/**
 * http body message containing a json message
 */
public class HttpJsonBodyData extends HttpBodyData {

    /**
     * Constructor
     *
     * @param json the json object to send over http
     */
    public HttpJsonBodyData(String json) {
        super(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public String getContentType() {
        // Marks the body as JSON, so the receiver parses it instead of treating it as raw bytes.
        return "application/json";
    }
}
