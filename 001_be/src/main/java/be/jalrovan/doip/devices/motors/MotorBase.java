/*
 * Models a motor-driven device whose position runs from 0 (the up end, ZERO_POSITION) to 100 (the
 * down end, MAX_POSITION). At construction it restores its on flag, position and sun-protection
 * flag from backup bytes. MotorDo turns a command and action code into an on/off state, a
 * direction or a target position, and goToPosition and calculateRuntimesAndFunction turn that into
 * a motor runtime and a theoretical arrival time. While a run is tracked, calculateCurrentState
 * estimates the position from the time left, using a linear model or a non-linear one driven by
 * axis and area, plus correction intervals at the ends. setOptions has to run before the report
 * methods, because it creates the message builder they delegate to.
 */
package be.jalrovan.doip.devices.motors;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.SecondsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.FunctionSetAction;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.message.MotorBaseMessageBuilder;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class MotorBase extends TTDevice {
	public static final byte MOTOR_DONE = 0;
	public static final byte MOTOR_UP = 1;
	public static final byte MOTOR_DOWN = 2;
	public static final byte MOTOR_DOWN_FOR_BUS = 0;

	public static final byte MOTOR_PULSE_UP = 5;
	public static final byte MOTOR_PULSE_DOWN = 6;
	public static final byte MOTOR_STOP = 3;
	public static final byte MOTOR_GO_TO_POSITION = 4;

	public static final byte MOTOR_SLAT_POSITION = 7;
	public static final byte MOTOR_CALIBRATE = 8;

	public static final byte MOTOR_POSITION = 13;
	public static final byte MOTOR_RUNTIME = 14;
	public static final byte MOTOR_OVERHEAT = 15;

	public static final byte MOTOR_LIMIT_SWITCH = -1;

	/**
	 * Added to the full runtime whenever a run ends at 0 or 100, so the motor is driven longer
	 * than the computed time; the theoretical arrival time never includes it.
	 */
	public static final TimeInterval EXTRA_TIME = new SecondsInterval(20);
	public static final byte ZERO_POSITION = 0;
	public static final byte MAX_POSITION = 100;

	/**
	 * Positions one step from each end (1 and 99), reported while a position estimate falls inside
	 * a correction interval at the start or end of a run.
	 */
	private static final byte almostUp = 1;
	private static final byte almostDown = MAX_POSITION - almostUp;

	/**
	 * Destination of the latest positioning request; setStateFromLimitSwitch also writes 0, 100 or
	 * -2 here.
	 */
	protected byte goToPositionTarget = 0;
	/**
	 * Start position of the current run; calculateCurrentState never reports a position beyond it
	 * against the running direction.
	 */
	protected byte mPreviousPosition = 0;
	protected byte mPreviousTarget = 0;

	/**
	 * Wall-clock millis at which the current run should end, or 0 when no run is tracked;
	 * isRunning, getRemainingRuntime and calculateCurrentState all read it.
	 */
	protected long theoreticalArrivalTime = 0;
	/**
	 * Length of the current run as last passed to setTheoreticalArrivalTime, used to derive the
	 * ideal run time while estimating the position.
	 */
	protected TimeInterval mTheoreticalRunTime = new MillisInterval(0);

	private boolean mOn = false;
	/**
	 * True when the motor moves or last moved towards 0; calculateDirection sets it for
	 * positioning, and several command paths flip or overwrite it.
	 */
	public boolean mUp = true;

	/**
	 * Motor function code such as MOTOR_UP or MOTOR_STOP; setOn(false) forces MOTOR_STOP.
	 */
	protected byte Fnc = 0;

	/**
	 * Time the motor should be driven for the current command, including EXTRA_TIME when the run
	 * ends at an end position.
	 */
	protected TimeInterval runtimeForMotorInterface = new SecondsInterval(0);

	protected TimeInterval totalRuntimeDown = new SecondsInterval(0);
	protected TimeInterval totalRuntimeUp = new SecondsInterval(0);
	protected byte mPositionUp = ZERO_POSITION;
	protected byte mPositionDown = MAX_POSITION;
	protected boolean invertDirection;

	/**
	 * Extra time spent at position 0 or 100 at the start or end of a run; removed from the full
	 * runtimes before proportional calculations and added back for each end the run touches.
	 */
	protected TimeInterval correctionZero = new SecondsInterval(0);
	protected TimeInterval correctionHundred = new SecondsInterval(0);

	SimpleMotorProtection mProtection;


	protected MotorBaseMessageBuilder motorMessageBuilder;

	/**
	 * Backup bytes are read only for devices of this central unit and not in PC debug mode;
	 * without a stored entry the fields keep their defaults.
	 */
	public MotorBase(String dname, short dnbr, byte cen, byte f) {
		super(dname, new TTAddress(cen, f, dnbr));
		mProtection = new SimpleMotorProtection(this);
		if (adr.centrale == TDSMain.cu.cpu && !TDSMain.cu.PCDebug) {
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if (temp != null) {
				readFromBackupRAM(temp);
			}
		}
	}

	/**
	 * Outside startup, sun protection is re-enabled; parents are updated in both cases.
	 */
	public void initialize(boolean starting) {
		if (!starting) {
			mProtection.setSunProtectionEnabled(true);
		}
		updateParents((short) 1);
	}

	/**
	 * Decodes the two bytes written by getBackupBytes: bit 0 of the first byte is the on flag, a
	 * set bit 1 means sun protection disabled, and the second byte is the position. A restored
	 * position of 100 sets the direction to down.
	 */
	protected void readFromBackupRAM(byte[] temp) {
		setOn(UByte.getBitFromByte(temp[0], (byte) 0));
		boolean sunProtectionEnabled = !UByte.getBitFromByte(temp[0], (byte) 1);

		setState(temp[1]);
		if (getState() == MAX_POSITION) {
			mUp = false;
		}
		mPreviousPosition = getState();
		mProtection.setSunProtectionEnabled(sunProtectionEnabled);
	}

	public byte[] getBackupBytes() {
		byte[] bytes = new byte[2];

		// For example, on with sun protection disabled gives 1 | 2 = 3.
		bytes[0] = (byte) ((isOn() ? 1 : 0) | (mProtection.getSunProtectionEnabled() ? 0 : 2)); // Add more bits if needed
		bytes[1] = getState();

		return bytes;
	}

	/**
	 * Reads the options in fixed order: runtimes up and down in seconds, invert flag, feedback
	 * level, both corrections, sun and wind protection settings, axis, area and the up and down
	 * positions. A missing token throws NoSuchElementException and a bad number
	 * NumberFormatException, leaving the fields parsed before it already changed.
	 */
	public void setOptions(StringTokenizer tok) {
		// the first six tokens are not used here
		tok.nextToken();
		tok.nextToken();
		tok.nextToken();
		tok.nextToken();
		tok.nextToken();
		tok.nextToken();
		totalRuntimeUp.setIntervalSizeInSeconds(Short.parseShort(tok.nextToken()));
		totalRuntimeDown.setIntervalSizeInSeconds(Short.parseShort(tok.nextToken()));
		invertDirection = Boolean.parseBoolean(tok.nextToken());

		byte feedbackLevel = Byte.parseByte(tok.nextToken());

		correctionZero.setIntervalSizeInSeconds(Byte.parseByte(tok.nextToken()));
		correctionHundred.setIntervalSizeInSeconds(Byte.parseByte(tok.nextToken()));

		mProtection.mSunProtectionPosition = Byte.parseByte(tok.nextToken());
		mProtection.mActionDelay = Short.parseShort(tok.nextToken());
		mProtection.mSunHoldTime = Short.parseShort(tok.nextToken());

		mProtection.mWindProtectionPosition = Byte.parseByte(tok.nextToken());
		mProtection.mWindHoldTime = Short.parseShort(tok.nextToken());

		axis = Byte.parseByte(tok.nextToken());
		// axis2 caches the square of axis for the thickness formulas and has to be refreshed
		// whenever axis changes.
		axis2 = Math.pow(axis, 2);
		area = Short.parseShort(tok.nextToken());

		mPositionUp = Byte.parseByte(tok.nextToken());
		mPositionDown = Byte.parseByte(tok.nextToken());

		if (TDSMain.cu.DEBUG) {
			mProtection.mWindHoldTime = (short) (mProtection.mWindHoldTime / 60); // short hold times for testing
		}

		// The builder is created only here; getEthernetReport, procesEthernetMessage,
		// getMessageData and getCCTOutputReport all go through it.
		initializeMotorMessageBuilder(feedbackLevel);
	}

	protected void initializeMotorMessageBuilder(byte feedbackLevel) {
		motorMessageBuilder = new MotorBaseMessageBuilder(this, feedbackLevel);
	}

	/**
	 * Sun and wind function sets go to the protection object, 'h' and 'z' are refused, and every
	 * other type is handled by the superclass.
	 */
	public boolean addFncSet(TTFncSet fs, char type) {
		switch (type) {
		case 'h':
		case 'z':
			return false;
		case 's':
			mProtection.SetSunCondition(fs);
			return true;
		case 'w':
			mProtection.SetWindCondition(fs);
			return true;
		default:
			return super.addFncSet(fs, type);
		}
	}

	/**
	 * A level of 100 or MOTOR_LIMIT_SWITCH turns a start into a full run towards the end picked by
	 * the motor controller, with the action rewritten to 11 so it is further handled as
	 * positioning; any other level is a plain on/off.
	 */
	protected void prepareStartStopOnWithLimitCheck(FunctionSetAction fsAction) {
		if (fsAction.getLevel() == MAX_POSITION || fsAction.getLevel() == MOTOR_LIMIT_SWITCH) {
			setOn(true);
			mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
			fsAction.setAction((byte) 11);
			if (mUp) {
				goToPosition(mPositionUp);
			} else {
				goToPosition(mPositionDown);
			}
		} else {
			prepareStartStopOn(fsAction);
		}
	}

	/**
	 * The direction comes from the motor controller; level 0 switches off and any other level
	 * switches on.
	 */
	protected void prepareStartStopOn(FunctionSetAction fsAction) {
		mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
		if (fsAction.getLevel() == 0) {
			setOn(false);
		} else {
			setOn(true);
		}
	}

	/**
	 * Stops a running motor; otherwise action 17 restarts in the reverse direction, and any other
	 * action becomes a positioning run (action 11) to the end opposite to the last direction.
	 */
	protected void prepareStartStopToggle(FunctionSetAction functionSetAction) {
		if (isOn()) {
			setOn(false);

		} else if (functionSetAction.getAction() == 17) {
			mUp = !mUp;
			setOn(true);
		} else {
			functionSetAction.setAction((byte) 11);
			if (mUp) {
				goToPosition(mPositionDown);
			} else {
				goToPosition(mPositionUp);
			}
		}

	}

	/**
	 * Stops only when already running upwards; action 9 starts a free run up, and other actions
	 * become a positioning run to mPositionUp.
	 */
	protected void PrepareUpStop(FunctionSetAction functionSetAction) {
		if (isOn() && mUp) {
			setOn(false);
		} else if (functionSetAction.getAction() == 9) {
			mUp = true;
			setOn(true);
		} else {
			functionSetAction.setAction((byte) 11);
			goToPosition(mPositionUp);
		}
	}

	/**
	 * Mirror of PrepareUpStop for the down direction, using action 10 and mPositionDown.
	 */
	protected void PrepareDownStop(FunctionSetAction functionSetAction) {
		if (isOn() && !mUp) {
			setOn(false);
		} else if (functionSetAction.getAction() == 10) {
			mUp = false;
			setOn(true);
		} else {
			functionSetAction.setAction((byte) 11);
			goToPosition(mPositionDown);
		}
	}

	/**
	 * Action 11 compares the stored position through the superclass overload; all other actions
	 * use isState as a non-button check.
	 */
	public boolean getCondition(TTFncSet fs) {
		synchronized (this) {
			switch (fs.mAct) {
			case 11:
				return getCondition(getState(), fs);

			default:
				return isState(fs, false);
			}
		}
	}

	public byte[] getEthernetReport() {
		return motorMessageBuilder.getEthernetReport();
	}

	public int procesEthernetMessage(byte[] buff, int start, byte report) {
		return motorMessageBuilder.processEthernetMessage(buff, start, report);
	}

	/**
	 * Screens are grouped per bus number; for each bus a -14 message goes to the screens needing
	 * that report, and if any screen needs the other kind, two messages with 55 and 6 are sent on
	 * the same bus.
	 */
	protected void updateTouchScreens(short oorzaak) {
		Hashtable newTouchScreens = getTouchScreensToUpdate();

		Enumeration e = newTouchScreens.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ArrayList busScreens = (ArrayList) newTouchScreens.get(key);

			if (needReportForScreens(busScreens, true)) {
				TDSOutputMessage omsg1 = new TDSOutputMessage((byte) -14, this,
						(byte) 0, busScreens);
				TDSMain.cu.busses[key.intValue()].send(omsg1);
			}
			if (needReportForScreens(busScreens, false)) {
				TDSOutputMessage omsg1 = new TDSOutputMessage((byte) 0, this,
						(byte) 55);
				TDSMain.cu.busses[key.intValue()].send(omsg1);
				TDSOutputMessage omsg2 = new TDSOutputMessage((byte) 0, this,
						(byte) 6);
				TDSMain.cu.busses[key.intValue()].send(omsg2);
			}
		}
	}

	public byte[] getMessageData(byte type, byte extraInfo) {
		return motorMessageBuilder.getMessageData(type, extraInfo);
	}

	public byte[] getCCTOutputReport(byte mode) {
		return motorMessageBuilder.getCCTOutputReport();
	}

	/**
	 * Refreshes GUIs and touch screens, then queues the device on the update queue.
	 */
	protected void basicUpdateParents(short reason) {
		updateGUIs();
		updateTouchScreens(reason);
		TDSUpdateQueue.push(this);
	}

	protected void logUpdateParents() {
	}

	/**
	 * Only the central unit that owns the device reports its address, and it reports to every
	 * known Centrale.
	 */
	protected void updateCentralUnits() {
		if (adr.centrale == TDSMain.cu.cpu) { // check if this device is of this CPU
			Enumeration e = TDSMain.cu.centrales.elements();
			while (e.hasMoreElements()) {
				Centrale c = (Centrale) e.nextElement();
				c.Report(adr);
			}
		}
	}

	/**
	 * Any change of a child re-evaluates the sun and wind protection.
	 */
	public void childChanged() {
		mProtection.CheckProtectionStatus();
	}

	public boolean isOn() {
		return mOn;
	}

	/**
	 * Switching off also resets the function to MOTOR_STOP; switching on leaves Fnc unchanged.
	 */
	public void setOn(boolean on) {
		mOn = on;
		if (!mOn) {
			Fnc = MOTOR_STOP;
		}
	}

	public boolean isGoingUp() {
		return mUp;
	}

	public void setUp(boolean up) {
		this.mUp = up;
	}

	public byte getGoToPositionTarget() {
		return goToPositionTarget;
	}

	/**
	 * Estimated current position while a run is tracked, the stored state otherwise.
	 */
	public byte getDynamicPosition() {
		return calculateCurrentState();
	}

	public TimeInterval getRuntimeForMotorInterface() {
		return runtimeForMotorInterface;
	}

	public void setFunction(byte function) {
		Fnc = function;
	}

	public byte getFunction() {
		return Fnc;
	}

	public byte getAxisInMillimeter() {
		return axis;
	}

	public short getLengthThicknessInSquareMillimeter() {
		return area;
	}

	// swaps the up and down functions when the direction is inverted
	public byte getInvertedFunction(byte function) {
		if (invertDirection) {
			switch (function) {
			case MOTOR_UP:
				return MOTOR_DOWN;
			case MOTOR_DOWN:
				return MOTOR_UP;
			case MOTOR_PULSE_UP:
				return MOTOR_PULSE_DOWN;
			case MOTOR_PULSE_DOWN:
				return MOTOR_PULSE_UP;
			default:
				return function;
			}
		}
		return function;
	}

	public void setPreviousPosition(byte previousPosition) {
		mPreviousPosition = previousPosition;
	}

	public void setTheoreticalRuntime(TimeInterval theoreticalRuntime) {
		mTheoreticalRunTime.setIntervalSize(theoreticalRuntime);
	}

	public TimeInterval getTheoreticalRuntime() {
		return mTheoreticalRunTime;
	}

	public void setTheoreticalArrivalTime(long targetTime) {
		theoreticalArrivalTime = targetTime;
	}

	/**
	 * A zero interval clears the arrival time, marking the motor as not moving; otherwise the
	 * arrival is now plus the interval. Both paths store the interval as the theoretical runtime.
	 */
	protected void setTheoreticalArrivalTime(TimeInterval relativeRuntime) {
		if (relativeRuntime.getIntervalAsMillis() == 0) {
			theoreticalArrivalTime = 0;
		} else {
			theoreticalArrivalTime = System.currentTimeMillis() + relativeRuntime.getIntervalAsMillis();
		}
		setTheoreticalRuntime(relativeRuntime);
	}

	public long getTheoreticalArrivalTime() {
		return theoreticalArrivalTime;
	}

	public abstract void fireStateChanged(boolean oldOn, boolean oldUp,
			byte oldPosition, byte oldSlatPosition, byte oldSunProtectionState,
			byte oldWindProtectionState);

	public abstract void forceFireStateChanged();

	/**
	 * Error 3 makes every condition true. blvl is the level as a flag, nonzero meaning on. For
	 * action 11 a button press is true while the position differs from the off position for the
	 * level, other callers are true once it equals the on position. Action 55 compares the
	 * direction with blvl and otherwise falls through to false.
	 */
	public boolean isState(TTFncSet fs, boolean FromButton) {
		if (getError() == 3) {
			return true;
		}
		synchronized (this) {
			boolean blvl = false;
			if (fs.mLvl != 0) {
				blvl = true;
			}
			switch (fs.mAct) {
			case 11:
				if (FromButton) {
					byte level = getPositionForLevel(fs.mLvl, false);
					if (getState() != level) {
						return true;
					}
				} else {
					byte level = getPositionForLevel(fs.mLvl, true);
					if (getState() == level) {
						return true;
					}
				}
				break;
			case 6:
			case 13:
			case 17:
				if (isOn() == blvl) {
					return true;
				}
				break;
			case 8:
			case 10:
				if ((isOn() && (mUp == false)) == blvl) {
					return true;
				}
				break;
			case 7:
			case 9:
				if ((isOn() && mUp) == blvl) {
					return true;
				}
				break;
			case 12:
				return slatsAreAtPosition(fs.mLvl);
			case 15:
				return mProtection.IsSunProtectionActive();
			case 55:
				if (mUp == blvl) {
					return true;
				}
			default:
			}
			return false;
		}
	}

	/**
	 * True unless the command was passed on to another central unit.
	 */
	public boolean commandIsAddressedToMe(int command, byte action, byte level, byte option, byte[] data) {
		if (transferDoToOtherCentralUnit(command, action, level, option, data)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Always true here; subclasses can override it.
	 */
	protected boolean slatsAreAtPosition(byte position) {
		return true;

	}

	/**
	 * Switching off sends the slats to ZERO_POSITION instead of the requested position.
	 */
	protected final void setSlatPosition(byte position, boolean on) {
		if (on) {
			goToSlatPosition(position);
		} else {
			goToSlatPosition(ZERO_POSITION);
		}
	}

	protected abstract void goToSlatPosition(byte position);

	protected final boolean goToPosition(byte level, boolean on) {
		return goToPosition(getPositionForLevel(level, on));
	}

	private byte getPositionForLevel(byte level, boolean on) {
		if (on) {
			return getOnPositionForLevel(level);
		}
		return getOffPositionForLevel(level);
	}

	/**
	 * -56 maps to 100 and -55 to 0; unsigned levels up to 100 are used as the position, and higher
	 * unsigned levels are reduced by 100, so 150 (byte -106) gives 50.
	 */
	private byte getOnPositionForLevel(byte level) {
		if (level == -56) {
			return MAX_POSITION;
		} else if (level == -55) {
			return ZERO_POSITION;
		} else {
			short positiveLevel = UByte.ByteToShort(level);
			if (positiveLevel <= MAX_POSITION) {
				return level;
			}

			return (byte) (positiveLevel - 100);
		}
	}

	/**
	 * Off position: mPositionUp for unsigned levels 0..100, mPositionDown for -56, -55 and levels
	 * above 100.
	 */
	private byte getOffPositionForLevel(byte level) {
		if (level == -56 || level == -55) {

			return mPositionDown;
		}

		short positiveLevel = UByte.ByteToShort(level);
		if (positiveLevel <= MAX_POSITION) {
			return mPositionUp;
		}
		return mPositionDown;
	}

	/**
	 * Sets the target and direction, then derives the runtime from the full runtime of that
	 * direction; the motor is switched on only when that runtime is positive. Returns true when no
	 * movement is needed, for example when the target equals the current position and is neither 0
	 * nor 100.
	 */
	protected boolean goToPosition(byte position) {
		goToPositionTarget = position;

		mUp = calculateDirection(getState(), position);

		runtimeForMotorInterface
				.setIntervalSize(calculateCorrectedRuntime(getTotalRuntime(mUp), getState(), position));
		setOn(runtimeForMotorInterface.getIntervalAsMillis() > 0);

		return !isOn();
	}

	/**
	 * Alternates between the on and off position for the level, depending on whether the previous
	 * target was the off position.
	 */
	private void toggleBetweenZeroAndPosition(byte position) {
		byte offPosition = getOffPositionForLevel(position);
		if (mPreviousTarget == offPosition) {
			goToPosition(position, true);
		} else {
			goToPosition(position, false);
		}

	}

	/**
	 * Higher numbers are further down, so a larger target means down; a target of 100 always means
	 * down, even from 100, and everything else, equal positions included, means up.
	 */
	public static boolean calculateDirection(byte currentPosition, byte targetPosition) {
		if (targetPosition > currentPosition)
			return false; // going DOWN

		if (targetPosition == MAX_POSITION)
			return false; // going DOWN

		return true; // going UP
	}

	/**
	 * Out-of-range values are not clamped but replaced by 100, so -5 and 120 both give 100.
	 */
	public static byte verifyPositionBoundaries(byte position) {
		if (position > MAX_POSITION || position < ZERO_POSITION) {
			return MAX_POSITION;
		}
		return position;
	}

	/**
	 * Clamps to 0..100; for example -20 gives 0 and 130 gives 100.
	 */
	public static int verifyPositionBoundariesForInt(int position) {
		if (position > MAX_POSITION) {
			return MAX_POSITION;
		}
		if (position < ZERO_POSITION) {
			return ZERO_POSITION;
		}
		return position;
	}

	protected void updateParentsIfNecessary(boolean oldOn, boolean oldUp, byte oldPosition, byte oldSlatPosition,
			byte oldSunProtectionState, byte oldWindProtectionState) {
		if (updateParentsNecessary(oldOn, oldUp, oldPosition, oldSlatPosition, oldSunProtectionState,
				oldWindProtectionState)) {
			updateParents((short) 1);
		}
	}

	/**
	 * True when the on state, direction, position or either protection state differs from the
	 * values captured before the change.
	 */
	protected boolean updateParentsNecessary(boolean oldOn, boolean oldUp, byte oldPosition, byte oldSlatPosition,
			byte oldSunProtectionState, byte oldWindProtectionState) {
		if (isOn() != oldOn || mUp != oldUp || getState() != oldPosition
				|| mProtection.getSunProtectionState() != oldSunProtectionState
				|| mProtection.getWindProtectionState() != oldWindProtectionState) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the position the device ends up at: the positioning target for action 11, -2 for
	 * action 16, the unchanged state when off, and otherwise the state moved by level as a
	 * distance, clamped to 0..100. The distance path also sets the motor runtime and function as a
	 * side effect.
	 */
	protected byte calculateRuntimesAndFunction(int command, byte action, byte level) {
		byte newPosition = getState();
		if (action == 11) {
			newPosition = goToPositionTarget;
		} else if (action == 16) {
			newPosition = (byte) -2; // signals that the device needs to be calibrated
		} else if (isOn()) {
			level = verifyPositionBoundaries(level);
			if (mUp) {
				newPosition = (byte) verifyPositionBoundariesForInt(
						getState() - calculateRuntimesFunctionAndPositionDiff(totalRuntimeUp, command, action, level,
								MOTOR_UP, MOTOR_PULSE_UP));
			} else {
				newPosition = (byte) verifyPositionBoundariesForInt(
						getState() + calculateRuntimesFunctionAndPositionDiff(totalRuntimeDown, command, action, level,
								MOTOR_DOWN, MOTOR_PULSE_DOWN));
			}
		}
		return newPosition;
	}

	/**
	 * Treats lvl as a distance in percent. If the move would reach or pass the end, lvl is cut to
	 * the distance left and the end correction plus EXTRA_TIME are added; leaving from the
	 * opposite end adds that end's correction. Example: state 30, going up, lvl 50 gives lvl 30,
	 * correctionZero added, a motor runtime of the full up runtime plus 20 s, and a return of 30,
	 * so the new position is 0.
	 */
	protected short calculateRuntimesFunctionAndPositionDiff(TimeInterval totalRuntime, int cmd, byte act, byte lvl,
			byte functionNormal, byte functionPulse) {
		if (act == 11) {
			return 0;
		}

		TimeInterval referenceRuntime = calculateTimeWithoutCorrection(totalRuntime);
		boolean addCorrectionZero = false;
		boolean addCorrectionHundred = false;
		boolean addExtra = false;
		if (mUp) {
			if (getState() - lvl <= 0) {
				lvl = getState();
				addCorrectionZero = true;
				addExtra = true;
			}
			if (getState() == MAX_POSITION) {
				addCorrectionHundred = true;
			}
		} else {
			if (getState() + lvl >= MAX_POSITION) {
				lvl = (byte) (MAX_POSITION - getState());
				addCorrectionHundred = true;
				addExtra = true;
			}
			if (getState() == ZERO_POSITION) {
				addCorrectionZero = true;
			}
		}

		TimeInterval runtimeFragment = calculateRuntimeFragment(referenceRuntime, lvl);

		if (addCorrectionZero) {
			runtimeFragment = runtimeFragment.add(correctionZero);
		}
		if (addCorrectionHundred) {
			runtimeFragment = runtimeFragment.add(correctionHundred);
		}
		// The arrival time uses the computed fragment before EXTRA_TIME replaces the motor
		// runtime, so the position estimate ends on time while the motor is driven longer.
		setTheoreticalArrivalTime(runtimeFragment);

		if (addExtra) {
			runtimeFragment = totalRuntime.add(EXTRA_TIME);
		}

		runtimeForMotorInterface.setIntervalSize(runtimeFragment);
		Fnc = functionNormal;

		// Unsigned value of the possibly capped distance.
		return UByte.ByteToShort(lvl);
	}

	/**
	 * Corrections are removed from the direction runtime before the proportional part and added
	 * back once for each of current and target that is 0 or 100; the target is first normalized by
	 * verifyPositionBoundaries. Linear example with 60 s and no corrections: 0 to 50 gives 30 s. A
	 * target of 0 or 100 returns the full runtime plus EXTRA_TIME, while the arrival time keeps
	 * the corrected value.
	 */
	protected TimeInterval calculateCorrectedRuntime(TimeInterval runtimeForDirection, byte currentPosition,
			byte targetPosition) {
		TimeInterval runtime;
		targetPosition = verifyPositionBoundaries(targetPosition);
		if (targetPosition == currentPosition) {
			setTheoreticalArrivalTime(new MillisInterval(0));
			runtime = new SecondsInterval(0);
		} else {

			runtime = calculateRuntimeFragment(runtimeForDirection.subtract(correctionZero).subtract(correctionHundred),
					currentPosition, targetPosition);
			if (currentPosition == ZERO_POSITION) {
				runtime = runtime.add(correctionZero);
			} else if (currentPosition == MAX_POSITION) {
				runtime = runtime.add(correctionHundred);
			}
			if (targetPosition == ZERO_POSITION) {
				runtime = runtime.add(correctionZero);
			} else if (targetPosition == MAX_POSITION) {
				runtime = runtime.add(correctionHundred);
			}
			setTheoreticalArrivalTime(runtime);
		}
		if ((targetPosition == ZERO_POSITION) || (targetPosition == MAX_POSITION)) {
			return runtimeForDirection.add(EXTRA_TIME);
		}

		return runtime;
	}

	/**
	 * With axis and area both 0 the fragment is linear, percentage/100 of the runtime; otherwise
	 * the percentage becomes a target relative to the current state in the current direction and
	 * is timed with the thickness model.
	 */
	protected TimeInterval calculateRuntimeFragment(TimeInterval relativeRuntime, byte percentage) {
		if (axis == 0 && area == 0) {
			percentage = verifyPositionBoundaries(percentage);
			return relativeRuntime.times(percentage).divideBy(100.0);
		}

		if (mUp) {
			return calculateRuntimeFragment(relativeRuntime, getState(), (byte) (getState() - percentage));
		} else {
			return calculateRuntimeFragment(relativeRuntime, getState(), (byte) (getState() + percentage));
		}

	}

	/**
	 * Both times count from position 100 (time 0) towards position 0 (full runtime), so their
	 * difference is the time to move between the two positions in the current direction.
	 */
	protected TimeInterval calculateRuntimeFragment(TimeInterval relativeRuntime, byte position, byte target) {
		TimeInterval timeToTarget = calculateRuntimeWithThicknessCorrection(target, relativeRuntime);
		TimeInterval timeToPosition = calculateRuntimeWithThicknessCorrection(position, relativeRuntime);
		if (mUp) {
			return timeToTarget.subtract(timeToPosition);
		}
		return timeToPosition.subtract(timeToTarget);
	}

	public abstract void updateParents(short reason);

	public TimeInterval getTotalRuntime(boolean up) {
		if (up) {
			return totalRuntimeUp;
		}
		return totalRuntimeDown;
	}

	/**
	 * Commits the estimated position as the state and clears the arrival time; does nothing when
	 * no run is tracked.
	 */
	public void calculateAndSetCurrentState() {
		if (theoreticalArrivalTime == 0)
			return;
		setState(calculateCurrentState());
		setTheoreticalArrivalTime(new MillisInterval(0));
	}

	/**
	 * The formulas treat getState() as the destination of the run and mPreviousPosition as its
	 * start.
	 */
	protected byte calculateCurrentState() {
		if (theoreticalArrivalTime != 0) { // if currently moving
			TimeInterval timeRemaining = getRemainingRuntime();
			if (timeRemaining.getIntervalAsMillis() > 0) {
				TimeInterval idealTime = calculateTimeWithoutCorrection(mPreviousPosition, getState(),
						mTheoreticalRunTime);

				TimeInterval correctedTimeRemaining = calculateTimeWithoutCorrectionWhileRunning(getState(),
						timeRemaining);

				// If the run started at an end that has a correction and the remaining time still
				// exceeds the ideal time without corrections, the motor is inside the start
				// correction, so the position is reported one step from that end.
				if (((mPreviousPosition == ZERO_POSITION) && (correctionZero.getIntervalAsMillis() > 0))
						|| ((mPreviousPosition == MAX_POSITION) && (correctionHundred.getIntervalAsMillis() > 0))) {

					if (correctedTimeRemaining.getIntervalAsMillis() > idealTime.getIntervalAsMillis())
						return VerifyCalculatedPositionForRoundDingErrors((mUp) ? almostDown : almostUp);
				}
				if (correctedTimeRemaining.getIntervalAsMillis() < 0) {
					// still within the correction lapse at the end of the run
					return VerifyCalculatedPositionForRoundDingErrors((mUp) ? almostUp : almostDown);
				}

				// Full travel time from 0 to 100 without either correction, the scale for
				// converting time into distance.
				TimeInterval totalTime = calculateTimeWithoutCorrection(ZERO_POSITION, MAX_POSITION,
						getTotalRuntime(mUp));

				byte position = calculatePositionWithThicknessCorrection(correctedTimeRemaining, totalTime);
				position = VerifyCalculatedPositionForRoundDingErrors(position);
				return verifyPositionBoundaries(position);
			}
		}

		return getState();
	}

	/**
	 * Keeps the estimate from moving back past the start of the run: going up it is never above
	 * mPreviousPosition, going down never below it.
	 */
	private byte VerifyCalculatedPositionForRoundDingErrors(byte position) {
		if (mUp) {
			if (position > mPreviousPosition) {
				return mPreviousPosition;
			}
		} else if (position < mPreviousPosition) {
			return mPreviousPosition;
		}
		return position;
	}

	/**
	 * Removes the correction of each end that start or finish lies on; a value that is neither 0
	 * nor 100, such as -1, removes nothing for that side.
	 */
	private TimeInterval calculateTimeWithoutCorrection(byte start, byte finish, TimeInterval time) {
		if (finish == MAX_POSITION) {
			time = time.subtract(correctionHundred);
		} else if (finish == ZERO_POSITION) {
			time = time.subtract(correctionZero);
		}

		if (start == MAX_POSITION) {
			time = time.subtract(correctionHundred);
		} else if (start == ZERO_POSITION) {
			time = time.subtract(correctionZero);
		}
		return time;
	}

	protected TimeInterval calculateTimeWithoutCorrection(TimeInterval time) {
		return time.subtract(correctionHundred).subtract(correctionZero);
	}

	/**
	 * Only the finish correction is removed, since -1 matches neither end.
	 */
	private TimeInterval calculateTimeWithoutCorrectionWhileRunning(byte finish, TimeInterval time) {
		return new SecondsInterval(calculateTimeWithoutCorrection((byte) -1, finish, time));
	}

	/**
	 * Linear case: the remaining share of the full run is added back from the destination, so 15 s
	 * left of 60 s going up to 0 gives 25. Otherwise the destination's time in the thickness model
	 * is shifted by the remaining time and the model is inverted back to a position.
	 */
	private byte calculatePositionWithThicknessCorrection(TimeInterval timeRemaining, TimeInterval totalRuntime) {
		if (area == 0 && axis == 0) {
			byte relativeDistance = (byte) Math
					.round(timeRemaining.getIntervalAsMillis() * 100.0 / totalRuntime.getIntervalAsMillis());
			return (byte) (getState() + ((mUp) ? relativeDistance : -relativeDistance));
		} else {
			TimeInterval timeToTarget = calculateRuntimeWithThicknessCorrection(getState(), totalRuntime);
			TimeInterval resulttime;
			if (mUp) {
				resulttime = timeToTarget.subtract(timeRemaining);
			} else {
				resulttime = timeToTarget.add(timeRemaining);
			}
			return (byte) Math.round(100.0 - (Math.pow(
					((resulttime.getIntervalAsMillis() * (Math.sqrt(axis2 + 4 * area) - axis)
							/ totalRuntime.getIntervalAsMillis()) + axis) * 5,
					2.0) - 25.0 * axis2) / area);
		}
	}

	/**
	 * Time to run from position 100 to position; linear gives runtime × (100 − position) / 100,
	 * and the non-linear model also gives 0 at 100 and the full runtime at 0.
	 */
	private TimeInterval calculateRuntimeWithThicknessCorrection(byte position, TimeInterval runtime) {
		if (area == 0 && axis == 0) {
			return new MillisInterval((long) ((runtime.getIntervalAsMillis() / 100.0) * (100 - position)));
		}
		return new MillisInterval(Math.round((Math.sqrt(25 * axis2 + (100 - position) * area) * 0.2 - axis)
				* runtime.getIntervalAsMillis() / (Math.sqrt(axis2 + 4 * area) - axis)));
	}

	/**
	 * Time left in the tracked run plus the subclass relay correction; negative once the arrival
	 * time has passed or when it is 0.
	 */
	public TimeInterval getRemainingRuntime() {
		return new MillisInterval(
				theoreticalArrivalTime - System.currentTimeMillis() + getRelayTimeCorrection());
	}

	protected abstract int getRelayTimeCorrection();

	protected abstract void pulsingHasStopped();

	protected boolean actionIsPulsed(int command, byte action) {

		return false;
	}

	public TimeInterval getCorrectionZero() {
		return correctionZero;
	}

	public TimeInterval getCorrectionHundred() {
		return correctionHundred;
	}

	protected abstract void sendCalibrationMessage();

	/**
	 * Level 0 always disables; commands 255, 2, 7 and 5 enable, 0, 3 and 6 disable, 1 toggles, and
	 * others leave it as is. The protection is only updated when the value changes.
	 */
	private void updateSunProtectionState(int command, byte level) {
		boolean enabled = mProtection.getSunProtectionEnabled();
		boolean oldEnabled = enabled;
		if (level == 0) {
			enabled = false;
		} else if (command == 255 || command == 2 || command == 7 || command == 5) {
			enabled = true;
		} else if (command == 0 || command == 3 || command == 6) {
			enabled = false;
		} else if (command == 1) {
			enabled = !enabled;
		}

		if (enabled != oldEnabled) {
			mProtection.setSunProtectionEnabled(enabled);
		}
	}

	/**
	 * An arrival time of 0 always counts as not running.
	 */
	public boolean isRunning() {
		if (System.currentTimeMillis() < theoreticalArrivalTime) { // still running
			return true;
		}
		return false;
	}

	/**
	 * Dispatches first on the command, then on the action; returns true when the combination was
	 * handled and false otherwise, usually with a log entry. Several paths rewrite the action in
	 * fsAction to 11 so later steps see a positioning run.
	 */
	public boolean MotorDo(FunctionSetAction fsAction) {
		switch (fsAction.getCommand()) {
		case 0:
		case 6:
			switch (fsAction.getAction()) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
			case 17:
				setOn(false);
				break;
			case 11:
				goToPosition(fsAction.getLevel(), false);
				break;
			case 12:
				setOn(true);
				setSlatPosition(fsAction.getLevel(), false);
				break;
			case 15:
				updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
				break;
			case 55:
				fsAction.setAction((byte) 11);
				// Action 55 under commands 0 and 6 always goes to mPositionDown.
				goToPosition((byte) mPositionDown);
				break;
			default:
				TDSMain.cu.log.Log(1, "Combination of cmd: "
						+ fsAction.getCommand() + " and act: "
						+ fsAction.getAction() + " not supported in " + name);
				return false;
			}

			break;

		case 1:
			switch (fsAction.getAction()) {
			case 6:
			case 17:
				prepareStartStopToggle(fsAction);
				break;
			case 7:
			case 9:
				PrepareUpStop(fsAction);
				break;
			case 8:
			case 10:
				PrepareDownStop(fsAction);
				break;
			case 11:
				// Under command 1, action 11 alternates between the on and off position instead of
				// going to a fixed target.
				toggleBetweenZeroAndPosition(fsAction.getLevel());
				break;
			case 15:
				updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
				break;
			case 55:
				fsAction.setAction((byte) 11);
				if (mUp) {
					goToPosition((byte) mPositionDown);
				} else {
					goToPosition((byte) mPositionUp);
				}
				break;
			default:
				TDSMain.cu.log.Log(1, "Combination of cmd: "
						+ fsAction.getCommand() + " and act: "
						+ fsAction.getAction() + " not supported in " + name);
				return false;
			}

			break;

		case 2:
			switch (fsAction.getAction()) {
			case 6:
				prepareStartStopToggle(fsAction);
				break;
			case 7:
				PrepareUpStop(fsAction);
				break;
			case 8:
				PrepareDownStop(fsAction);
				break;
			case 9:
				mUp = true;
				setOn(true);
				break;
			case 10:
				setOn(true);
				mUp = false;
				break;
			case 11:
				toggleBetweenZeroAndPosition(fsAction.getLevel());
				break;
			case 17:
				mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
				setOn(true);
				break;
			case 14:
				setOn(false);
				// Action 14 stops the motor and records the limit-switch target from the level;
				// Fnc becomes MOTOR_LIMIT_SWITCH.
				setStateFromLimitSwitch(fsAction.getLevel());
				Fnc = MOTOR_LIMIT_SWITCH;
				break;
			case 15:
				updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
				break;

			default:
				TDSMain.cu.log.Log(1, "Combination of cmd: "
						+ fsAction.getCommand() + " and act: "
						+ fsAction.getAction() + " not supported in " + name);
				return false;
			}
			break;

		case 3:

			switch (fsAction.getAction()) {
			case 6:
			case 7:
			case 8:
				// Command 3 with actions 6, 7 and 8 is refused without a log entry.
				return false;
			case 9:
			case 10:
			case 17:
				setOn(false);
				// actionIsPulsed returns false here, so pulsingHasStopped runs only when a
				// subclass overrides it.
				if(actionIsPulsed(fsAction.getCommand(), fsAction.getAction())){
					pulsingHasStopped();
				}
				break;
			case 14:
				// While a run is still timed, a limit-switch report is ignored; otherwise the
				// target becomes -2.
				if (!isRunning()) {
					setOn(false);
					setStateFromLimitSwitch((byte) -2);
					Fnc = MOTOR_LIMIT_SWITCH;
				}
				break;
			case 15:
				updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
				break;
			default:
				TDSMain.cu.log.Log(1, "Combination of cmd: "
						+ fsAction.getCommand() + " and act: "
						+ fsAction.getAction() + " not supported in " + name);
				return false;
			}
			break;
			
		case 5:
		case 7:
		case 255:
			// Switched on before the action is examined; action 15 switches it off again, and
			// actions that reach goToPosition reset the on state from the computed runtime.
			setOn(true);

			switch (fsAction.getAction()) {
			case 6:
				prepareStartStopOnWithLimitCheck(fsAction);
				break;
			case 11:
				goToPosition(fsAction.getLevel(), true);
				break;
			case 12:
				setSlatPosition(fsAction.getLevel(), true);
				break;
			case 13:
			case 17:
				prepareStartStopOn(fsAction);
				break;
			case 7:
			case 9:
				fsAction.setAction((byte) 11);
				goToPosition(mPositionUp);
				break;
			case 8:
			case 10:
				fsAction.setAction((byte) 11);
				goToPosition(mPositionDown);
				break;
			case 55:
				fsAction.setAction((byte) 11);
				// Level 0 goes to mPositionDown, any other level to mPositionUp.
				if (fsAction.getLevel() == ZERO_POSITION) {
					goToPosition(mPositionDown);
				} else {
					goToPosition(mPositionUp);
				}
				break;
			case 16:
				sendCalibrationMessage();
				break;
			case 15:
				setOn(false);
				updateSunProtectionState(fsAction.getCommand(), fsAction.getLevel());
				break;
			default:
				TDSMain.cu.log.Log(1, "Combination of cmd: "
						+ fsAction.getCommand() + " and act: "
						+ fsAction.getAction() + " not supported in " + name);
				return false;
			}
			break;

		default:
			TDSMain.cu.log.Log(1, "cmd: " + fsAction.getCommand()
					+ " not supported in " + name);
			return false;
		}
		return true;
	}

	/**
	 * -54 maps to 0, -53 to 100, anything else to -2, the same marker calculateRuntimesAndFunction
	 * uses for calibration.
	 */
	protected final void setStateFromLimitSwitch(byte lvl) {
		switch (lvl) {
			case -54:
				goToPositionTarget = ZERO_POSITION;
				break;
			case -53:
				goToPositionTarget = MAX_POSITION;
				break;
			default:
				goToPositionTarget = -2;
		}
	}

	/**
	 * Thickness model parameters; with both axis and area 0, every time and position calculation
	 * is linear. setOptions overwrites them and recomputes axis2.
	 */
	private byte axis = 62;
	private double axis2 = Math.pow(axis, 2);
	private short area = 9810;

	public byte getSunProtectionState() {
		return mProtection.getSunProtectionState();
	}

	public byte getWindProtectionState() {
		return mProtection.getWindProtectionState();
	}

	public void clearManualOverrule() {
		mProtection.clearManualOverrule();
	}
}
