/*
 * Listener that GuiConnection notifies after its socket has been closed internally.
 */
package be.jalrovan.doip.ethernet;

public interface ConnectionClosedCallback {
    void ConnectionClosed();
}
