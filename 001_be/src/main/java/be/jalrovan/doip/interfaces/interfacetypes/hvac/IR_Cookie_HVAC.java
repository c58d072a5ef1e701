/*
 * An IR_Cookie variant that only passes 59 to its parent constructor and inherits all behaviour.
 */
package be.jalrovan.doip.interfaces.interfacetypes.hvac;

import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.interfacetypes.IR_Cookie;

public class IR_Cookie_HVAC extends IR_Cookie {

    public IR_Cookie_HVAC(String name, BusAddress busAddress) {
        super((short) 59, name, busAddress);
    }
}
