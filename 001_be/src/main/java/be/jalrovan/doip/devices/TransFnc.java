/*
 * Switching device that turns its one function set fully on (0xFF) or off (0) on command, and
 * mirrors the output's state and error back to its parents. deviceDo and childChanged both run
 * under the object's monitor, log each action line before activating, and call updateParents only
 * when something changed.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class TransFnc extends TTDevice {

	TTFncSet mFncSet;

	public TransFnc(String dname, short dnbr) {
		super(dname, new TTAddress((byte) 0,TTDevs.TRANS,dnbr));
		setError((byte) 0);
	}

	@Override
	public boolean addFncSet(TTFncSet fs) {
		this.mFncSet=fs;
		return true;
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte fadingTime, byte[] data)
	{
		synchronized (this)
		{
			// Without a function set no command can be carried out, so the call reports failure.
			if (mFncSet == null) 
			{
				TDSMain.cu.log.warn("Transfnc '" + this.getName() + "' has no output!");
				return false;
			}
			byte tempstate=this.getState();

			switch(command) {
			case 2: // on
				TDSMain.cu.log.tds("A;"+adr.getLogString()+";"+mFncSet.mOutp.adr.getLogString()+";"+0xFF+";"+mFncSet.getFunctionSetActionLogString());
				// The state becomes -1 (0xFF) only if Activate succeeds; a failed activation
				// leaves the state unchanged and sends no parent update.
				if (mFncSet.Activate(0xFF)) this.setState((byte) -1);
				break;
			case 3: // off
				TDSMain.cu.log.tds("A;"+adr.getLogString()+";"+mFncSet.mOutp.adr.getLogString()+";"+0+";"+mFncSet.getFunctionSetActionLogString());
				if (mFncSet.Activate(0)) this.setState((byte) 0);
				break;
			default:
				return false;
			}

			// Flag 1 marks a commanded change; childChanged instead uses 512 for state and 0x100
			// for error, and it can set both.
			if (tempstate != this.getState()) this.updateParents((short) 1);
		
		}
		return true;
	} 

	@Override
	public void childChanged()
	{
		synchronized (this)
		{
			short toupdate=0;
			// For simplicity: just fire updateParents() if Error or State has chaqnged
			byte tempstate = this.getState();

			this.setState(mFncSet.mOutp.isState(mFncSet, false));

			// State ahs changed, update state
			if (tempstate != this.getState()) 
				toupdate=512;

			// Now add Error state
			if (this.getError() != mFncSet.mOutp.getError()) {
				this.setError(mFncSet.mOutp.getError());
				toupdate |= 0x100;
			}
			// Update parents...
			if (toupdate != 0) this.updateParents(toupdate);
		}
	}
}
