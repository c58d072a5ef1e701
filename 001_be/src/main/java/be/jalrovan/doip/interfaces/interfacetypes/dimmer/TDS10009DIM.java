package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

/**
 * Style 0x6a, using the base dimmer programming and dimmer set unchanged.
 */
public class TDS10009DIM extends DimmerInterfaceBase {

    public TDS10009DIM(String interfaceName, BusAddress ba) {
        super((short) 0x6a, interfaceName, ba);
    }

    @Override
    public short getTDS() {
        return 0; //TODO check why this is 0 and should be a real TDS number
    }
}
