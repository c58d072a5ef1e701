package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

/**
 * Style 0x83, using the base dimmer programming and dimmer set unchanged.
 */
public class TDS10010DIM extends DimmerInterfaceBase {
    public TDS10010DIM(String interfaceName, BusAddress ba) {
        super((short) 0x83, interfaceName, ba);

    }

    @Override
    public short getTDS() {
        return 0; //TODO check why this is 0 and should be a real TDS number
    }

}
