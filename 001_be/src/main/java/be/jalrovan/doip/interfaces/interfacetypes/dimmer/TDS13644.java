/*
 * Dimmer interface type 13644. It passes 156 to FetDimmerInterfaceBase and inherits all behaviour.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13644 extends FetDimmerInterfaceBase {

    public TDS13644(String name, BusAddress busAddress) {
        super((short) 156, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 13644;
    }

}
