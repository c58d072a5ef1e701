/*
 * Base for IP-connected interfaces: it checks out a licence for its TDS name, starts or stops its
 * driver, and reads IP and port options into its address.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.TDSMain;

import java.util.StringTokenizer;

abstract public class EthernetInterface extends Interface
{
	public boolean mTestMode = false;
	public EthernetInterfaceDriver mDriver;

	public String mTDS;

	public EthernetInterface(short istyle, String iname, EthernetBusAddress ba, String tds)
	{
		super(istyle, iname, ba);
		this.mTDS = tds;
	}

	public void start()
	{
		// A result of 0 refuses the start, 1 starts in test mode and any other value starts
		// normally.
		int lic = TDSMain.cu.CheckOutLicentie(mTDS);

		if (mDriver == null)
		{
			TDSMain.cu.log.error("Failed to Start IP interface:" + name + ", driver is NULL");
			return;
		}

		if (lic != 0)
		{
			if (lic == 1)
				mTestMode = true;

			this.mDriver.start();
		}
		else
			TDSMain.cu.log.error("No valid License for IP Interface: " + name);
	}

	public void ensureStopped()
	{
		if (mDriver != null)
			mDriver.ensureStopped();

	}

	public void prepareStop()
	{
		if (mDriver != null)
			mDriver.prepareStop();
	}

	public void setOptions(StringTokenizer toktok)
	{
		// Expects the address to be an EthernetBusAddress and the next two tokens to be the IP
		// address and port.
		EthernetBusAddress ba = (EthernetBusAddress) getAddress();
		ba.mIpAdres = toktok.nextToken();
		ba.mPortNr = Integer.parseInt(toktok.nextToken());
	}

	protected void updateInterfaceInfoToDiagnostics()
	{
	}

}
