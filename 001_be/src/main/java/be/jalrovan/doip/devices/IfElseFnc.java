/*
 * Runs one of two function sets depending on a condition. addFncSet stores the condition, then and
 * else sets. On and off commands evaluate the condition, activate the chosen branch with the
 * command, and then recompute the state with UpdateState. childChanged recomputes the state,
 * copies the condition output's error, and reports any change to its parents.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class IfElseFnc extends TTDevice {

	TTFncSet mCon, mThen, mElse;

	public IfElseFnc(String dname, short dnumber) {
		super(dname, new TTAddress((byte) 0, TTDevs.IFELSE, dnumber));
		setError((byte)0);
	}

	@Override
	public boolean addFncSet(TTFncSet fs, char type) {
		// Any type other than 'i' or 't' sets the else branch; a later call replaces the earlier
		// set.
		if (type == 'i')
			mCon = fs;
		else if (type == 't')
			mThen = fs;
		else
			mElse = fs;
		return true;
	}

	@Override
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			// Without a condition no branch runs and false is returned.
			if (mCon == null) {
				TDSMain.cu.log.warn("IfElsefnc '" + getName() + "' has no condition!");
				return false;
			}

			TTFncSet fs = mElse;
			if (mCon.mOutp.getCondition(mCon))
				fs = mThen;

			if (fs != null) {
				TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + cmd + ";" + fs.getFunctionSetActionLogString());
				fs.Activate(cmd);
			}
			// The result is true only if the recomputed state is 0xFF.
			return UpdateState((byte)255);
		}
	}

	@Override
	public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized (this) {
			if (mCon == null) {
				TDSMain.cu.log.warn("IfElsefnc '" + getName() + "' has no condition!");
				return false;
			}

			TTFncSet fs = mElse;
			if (mCon.mOutp.getCondition(mCon))
				fs = mThen;

			if (fs != null) {
				TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + cmd + ";" + fs.getFunctionSetActionLogString());
				fs.Activate(cmd);
			}
			return UpdateState((byte)0);
		}
	}

	@Override
	protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data) {
		boolean tempstate = false;
		synchronized (this) {
			// A state of 0 toggles on and anything else toggles off; an action of 0xFF or 0x00
			// forces the choice. The on or off call takes the same lock again, which Java allows.
			if (getState() == (byte) 0x00) {
				tempstate = true;
			}
			if (act == (byte) 0xFF)
				tempstate = true;
			if (act == (byte) 0x00)
				tempstate = false;
		}
		if (tempstate)
			return deviceOn(255, act, lvl, opt, data);
		return deviceOff(0, act, lvl, opt, data);
	}

	/**
	 * UpdateState evaluates the condition again and falls back to the other branch when the chosen
	 * one is null. The state becomes 0xFF when that branch's output is in its wanted state and 0
	 * otherwise. It needs a non-null mCon.
	 */
	private boolean UpdateState(byte state) {
		TTFncSet fs = null;
		if (mCon.mOutp.getCondition(mCon)) {
			fs = mThen;
			if (fs == null)
				fs = mElse;
		} else {
			fs = mElse;
			if (fs == null)
				fs = mThen;
		}

		if (fs == null)
			return false;
		byte tempstate = 0;
		if (fs.mOutp.isState(fs, true))
			tempstate = -1;

		if (tempstate != getState())
			setState(tempstate);
		if (getState() == state)
			return true;
		return false;

	}

	@Override
	public void childChanged() {
		synchronized (this) {
			if (mCon == null)
				return;
			byte tempst = getState();
			UpdateState((byte)0);
			short toupdate = 0;
			// 512 marks a state change and 0x100 an error change; both can be passed together to
			// updateParents.
			if (tempst != getState())
				toupdate = 512;
			// In principle you shouldn't need to check the error
			// Otherwise the condition triggers... (however this is logic linked
			// to you)
			byte error = mCon.mOutp.getError();
			if(error != getError()) {
				setError(error);
				toupdate |= 0x100;
			}
			
			if (toupdate != 0) {
				updateParents(toupdate);
			}
		}
	}
}
