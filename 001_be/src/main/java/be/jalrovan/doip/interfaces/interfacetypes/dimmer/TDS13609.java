/*
 * Dimmer interface using all DimmerInterfaceBase behaviour, with style 0xCC and TDS number 13609.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13609 extends DimmerInterfaceBase {

	public TDS13609(String name, BusAddress ba) {
		super((short) 0xCC, name, ba);
	}

	@Override
	public short getTDS() {
		return 13609;
	}

}
