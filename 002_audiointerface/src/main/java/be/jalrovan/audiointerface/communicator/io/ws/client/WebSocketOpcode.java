/*
 * Holds the WebSocket frame opcodes as int constants; the class cannot be instantiated.
 */
package be.jalrovan.audiointerface.communicator.io.ws.client;

public class WebSocketOpcode {

    public static final int CONTINUATION = 0x0;
    public static final int TEXT = 0x1;
    public static final int BINARY = 0x2;
    /**
     * Values 0x8 and above are control frames in the WebSocket protocol.
     */
    public static final int CLOSE = 0x8;
    public static final int PING = 0x9;
    public static final int PONG = 0xA;

    private WebSocketOpcode() {
        // not intended to be instantiated
    }

}
