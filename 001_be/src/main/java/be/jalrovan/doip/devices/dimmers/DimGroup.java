package be.jalrovan.doip.devices.dimmers;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Vector;

/**
 * This can be any combination of dimmers or relays, controlled as one device.
 */
public class DimGroup extends DimmableDevice {
	/**
	 * The member order here sets the index used in mLastStates.
	 */
	private Vector<TTFncSet> mMembers = new Vector<TTFncSet>(1);
	private boolean mLastDirectionUp = true; // UP/DOWN/TOGGLE
	/**
	 * Allocated on the first SetLastLevel call, sized to the member count at that moment.
	 */
	private byte[] mLastStates; //Stores the last known intensity of each device(not applicable for ON/OFF)

	public DimGroup(String dname, short dnbr) {
		super(dname, new TTAddress((byte)0, TTDevs.DIMGRP, dnbr));
		setError((byte)0);
	}

	/**
	 * Adds a dimmer or relay to the group.
	 * 
	 * @param fs	Functionset describing the read/write address to the dimmer/relay
	 * @return		true if it was added
	 */
	@Override
	public boolean addFncSet(TTFncSet fs){
		mMembers.add(fs);
		return true; // every function set is accepted
	}
	
	@Override
	public boolean clearManualOverride(){
		return deviceDo(11, Actions.SET_MANUALL_OVERRIDE, (byte)0);
	}
	/**
	 * Commands 0/6/8 switch off, 1 toggles, 2 dims up or down, 3 stops, 5/7/255 set a level, and
	 * 11 is forwarded to all members. A raw set level above 127 only switches off.
	 */
	@Override
	public boolean deviceDo(int cmd, byte act, byte lvl, byte pty, byte[] pts){
		boolean retval = false;

		switch(cmd){
			case 0:
			case 6:
			case 8:
				retval = deviceOff(cmd, act, lvl, pty, pts);
				break;
			case 1:
				retval = deviceToggle(act, lvl, pty, pts);
				break;
			case 2:
				switch(act){
				case Actions.DIMUPDOWN:
					// toggle the dimming direction
					if ((mLastDirectionUp && getState() != 0) || getState() == 100){
						upDown(cmd, Actions.DIMDOWN, lvl, pty, pts);
						mLastDirectionUp = false;
					}else{
						upDown(cmd, Actions.DIMUP, lvl, pty, pts);
						mLastDirectionUp = true;
					}
					break;
				case Actions.DIMUP:
					// Already at the limit, so nothing is sent to the members.
					if (getState() == 100) return true;
					upDown(cmd, act, lvl, pty, pts);
					mLastDirectionUp = true;
					break;
				case Actions.DIMDOWN:
					if (getState() == 0) return true;
					upDown(cmd, act, lvl, pty, pts);	
					mLastDirectionUp = false;
					break;
				default:
					break;
				}
				retval = true;
				break;
			case 3:
				stop();
				retval = true;
				break;
			case 5:
			case 7:
			case 255:
				if (lvl <= 0)
					deviceOff(cmd, act, lvl, pty, pts);					
				else if (lvl >= 100)
					deviceOn(cmd, act, lvl, pty, pts);					
				else //Dim the lights to the use provided value
					dimTo(cmd, act, lvl, pty);
				retval = true;
				break;
			case 11:
				retval = deviceAllDo(cmd, act, lvl, pty, pts);
				break;
			default:
				break;
		}
		return retval;
	}

	@Override
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte pty, byte[] pts){
		// The requested level is ignored; on always means 100.
		setFixedState(cmd, act, (byte)100, pty);
		return true;
	}
	
	@Override
	public boolean deviceOff(int cmd, byte act, byte lvl, byte pty, byte[] pts){
		setFixedState(cmd, act, (byte)0, pty);
		return true;
	}
	
	private void setFixedState(int cmd, byte act, byte lvl, byte pty){
		for(int i = 0; i < mMembers.size(); i++){
			TTFncSet fs = mMembers.elementAt(i);
			fs.mOutp.deviceDo(cmd, act, lvl, pty);
		}
		setState(lvl);    // save state
		SetLastLevel(getState());
	}
	
	@Override
    protected boolean deviceToggle(byte act, byte lvl, byte pty, byte[] pts)
    {
		// Any non-zero state counts as on. Switching on restores each member's last level from
		// before it went off.
		if (getState() != 0){
			return deviceOff(0, act, lvl, pty, pts);
		}else{
			// restore the last known level of each member
			if (mLastStates == null)
				return deviceOn(255, Actions.DIMLVL, lvl, pty, pts);
			for(int i = 0; i < mMembers.size(); i++){
				TTFncSet fs = mMembers.elementAt(i);
				fs.mOutp.deviceDo(255, Actions.DIMLVL, mLastStates[i], pty);
			}
		}
		return true;
    }
	
	/**
	 * Does the action on all members
	 */
	protected boolean deviceAllDo(int cmd, byte act, byte lvl, byte pty, byte[] pts){
		for(int i = 0; i < mMembers.size(); i++){
			TTFncSet fs = mMembers.elementAt(i);
			fs.mOutp.deviceDo(cmd, act, lvl, pty, pts);
		}
		return true;
	}
	
	/**
	 * Dim to value, which is not an extreme. The difference is spread
	 * over the members that are not yet at 0% or 100%.
	 * 
	 * @param cmd	Output command address description
	 * @param act	Action addres description
	 * @param lvl	Desired level to dim to
	 * @param pty	Parameter
	 */
	private void dimTo(int cmd, byte act, byte lvl, byte pty){
		
		// Spreads the change over the members still between 0 and 100, clamps them, and hands the
		// shortfall to the members not yet at a limit. Example: members at 20 and 90, group moving
		// from 55 to 75. Diff 20 gives 40 and 110, which clamps to 100. The shortfall is 75 * 2 -
		// 140 = 10, so the result is 50 and 100, averaging 75.
		if (lvl == getState())
			return;
		if (lvl == 0 || lvl == 100){
			setFixedState(cmd, act, lvl, pty);
		}else{
			synchronized (this) {
				short[] states = getCurrentDimStates();
				short diff = (short)(lvl - getState());
				short revert = 0;
				short prevUncorrected = (short)states.length;
				for(int teller = 0; teller <= 10; teller++){ // limited number of iterations
					states = addDiffToStates(states, diff);
					revert = checkDimStates(states);
					// Stops when no member is between the limits, when the count between them is
					// unchanged, or after 11 passes.
					if (revert == 0 || revert == prevUncorrected)
						break;
					prevUncorrected = revert;
					int sum = 0;
					for(int i = 0; i < states.length; i++){
						sum += states[i];				
					}
					// The gap between the target total and the current total over all members.
					int totaldiff = (lvl * states.length) - sum;
					double rest = (double)totaldiff / revert;
					// Rounds half away from zero.
					if(rest > 0) //rest variable is double, while diff variable should be round to the closest integer
						diff = (short)(rest + 0.5); //Round up
					else
						diff = (short)(rest - 0.5); //Round down
				}
				
				for(int i = 0; i < mMembers.size(); i++){
					TTFncSet fs = mMembers.elementAt(i);	
					fs.mOutp.deviceDo(cmd, act, (byte)states[i], pty);
				}
				setState(lvl);    // save state
				SetLastLevel(getState());
			}
		}
	}
	
	@Override
	protected void SetLastLevel(byte lvl){
		super.SetLastLevel(lvl);
		if (mLastStates == null)
			mLastStates = new byte[mMembers.size()];
		
		if (lvl > 0)
			for (int i = 0; i < mMembers.size(); i++)
				mLastStates[i] = mMembers.get(i).mOutp.getState();
	}

	/**
	 * Clamps in place and returns how many members are strictly between 0 and 100.
	 */
	private short checkDimStates(short[] states){
		short correct = 0;
		for(int i = 0; i < states.length; i++){
			if (states[i] >= 100)
				states[i] = 100;
			else if (states[i] <= 0)
				states[i] = 0;
			else
				correct++;
		}
		return correct;
	}

	/**
	 * Changes the array in place. A clamped member only moves when diff takes it back into range.
	 */
	private short[] addDiffToStates(short[] states, short diff){
		if (diff == 0) return states;
		for(int i = 0; i < states.length; i++){
			if ((states[i] < 100 && states[i] > 0) ||
			    (states[i] <= 0 && diff > 0) ||
			    (states[i] >= 100 && diff < 0))
				states[i] += diff;
		}
		return states;
	}

	/**
	 * Dimmable members report the level they are heading to, and other members their current
	 * state, both read as unsigned. Null entries stay at 0.
	 */
	private short[] getCurrentDimStates(){
		short[] states = new short[mMembers.size()];
		
		synchronized(this){			
			for(int i = 0; i < mMembers.size(); i++){
				TTFncSet fs = mMembers.elementAt(i);
				if (fs != null){
					if (fs.mOutp instanceof DimmableDevice)
						states[i] = UByte.ByteToShort(((DimmableDevice)fs.mOutp).getPercentageTargetLevel());
					else
						states[i] = UByte.ByteToShort(fs.mOutp.getState());
				}
			}
		}
		return states;
	}
	
	private void upDown(int cmd, byte act, byte lvl, byte pty, byte[] pts){
		synchronized(this){
			for(int i = 0; i < mMembers.size(); i++){
				TTFncSet fs = mMembers.elementAt(i);
				if (fs != null){
                    TDSMain.cu.log.tds("A;" + this.adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + cmd + ";" + act + ";" + lvl);
					fs.mOutp.deviceDo(cmd, act, lvl);
				}
			}
		}
	}
	@Override
	public void stop(){
		synchronized(this){
			for(int i = 0; i < mMembers.size(); i++){
				TTFncSet fs = mMembers.elementAt(i);
				if (fs != null){
                    TDSMain.cu.log.tds("A;" + this.adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + 3 + ";" + 16 + ";" + 0);
					fs.mOutp.deviceDo(3, Actions.DIMUPDOWN, (byte)0);
				}
			}
		}
	}
	/**
	 * Updates the current state (should be called by one of the
	 * members).
	 */
	@Override
	public void childChanged(){
		synchronized(this){	
			byte error = 0; // No error
			short toupdate = 0;
			double sum = 0;
			
			for(int i = 0; i < mMembers.size(); i++){
				TTFncSet temp = mMembers.get(i);
				sum += (temp.mOutp instanceof DimmableDevice) ? ((DimmableDevice)temp.mOutp).getPercentageTargetLevel() : Math.min(UByte.ByteToShort(temp.mOutp.getState()), 100);
				byte deverr = temp.mOutp.getError();
				// The first non-zero member error becomes the group error. A second, different
				// error turns it into 2.
				if (deverr != error && deverr != 0){
					if (error == 0) // First error => set group error
						error = deverr;
					else // 2nd error
						error = Errors.ERROR_MULTIPLE;
				}
			}
			sum = sum / mMembers.size() + 0.5;  // Get the average of all members
			byte tempst = (byte)sum;
			if (tempst != getState()){
				setState(tempst);    // save state
				SetLastLevel(getState());
				updateParents((short)1);
			}
			if (error != getError()){
				setError(error);
				updateParents((short)256);
			}
		}
	}

	@Override
	public long DimmingTimeToGo() {
		long TimeToGo = 0;
		for(int i = 0; i < mMembers.size(); i++){
			TTFncSet fs = mMembers.elementAt(i);
			if (fs != null && fs.mOutp instanceof DimmableDevice){
				long temp = ((DimmableDevice)fs.mOutp).DimmingTimeToGo();
				if (temp > TimeToGo)
					TimeToGo = temp;
			}
		}
		return TimeToGo;
	}
	@Override
	public int GetRampSpeed() {
		int rampSpeed = 0;
		for(int i = 0; i < mMembers.size(); i++){
			TTFncSet fs = mMembers.elementAt(i);
			if (fs != null && fs.mOutp instanceof DimmableDevice){
				int temp = ((DimmableDevice)fs.mOutp).GetRampSpeed();
				if (temp > rampSpeed)
					rampSpeed = temp;
			}
		}
		return rampSpeed;
	}
	@Override
	public byte CalcCurrentState() {
		double sum = 0;
		for(int i = 0; i < mMembers.size(); i++){
			TTFncSet fs = mMembers.elementAt(i);
			if (fs != null){
				sum += (fs.mOutp instanceof DimmableDevice) ? ((DimmableDevice)fs.mOutp).CalcCurrentState() : Math.min(UByte.ByteToShort(fs.mOutp.getState()), 100);
			}
		}
		sum = sum / mMembers.size() + 0.5;  // Get the average of all members
		return (byte)sum;
	}

	@Override
	public boolean isManualOverruled(){
		// The group is overruled as soon as any member is.
		for (TTFncSet dimmableDeviceFunctionSet : this.mMembers) {
			if(dimmableDeviceFunctionSet.mOutp instanceof DimmableDevice && ((DimmableDevice)dimmableDeviceFunctionSet.mOutp).isManualOverruled()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing; the overrule state is read from the members.
	 */
	@Override
	public void setManualOverrule(boolean manualOverrule) {
	}
}
