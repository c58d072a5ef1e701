/*
 * Contract for finding network hosts, either returned directly or passed to a listener callback.
 */
package be.jalrovan.audiointerface.discovery;

import java.io.IOException;

public interface Discovery {

    void discover(HostsFoundListener aHostsFoundListener) throws IOException;

    String[] getHosts() throws IOException;

    interface HostsFoundListener {

        void notify(String[] hosts);

    }

}
