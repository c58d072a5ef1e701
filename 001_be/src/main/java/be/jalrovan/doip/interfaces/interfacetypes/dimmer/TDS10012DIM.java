package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

/**
 * Style 0xFC, using the base dimmer programming and dimmer set unchanged.
 */
public class TDS10012DIM extends DimmerInterfaceBase {

	public TDS10012DIM(String name, BusAddress ba) {
		super((short) 0xFC, name, ba);
	}

	@Override
	public short getTDS() {
		return 0; //TODO why is this 0 instead of a TDS number?
	}

}
