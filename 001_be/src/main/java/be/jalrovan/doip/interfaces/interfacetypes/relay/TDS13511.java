/*
 * Relay interface whose base-class style code is 0x99 and whose TDS number is 13511; programming
 * is inherited from RelayInterfaceBase.
 */
package be.jalrovan.doip.interfaces.interfacetypes.relay;

import be.jalrovan.doip.interfaces.BusAddress;

/**
 * 
 * Class to represent the Relay TDS 13511
 *
 */
public class TDS13511 extends RelayInterfaceBase {

	public TDS13511(String interfaceName, BusAddress busAddress) {
		super((short)0x99, interfaceName, busAddress);
	}

	@Override
	public short getTDS() {
		return 13511;
	}
}
