/*
 * Pairs a sent request envelope with the raw response bytes received for it, so that code handling
 * the response can find the request that caused it.
 */
package be.jalrovan.audiointerface.communicator.io.data;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;

public class ResponseInputData implements InputData {
    private SerializedMessageEnvelope request;
    private byte[] response;

    public ResponseInputData(SerializedMessageEnvelope request, byte[] response) {
        this.request = request;
        this.response = response;
    }

    public SerializedMessageEnvelope getRequest() {
        return request;
    }

    public byte[] getResponse() {
        return response;
    }
}
