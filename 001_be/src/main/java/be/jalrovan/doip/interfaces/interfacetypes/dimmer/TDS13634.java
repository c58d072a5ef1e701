/*
 * Dimmer interface type 13634. It passes 155 to DimmerInterfaceBase and inherits all behaviour.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13634 extends DimmerInterfaceBase {

    public TDS13634(String name, BusAddress busAddress) {
        super((short) 155, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 13634;
    }

}
