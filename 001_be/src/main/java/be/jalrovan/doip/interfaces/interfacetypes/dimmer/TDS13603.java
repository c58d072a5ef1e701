/*
 * Dimmer interface using all DimmerInterfaceBase behaviour, with style 0xFD and TDS number 13603.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13603 extends DimmerInterfaceBase {

	public TDS13603(String name, BusAddress ba) {
		super((short) 0xFD, name, ba);
	}

	@Override
	public short getTDS() {
		return 13603;
	}

}
