/*
 * Base for bus cover motors with slats, adding a slat position, pulsed slat actions and bus
 * messages to MotorBase. deviceDo drives each command: it checks the address and protection,
 * snapshots the old values, brings state and slats to their current estimate, runs MotorDo,
 * computes runtimes and function, then fireStateChanged sends message 17 and updates central units
 * and parents. Pulsed actions store a packed on/off byte from the subclass's
 * calculateActionPulseTime and record pulsingStartTimeInMillis. While that start is nonzero the
 * computed state is frozen until the subclass's pulsingHasStopped accounts for the pulses. Byte 0
 * of the backup bytes carries the slat position and the on bit.
 */
package be.jalrovan.doip.devices.motors;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.TimeFragmentsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.devices.functionset.FunctionSetAction;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.message.BusMotorBaseMessageBuilder;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSInputMessage;

import java.util.StringTokenizer;

public abstract class BusMotorBase extends MotorBase {

	/**
	 * Step size for slat up and down moves.
	 */
	public static final byte SLAT_POSITION_STEP = 5; // 5% is used for the up and down just a small step for the slats.
	public static final byte PULSE_TIME_FRAGMENT = 50; // 50 milliseconds is the small fragments we use
	public static final byte PULSE_FRAGMENTS_MAX = 15; // the maximum number of fragments for an on or off time
	public static final byte SLAT_UP = 0;
	public static final byte SLAT_DOWN = 100;
	/**
	 * Passed as the address argument of every message 17 this class sends.
	 */
	public byte mIndex; //is the address from this cover motor
	/**
	 * Zero disables pulsing in actionIsPulsed; setOptions fills it as a fragment count.
	 */
	public TimeFragmentsInterval mTotalSlatTime; // is the total amount of time for slat from fully closed to fully open
	public byte slatPosition; // a number from SLAT_UP ( 0%) to SLAT_DOWN (100%)
	protected byte actionPulsetime; // off and on pulse fragments of the current action, 0 when the action is not pulsed
	/**
	 * Zero means no pulsed action is running; calculateCurrentState and pulsingHasStopped test it.
	 */
	protected long pulsingStartTimeInMillis;
	/**
	 * Reset to 0 at the start of deviceDo and set to the inverted function whenever a state change
	 * fires.
	 */
	protected byte mLastFunction = 0;

	public BusMotorBase(String name, short motorNumber, byte centralUnit, byte index) {
		super(name, motorNumber, centralUnit, (byte) 103);
		mIndex = index;
		mTotalSlatTime = new TimeFragmentsInterval(0, PULSE_TIME_FRAGMENT);
		actionPulsetime = 0;
	}

	@Override
	protected void initializeMotorMessageBuilder(byte feedbackLevel) {
		motorMessageBuilder = new BusMotorBaseMessageBuilder(this, feedbackLevel);
	}

	@Override
	protected void readFromBackupRAM(byte[] temp) {
		super.readFromBackupRAM(temp); 
		// Reverses getBackupBytes, where byte 0 combines the slat position with the on bit.
		setSlatPosition(UByte.getByteFromByteAndBit(temp[0]));
	}

	public byte[] getBackupBytes() {
		byte[] bytes = super.getBackupBytes(); 
		// Overwrites whatever the base stored at index 0 with the slat position and on flag.
		bytes[0] = UByte.getByteForByteAndBit(getSlatPosition(), isOn());
		return bytes;
	}

	public void setOptions(StringTokenizer tok) {
		super.setOptions(tok);
		// The token after the base options is the slat time in fragments. Byte.parseByte throws on
		// text outside the byte range, and a missing token makes nextToken throw.
		mTotalSlatTime.setFragments(Byte.parseByte(tok.nextToken()));
	}

	public void initialize(boolean starting) {
		// Only the central unit owning this motor restarts it, and the base initialization also
		// runs only there.
		if (TDSMain.cu.cpu == adr.centrale) {
			// A motor restored as on is restarted in its stored direction with the full runtime
			// for that direction, and message 17 is sent.
			if (isOn()) {
				if (mUp) {
					Fnc = 1;
					runtimeForMotorInterface.setIntervalSize(totalRuntimeUp);
				} else {
					Fnc = 2;
					runtimeForMotorInterface.setIntervalSize(totalRuntimeDown);
				}
				this.sendMessage((byte) 17, mIndex);
			}
			super.initialize(starting);
		}
	}

	protected void setOff() {
		// The arrival time is cleared even when the motor is already off, so
		// calculateAndSetCurrentState returns early afterwards.
		setTheoreticalArrivalTime(new MillisInterval(0));
		synchronized (this) {
			// Only an actual on-to-off change notifies parents; flag 1024 makes updateParents also
			// update the central units.
			if (isOn()) {
				setOn(false);
				updateParents((short) 1024);
			}
		}
		// Pushed on every call, whether or not the motor was on.
		TDSBackupQueue.push(this);
	}

	/**
	 * Logs the change and, for an interface state change, also updates the central units before passing the flags on.
	 */
	@Override
	public void updateParents(short flags) {
		// Bit 1 wins: when both bits are set, only the log runs before the flags are passed on.
		if ((flags & 1) == 1)
			this.logUpdateParents();
		else if ((flags & 0x400) == 1024) {
			logUpdateParents();
			updateCentralUnits();
		}
		super.basicUpdateParents(flags);
	}

	@Override
	public synchronized void fireStateChanged(boolean oldOn, boolean oldUp, byte oldPosition, byte oldSlatPosition, byte oldSunProtectionState, byte oldWindProtectionState) {
		TDSBackupQueue.push(this);
		// Fnc of -1 suppresses message 17, but backup, central units and parents are still
		// updated.
		mLastFunction = getInvertedFunction(Fnc);
		if (Fnc != -1) {
			sendMessage((byte) 17, mIndex, getMessageData((byte) 17, mIndex));
		}
		updateCentralUnits();
		updateParentsIfNecessary(oldOn, oldUp, oldPosition, oldSlatPosition, oldSunProtectionState, oldWindProtectionState);
	}

	@Override
	public void forceFireStateChanged() {
		TDSBackupQueue.push(this);
		sendMessage((byte) 17, mIndex);
		updateCentralUnits();
		// Flag 1 logs without updating the central units a second time.
		updateParents((short) 1);
	}

	protected void postProcessSimpleCommands(int command, byte action, byte level) {
		if (!isOn()) {
			// A command that left the motor off gets function 3.
			Fnc = 3;
		}
	}

	/**
	 * Action 11 is ignored. Pulsed actions calculate the pulse time for the slats instead of a position difference.
	 */
	@Override
	protected short calculateRuntimesFunctionAndPositionDiff(TimeInterval totalRuntime, int cmd, byte act, byte lvl, byte functionNormal, byte functionPulse) {
		// Returning before calling the base leaves Fnc and actionPulsetime as they were.
		if (act == 11) {
			return 0;
		}
		short diff = super.calculateRuntimesFunctionAndPositionDiff(totalRuntime, cmd, act, lvl, functionNormal, functionPulse);
		// Position difference is 0 for pulsed actions; the function comes from
		// calculateActionPulseTime, and state is settled later by pulsingHasStopped.
		if (actionIsPulsed(cmd, act)) {
			actionPulsetime = calculateActionPulseTime(mTotalSlatTime, act, lvl, functionPulse);
			pulsingStartTimeInMillis = System.currentTimeMillis();
			return 0;
		}
		Fnc = functionNormal;
		actionPulsetime = 0;
		return diff;
	}

	protected abstract byte calculateActionPulseTime(TimeInterval totalSlatTime, byte action, byte level, byte function);

	@Override
	protected boolean actionIsPulsed(int command, byte action) {
		if (mTotalSlatTime.getIntervalAsMillis() == 0)
			return false;
		// Actions 9, 10 and 17 pulse only for commands 2 and 3, while 12 and 13 always pulse once
		// a slat time is set.
		switch (action) {
			case 9:
			case 10:
			case 17:
				if (command == 2 || command == 3)
					return true;
				break;
			case 12:
			case 13:
				return true;
		}
		return false;
	}

	protected byte calculateSlatPosition() {
		TimeInterval timeRemaining = getRemainingRuntime();
		// Runtime already spent is the theoretical runtime minus what remains. If none has
		// elapsed, the stored slat position is kept.
		TimeInterval runtime = mTheoreticalRunTime.subtract(timeRemaining);
		byte slatPosition = getSlatPosition();
		if (runtime.getIntervalAsMillis() > 0)
			slatPosition = calculateSlatPosition(runtime, mUp);
		return slatPosition;
	}

	protected byte calculateSlatPosition(TimeInterval runtime, boolean up) {
		double rotationPercentage;
		// Runs of the full slat time or longer turn the slats completely. For example, 500 ms of
		// 2000 ms is 25%: up from 60 gives 35, and down from 90 is capped at 100.
		if (runtime.isLongerThan(mTotalSlatTime)) {
			rotationPercentage = 100;
		} else {
			rotationPercentage = (double) (runtime.getIntervalAsMillis() * 100L) / mTotalSlatTime.getIntervalAsMillis();
		}
		if (up) {
			return (byte) Math.max(getSlatPosition() - rotationPercentage, 0);
		} else {
			return (byte) Math.min(getSlatPosition() + rotationPercentage, 100);
		}
	}

	@Override
	public void calculateAndSetCurrentState() {
		// An arrival time of 0 means no move is in progress, so state and slats are left
		// unchanged.
		if (theoreticalArrivalTime == 0) {
			return;
		}
		setState(calculateCurrentState());
		setSlatPosition(calculateSlatPosition());
		setTheoreticalArrivalTime(new MillisInterval(0));
	}

	@Override
	protected byte calculateCurrentState() {
		// While pulsing, the state stays fixed because pulsed runs do not move it by the
		// running-time estimate.
		if (pulsingStartTimeInMillis != 0) {
			return getState();
		} else {
			return super.calculateCurrentState();
		}
	}

	/**
	 * For the bus motors also the slat position must be calculated
	 */
	@Override
	protected boolean goToPosition(byte position) {
		if (super.goToPosition(position))
			return true;
		// Otherwise the slat position follows the runtime sent to the interface.
		setSlatPosition(calculateSlatPosition(runtimeForMotorInterface, mUp));
		return false;
	}

	public void processMotorInput(TDSInputMessage message) {
		setOff();
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		// A command for another device counts as handled, while a blocked action reports failure.
		if (!commandIsAddressedToMe(command, action, level, option, data)) {
			return true;
		}
		if (!mProtection.CanExectueAction(action)) {
			return false;
		}
		boolean oldOn = isOn();
		boolean oldUp = mUp;
		byte oldSlatPosition = getSlatPosition();
		byte oldWindProtectionState = mProtection.getWindProtectionState();
		byte oldSunProtectionState = mProtection.getSunProtectionState();

		// The target before the state is recomputed, restored below when function 7 interrupts a
		// running move.
		mPreviousTarget = getState();
		long oldTheoreticalArrivalTime = theoreticalArrivalTime;
		mLastFunction = 0;
		// Brings state and slat position to the current estimate before the new command computes
		// from them.
		calculateAndSetCurrentState();

		FunctionSetAction fsAction = new FunctionSetAction(command, action, level, option, data);
		boolean result = MotorDo(fsAction);
		if (!result)
			return false;

		postProcessSimpleCommands(fsAction.getCommand(), fsAction.getAction(), fsAction.getLevel());
		// Action 14 skips runtime calculation and jumps straight to goToPositionTarget.
		if (fsAction.getAction() != 14) {
			if (isOn()) {
				mPreviousPosition = getState();
				setState(calculateRuntimesAndFunction(fsAction.getCommand(), fsAction.getAction(), fsAction.getLevel()));
				if (getState() != mPreviousPosition) {
					mProtection.VerifyOverrule();
				}
				// Function 7 on a motor that was already running keeps the existing move: the old
				// arrival time and target are restored.
				if (Fnc == 7 && oldOn) {
					// restore the previous arrival time and target
					theoreticalArrivalTime = oldTheoreticalArrivalTime;
					setState(mPreviousTarget);
				}
			}
			// Function 8 ends the command as handled without firing a state change.
			if (Fnc == 8) {
				return true;
			}
		} else {
			mPreviousPosition = getState();
			setState(goToPositionTarget);
		}
		fireStateChanged(oldOn, oldUp, mPreviousPosition, oldSlatPosition, oldSunProtectionState, oldWindProtectionState);
		return true;
	}

	public boolean isState(TTFncSet fs, boolean FromButton) {
		if (super.isState(fs, FromButton))
			return true;
		switch (fs.mAct) {
			case 12:
				// Action 12 also counts as reached when its level equals the slat position.
				if (fs.mLvl == getSlatPosition())
					return true;
				break;
		}
		return false;
	}

	/**
	 * This method is called when the pulsing is stopped on a bus motor, to adapt the state and the slat position.
	 */
	abstract protected void pulsingHasStopped();

	public byte getSlatPosition() {
		return slatPosition;
	}

	protected void setSlatPosition(byte position) {
		// Every stored slat position passes through verifyPositionBoundaries.
		slatPosition = verifyPositionBoundaries(position);
	}

	@Override
	protected boolean slatsAreAtPosition(byte position) {
		if (getSlatPosition() == position)
			return true;
		else
			return false;

	}

	/**
	 * Packed off/on nibbles of the current pulsed action, or 0 when the action is not pulsed.
	 */
	public byte getActionPulsetime() {
		return actionPulsetime;
	}

	@Override
	protected boolean updateParentsNecessary(boolean oldOn, boolean oldUp, byte oldPosition, byte oldSlatPosition, byte oldSunProtectionState, byte oldWindProtectionState) {
		if (super.updateParentsNecessary(oldOn, oldUp, oldPosition, oldSlatPosition, oldSunProtectionState, oldWindProtectionState)) {
			return true;
		}
		// A slat position change alone also makes parents update.
		if (getSlatPosition() != oldSlatPosition) {
			return true;
		}

		return false;
	}

}
