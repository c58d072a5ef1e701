/*
 * Creates the audio driver for this interface: for style 0xF0 a NuvoDriver is built from the
 * Ethernet bus address's IP and port, and any other style only logs a failure.
 */
package be.jalrovan.doip.audioip.nuvo;

import Main.TDSMain;

import be.jalrovan.doip.audioip.AudioInterface;
import be.jalrovan.doip.interfaces.EthernetBusAddress;

public class NuvoInterface extends AudioInterface
{
	public NuvoInterface(int istyle, String iname, EthernetBusAddress ba)
	{
		super(istyle, iname, ba);
	}
	
	public void ProgramInterface(boolean startup)
	{		
		switch (style)
		{
			case 0xF0:
				mDriver = new NuvoDriver(((EthernetBusAddress)busadr).mIpAdres, ((EthernetBusAddress)busadr).mPortNr, this);				
				break;				
			default:
				TDSMain.cu.log.Log(3, "Programming Audio IP interface failed");
				break;
		}
	}
}
