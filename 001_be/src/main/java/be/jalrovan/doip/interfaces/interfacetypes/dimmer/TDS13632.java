/*
 * Dimmer interface type 13632. It passes 157 to DimmerInterfaceBase and inherits all behaviour.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13632 extends DimmerInterfaceBase {

    public TDS13632(String name, BusAddress busAddress) {
        super((short) 157, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 13632;
    }

}
