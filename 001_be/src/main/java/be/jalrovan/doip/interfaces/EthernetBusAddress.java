/*
 * Bus address for an Ethernet interface that also holds an IP address and port, which its log
 * string shows instead.
 */
package be.jalrovan.doip.interfaces;

public class EthernetBusAddress extends BusAddress
{
	public String mIpAdres = "";
	public int mPortNr = 0;
	
	public EthernetBusAddress(byte ibus, byte iadr, byte cen)
	{
		super(ibus, iadr, cen);
	}
	
	public String GetLogString()
	{
		return mIpAdres + ":" + mPortNr;
	}

	public String getIpAdres()
	{
		return mIpAdres;
	}

	public int getPortNr()
	{
		return mPortNr;
	}

}
