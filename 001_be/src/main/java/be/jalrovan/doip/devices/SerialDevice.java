/*
 * Forwards on-type commands to a peripheral connected to a CPU port as a serial message and keeps
 * the last sent action as its state. Parents are updated only when that state changes.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;

public class SerialDevice extends TTDevice
{
    public byte mParam;// nummer van periferie aansluiting op cpu
    
    public SerialDevice(byte cen, String dname, short dnbr, byte param)
    {
    	super(dname, new TTAddress(cen, TTDevs.OTHERSERIALDEV, dnbr));
		mParam = param;

		setError((byte)0);
		setState((byte)-1);
    }

	//COMMMANDS
	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
	{
		if (transferDoToOtherCentralUnit(command, action, level, option, data))
			return true;
	
		byte oldstate = getState();
		
		// Commands 1, 2, 5, 7 and 255 send the action and store it as the state; any other command
		// changes nothing but still returns true.
		switch(command)
		{
			case 1:
			case 2:
			case 5:
			case 7:
			case 255:
				deviceOn(command, action, level, option, data);
				setState(action);
				break;
		}
			
		if (oldstate != getState())		
      		updateParents((short)1);

		return true;
	}
    
  @Override
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
    	// The second payload byte counts from 0xC0 for port 1, so mParam 3 gives 0xC2.
    	sendMessage((byte)14, (byte)0, new byte[]{(byte)0xFF, (byte)(0xC0+mParam-1), act});
		return true;
	}
	
	@Override
	public boolean isState(TTFncSet fs, boolean frombutton)
	{
		// Matches on the action byte, since the state holds the last action sent.
		if (fs.mAct == getState())
			return true;
		else
			return false;
	}
	
	@Override
	protected void updateCentralUnits()
	{
		if (adr.centrale == TDSMain.cu.getCpu())
		{
			for (Centrale cu : TDSMain.cu.getCentralUnits())
			{
				cu.report(adr);
			}
		}
	}

}
