/*
 * Multi-speed fan controller that maps a speed from 0 (off) to 4 (full) onto up to four relay
 * function sets, with three wiring types: one relay per speed (102), stacked relays where each
 * higher speed keeps the lower ones on (103), and type 101, where high is low plus medium.
 * Commands flow through deviceDo into ToggleVentilation or OnVentilation, which choose a target
 * speed and call SetSpeed; SetSpeed switches the relays and sets the state. When relays change on
 * their own, childChanged rebuilds the error and speed from the relay states and resolves
 * unmatched patterns back into a legal speed. mLastSpeed remembers the last running speed for
 * restore actions.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;

public class VentilationFunction extends TTDevice {

	/**
	 * Values of mVentilatorType read from the options; they pick which relay pattern stands for
	 * each speed.
	 */
	private final byte TYPE_TDS13522 = 101;
	private final byte TYPE_RELAYS_OR = 102;
	private final byte TYPE_RELAYS_AND = 103;

	private static final byte SPEED_OFF  = 0;
	private static final byte SPEED_LOW  = 1; // 25%
	private static final byte SPEED_MED  = 2; // 50%
	private static final byte SPEED_HIGH = 3; // 75%
	private static final byte SPEED_FULL = 4; // 100%	

	private TTFncSet	mLowSpeed;
	private TTFncSet	mMediumSpeed;
	private TTFncSet	mHighSpeed;
	private TTFncSet	mFullSpeed;

	/**
	 * Number of running speeds allowed: 1 allows only full, 2 low and full, 3 low, medium and
	 * full, and 4 all four. SetSpeedLow, SetSpeedMedium and SetSpeedHigh throw outside it, and
	 * GetHigherSpeed and GetLowerSpeed skip the missing speeds.
	 */
	private byte mSpeedMode;
	private byte mVentilatorType; 
	private byte mLastSpeed = SPEED_FULL;  // 1:LOW, 2:MED, 3:HIGH, 4:FULL   

	public VentilationFunction(String name, short nr, byte cen) {
		super(name, new TTAddress(cen, TTDevs.VENTILATION, nr));
		setError((byte) 0);
	}

	@Override
	public void setOptions(StringTokenizer tok) {
		// The first two option tokens are skipped; the third is the wiring type and the fourth is
		// the speed mode.
		tok.nextToken();
		tok.nextToken();
		mVentilatorType = Byte.parseByte(tok.nextToken()); // device type
		mSpeedMode = Byte.parseByte(tok.nextToken());      // speed mode
	}

	@Override
	public boolean addFncSet(TTFncSet fs, char type) {
		switch (type) {
		case '1': mLowSpeed = fs;  break;
		case '2': mMediumSpeed = fs; break;
		case '3': mHighSpeed = fs; break;
		case '4': mFullSpeed = fs; break;
		default: return false;
		}
		return true;
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte fadingTime, byte[] data) {
		// Commands handled by another central unit stop here and never touch local state.
		if (transferDoToOtherCentralUnit(command, action, level, fadingTime, data)) {
			return true;
		}
		byte tempstate=this.getState();
		try {
			switch(command) {
			case 0:
			case 8:
				SetSpeed(SPEED_OFF);
				break;
			case 1:
			case 2: 
				ToggleVentilation(action, level, fadingTime, data);
				break;
			case 3:
				return false;
			case 5:
			case 7:
			case 255:
				OnVentilation(command, action, level, fadingTime, data);
				break;
			case 6: // off
				SetSpeed(SPEED_OFF);
				break;
			case 9:
				// not implemented
				return false;
			default:
				TDSMain.cu.log.error("Device " + this.getName() + "Wrong command: " + command);
				return false;
			}
		} catch (VentilationStateException ex) {
			TDSMain.cu.log.error(this.getName() + ": Invalid operation");
		}

		// Parents are also notified when the speed is full or off even if it did not change, so
		// repeated full or off commands still report.
		if ((tempstate != getState()) || (getState() == SPEED_FULL) || (getState() == SPEED_OFF)) {
			UpdateLastSpeed(getState());
			this.updateParents((short) 1);
		}

		return true;
	}

	protected boolean OnVentilation(
			int cmd, byte act, byte lvl, byte opt, byte[] data) throws VentilationStateException {
		synchronized (this) {
			switch (act) {
			// Act 3 restores mLastSpeed, which is never OFF, since it starts at full and
			// UpdateLastSpeed never stores off.
			case 3:  SetSpeed(mLastSpeed);  // restore last level 
			break;
			// At the limits, speed-up and speed-down do nothing; speed-next wraps from full back
			// to off.
			case Actions.ACTIONS_SPEED_UP: if (this.getState() == SPEED_FULL) break;
			SetSpeed(GetHigherSpeed());      
			break;
			case Actions.ACTIONS_SPEED_DOWN: if (this.getState() == SPEED_OFF) break;
			SetSpeed(GetLowerSpeed());
			break;	
			case Actions.ACTIONS_SPEED_NEXT: SetSpeed(GetNextSpeed());
			break;
			// Levels outside 0 to 4 reach the default of SetSpeed and change nothing, here and in
			// act 15.
			case Actions.ACTIONS_SPEED_SET: 
				if (lvl == 0x00) {
					SetSpeed(SPEED_OFF);
				} else {
					SetSpeed(lvl);
				}
				break;
			case 15: SetSpeed(lvl);
			break;
			}
		}

		return true;
	}

	@Override
	public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {

			// Relays are released from full down to low; this path has no speed-mode check, so
			// switching off works in every mode.
			SwitchOff(mFullSpeed);
			SwitchOff(mHighSpeed);
			SwitchOff(mMediumSpeed);
			SwitchOff(mLowSpeed);

			this.setState(SPEED_OFF);
		}

		return true;
	}

	private void SwitchOff(TTFncSet fs) {
		// Missing slots or outputs are skipped, so a fan with fewer relays still works; each
		// switch is logged before activation.
		if ((fs == null) || (fs.mOutp == null)) return;
		TDSMain.cu.log.tds("A;"+adr.getLogString()+";"+fs.mOutp.adr.getLogString()+";"+0+";"+fs.getFunctionSetActionLogString());
		fs.Activate(0);
	}

	private void SwitchOn(TTFncSet fs) {
		if ((fs == null) || (fs.mOutp == null)) return;
		TDSMain.cu.log.tds("A;"+adr.getLogString()+";"+fs.mOutp.adr.getLogString()+";"+0xFF+";"+fs.getFunctionSetActionLogString());
		fs.Activate(0xFF);
	}

	protected boolean ToggleVentilation(byte act, byte lvl, byte opt, byte[] data) throws VentilationStateException {

		synchronized (this) {

			switch (act) {
			// Toggle-last-off brings back mLastSpeed, and toggle-last-lvl uses the given level;
			// any other action is handed to OnVentilation as command 255.
			case Actions.ACTIONS_TOGGLE_LAST_OFF:  // on 
				if (this.getState() == SPEED_OFF) {
					SetSpeed(mLastSpeed);
				} else {
					SetSpeed(SPEED_OFF);
				}
				break;
			case Actions.ACTIONS_TOGGLE_LAST_LVL: // toggle
			{
				if (this.getState() == SPEED_OFF) {
					SetSpeed(lvl);
				} else {
					SetSpeed(SPEED_OFF);
				}	
				break;
			}
			default:
			{
				OnVentilation(255, act, lvl, opt, data);
				break;
			}
			}
		}  
		return true;
	}


	@Override
	public boolean getCondition(TTFncSet fs) {

		// it is needed to use short->ushort types of ventilation level for using <= etc
		short conLevel = UByte.ByteToShort(fs.mLvl);
		short fanLevel = UByte.ByteToShort(this.getState());
		
		switch (fs.GetCondition()) {
		case Condition.GELIJK: if (fanLevel == conLevel) return true; break;
		case Condition.GROTER: if (fanLevel > conLevel) return true; break;
		case Condition.KLEINER: if (fanLevel < conLevel) return true; break;
		case Condition.GROTER_G: if (fanLevel >= conLevel) return true; break;
		case Condition.KLEINER_G: if (fanLevel <= conLevel) return true; break;
		}
				
		return false;
	}	

	@Override
	public void childChanged() {

		boolean[] currentStates = { false, false, false, false};
		short toupdate = 0; // toupdateparents value
		byte error = CalculateError();

		// first check error: if error is > 0 no extra guessing on current level
		if (error != getError()) {
			setError(error);
			toupdate = 256;
			if (error != 0) {
				updateParents(toupdate);
				TDSMain.cu.log.debug("Vent fnc " + getName() + ": in child changed, relais in error");
				return;			
			}
		}

		currentStates[0] = GetCurrentRelayState(mLowSpeed); 
		currentStates[1] = GetCurrentRelayState(mMediumSpeed);
		currentStates[2] = GetCurrentRelayState(mHighSpeed);
		currentStates[3] = GetCurrentRelayState(mFullSpeed);

		try {
			// Try to match the current relay states to a state
			byte currentState = CalculateCurrentState(currentStates);
			TDSMain.cu.log.debug("Vent fnc " + getName() + ": in child changed, current state = " + currentState + ", toestand = " + toestand);
			// if match with an level succeeded set current 
			if (currentState != getState()) {
				setState(currentState);
				UpdateLastSpeed(getState());	
				toupdate |= 0x200;
			}
			if (toupdate != 0) {
				updateParents(toupdate);
			}
			return;
		} catch (VentilationStateException ignored) {
			// if match with a level failed:
			// since just a single state change is possible forward this state change to the children
			boolean[] expectedStates = GetExpectedRelaysState();
			TDSMain.cu.log.debug("Vent fnc " + getName() + ", current state =" + currentStates[0] + "," + 
					currentStates[1] + "," +
					currentStates[2] + "," +
					currentStates[3]);
			TDSMain.cu.log.debug("Vent fnc " + getName() + ", current state =" + expectedStates[0] + "," + 
					expectedStates[1] + "," +
					expectedStates[2] + "," +
					expectedStates[3]);
			
			int changed = 0;
			byte newSpeed=SPEED_OFF;
			if (mVentilatorType != TYPE_TDS13522) {
				// For types 102 and 103 the first differing relay picks the speed: that speed if
				// the relay turned on, the next lower one if it turned off. For example, type 103
				// at high expects on,on,on,off; reading on,off,on,off differs at index 1, giving
				// medium, and since that relay is off the result is low.
				while ( expectedStates[changed] == currentStates[changed] ) {
					changed++;
				}
				try {
					newSpeed = GetSpeedByIndex((byte) (changed + 1)); 

					if (! currentStates[changed]) 
						newSpeed = GetLowerSpeed(newSpeed);
				} catch (VentilationStateException e) {
					// assume OFF if unknown state of relay
					newSpeed = SPEED_OFF;
				}
			} else if (getState() == SPEED_FULL )  {
				if (currentStates[0] == true && currentStates[1] == true) {
					newSpeed = SPEED_HIGH;
				} else if (currentStates[1] == true) {
					newSpeed = SPEED_MED;
				} else if (currentStates[0] == true) {
					newSpeed =SPEED_LOW;
				}
			} else {
				newSpeed = SPEED_FULL;
			}

			// Use the TrySetSpeed function so tryactivate will be used. If not legal level then switch off the device.
			setState(TrySetSpeed(newSpeed));
			UpdateLastSpeed(getState());	
			toupdate |= 0x200;
			updateParents(toupdate);
		}

	}

	private void UpdateLastSpeed(byte	speed) {
		// Off leaves the remembered speed as it is; low to high are stored, and any other value,
		// full included, stores full.
		switch (speed) {
		case SPEED_OFF: 	break; //OFF
		case SPEED_LOW:
		case SPEED_MED:
		case SPEED_HIGH:  	mLastSpeed = speed; break;
		default:  	mLastSpeed = SPEED_FULL; break;
		}
	}

	/**
	 * Relay pattern for the current speed under the current type. Relays without a function
	 * set or output are expected off.
	 */
	private boolean[] GetExpectedRelaysState() {
		boolean[]  expectedStates = { false, false, false, false}; // low, med, high, full

		switch (getState()) {
		case SPEED_LOW: expectedStates[0] = true; break;
		case SPEED_MED: expectedStates[1] = true; 
		if (mVentilatorType == TYPE_RELAYS_AND) { 
			expectedStates[0] = true; 
		}
		break;
		case SPEED_HIGH: switch (mVentilatorType) {
		case TYPE_TDS13522:
			expectedStates[0] = true; 
		expectedStates[1] = true;
		break;
		case TYPE_RELAYS_OR :
			expectedStates[2] = true;
		break;
		case TYPE_RELAYS_AND  : 
			expectedStates[0] = true; 
		expectedStates[1] = true;
		expectedStates[2] = true;
		break;
		}
		break;
		case SPEED_FULL: expectedStates[3] = true;
		if (mVentilatorType == TYPE_RELAYS_AND) { 
			expectedStates[0] = true; 
			expectedStates[1] = true;
			expectedStates[2] = true;
		}
		break;
		default:
			break;
		}
		// This matches GetCurrentRelayState, which reads unconfigured relays as off, so they never
		// count as a difference in childChanged.
		if ((mLowSpeed == null) || (mLowSpeed.mOutp == null)) expectedStates[0] = false;
		if ((mMediumSpeed == null) || (mMediumSpeed.mOutp == null)) expectedStates[1] = false;
		if ((mHighSpeed == null) || (mHighSpeed.mOutp == null)) expectedStates[2] = false;
		if ((mFullSpeed == null) || (mFullSpeed.mOutp == null)) expectedStates[3] = false;

		return expectedStates;
	}

	private byte CalculateError() {

		byte[]  errors = new byte[4];
		byte	error = 0; // no error

		errors[0] = CalculateError(mLowSpeed); 
		errors[1] = CalculateError(mMediumSpeed);
		errors[2] = CalculateError(mHighSpeed);
		errors[3] = CalculateError(mFullSpeed);

		for (int i = 0; i < errors.length; i++) {
			// A single distinct nonzero error is returned as it is, even when several relays share
			// it; two different nonzero errors give ERROR_MULTIPLE. For example, 0,2,2,0 gives 2
			// and 0,2,5,0 gives ERROR_MULTIPLE.
			if (errors[i] != error) {
				if (errors[i] != 0) {  // not error "none" and not same error
					if (error == 0) { // first error found
						error = errors[i];
					} else {
						return Errors.ERROR_MULTIPLE; // "Other" error
					}
				}
			}
		}

		return error;

	}

	private byte CalculateError(TTFncSet fs) {
		if (fs == null || fs.mOutp == null ) {
			return 0;
		} else {
			return fs.mOutp.getError();
		}
	}

	private byte CalculateCurrentState(boolean[] currentStates) throws VentilationStateException {

		// First: check if all outputs off-> ventilation is 0
		boolean off = true;	
		byte speed = SPEED_OFF;
		byte count = 0;

		for (int i = 0; i < currentStates.length; i++) {
			if (currentStates[i]) {
				off = false;
				break;
			}
		}

		// All relays off means off for every wiring type.
		if (off) return SPEED_OFF;

		switch (mVentilatorType) {
		case TYPE_TDS13522:
			// count is still 0 here, so the throw happens when the low relay is on together with
			// full. With full off and only the high relay on, speed stays 0 and GetSpeedByIndex
			// throws.
			if (currentStates[3])  {
				speed = SPEED_FULL;
				if (currentStates[0] || currentStates[1]) {
					if (currentStates[count]) {
						TDSMain.cu.log.warn("Vent fnc " + getName() + ": TDS13522 state wrong (not 'OR')");
						throw new VentilationStateException();
					}
				}
			} else {
				if (currentStates[0] && currentStates[1])       speed = SPEED_HIGH;
				else if (currentStates[1])                      speed = SPEED_MED;
				else if (currentStates[0])                      speed = SPEED_LOW;
			}
			break;
		case TYPE_RELAYS_OR:
			// Exactly one relay may be on, and its index plus one is the speed; for example, only
			// the third relay on gives 3, high.
			for (int i = 0; i < currentStates.length; i++)  {
				if (currentStates[i])  {
					count++;
					if (count > 1 )                                 {
						TDSMain.cu.log.warn("Vent fnc " + getName() + ": relays wrong (not 'OR')");
						throw new VentilationStateException();
					} else 
						speed = (byte) (i+1);
				}
			}
			break;
		case TYPE_RELAYS_AND:
			// count the leading relays that are on
			while ((count < currentStates.length) && (currentStates[count])) count++;
			speed = count;
			while (count < currentStates.length) {
				if (currentStates[count]) {
					TDSMain.cu.log.warn("Vent fnc " + getName() + ": relays wrong (not 'AND')");
					throw new VentilationStateException();
				}
				count++;
			}
			break;
		}
		
		// An unknown wiring type leaves speed at 0 here and so throws.
		return GetSpeedByIndex(speed);
	}

	/**
	 * Indexes 1 to 4 equal the speed constants; anything else, including 0, is not a running
	 * speed.
	 */
	private byte GetSpeedByIndex(byte speed) throws VentilationStateException  {
		switch (speed) {
		case 1: return SPEED_LOW;
		case 2: return SPEED_MED;
		case 3: return SPEED_HIGH;
		case 4: return SPEED_FULL;
		default:throw new VentilationStateException();
		}		
	}

	private boolean GetCurrentRelayState(TTFncSet fs) {
		if ((fs == null) || (fs.mOutp == null))
			return false;
		else	
			return fs.mOutp.isState(fs, false);
	}

	@Override
	public boolean isState(TTFncSet fs, boolean FromButton) {

		// if in ERROR than always uitvoeren!
		if (this.getError() == 3) {
			return true;
		} else if (FromButton) {
			// if called from button... and output is in TOGGLE MODE or ON -> return true
			if (getState() != 0) return true;
		} else if (fs.mLvl == getState()) {
			return true;
		}

		return false;
	}

	private byte GetNextSpeed() {
		// Wraps full to off, so repeated next actions cycle through the allowed speeds and off.
		if (getState() == SPEED_FULL) {
			return SPEED_OFF;
		} else {
			return GetHigherSpeed();
		}
	}

	private byte GetLowerSpeed() {
		return GetLowerSpeed(getState());
	}

	private byte GetLowerSpeed(byte speed) {
		switch (speed) {
		// Steps down to the next speed the mode allows; for example, from full mode 2 goes to low
		// and mode 1 goes straight to off.
		case SPEED_FULL: if (mSpeedMode == SPEED_FULL) return SPEED_HIGH;
		else if (mSpeedMode == 1) return SPEED_OFF;
		else if (mSpeedMode == 2) return SPEED_LOW;
		else return SPEED_MED;
		case SPEED_HIGH: if ((mSpeedMode == 1) || (mSpeedMode == 2)) return GetLowerSpeed(SPEED_FULL);
		else return SPEED_MED;
		case SPEED_MED: return SPEED_LOW;
		case SPEED_LOW: return SPEED_OFF;
		}
		return SPEED_OFF;
	}

	private byte GetHigherSpeed() {
		switch (getState()) {
		// Steps up to the next allowed speed, and from high or full it gives full; for example,
		// mode 3 goes off, low, medium, full.
		case SPEED_OFF: if (mSpeedMode == 1) return SPEED_FULL;
		else	return SPEED_LOW;
		case SPEED_LOW: if ((mSpeedMode == 1) || (mSpeedMode == 2)) return SPEED_FULL;
		else return SPEED_MED;
		case SPEED_MED: if (mSpeedMode == SPEED_FULL) return SPEED_HIGH;
		else return SPEED_FULL;
		}
		return SPEED_FULL;
	}

	private byte TrySetSpeed(byte speed) {
		// On a forbidden speed the fan is switched off and off is returned, so callers can store
		// the result as the state.
		try {
			SetSpeed(speed);
			return speed;
		}
		catch (VentilationStateException ex) {
			try {
				SetSpeed(SPEED_OFF);	
			}
			catch (VentilationStateException e) {	
				// ignore exception of shwitch off failed
			}	
			return SPEED_OFF;
		}
	}

	private void SetSpeed(byte speed) throws VentilationStateException {
		// A value outside 0 to 4 matches no case and changes nothing, without an exception.
		switch (speed) {
		case SPEED_OFF:  deviceOff(0, (byte) 0, (byte) 0, (byte) 0, null);
		break;
		case SPEED_LOW:  SetSpeedLow() ;
		break;
		case SPEED_MED:  SetSpeedMedium();
		break;
		case SPEED_HIGH: SetSpeedHigh();
		break;
		case SPEED_FULL: SetSpeedFull();
		break;
		default:
		}
	}

	private void SetSpeedLow() throws VentilationStateException  {
		// The other speed relays are commanded off before the low relay is commanded on.
		if (mSpeedMode == SPEED_LOW) throw new VentilationStateException();

		SwitchOff(mFullSpeed);
		SwitchOff(mHighSpeed);
		SwitchOff(mMediumSpeed);
		SwitchOn(mLowSpeed);
		setState(SPEED_LOW);
	}

	private void SetSpeedMedium() throws VentilationStateException {
		// Type 103 needs the low relay on together with medium; the other types turn it off.
		if ((mSpeedMode == SPEED_LOW) || (mSpeedMode == SPEED_MED)) throw new VentilationStateException();

		SwitchOff(mFullSpeed);
		SwitchOff(mHighSpeed);

		switch (mVentilatorType) {
		case TYPE_RELAYS_AND:
			SwitchOn(mLowSpeed);
			SwitchOn(mMediumSpeed);
			break;
		default:
			SwitchOff(mLowSpeed);
			SwitchOn(mMediumSpeed);	
		}

		setState(SPEED_MED);
	}


	private void SetSpeedHigh() throws VentilationStateException  {
		// High exists only in mode 4. For an unknown type only the full relay is switched, but the
		// state still becomes high.
		if (mSpeedMode != SPEED_FULL) throw new VentilationStateException();

		SwitchOff(mFullSpeed);

		switch (mVentilatorType) {
		case TYPE_TDS13522:
			SwitchOn(mLowSpeed);
			SwitchOn(mMediumSpeed);
			break;
		case TYPE_RELAYS_OR:
			SwitchOff(mMediumSpeed);
			SwitchOff(mLowSpeed);
			SwitchOn(mHighSpeed);
			break;
		case TYPE_RELAYS_AND:
			SwitchOn(mLowSpeed);
			SwitchOn(mMediumSpeed);
			SwitchOn(mHighSpeed);
			break;
		}
		setState(SPEED_HIGH);
	}

	/**
	 * Full has no mode check because every mode allows it; an unknown wiring type switches nothing
	 * but still sets the state.
	 */
	private void SetSpeedFull()  {

		switch (mVentilatorType) {

		case TYPE_TDS13522:
			SwitchOff(mLowSpeed);
			SwitchOff(mMediumSpeed);
			SwitchOn(mFullSpeed);
			break;
		case TYPE_RELAYS_OR:
			SwitchOff(mMediumSpeed);
			SwitchOff(mLowSpeed);
			SwitchOff(mHighSpeed);
			SwitchOn(mFullSpeed);
			break;			
		case TYPE_RELAYS_AND:
			SwitchOn(mLowSpeed);
			SwitchOn(mMediumSpeed);
			SwitchOn(mHighSpeed);
			SwitchOn(mFullSpeed);
			break;
		}

		setState(SPEED_FULL);
	}

	/**
	 * Checked signal for a speed the mode forbids or a relay pattern that no speed matches; it
	 * carries no message.
	 */
	private class VentilationStateException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
