/*
 * Names the lifecycle states of a WebSocket connection, from CREATED to CLOSED.
 */
package be.jalrovan.audiointerface.communicator.io.ws.client;

public enum WebSocketState {
    CREATED, CONNECTING, OPEN, CLOSING, CLOSED
}
