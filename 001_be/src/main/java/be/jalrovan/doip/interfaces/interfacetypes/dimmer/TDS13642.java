/*
 * Dimmer interface type 13642. It passes 158 to FetDimmerInterfaceBase and inherits all behaviour.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13642 extends FetDimmerInterfaceBase {

    public TDS13642(String name, BusAddress busAddress) {
        super((short) 158, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 13642;
    }

}
