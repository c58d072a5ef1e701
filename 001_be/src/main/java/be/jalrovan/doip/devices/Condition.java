/*
 * Combines the true/false results of its function sets into a single state, working from left to
 * right. Each index has a logic byte: 0 means OR and anything else means AND. Child errors are
 * merged, and parents are told through bit 0x200 for a state change and 0x100 for an error change.
 * The byte constants are comparison operator codes.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.Vector;

public class Condition extends TTDevice {

	public static final byte GELIJK = 0;

	public static final byte GROTER = 1;

	public static final byte KLEINER = 2;

	public static final byte GROTER_G = 3;

	public static final byte KLEINER_G = 4;

	Vector mActions = new Vector();

	/**
	 * One logic byte per set index, set by AddLogic; five slots.
	 */
	byte[] mLogics = new byte[5];

	public Condition(String dname, short dnbr) {
		super(dname, new TTAddress((byte)0, TTDevs.COND, dnbr));
		setError((byte)0);
	}

	@Override
	public boolean addFncSet(TTFncSet fs) {
		mActions.add(fs);
		return true;
	}

	public void AddLogic(int logic, int index) {
		mLogics[index] = (byte)logic;
	}

	public int GetFncCount() {
		return mActions.size();
	}

	// Errors: 0: geen error; bij fouten van meerdere devices: 2
	@Override
	public void childChanged() {
		synchronized (this) {
			byte tempstate = getState();
			// result starts false. With logics [0,1] and sets true, false, the steps are
			// false||true = true, then true&&false = false. Short-circuiting skips EvaluateCon
			// when the outcome is already fixed.
			boolean result = false;
			byte error = 0;
			for (int i = 0; i < mActions.size(); i++) {
				if (mLogics[i] == 0) {
					result = result || EvaluateCon(i);
				} else {
					result = result && EvaluateCon(i);
				}
				byte deverr = ((TTFncSet)mActions.get(i)).mOutp.getError();
				// The first non-zero child error is kept, a repeat of the same error keeps it, and
				// a different non-zero error gives ERROR_MULTIPLE.
				if (deverr != error && deverr != 0) {
					if (error == 0) {
						error = deverr;
					} else {
						error = Errors.ERROR_MULTIPLE;
					}
				}
			}
			setState(result);
			short toupdate = 0;
			// 512 is 0x200, the state-changed bit.
			if (getState() != tempstate)
				toupdate = 512;
			if (error != getError()) {
				setError(error);
				toupdate |= 0x100;
			}
			if (toupdate != 0)
				updateParents(toupdate);
		}
	}

	private boolean EvaluateCon(int i) {
		TTFncSet fs = (TTFncSet)mActions.get(i);
		return fs.mOutp.getCondition(fs);
	}

}
