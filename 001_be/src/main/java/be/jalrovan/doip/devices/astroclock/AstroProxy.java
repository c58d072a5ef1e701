/*
 * A device that carries only a name and an address; its latitude and longitude arguments are not
 * stored.
 */
package be.jalrovan.doip.devices.astroclock;

import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;

public class AstroProxy extends TTDevice {
    public AstroProxy(String name, TTAddress address, double latitude, double longitude) {
        super(name, address);
    }
}
