package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.dimmers.DimGroup;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.Vector;

public class LMD extends TTDevice {

	Vector mActions = new Vector(1); // All actions that have to be executed
										// if this lmd goes on
	boolean mToggle;
	DimGroup mDimGroup = null;
	byte mLastDimLevlDatWeHierMoeteBijhoudenOmwilleVanDeSlechteSpaghettiLogicaManierWaaropDeLMDVerkrachtIsVoorDimbareLMDs = 100; // Last dim level reported for the dim group

	public LMD(String dname, short dnbr, boolean toggle) {
		super(dname, new TTAddress((byte) 0, TTDevs.LMD, dnbr));
		mToggle = toggle;
		setError((byte)0);
	}

	@Override
	public boolean addFncSet(TTFncSet fs, char type) {
		if (type == 'f')
			mActions.add(fs);

		if (type == 'd') {
			mDimGroup = (DimGroup) fs.mOutp;
		}
		return true;
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		byte tempstate = getState();
		boolean result = false;
		if(mDimGroup != null && (command == 2 || command == 3))		// Toggle
			if (action == Actions.DIMUP || action == Actions.DIMDOWN || action == Actions.DIMUPDOWN) {	// Bright up, dim down, lock dimmer command.
				mDimGroup.deviceDo(command, action, level, option, data);
				return true;	// Should return true because the mood changes the dimgroup.
			}
		TDSMain.cu.mMotorController.SetActiveLMD(adr);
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
			TDSMain.cu.mMotorController.ClearActiveLMD(adr);
			return false;
		case 5: // On
		case 7: // Pulse ON
		case 255: // Panic On
			if (level == 0)
				result = deviceOff(getCorrespondingOff(command), action, level, option, data);
			else
				result = deviceOn(command, action, level, option, data);
			break;
		case 9: // Any not listened too!
			TDSMain.cu.mMotorController.ClearActiveLMD(adr);
			return false;
		default:
			TDSMain.cu.log.error("Device " + getName() + "Wrong command: " + command);
			TDSMain.cu.mMotorController.ClearActiveLMD(adr);
			return false;
		}
		if (tempstate != getState() || !mToggle)	
			updateParents((short) 1);
		TDSMain.cu.mMotorController.ClearActiveLMD(adr);		
		return result;
	}

	@Override
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) { // TODO: Altijd terug doen met rood lampje als er
								// iets faalt. en blauw lampje als er iets traag
								// is.
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				if (fs != null) {
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";"
							+ fs.mOutp.adr.getLogString() + ";" + cmd + ";"
							+ fs.getFunctionSetActionLogString());
					fs.Activate(cmd);
				}
			}
			checkState();
			return getState() == (byte) 0xFF ? true : false;
		}
	}

	@Override
	public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			if (!mToggle)
				return false; // Normal LMD doesn't go off
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				if (fs != null) {
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";"
							+ fs.mOutp.adr.getLogString() + ";" + cmd + ";"
							+ fs.getFunctionSetActionLogString());
					fs.Activate(cmd);
				}
			}
			checkState();
			return getState() == 0 ? true : false;
		}
	}

	@Override
	protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) { // TODO: Altijd terug doen met rood lampje als er
								// iets faalt. en blauw lampje als er iets traag
								// is.
			if (mDimGroup != null) {
				if ( act == (byte)0xFF )
					return deviceOn(255, act, lvl, opt, data);
				else if ( act == (byte)0x00)
					return deviceOff(0, act, lvl, opt, data);
			}
			if (getState() == (byte) 0x00 || !mToggle)
				return deviceOn(255, act, lvl, opt, data);
			else
				return deviceOff(0, act, lvl, opt, data);
		}
	}

	@Override
	protected void checkState() {
		byte tempst = -1;
		for (int i = 0; i < mActions.size(); i++) {
			TTFncSet temp = (TTFncSet) mActions.get(i);
			if (!temp.mOutp.isState(temp, false)) { // Send with fromButton
													// false. Otherwise
													// impossible to use values
													// as 'wait for 0 to make
													// sure to wait until
													// nothing is heard. '

				tempst = 0;
				break;
			}
		}
		setState(tempst);
	}

	@Override
	public void childChanged() { // TODO: If the state stays the same. do not
									// report to the backup.
		synchronized (this) {
			byte tempst = -1;
			byte error = 0;
			for (int i = 0; i < mActions.size(); i++) { // Check every output.
				TTFncSet temp = (TTFncSet) mActions.get(i);
				if (!temp.mOutp.isState(temp, false)) { // Send with fromButton
														// false. Otherwise
														// impossible to use
														// values as 'wait for 0
														// to make sure to wait
														// until nothing is
														// heard. '
					tempst = 0;
				}
				byte deverr = temp.mOutp.getError();
				if (deverr != error && deverr != 0) {
					if (error == 0)
						error = deverr;
					else {
						error = Errors.ERROR_MULTIPLE;
						if (tempst == 0) // Conflicting errors.
							break;		 // Only allow states.
					}
				}
			}
			short toupdate = 0;
			//First check for DimGroup changes
			if(mDimGroup != null && mDimGroup.getState() != mLastDimLevlDatWeHierMoeteBijhoudenOmwilleVanDeSlechteSpaghettiLogicaManierWaaropDeLMDVerkrachtIsVoorDimbareLMDs)
			{
				mLastDimLevlDatWeHierMoeteBijhoudenOmwilleVanDeSlechteSpaghettiLogicaManierWaaropDeLMDVerkrachtIsVoorDimbareLMDs = mDimGroup.getState();
				toupdate = 512;
			}
			//Then check general state changes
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
	public byte[] getMessageData(byte cmd, byte info) {
		if(mDimGroup != null && (cmd == (byte)0xF2 || cmd == (byte)0x87))	// Only do this for the query functions (DIMMING and DIMMING_EXT)
		{
			byte[] mess = null;
			byte[] DimReport = mDimGroup.getMessageData(cmd, info);	//get the datadimgroup returns
			if(DimReport.length >= 8) //Long style
			{
				mess = new byte[9];
				System.arraycopy(DimReport, 4, mess, 5, 4);		//copy only the time values
			} else { //Short style
				mess = new byte[6];
				mess[5] = DimReport[4];
			}
			System.arraycopy(this.adr.getAddresBytes(), 0, mess, 0, 3);				//Add the address of this LMD
			mess[3] = getError();
			mess[4] = getState();
			return mess;
		} else {
			return super.getMessageData(cmd, info);
		}
	}
}
