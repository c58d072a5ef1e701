/*
 * Relay interface whose base-class style code is 0x98 and whose TDS number is 13510; programming
 * is inherited from RelayInterfaceBase.
 */
package be.jalrovan.doip.interfaces.interfacetypes.relay;

import be.jalrovan.doip.interfaces.BusAddress;

/**
 * 
 * Class to represent the Relay TDS 13510
 *
 */
public class TDS13510 extends RelayInterfaceBase {

	public TDS13510(String interfaceName, BusAddress busAddress) {
		super((short)0x98, interfaceName, busAddress);
	}

	@Override
	public short getTDS() {
		return 13510;
	}
}
