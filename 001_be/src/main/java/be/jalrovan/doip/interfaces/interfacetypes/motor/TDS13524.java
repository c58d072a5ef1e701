/*
 * Legacy motor interface of style 201 that reports the TDS constant TDS13524 and inherits all
 * motor handling.
 */
package be.jalrovan.doip.interfaces.interfacetypes.motor;

import be.jalrovan.doip.constants.TDS;
import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13524 extends MotorInterfaceBase {

    public TDS13524(String name, BusAddress busAddress) {
        super((short) 201, name, busAddress);
    }

    @Override
    public short getTDS() {
        return TDS.TDS13524;
    }

}
