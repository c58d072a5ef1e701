/*
 * Carries the raw body bytes of a received event.
 */
package be.jalrovan.audiointerface.communicator.io.data;

public class EventInputData implements InputData {
    private byte[] body;

    public EventInputData(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
