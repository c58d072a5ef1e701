/*
 * Relay interface whose base-class style code is 0x9A and whose TDS number is 13512; programming
 * is inherited from RelayInterfaceBase.
 */
package be.jalrovan.doip.interfaces.interfacetypes.relay;

import be.jalrovan.doip.interfaces.BusAddress;

/**
 * 
 * Class to represent the Relay TDS 13512
 *
 */
public class TDS13512 extends RelayInterfaceBase {

	public TDS13512(String interfaceName, BusAddress busAddress) {
		super((short)0x9A, interfaceName, busAddress);
	}

	@Override
	public short getTDS() {
		return 13512;
	}
}
