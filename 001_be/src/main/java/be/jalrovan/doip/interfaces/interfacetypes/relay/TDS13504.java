/*
 * Relay interface whose base-class style code is 0x9F and whose TDS number is 13504; programming
 * is inherited from RelayInterfaceBase.
 */
package be.jalrovan.doip.interfaces.interfacetypes.relay;

import be.jalrovan.doip.interfaces.BusAddress;

/**
 * 
 * Class to represent the Relay TDS 13504
 * 
 */
public class TDS13504 extends RelayInterfaceBase {

	public TDS13504(String interfaceName, BusAddress busAddress) {
		super((short)0x9F, interfaceName, busAddress);
	}

	@Override
	public short getTDS() {
		return 13504;
	}
}
