/*
 * Models a relay output that belongs to one central unit. deviceDo first hands commands for
 * another unit to that unit. Otherwise it works out the new state from the command, tracks whether
 * the relay is in timed (motion) mode, and only on a real change sends a message, notifies parents
 * and queues a backup. Only the owning CPU restores the state from backup and reports to the other
 * central units.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;

public class Relay extends TTDevice
{
	/**
	 * True when the relay was last switched by a timed or motion command; a relay that is on but
	 * not timed ignores motion commands.
	 */
	private boolean mTimed = true;
    private boolean isCoupledToDimmer;
    
	public boolean getIsCoupledToDimmer() {
		return isCoupledToDimmer;
	}

	public void setIsCoupledToDimmer(boolean isCoupledToDimmer) {
		this.isCoupledToDimmer = isCoupledToDimmer;
	}
	
	/**
	 * Starts at 3, which is neither 0 nor -1, so the first NotUpdated call returns 1.
	 */
	public byte vorigetoestand = 3;
	
	public Relay(byte cen, String dname, short dnbr)
	{
		super(dname, new TTAddress(cen, TTDevs.REL, dnbr));

		if (adr.centrale == TDSMain.cu.getCpu())
		{
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if (temp != null)
				setState(temp[0]);
				
			if (getError() == -3)
				setError((byte)0);
		}
	}
  
    /**
     * Returns 1 once per state change and 0 until the state changes again.
     */
    public int NotUpdated()
    {
    	synchronized(this)
	    {
    		if (vorigetoestand != getState())
    		{
    			vorigetoestand = getState();
    			return 1;
    		}
    		else
    			return 0;
	    }
    }	
	
	//COMMMANDS
	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option,
			byte[] data) {
		if (transferDoToOtherCentralUnit(command, action, level, option, data))
			return true;
		
		// Commands not listed in the switch use level as the new state.
		byte newState = level;
		boolean previousTimed = mTimed;

		synchronized (this) {		
			//determine the new state
			switch (command) {
				case 0:
				case 6:
				case 8:
					newState = 0;
					break;
				
				case 1:
				case 2:
					if (getState() == -1)
						newState = 0;
					else
						newState = -1;
					
					// For toggle commands an action of -1 or 0 forces on or off instead of
					// toggling.
					if (action == -1)
						newState = -1;
					
					if (action == 0)
						newState = 0;
					break;
	
				case 3:
				case 9:
					return false;
			}
	
			// A relay switched on manually (not timed) keeps its state: motion off is refused and
			// motion on is accepted without change.
			if ((getState() == -1) && (mTimed == false)) {
				if (command == SetCommands.MOTION_OFF)
					return false;
				else if (command == SetCommands.MOTION_ON)
					return true;
			}
	
			//only commands 5 and 7 put the relay in timed mode
			if ((command == SetCommands.TIMED_ON) || (command == SetCommands.MOTION_ON))
				mTimed = true;
			else
				mTimed = false;
	
			// A change in the timed flag alone also triggers the message, parent update and
			// backup.
			if ((getState() != newState) || (previousTimed != mTimed)) {
				setState(newState);
				sendMessage((byte)16, (byte)0);
				updateParents((short)1);
				TDSBackupQueue.push(this);
			}
	
			return true;
		}
  }

	@Override
	public void initialize(boolean starting)
	{
		if (TDSMain.cu.getCpu() == adr.centrale)
		{
			sendMessage((byte)16, (byte)0);
			updateParents((short)1);
		}
	}

	
	//POLL
	@Override
	public byte[] getMessageData(byte cmd, byte info)
	{
		// Example: centrale 2 and number 0x0105 give mess[1] = 0x21 and mess[2] = 0x05.
		if ((cmd == -14) || (cmd == -121))
		{
			byte[] mess = new byte[5];
			mess[0] = adr.function;
			mess[1] = (byte)((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
			mess[2] = (byte)((adr.number & 0x00FF));
			mess[3] = getError();
			mess[4] = getState();
			return mess;
		}
		else if (cmd == 0)
		{
			byte[] mess = new byte[3];
			mess[0] = adr.function;
			// For command 0 the number is sent one lower.
			mess[1] = (byte)(adr.number - 1);
			mess[2] = getState();
			return mess;
		}
		else
			TDSMain.cu.log.warn("No data available Command " + cmd + "in Relais");
		
		return null;
	}
  
    @Override
    protected void updateCentralUnits()
    {
    	if (adr.centrale == TDSMain.cu.getCpu())
    	{
			for (Centrale cu : TDSMain.cu.getCentralUnits()) {
				cu.report(adr);
			}
    	}
    }
    
    @Override
    public boolean isState(TTFncSet fs, boolean FromButton)
	{
		//IF in ERROR, also OK!!
		if (getError() == 3)
			return true;
		
		if (fs.mLvl == getState())
			return true;
		else
			return false;
	}
	
}
