/*
 * OLED panel identical to TDS12022 except for style 62 and TDS number 12032.
 */
package be.jalrovan.doip.interfaces.interfacetypes.aurus;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS12032 extends TDS12022 {

	public TDS12032(String iname, BusAddress ba) {
		super((short) 62, iname, ba);
	}
	@Override
	public short getTDS() {
		return (short)12032;
	}

}
