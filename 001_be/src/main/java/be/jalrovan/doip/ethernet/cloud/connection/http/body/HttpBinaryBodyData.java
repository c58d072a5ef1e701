package be.jalrovan.doip.ethernet.cloud.connection.http.body;

import be.jalrovan.securedoipclient.data.http.HttpBodyData;

/**
 * http body message containing binary data
 */
public class HttpBinaryBodyData extends HttpBodyData {
    /**
     * Constructor
     *
     * @param data the binary data to send over http
     */
    public HttpBinaryBodyData(byte[] data) {
        // The bytes are sent unchanged as the request body.
        super(data);
    }

    @Override
    public String getContentType() {
        // The generic binary type, so the receiver takes the body as raw bytes rather than text.
        return "application/octet-stream";
    }
}
