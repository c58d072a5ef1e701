/*
 * Adjusts messages that arrive over a GUI connection before GuiDev handles them. Empty messages
 * are logged and dropped, and three function codes addressed to central 0 are rewritten.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.TDSConnection;

public class ISguiDev extends GuiDev { // Only created on side of GUI

	public ISguiDev(String dname, short dnbr, boolean tt, int key) {
		super(dname, dnbr, tt, key);
	}

	@Override
	public void ProcessInput(byte[] data) {
		if (data.length == 0) {
			TDSMain.cu.log.warn("Received bad message over GUI connection: couldn't determine message type");
			return;
		}
		// Messages with known structure are left untouched.
		if (data[0] != TDSConnection.CCT_SUBSCRIBE && data[0] != TDSConnection.CCTAIT
				&& data[0] != TDSConnection.CCT_CLOUD_STATUS && data[0] != TDSConnection.CCTKAL
				&& data[0] != TDSConnection.CCT_SUBSCRIBE_INTERFACE && data.length >= 3)
		{
			// Byte 1 is the central and byte 2 the function; the length check ensures both exist,
			// and the caller's array is changed in place.
			byte cen = data[1];					// Remap these function codes for central 0
			byte fnc = data[2];
			if (cen == 0 && fnc == (byte) 0xDC)
				data[2] = 42;
			if (cen == 0 && fnc == (byte) 0xD9)
				data[2] = 41;
			if (cen == 0 && fnc == 0x67)
				data[2] = 40;
		}		
		super.ProcessInput(data);
	}
}
