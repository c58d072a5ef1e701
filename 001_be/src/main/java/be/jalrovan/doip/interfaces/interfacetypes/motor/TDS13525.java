/*
 * Legacy motor interface of style 202 that reports the TDS constant TDS13525 and inherits all
 * motor handling.
 */
package be.jalrovan.doip.interfaces.interfacetypes.motor;

import be.jalrovan.doip.constants.TDS;
import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13525 extends MotorInterfaceBase {

    public TDS13525(String name, BusAddress busAddress) {
        super((short) 202, name, busAddress);
    }

    @Override
    public short getTDS() {
        return TDS.TDS13525;
    }

}
