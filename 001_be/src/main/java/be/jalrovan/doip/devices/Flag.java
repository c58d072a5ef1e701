/*
 * Keeps a one-byte on/off value that belongs to the CPU numbered in mLock, and sets it from
 * commands. The constructor reloads a backed-up value and locks the flag only on its owning CPU.
 * deviceDo turns each command into a target state, treats motion commands specially while the flag
 * is on, and records whether the last command was timed. Only a real change is pushed to the
 * backup queue and reported through updateParents, which logs it and refreshes GUIs, touchscreens
 * and the update queue. Errors are always reset to zero.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;

public class Flag extends TTDevice {

	private boolean mTimed = true;

	public Flag(String dname, short dnbr, byte cen) {
		super(dname, new TTAddress((byte) 0, TTDevs.FLAG, dnbr));
		mLock = cen; // The CPUs number
		// Only the owning CPU restores the stored state (first backup byte) and locks the flag.
		if (cen == TDSMain.cu.getCpu()) {
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if (temp != null)
				setState(temp[0]);
			lockThis();
		}
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option,
			byte[] data) {
		// If checkDeviceLocked reports true, the command counts as handled and the state is left
		// alone.
		if (checkDeviceLocked(command, action, level, option, data))
			return true;
		lockThis();
		synchronized (this) {
			byte tempstate = 0;
			switch (command) {
			case 0: // Off
			case 6: // Pulse Off
			case 8: // Panic Off
				tempstate = 0;
				break;
			case 2: // Toggle OFF
			case 1: // toggle;
				// Plain toggle flips 0xFF to 0 and anything else to 0xFF; an action of 0xFF or 0
				// then forces on or off.
				tempstate = getState() == (byte) 0xFF ? (byte) 0 : (byte) 0xFF;
				if (action == (byte) 0xFF)
					tempstate = (byte) 0xFF;
				if (action == 0)
					tempstate = 0;
				break;
			case 3: // Any NOT listened too.
			case 9:
				return false;
			case 5: // On
			case 7: // Pulse On
			case 255: // Panic On
			default:
				tempstate = level;
			}
			// While the flag is on from a non-timed command, MOTION_OFF is refused and MOTION_ON
			// is accepted without changing anything, so motion cannot override it.
			if (getState() == (byte) 0xFF && !mTimed) {
				if (command == SetCommands.MOTION_OFF)
					return false;
				if (command == SetCommands.MOTION_ON)
					return true;
			}

			// mTimed remembers whether this accepted command was TIMED_ON or MOTION_ON, for the
			// motion check above.
			if (command == SetCommands.TIMED_ON || command == SetCommands.MOTION_ON)
				mTimed = true;
			else
				mTimed = false;
			// Repeating the current state causes no backup write, log line or parent update.
			if (getState() != tempstate) {
				setState(tempstate);
				TDSBackupQueue.push(this);
				updateParents((short) 1);
			}
			if (TDSMain.cu.DEMO)
				checkPortaSimulation();
			return true;
		}
	}

	private void checkPortaSimulation() {
		if (!TDSMain.cu.DEMO)
			return;
		if (getState() == 0)
			return;
		// Only a nonzero flag named with the six-character prefix "PORTA:" is simulated, e.g.
		// "PORTA:12" gives 12; a suffix that is not a number is silently ignored.
		if (!getName().startsWith("PORTA:"))
			return;
		try {
			int val = Integer.parseInt(getName().substring(6));
			TDSMain.cu.userTable.simulatePorta(val);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void updateCentralUnits() {
		if (mLock == TDSMain.cu.getCpu())
			for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
				centralUnit.report(adr);
	}

	@Override
	public void updateParents(short set) {
		// Bit 0x80 logs the state as K, bit 0x100 logs the error as E, and any other value logs S
		// and reports to central units.
		if ((set & 0x80) == 0x80)
			TDSMain.cu.log.tds("K;" + adr.getLogString() + ";" + getState());
		else if ((set & 0x100) == 0x100)
			TDSMain.cu.log.tds("E;" + adr.getLogString() + ";" + getError());
		else {
			TDSMain.cu.log.tds("S;" + adr.getLogString() + ";" + getState());
			updateCentralUnits();
		}
		updateGUIs();
		updateTouchScreens(set);
		TDSUpdateQueue.push(this);
	}

	@Override
	public boolean isState(TTFncSet fs, boolean fromButton) {
		// Error 3 makes every state query match.
		if (getError() == 3)
			return true; // All toggles make model error.
		if (fs.mLvl == getState())
			return true;
		return false;
	}

	@Override
	public void initialize(boolean starting) {
		// for flags this means setting the var with the touchscreens
		if (TDSMain.cu.getCpu() == mLock)
			updateParents((short) 1);
	}

	@Override
	public void setError(byte error) {
		// The given error is ignored, so the flag's error stays 0.
		super.setError((byte) 0); // A flag never keeps an error.
	}

	@Override
	public void lockThis() {
		setError((byte) 0);
		super.lockThis();
	}
}
