package be.jalrovan.doip.devices.clc;

import be.jalrovan.TDSMain;
import be.jalrovan.TTObject;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.clc.ClcTimeoutSkip.NormalModeSkip;
import be.jalrovan.doip.devices.dimmers.DimmableDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.processcontrol.ProcessVariable;
import be.jalrovan.doip.processcontrol.clc.CLC;
import be.jalrovan.doip.processcontrol.clc.ClcStarterCache;
import be.jalrovan.doip.processcontrol.clc.Mode;
import be.jalrovan.doip.queue.TDSBackupQueue;

import java.util.StringTokenizer;

/**
 * <p>
 * ClcFunction class.
 * </p>
 *
 */
public class ClcFunction extends ClcProxy {

	/** Constant <code>CLC_FUNCTION_STATE_OFF=0</code> */
	protected static final byte CLC_FUNCTION_STATE_OFF = 0;
	/** Constant <code>CLC_FUNCTION_STATE_IDLE=1</code> */
	protected static final byte CLC_FUNCTION_STATE_IDLE = 1;
	/** Constant <code>CLC_FUNCTION_STATE_RUNNING=2</code> */
	protected static final byte CLC_FUNCTION_STATE_RUNNING = 2;
	/**
	 * Target that was last requested with a target change command.
	 */
	protected short overruleTarget = -1;

	/** Indicates if the clc may be disabled or not. */
	protected boolean alwaysOn;

	/** Constant <code>SLOW_DIMMER_RAMP_SPEED=117</code> */
	protected static final byte SLOW_DIMMER_RAMP_SPEED = 117;
	/** Constant <code>REGULAR_DIMMER_RAMP_SPEED=83</code> */
	protected static final byte REGULAR_DIMMER_RAMP_SPEED = 83;
	/** Constant <code>FAST_DIMMER_RAMP_SPEED=17</code> */
	protected static final byte FAST_DIMMER_RAMP_SPEED = 17;

	/** Constant <code>MAX_ERROR_FOR_STARTER_VALUES=3.0</code> */
	private static final double MAX_ERROR_FOR_STARTER_VALUES = 3;
	/**
	 * A starter value is only stored when the target is reached within 10min
	 * after the clc started
	 */
	private static final long MAX_TIME_FOR_STARTER_VALUES = 10 * 60 * 1000;
	/** Constant <code>NO_NEED_TO_CHECK_START_TIME=-1</code> */
	private static final long NO_NEED_TO_CHECK_START_TIME = -1;
	
	/** Constant <code>DIMMER_LEVEL_CORRECTION=1</code> */
	private static final byte DIMMER_LEVEL_CORRECTION = 1;
	/** Constant <code>DIMMER_LEVEL_CONVERSION_POINT=2</code> */
	private static final byte DIMMER_LEVEL_CONVERSION_POINT = 2;

	/**
	 * The mode of this clc, which determines what formula must be used
	 * for the next dimming value
	 * @see be.jalrovan.doip.processcontrol.clc.CLC
	 */
	private Mode clcMode;

	/**
	 * The controller that calculates the next dimming values.
	 */
	protected CLC clc;

	/**
	 * all dimmers that are controllable by this clc.
	 */
	protected ClcDimmer clcDimmer;

	/**
	 * The results from the sensor are used to control the lights.
	 */
	private Sensor lightSensor;

	/**
	 * We need to make sure that we understand sensor events well. Otherwise we
	 * will try CLC adjustments twice because of same sensor change.
	 */
	private short previousLevelChangesCounter = -1;

	/**
	 * The states entered on switching on or off. They are one of the CLC_FUNCTION_STATE constants;
	 * a state of IDLE keeps the dimmers as they are.
	 */
	private byte stateWhenSwitchingOn;
	private byte stateWhenSwitchingOff;

	/**
	 * Target that is set each time the clc is initialized
	 */
	private short targetOnStartUp;

	/**
	 * Handles the timeouts and keeps track when in normal mode a trigger
	 * should be skipped.
	 */
	private ClcTimeout clcTimeout;

	/**
	 * The clc starter values that will be applied.
	 */
	private ClcStarterCache clcStarterCache;
	/**
	 * Luminosity level measured at the time the clc started
	 */
	private short measurementAtClcStart;
	/**
	 * Time at which the clc started. When value is
	 * NO_NEED_TO_CHECK_START_TIME no starter value needs to be stored.
	 */
	private long clcStartTime;
	/** Target as configured with the light sensor link */
	short normalTarget;

	/**
	 * The application mode of this CLC, described into the CLCOptionsReader
	 * object.
	 */
	private byte applicationMode;
	/** The location mode of this CLC */
	private byte sensorLocation;
	
	public ClcFunction(String name, byte cnr, short deviceNumber, int nrOfDimmableDevices, byte stateWhenSwitchingOn, byte stateWhenSwitchingOff) {
		super(name, cnr, deviceNumber);
		this.stateWhenSwitchingOn = stateWhenSwitchingOn;
		this.stateWhenSwitchingOff = stateWhenSwitchingOff;
		createClc(nrOfDimmableDevices);
	}
	
	/**
	 * <p>Constructor for ClcFunction.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param cnr a byte.
	 * @param deviceNumber a short.
	 * @param nrOfDimmableDevices a int.
	 */
	public ClcFunction(String name, byte cnr, short deviceNumber, int nrOfDimmableDevices) {
		super(name, cnr, deviceNumber);
		// By default, switching on makes the clc run and switching off turns it off.
		stateWhenSwitchingOn = CLC_FUNCTION_STATE_RUNNING;
		stateWhenSwitchingOff = CLC_FUNCTION_STATE_OFF;
		createClc(nrOfDimmableDevices);
	}
	
	//Restores clc state on server reboot
	/**
	 * <p>restoreClcState.</p>
	 *
	 * @param state
	 */
	protected void restoreClcState(final byte state){
		setState(state);
	}
	
	//Common clc constructor code
	private void createClc(final int nrOfDimmableDevices) {
		// Only a backup record of exactly two bytes is used, and its second byte is the stored
		// state. This runs before clcDimmer exists, which is fine because restoring only sets the
		// state.
		byte[] temp = TDSMain.cu.mBackUp.get(adr);
		if (temp != null && temp.length == 2)
			restoreClcState(temp[1]);
		clcDimmer = new ClcDimmer((byte)nrOfDimmableDevices, adr.getLogString());
	}

	/**
	 * The clc starter values (intervals) that belong to this clc
	 * @param starterValueIntervals
	 * @see #getStarterValueIntervals()
	 */
	public void setStarterValueIntervals(final short[] starterValueIntervals) {
		clcStarterCache.setStarterValueIntervals(starterValueIntervals);
	}

	/**
	 * The clc starter values (intervals) that belong to this clc
	 * @return
	 * @see #setStarterValueIntervals(short[])
	 */
	public short[] getStarterValueIntervals() {
		return clcStarterCache.getStarterValueIntervals();
	}
	
    /**
	 * Specific algoritm for clc.
	 *
	 * @param token a {@link java.util.StringTokenizer} object.
	 */
    @Override
	public void setOptions(StringTokenizer token) {
        ClcOptionsReader clcOptions = new ClcOptionsReader(token);
        
        setOptions(clcOptions);
    }

	/**
	 * <p>Initialize the Clc such that it is ready to use.</p>
	 * From now onwards the Clc will follow the target and the program must take care that
	 * the clc is started and stopped.
	 * @param starting a boolean.
	 */
	@Override
	public void initialize(boolean starting) {
		// Resets any overruled target to the target from the light sensor link.
		setTarget(targetOnStartUp);
		setError((byte) 0);
		
		// A new controller is built on every initialize with the target just set, so any previous
		// controller output is dropped. It is created after setTarget because setTarget only
		// updates the controller when one already exists.
		clc = new CLC(0.0, 200.0, clcStarterCache, getTarget(), lightSensor, true, clcMode);
		
        //Init state of clc
        if (alwaysOn == true && getState() == CLC_FUNCTION_STATE_OFF)
        	setState(stateWhenSwitchingOn);
        // start() must run before doActionOnSwitchingOn(), because a step ends in dimTo(), which
        // calls clcTimeout. Without a timeout object that call would throw.
        start();
        doActionOnSwitchingOn();
        updateParents((short) 1);
	}

    /**
     * Specific algoritm for clc.
     *
     * @param clcOptions the options read for this clc.
     */
    protected void setOptions(ClcOptionsReader clcOptions) {
    	alwaysOn = clcOptions.isAlwaysOn();

		// The starter cache only exists once options are read. The starter value and max target
		// accessors throw if they are called before this.
		clcStarterCache = new ClcStarterCache((short) 200);
		applicationMode = clcOptions.getApplicationMode();
		sensorLocation = clcOptions.getSensorLocation();
		clcMode = clcOptions.getClcMode();
    }
    
    /**
	 * <p>
	 * addFncSet.
	 * </p>
	 *
	 * @param fnc a {@link be.jalrovan.doip.devices.functionset.TTFncSet}
	 *            object.
	 * @param fncChar a char.
	 * @return a boolean.
	 */
    @Override
	public boolean addFncSet(TTFncSet fnc, char fncChar) {
		//Light sensor that is followed
		if (fncChar == 'l') {
			// The level of the sensor link becomes both the normal target and the target used at
			// every initialize.
			normalTarget = fnc.mLvl;
			setTargetOnStartUp(normalTarget);
			lightSensor = (Sensor) fnc.mOutp;
			return true;
		}

		// Outputs a, b and c are all dimmer links. A correction is added for every dimmer, 0 when
		// none is configured, so the dimmer and correction lists keep the same order.
		if (fncChar == 'a' || fncChar == 'b' || fncChar == 'c') {
			
			if (fnc.mOutp instanceof DimmableDevice) {
				clcDimmer.addDimmer((DimmableDevice)fnc.mOutp);
				//Keep track of the correction
				byte correction = 0;
				// A level of 50 is neutral: a level of 60 gives a correction of +10, and a level
				// of 40 gives -10.
				if (fnc.mAct == DIMMER_LEVEL_CORRECTION)
					correction = (byte) (fnc.mLvl - 50);
				else if (fnc.mAct == DIMMER_LEVEL_CONVERSION_POINT) {
					clcDimmer.setConversionPoint(fnc.mLvl);
				}

				clcDimmer.addDimmerCorrection(correction);

				fnc.mOutp.addParent(this);
				return true;
			} else {
				TDSMain.cu.log.error("Device at " + fnc.mOutp.adr + " is not dimmable and cannot be used as a CLC output");
			}
		} else {
			// The result of the parent class is not returned, so this method returns false for
			// every link it does not handle itself.
			super.addFncSet(fnc, fncChar);
		}

		return false;
	}
    
    /**
	 * <p>
	 * Indicates whether the clc may be turned on or off with a command.
	 * Overriding of this method is allowed.
	 * </p>
	 *
	 * @return a boolean.
	 */
	protected boolean turnClcOnOffAllowed() {
		return !alwaysOn;
	}
    
	/**
	 * <p>
	 * Handles the commands sent to the CLC.
	 * </p>
	 * <ul>
	 * <li>command 1, action 3 or 103: toggle the clc on/off</li>
	 * <li>command 6, action 28: perform a clc step</li>
	 * <li>action -16: change the target to the given level</li>
	 * <li>action -15, level -1 (command 255 or 2): clear manual overrule and
	 * switch the clc on when it is off</li>
	 * <li>action -15, level 0 or level -1 with command 0: switch the clc off</li>
	 * <li>action -15, level 103: toggle the clc on/off</li>
	 * </ul>
	 * @param command
	 * @param action
	 * @param level
	 * @param option
	 * @param data
	 *
	 * @return a boolean.
	 */
	@Override
	public boolean deviceDo(final int command, final byte action, final byte level, final byte option, final byte[] data) {

		// Commands handled by another central unit return before the lock is taken.
		if (transferDoToOtherCentralUnit(command, action, level, option, data) == true) {
			return true;
		}
		
		// Prevent data concurrency during backup queue action
		synchronized (this) {
			short previousTarget = getTarget();
			byte previousState = getState();

			if (command == 1 && (action == Actions.TOGGLE || action == Actions.TOGGLEOLD)) {
				toggleClcOnOff();
			}
			else if (command == 6 && action == 28) {
				// Step commands are ignored under manual override or when the clc is not running.
				if (clcDimmer.isManualOverride() == false && getState() == CLC_FUNCTION_STATE_RUNNING) {
					doPerformStep();
				}
			}
			else if (action == Actions.MOTION_DETECTOR_CLC_SET_TARGET) { // change target
				// Command 3 is not handled for this action, and false is returned without any
				// change.
				if (command == 3) {
					return false;
				}
				// Reads the byte as unsigned, so the target ranges over 0 to 255; byte -56 becomes
				// 200.
				short overrule = (short) (level & 0xFF);
				setOverruleTarget(overrule);
				
				//Only if the target changes a new step is performed.
				if (getTarget() != overruleTarget) {
					setTarget(overruleTarget);
					if (getState() == CLC_FUNCTION_STATE_RUNNING) {
						// A last level above 0 with the dimmer now at 0 means the dimmer was
						// switched off from outside the controller, so the step is skipped to
						// leave it off.
						if (clcDimmer.getLastLevel() != 0 && clcDimmer.getPercentage() == 0) {
							TDSMain.cu.log.debug("Skip trigger clc because of target change. Because dimmer was set to 0 not because our controller"
								+ " but by external.");
						}
						else
							performClcStep();
					}
				}
			}
			else if (action == Actions.MOTION_DETECTOR_ON_OFF) { // switch clc on/off
				if (command == 3) {
					return false;
				}
				else if (turnClcOnOffAllowed() == false) {
					return false;
				}
				else if (level == -1 && (command == 0xFF || command == 2)) {
					if (getState() == CLC_FUNCTION_STATE_RUNNING) {
						// This must be evaluated before clearManualOverrule(), which changes
						// isManualOverride(). A dimmer that had a level and is now at 0 was
						// switched off externally, and it also gets a fresh step.
						boolean doNextValueManually = clcDimmer.isManualOverride() == true || (clcDimmer.getLastLevel() != 0 && clcDimmer.getPercentage() == 0);
						clcDimmer.clearManualOverrule();

						if (doNextValueManually)
							doActionOnSwitchingOn();
					} else if (getState() == CLC_FUNCTION_STATE_IDLE) {
						clcDimmer.clearManualOverrule();
					} else if (getState() == CLC_FUNCTION_STATE_OFF) {
						clcDimmer.clearManualOverrule();
						setState(stateWhenSwitchingOn);
						// The last level is reset only when switching on leads to RUNNING. The on
						// state may also be IDLE.
						if (getState() == CLC_FUNCTION_STATE_RUNNING) {
							clcDimmer.resetLastLevel();
						}
						start();
						doActionOnSwitchingOn();
					}
				} else if (level == 0x00 || (level == -1 && command == 0x00)) {
					setState(stateWhenSwitchingOff);
					doActionOnSwitchingOff();
					stop();
				} else if (level == GenCons.TOGGLE) {
					toggleClcOnOff();
				}
			} else {
				return false;
			}

			// The state is backed up and parents are updated only when the target or state
			// actually changed, so repeated or ignored commands push nothing.
			if (previousTarget != getTarget() || previousState != getState()) {
				TDSBackupQueue.push(this);
				updateParents((short) 1);
			}
			return true;
		}
	}

	private void toggleClcOnOff() {
		// State 0 is CLC_FUNCTION_STATE_OFF.
		if (getState() == CLC_FUNCTION_STATE_OFF) {
			clcDimmer.clearManualOverrule();
			setState(stateWhenSwitchingOn);
			if (getState() == CLC_FUNCTION_STATE_RUNNING) {
				clcDimmer.resetLastLevel();
			}
			start();
			doActionOnSwitchingOn();
		} else {
			setState(stateWhenSwitchingOff);
			doActionOnSwitchingOff();
			stop();
		}
	}

	/**
	 * Performs a clc step when the clc is switched on and running.
	 *
	 * @return true when a step was performed.
	 */
	protected boolean doActionOnSwitchingOn() {
		if (getState() != CLC_FUNCTION_STATE_RUNNING)
			return false;

		// Converts the dimmer percentage to the controller's 0 to 200 scale (40% becomes 80), so
		// the next step continues from the level the dimmers actually have.
		clc.setPreviousOutputValue(clcDimmer.getPercentage() * 2);
		performClcStep();

		return true;
	}

	/**
	 * Switches the lights off when the clc is switched off.
	 *
	 * @return a boolean.
	 */
	protected boolean doActionOnSwitchingOff() {
		if (getState() != CLC_FUNCTION_STATE_OFF)
			return false;

		doSwitchLightsOff();
		return true;
	}

	/**
	 * Called to switch off lights
	 */
	protected void doSwitchLightsOff() {
		// A manual override keeps the lights at their level even when the clc switches off.
		if (clcDimmer.isManualOverride() == true) {
			TDSMain.cu.log.warn("Clc will not switch lights off because of manual override");
			return;
		}
		clcDimmer.allOff(SLOW_DIMMER_RAMP_SPEED, (byte) 8);
	}

	/**
	 * Performs a clc step if the clc is running.
	 */
	protected void doPerformStep() {
		if (getState() != CLC_FUNCTION_STATE_RUNNING)
			return; // Not running
		performClcStep();
		
		return;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Overriden with lightsensor update parent trigger.
	 */
	@Override
	public void childChanged(TTObject child) {
		super.childChanged(child);
		if (child != lightSensor)
			return;

		//Only update the clc's timeout if the sensor did indeed change.
		if (clcTimeout != null) {
			// A counter of 0, or a counter equal to the one the last step used, means the sensor
			// did not really change, so the timeout is not triggered twice for one change. The
			// flag passed on marks a sensor error or a level above 200.
			if (lightSensor != null && lightSensor.getNiveauChangesCounter() != 0 && lightSensor.getNiveauChangesCounter() != previousLevelChangesCounter) {
				clcTimeout.sensorEventReceived(lightSensor.getError() != 0 || lightSensor.getNiveau() > 200);
			}
		}
		synchroniseError();
	}

	private void synchroniseError() {
		//Synchronise error of sensor
		byte sensorErr = 0;
		if (lightSensor != null)
			sensorErr = lightSensor.getError();
		if (sensorErr != getError()) {
			setError(sensorErr);
			updateParents((short) 256);
		}
	}

	/**
	 * <p>updateCentralUnits.</p>
	 */
	@Override
	protected void updateCentralUnits() {
		// Update central units
		for (Centrale c : TDSMain.cu.getCentralUnits()) {
			c.report(adr);
		}
	}

	/**
	 * Starts the clc timeout thread if it is not running yet.
	 */
	protected void start() {
		// Remember when and at which luminosity the clc started, for the starter values. Without a
		// valid measurement yet (e.g. 32767 at startup) no starter value is stored.
		clcStartTime = NO_NEED_TO_CHECK_START_TIME;
		if (lightSensor != null && lightSensor.getError() == 0 && lightSensor.getNiveau() >= 0 && lightSensor.getNiveau() <= 200) {
			clcStartTime = System.currentTimeMillis();
			measurementAtClcStart = lightSensor.getNiveau();
		}
		// stop() does not clear clcTimeout, so a stopped timeout is replaced by a new one and its
		// own thread.
		if (clcTimeout == null || clcTimeout.isRunning() == false) {
			clcTimeout = new ClcTimeout(this, new NormalModeSkip(clcDimmer));
    	    Thread timeoutThread = new Thread(clcTimeout, "CLC timeout thread");
    	    timeoutThread.start();
		}
	}

	/**
	 * <p>Stops the clc timeout.</p>
	 *
	 * @see #start()
	 */
	@Override
	public void stop() {
		if (clcTimeout != null) {
			clcTimeout.stop();
		}
	}

	/**
	 * Calculates the next value of the clc and dims the dimmers of this clc to it.
	 *
	 * @return true when the dimmers were dimmed to a new value.
	 */
	private boolean performClcStep() {
		// Without a linked light sensor there is nothing to control.
		if (lightSensor == null)
			return false;
		if (clcDimmer.isManualOverride() == true) {
			TDSMain.cu.log.warn("Clc will not calculate next dimming level because of manual override");
			return false;
		}
		// A dimmer error only causes a warning; the step is still calculated.
		if (clcDimmer.getError() != 0)
			TDSMain.cu.log.warn("Clc detected that the dimmer is in error. We will recalculate a new value but the result can be unexpected");
		// A level of 32767 with an error of -1 or 0 is taken to mean the sensor has not reported
		// yet, so no step is made.
		if (lightSensor.getNiveau() == 32767 && (lightSensor.getError() == -1 || lightSensor.getError() == 0)){
			TDSMain.cu.log.warn("Light sensor not yet initialized");
			return false;
		}
			

		// When the sensor is in error, the dimmers go fast to 100%, and the controller output is
		// set to full scale (200) so that later steps start from there.
		if (lightSensor.getError() != 0) {
			TDSMain.cu.log.warn("Set Clc dimmer to 100% because light sensor is in error state.");
			clc.setPreviousOutputValue(200.0);
			clcDimmer.dimTo((byte) 100, FAST_DIMMER_RAMP_SPEED, (byte) 7);
			return false;
		}

		double error = lightSensor.getMeasuredValue() - getTarget();
		// A starter value is stored only when the measurement is at or above the target by less
		// than 3 and the clc started no more than 10 minutes ago. For example, target 300 and
		// measured 302 gives an error of 2, which qualifies; measured 299 gives -1, which does
		// not.
		if (clcStartTime != NO_NEED_TO_CHECK_START_TIME && 0 <= error && error < MAX_ERROR_FOR_STARTER_VALUES && clcStartTime + MAX_TIME_FOR_STARTER_VALUES >= System.currentTimeMillis()) {
			// Backup the clc achieved dimmer output
			clcStarterCache.setStarterValue(measurementAtClcStart, (short) Math.round(clc.currentValue()));
			// Prevent that start gets backed up multiple times
			clcStartTime = NO_NEED_TO_CHECK_START_TIME;
		}

		// Update level changed counter.
		previousLevelChangesCounter = lightSensor.getNiveauChangesCounter();

		// An exact match with the target makes no step. The current percentage is recorded as the
		// last level only when none is set yet (-1).
		if (lightSensor.getNiveau() == getTarget()) {
			if (clcDimmer.getLastLevel() == -1)
				clcDimmer.setLastLevel(clcDimmer.getPercentage());
			return false; // target reached
		}
		if (clcDimmer.isManualOverride() == true)
			return false;

		// Dimming further cannot help when it is too dark at 100% or too bright at 0%.
		if (isInRangeForClc() == false) {
			if (clcDimmer.getLastLevel() == -1)
				clcDimmer.setLastLevel(clcDimmer.getPercentage());
			return false;// Leaving the dimming at 0 or 100 %.
		}

		dimTo(clc.nextValue());
		return true;
	}

	/**
	 * There is no use to set the CLC output if applying this value will have no effect
	 * @return
	 */
	private boolean isInRangeForClc() {
		if (lightSensor.getMeasuredValue() < getTarget() && clcDimmer.getPercentage() == 100)
			return false;
		if (lightSensor.getMeasuredValue() > getTarget() && clcDimmer.getPercentage() == 0)
			return false;
		return true;
	}

	private void dimTo(double value) {
		// The controller works on a 0 to 200 scale and the dimmers in percent, so the value is
		// rounded and then halved toward zero: 137.4 rounds to 137, and 137 / 2 = 68.5 becomes
		// 68%.
		value = Math.round(value);

		// The clc works in 200 steps, the dimmers in percent
		byte percent = (byte) (value / 2);

		byte rampTime = REGULAR_DIMMER_RAMP_SPEED;
		// Starting from 0% always uses the fast ramp, whatever the mode.
		if (clcDimmer.getPercentage() == 0) {
			rampTime = FAST_DIMMER_RAMP_SPEED;
		} else if (clcMode == Mode.AGGRESSIVE) {
			rampTime = FAST_DIMMER_RAMP_SPEED;
		} else if (clcMode == Mode.CONSERVATIVE) {
			rampTime = SLOW_DIMMER_RAMP_SPEED;
		}

		// The delta is taken before dimming, so it measures the change being requested rather than
		// the level after the call.
		byte delta = (byte) Math.abs(percent - (clcDimmer.getPercentage()));
		clcDimmer.dimTo(percent, rampTime, (byte) 7);
		if (delta == 0 && getTarget() == lightSensor.getNiveau() && lightSensor.getError() == 0) {
			// Nothing should happen
			return;
		}
		clcTimeout.doClcControllerTriggeredChange(delta);
	}

	/**
	 * <p> getApplicationMode. </p>
	 * @return a byte.
	 */
	public byte getApplicationMode() {
		return applicationMode;
	}

	/**
	 * <p> getSensorLocation. </p>
	 * @return a byte.
	 */
	public byte getSensorLocation() {
		return sensorLocation;
	}
	
	/**
	 * <p> getClcMode.</p>
	 * @return the mode (see {@linkplain Mode})
	 */
	public Mode getClcMode() {
		return clcMode;
	}

	/**
	 * <p>Getter for the field <code>lightSensor</code>.</p>
	 *
	 * @return a {@link be.jalrovan.doip.processcontrol.ProcessVariable} object.
	 */
	public ProcessVariable getLightSensor() {
		return lightSensor;
	}
	
	/**
	 * <p>Getter for the field <code>dimmers</code>.</p>
	 *
	 * @return an array of {@link be.jalrovan.doip.devices.TTDevice} objects.
	 */
	public TTDevice[] getDimmers() {
		return clcDimmer.getDimmers();
	}


	/**
	 * <p>getMaxTarget.</p>
	 *
	 * @return a short.
	 */
	public short getMaxTarget() {
		return clcStarterCache.getMaxTarget();
	}

	/**
	 * <p>setMaxTarget.</p>
	 *
	 * @param maxAllowedNiveau a short.
	 */
	public void setMaxTarget(short maxAllowedNiveau) {
		clcStarterCache.setMaxTarget(maxAllowedNiveau);
	}

	/**
	 * Setter to change the temporarily target of the clc.
	 *
	 * @param overruleTarget1 a short.
	 */
	private void setOverruleTarget(short overruleTarget1) {
		overruleTarget = overruleTarget1;
	}

	/**
	 * Sets the target of this clc and of its controller.
	 */
	boolean setTarget(short target) {
		// The target and the controller's target change together under the same lock that deviceDo
		// holds. The lock is reentrant, so the call from deviceDo does not block.
		synchronized (this) {
			// Set the target.
			this.target = target;
			if (clc != null)
				clc.setTarget(target);
		}
		return true;
	}

	/**
	 * @param stateWhenSwitchingOn the stateWhenSwitchingOn to set
	 */
	protected void setStateWhenSwitchingOn(byte stateWhenSwitchingOn) {
		this.stateWhenSwitchingOn = stateWhenSwitchingOn;
	}

	/**
	 * @param stateWhenSwitchingOff the stateWhenSwitchingOff to set
	 */
	protected void setStateWhenSwitchingOff(byte stateWhenSwitchingOff) {
		this.stateWhenSwitchingOff = stateWhenSwitchingOff;
	}
	
	/**
	 * The target can be overruled temporarily, but every time the clc
	 * is initialized this target is set.
	 * @param target
	 */
	protected void setTargetOnStartUp(short target) {
		this.targetOnStartUp = target;
	}
}
