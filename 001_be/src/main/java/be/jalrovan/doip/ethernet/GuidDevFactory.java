/*
 * Picks the GuiDev class from the connection's licence type: OpusGuiDev for TDS12070, GuiDev for
 * TDS15011 and ISguiDev otherwise. It then links device and connection to each other.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.ISguiDev;

public class GuidDevFactory {
	public static GuiDev createGuiDev(TDSConnection connection, String dname, short dnbr, boolean tt, int key)
	{
		GuiDev guiDev;
		
		if (connection.mLicType.equals("TDS12070"))
			guiDev = new OpusGuiDev(dname, dnbr, tt, key);
		else if (connection.mLicType.equals("TDS15011"))
			guiDev = new GuiDev(dname, dnbr, tt, key);
		else
			guiDev = new ISguiDev(dname, dnbr, tt, key);
		
		guiDev.mGuiConnection = connection;
		connection.mGuiDev = guiDev;
		return guiDev;
	}
}
