/*
 * Callback contract for a WebSocket client: it gets hooks for connecting and disconnecting, for
 * each frame by opcode, for whole text or binary messages, and for frames sent or left unsent.
 * Failures are reported by what failed: the connection, a single frame, a message given as its
 * list of frames, text data given as raw bytes, or a send.
 */
package be.jalrovan.audiointerface.communicator.io.ws.client;

import java.util.List;
import java.util.Map;

public interface WebSocketListener {

    void onConnected(WebSocket webSocket, Map<String, List<String>> headers);

    /**
     * Both the server's and the client's close frames are passed, with closedByServer telling
     * which side started the close.
     */
    void onDisconnected(WebSocket webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer);

    void onFrame(WebSocket webSocket, WebSocketFrame frame);

    void onContinuationFrame(WebSocket webSocket, WebSocketFrame frame);

    void onTextFrame(WebSocket webSocket, WebSocketFrame frame);

    void onBinaryFrame(WebSocket webSocket, WebSocketFrame frame);

    void onCloseFrame(WebSocket webSocket, WebSocketFrame frame);

    void onPingFrame(WebSocket webSocket, WebSocketFrame frame);

    void onPongFrame(WebSocket webSocket, WebSocketFrame frame);

    void onTextMessage(WebSocket webSocket, String message);

    void onBinaryMessage(WebSocket webSocket, byte[] binary);

    void onFrameSent(WebSocket webSocket, WebSocketFrame frame);

    void onFrameUnsent(WebSocket webSocket, WebSocketFrame frame);

    void onError(WebSocket webSocket, WebSocketException cause);

    void onFrameError(WebSocket webSocket, WebSocketException cause, WebSocketFrame frame);

    /**
     * The message error gets every frame that made up the failed message, not just the last one.
     */
    void onMessageError(WebSocket webSocket, WebSocketException cause, List<WebSocketFrame> frames);

    void onTextMessageError(WebSocket webSocket, WebSocketException cause, byte[] data);

    void onSendError(WebSocket webSocket, WebSocketException cause, WebSocketFrame frame);

    void onUnexpectedError(WebSocket webSocket, WebSocketException cause);

}
