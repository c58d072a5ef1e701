/*
 * Serial device whose switch-on handler sends one fixed-form message carrying its stored parameter
 * and first data byte.
 */
package be.jalrovan.doip.devices;

public class SerialDeviceIP extends SerialDevice {

	public SerialDeviceIP(byte cen, String serName, short dnbr, byte param) {
		super(cen, serName, dnbr, param);
	}
	
	protected boolean deviceOn(int report, byte data1, byte data2, byte data3, byte[] rawDat)
	{
		// Returns true whatever sendMessage does.
		sendMessage((byte)14, (byte)0, new byte[] {-64, mParam, data1});
		return true;
	}

}
