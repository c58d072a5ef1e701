/*
 * Event-listener callback interface whose single method receives a GuiConnection when a connection
 * is made.
 */
package be.jalrovan.doip.ethernet;

import java.util.EventListener;

public interface ServerListener extends EventListener {
    public void ConnectionMade(GuiConnection gc);  
}
