package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;

import java.util.Vector;

/*
 * How this works:
 * Any centralunit can have global logic in the opl program.
 * Starting with Output's of central uni #0
 * Any output (or device) from the remote central units are copied to their ID at the remote CPU
 * Any action from/to these devices are copied too.
 * Any 'function' of any central unit will only update the devices from the same central unit.
 * ALL logic is then as normal.
 * 
 * The only exception in logic is that
 * 1) If a global mood device is used in this project then the logic from the remote
 *    cpu's are not tracked or reported by the local CPU.
 * 2) The devices from the remote centralunits have no visible names. They are only used in conjunction with
 *    global mood devices. (well unless in some GUI screen elements)
 */

public class GMD extends TTDevice {

	public Vector mActions = new Vector(); // All actions that have to be executed
											// if this lmd goes on

	public GMD(String dname, short dnbr, byte cen) {
		super(dname, new TTAddress(cen, TTDevs.GMD, dnbr));
		setError((byte)0);
	}

	@Override
	public boolean addFncSet(TTFncSet fs) { // TODO: Check if this might go oke.
		if ((fs.mOutp.adr.function == 1 || fs.mOutp.adr.function == 2)
				&& fs.mOutp.adr.centrale != TDSMain.cu.getCpu()) return false; // Relative local address from CPU1 might not be processed !! (at least not by the CPU2 mood device)
		mActions.add(fs);
		return true;
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		if (transferDoToOtherCentralUnit(command, action, level, option, data))
			return true;				// Relocate certain messages
		boolean result = false;
		switch (command) {
		case 0: // Off
		case 6: // Pulse Off
		case 8: // Panic Off
			result = deviceOff(command, action, level, option, data);
			break;
		case 1: // toggle
		case 2: // Toggle OFF
			result = deviceToggle(action, level, option, data);
			break;
		case 3: // Any not listened too!
		case 9:
			return false;
		case 5: // On
		case 7: // Pulse ON
		case 255: // Panic On
			if (level == 0)
				result = deviceOff(getCorrespondingOff(command), action, level, option, data);
			else
				result = deviceOn(command, action, level, option, data);
			break;
		default:
			TDSMain.cu.log.error("Device " + getName() + "Wrong command: " + command);
			return false;
		}
		updateParents((short) 1);
		return result;
	}

	@Override
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) { // TODO: Altijd terug doen met rood lampje als er
								// iets faalt. en blauw lampje als er iets traag
								// is.
			boolean on = true;
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				if (fs != null) {
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";"
							+ fs.mOutp.adr.getLogString() + ";" + 255 + ";"
							+ fs.getFunctionSetActionLogString());
					if (!fs.Activate(255))
						on = false;
				}
			}
			if(on) {
				setState((byte)255);
				return true;
			} else {
				setState((byte)0);
				return false;
			}
		}
	}

	@Override
	protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data) { // TODO: Altijd terug doen met rood lampje als er iets faalt. en blauw lampje als er iets traag is.
		return deviceOn(255, act, lvl, opt, data);
	}

	@Override
	public void childChanged() { 
		synchronized (this) {
			byte tempst = -1;
			TTFncSet temp = null;
			byte error = 0;
			for (int i = 0; i < mActions.size(); i++) { // Check every output.
				temp = (TTFncSet) mActions.get(i);
				if (!temp.mOutp.isState(temp, false)) {	// Send with fromButton false. Otherwise impossible to use values
					tempst = 0; 						// as 'wait for 0 to make sure to wait until nothing is heard. '
				}
				byte deverr = temp.mOutp.getError();            // This is only done for child nodes. This means that the real
				if (deverr != error && deverr != 0) {	// Error will only be processed a next update cycle. !!
					if (error == 0)
						error = deverr;
					else {
						error = Errors.ERROR_MULTIPLE;
						if (tempst == 0) // Conflicting errors.
							break;		 // Only compute state.
					}
				}
			}
			short toupdate = 0;
			if (tempst != getState()) {
				setState(tempst);
				toupdate = 512;
			}
			if(error != getError()) {
				setError(error);
				toupdate |= 0x100;
			}
			if (toupdate != 0)
				updateParents(toupdate);
		}
	}

	@Override
	protected void updateCentralUnits() {
		if (adr.centrale == TDSMain.cu.getCpu())
			for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
				centralUnit.report(adr);
	}
	
	@Override
	public boolean isState(TTFncSet fs, boolean FromButton) {
		if (getError() == 3) {
			return true; // All toggles make model error.
		}
		if (fs.mLvl == getState()) {
			return true;
		} else
			return false;
	}
}
