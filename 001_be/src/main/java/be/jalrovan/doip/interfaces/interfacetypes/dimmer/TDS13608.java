/*
 * Dimmer interface using all DimmerInterfaceBase behaviour, with style 0xFB and TDS number 13608.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13608 extends DimmerInterfaceBase {

	public TDS13608(String name, BusAddress ba) {
		super((short) 0xFB, name, ba);
	}

	@Override
	public short getTDS() {
		return 13608;
	}

}
