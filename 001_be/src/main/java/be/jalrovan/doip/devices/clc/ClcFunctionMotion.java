/*
 * Drives a motion-controlled CLC function. Motion commands arrive through deviceDo and start or
 * extend a regulation, and timed windows running on their own threads call back into call() when
 * they expire. When motion ends, the motion delay window starts or continues; when it expires, the
 * function enters safety mode with its own target and optional safety window, switches itself off,
 * or goes idle with the lights off. In walkthrough mode the shorter walkthrough delay is used
 * until a detection window expires while motion is still on. Target, state and motion mode are
 * compared before and after each motion command, so any change is backed up and reported to
 * parents.
 */
package be.jalrovan.doip.devices.clc;

import be.jalrovan.TDSMain;
import be.jalrovan.TTObject;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.util.Callable;
import be.jalrovan.doip.util.TimedWindow;

public class ClcFunctionMotion extends ClcFunction implements Callable {

	private static final byte CLC_MOTION_MODE_REGULAR = 1;
	private static final byte CLC_MOTION_MODE_WALKTHROUGH = 2;

	/**
	 * Holds the motion-detector buttons among this function's parents and answers whether motion
	 * is still present.
	 */
	private ClcMotionDetector clcMotionDetector;

	// general delay fields
	private TimedWindow motionDetectionWindow;
	private int generalDelayTime;

	// safety delay fields
	private boolean isSafetyModeActive = false;
	private TimedWindow safetyWindow;
	/**
	 * Stays -1 until setOptions runs; resetSafetyTarget treats a current target equal to this
	 * value as being in safety mode.
	 */
	private short safetyModeTarget = -1;
	private int safetyModeDelayTime;

	private TimedWindow walkthroughDetectionWindow;

	// walkthrough delay fields
	private int walkThroughDetectionTime;
	private int walkThroughDelayTime;

	// general delay configuration fields
	private boolean isCLCOffAfterGeneralDelayEnabled = false;

	// safety delay configuration fields
	private boolean lightsOffAfterSafetyDelayEnabled = true;
	private boolean isSafetyModeEnabled = false;
	private boolean isSafetyWindowEnabled = false;

	// walkthrough delay configuration fields
	private boolean isWalkthroughModeEnabled = false;
	/**
	 * setOptions and resetWalkthroughMode switch this to walkthrough whenever walkthrough is
	 * enabled in the options.
	 */
	private byte clcMotionMode = CLC_MOTION_MODE_REGULAR;

	public ClcFunctionMotion(String mName, byte mCentrale, short mNummer, int clcNumber) {
		super(mName, mCentrale, mNummer, clcNumber, CLC_FUNCTION_STATE_IDLE, CLC_FUNCTION_STATE_OFF);
		clcMotionDetector = new ClcMotionDetector();
	}

	@Override
	public void addParent(TTDevice dev, TTFncSet fs) {
		// Only Button parents bound to the motion-detected action are tracked by the detector;
		// every parent is still added through super.
		clcMotionDetector.registerMotionInput(dev, fs);
		super.addParent(dev, fs);
	}

	@Override
	public void call(Object obj) {
		try {
			// Windows are matched by identity, so a callback from a window that has since been
			// replaced or nulled matches nothing and is ignored; exceptions are logged instead of
			// reaching the window's thread.
			if (obj == motionDetectionWindow) {
				doMotionDelayTimeExpired();
			} else if (obj == walkthroughDetectionWindow) {
				doWalkThroughDetectionWindowExpired();
			} else if (obj == safetyWindow) {
				doSafetyWindowExpired();
			}
		} catch (Exception ex) {
			TDSMain.cu.log.error("Unexpected error in callback for clc " + this.getName(), ex);
		}
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		// Commands forwarded to another central unit are reported as handled without any local
		// processing.
		if (super.transferDoToOtherCentralUnit(command, action, level, option, data))
			return true;

		// Same lock as the synchronized expiry handlers, so window callbacks and commands never
		// interleave.
		synchronized (this) {
			short tempDoel = getTarget();
			byte tempState = getState();
			byte previousMotionState = getClcMotionMode();

			// With action -14, command 2 is motion start and command 3 is motion end. Command 255, 0
			// or 1 is handled as both at once.
			if (command == 2 && action == Actions.MOTION_DETECTOR_MOTION_DETECTED) {
				motionDetected();
			} else if (command == 3 && action == Actions.MOTION_DETECTOR_MOTION_DETECTED) {
				motionEnded();
			} else if ((command == 255 || command == 0 || command == 1)
					&& action == Actions.MOTION_DETECTOR_MOTION_DETECTED) {
				// a release event (clear motion) is expected as next event, but we just handle it now
				motionDetected();
				motionEnded();
			} else if (command == 6 && action == 28) {
				// A light sensor reading (command 6, action 28) reaches super only while running
				// and while the dimmer was not switched off externally, e.g. dimmer off with last
				// level 40.
				if (getState() != CLC_FUNCTION_STATE_RUNNING) {
					TDSMain.cu.log.debug("Ignoring light sensor value change because clc is not running");
				} else if (clcDimmer.isTurnedOff() && clcDimmer.getLastLevel() != 0) {
					TDSMain.cu.log.debug("Ignoring light sensor value change because dimmer was set to 0 not because our controller but by external. Waiting for new motion");
				} else {
					return super.deviceDo(command, action, level, option, data);
				}
			} else {
				// Other commands return straight away, skipping the backup and parent update
				// below.
				return super.deviceDo(command, action, level, option, data);
			}

			// Only the motion branches and the ignored light-sensor branches reach this point; a
			// change in any of the three snapshot values is pushed to the backup queue and
			// notified.
			if (tempDoel != getTarget() ||
					tempState != getState() ||
					previousMotionState != getClcMotionMode()
					) {
				TDSBackupQueue.push(this);
				updateParents((short) 1);
			}
		}

		return true;
	}

	@Override
	protected boolean doActionOnSwitchingOn() {
		// Switching on while a detector is still pressed starts regulation at once instead of
		// waiting for new motion.
		if (getState() == CLC_FUNCTION_STATE_IDLE && clcMotionDetector.isMotionOn()) {
			setState(CLC_FUNCTION_STATE_RUNNING);
		}

		return super.doActionOnSwitchingOn();
	}

	@Override
	protected boolean doActionOnSwitchingOff() {
		resetWalkthroughMode();

		// When safety mode is configured to keep the lights on, switching off leaves the safety
		// target in place.
		if (isSafetyModeEnabled && !lightsOffAfterSafetyDelayEnabled) {
			setTarget(safetyModeTarget);
		} else {
			setTargetForRegularMode();
		}

		return super.doActionOnSwitchingOff();
	}

	private synchronized void doMotionDelayTimeExpired() {
		// A window can expire after a stop or state change; it is then ignored.
		if (getState() != CLC_FUNCTION_STATE_RUNNING) {
			TDSMain.cu.log.warn("CLC motion window ended but the CLC is not in RUNNING state any more");
			return;
		}

		// Walkthrough is reset before safety mode and before going idle, so the next motion starts
		// with the walkthrough delay again.
		if (isSafetyModeEnabled) {
			resetWalkthroughMode();
			startSafetyMode();
			updateParents((short) 1);
		} else if (getSwitchClcOffAfterMotionWindow()) {
			// Switching off goes through the normal command path with the on/off action at level
			// 0.
			deviceDo(6, Actions.MOTION_DETECTOR_ON_OFF, (byte) 0x0);
		} else {
			resetWalkthroughMode();
			setState(CLC_FUNCTION_STATE_IDLE);
			doSwitchLightsOff();
			updateParents((short) 1);
		}
	}

	private synchronized void doSafetyWindowExpired() {
		// Expiry is ignored while the motion delay window runs unsuspended, meaning new motion
		// restarted the cycle.
		if (motionDetectionWindow != null && motionDetectionWindow.isRunning()
				&& !motionDetectionWindow.isSuspended()) {
			return;
		}

		isSafetyModeActive = false;

		setTargetForRegularMode();

		if (getSwitchClcOffAfterMotionWindow()) {
			deviceDo(6, Actions.MOTION_DETECTOR_ON_OFF, (byte) 0x0);
		} else {
			setState(CLC_FUNCTION_STATE_IDLE);

			synchronized (this) {
				doSwitchLightsOff();
			}

			updateParents((short) 1);
		}
	}

	private synchronized void doWalkThroughDetectionWindowExpired() {
		// If motion already stopped when the detection window expires, the mode stays walkthrough.
		if (!clcMotionDetector.isMotionOn()) {
			return;
		}

		// motion is still on when the walkthrough detection window elapsed, so switch to regular mode
		setClcMotionMode(CLC_MOTION_MODE_REGULAR);

		updateParents((short) 1);
	}

	private void evaluateWalkthroughDetectionWindow() {
		// The first motion creates the detection window, e.g. a detection time of 5 is passed as
		// 5000; motion after it completed switches to regular mode.
		if (!isWalkthroughModeEnabled)
			return;

		if (walkthroughDetectionWindow == null) {
			walkthroughDetectionWindow = new TimedWindow(this, walkThroughDetectionTime * 1000, 1, false);
			Thread slidingWindowThread = new Thread(walkthroughDetectionWindow, "walkthrough clc detection window " + this.getName());
			slidingWindowThread.start();
		} else if (walkthroughDetectionWindow.isCompleted()) {
			setClcMotionMode(CLC_MOTION_MODE_REGULAR);
		}
	}

	@Override
	public String getFormattedState() {
		// Produces state;mode;safety flag;target, e.g. walkthrough with inactive safety and target
		// 50 gives "<state>;2;0;50".
		return getState() + ";" + getClcMotionMode() + ";" + (isSafetyModeActive ? "1" : "0") + ";" + getTarget();
	}

	@Override
	public byte[] getCCTOutputReport(byte mChannel) {
		// The mode goes in the low bits; 0x80 marks safety mode enabled and 0x40 marks it active,
		// e.g. walkthrough (2) with safety active gives 0xC2.
		byte clcModes = getClcMotionMode();
		if (isSafetyModeEnabled) {
			if (!isSafetyModeActive) {
				clcModes = (byte) (0x80 | clcModes);
			} else {
				clcModes = (byte) (0xc0 | clcModes);
			}
		}

		// The address number is split big-endian over bytes 3 and 4, and only the low byte of the
		// target is sent.
		byte[] mess = new byte[9];
		mess[0] = 16;
		mess[1] = adr.centrale;
		mess[2] = adr.function;
		mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
		mess[4] = (byte) (adr.number & 0xFF);
		mess[5] = getError();
		mess[6] = getState();
		mess[7] = clcModes;
		mess[8] = (byte) getTarget();

		return mess;
	}

	/**
	 * Returns the current motion mode of this CLC: regular or walkthrough.
	 */
	private byte getClcMotionMode() {
		return clcMotionMode;
	}

	private int getDelayTime() {
		if (getClcMotionMode() == CLC_MOTION_MODE_WALKTHROUGH)
			return walkThroughDelayTime;

		return generalDelayTime;
	}

	private boolean getSwitchClcOffAfterMotionWindow() {
		// Switching off after the motion window needs alwaysOn off, the general-delay off option
		// on, and safety mode either disabled or configured to turn the lights off.
		return !alwaysOn
				&& (!isSafetyModeEnabled || lightsOffAfterSafetyDelayEnabled)
				&& isCLCOffAfterGeneralDelayEnabled;
	}

	@Override
	public void initialize(boolean isStarting) {
		// With safety mode keeping the lights on, the function starts as running with safety
		// active before the base initialization.
		if (isSafetyModeEnabled && !lightsOffAfterSafetyDelayEnabled) {
			isSafetyModeActive = true;
			setState(CLC_FUNCTION_STATE_RUNNING);
		}

		super.initialize(isStarting);
	}

	private void motionDetected() {
		evaluateWalkthroughDetectionWindow();

		// When idle, motion starts regulation unless the dimmer is under manual override; when
		// running, it cancels the safety window and extends the delay.
		if (getState() == CLC_FUNCTION_STATE_IDLE) {
			clcDimmer.resetLastLevel();

			if (clcDimmer.isManualOverride()) {
				return;
			}

			// Twice the dimmer percentage, e.g. 40 gives 80.
			clc.setPreviousOutputValue(clcDimmer.getPercentage() * 2);
			setState(CLC_FUNCTION_STATE_RUNNING);
			resetSafetyTarget();
			doPerformStep();

			if (motionDetectionWindow != null) {
				motionDetectionWindow.reset();
			}
		} else if (getState() == CLC_FUNCTION_STATE_RUNNING) {
			if (safetyWindow != null && safetyWindow.isRunning()) {
				safetyWindow.cancel();
			}

			// A step is taken only when the safety target was just replaced by the regular one or
			// the dimmer was switched off externally.
			boolean performStep = resetSafetyTarget();
			if (clcDimmer.isTurnedOff() && clcDimmer.getLastLevel() != 0) {
				performStep = true;
			}
			if (performStep) {
				doPerformStep();
			}

			if (motionDetectionWindow != null) {
				// Restarts the delay with the mode's delay time, e.g. 30 becomes 30000.
				motionDetectionWindow.reset(getDelayTime() * 1000);
			}
		}
	}

	@Override
	protected boolean turnClcOnOffAllowed() {
		boolean isAllowed = super.turnClcOnOffAllowed();

		if (!isAllowed) {
			return false;
		}

		// The base result is refused when safety mode keeps the lights on, so on/off is not
		// allowed then.
		if (isSafetyModeEnabled && !lightsOffAfterSafetyDelayEnabled) {
			return false;
		}

		return true;
	}

	private void motionEnded() {
		if (getState() == CLC_FUNCTION_STATE_OFF) {
			return;
		}

		// With several detectors, motion ends only once none of them is pressed.
		if (clcMotionDetector.isMotionOn()) {
			return;
		}

		// A running window is continued; otherwise a new window and thread are created, and the
		// old window's callbacks no longer match in call().
		if (motionDetectionWindow != null && motionDetectionWindow.isRunning()) {
			motionDetectionWindow.continueWith();
		} else {
			motionDetectionWindow = new TimedWindow(this, getDelayTime() * 1000, 0, true);
			Thread slidingWindowThread = new Thread(motionDetectionWindow, "motion clc delaywindow " + this.getName());
			slidingWindowThread.start();
		}
	}

	private void resetWalkthroughMode() {
		if (walkthroughDetectionWindow != null) {
			// Nulling the window lets the next motion create a fresh detection window in
			// evaluateWalkthroughDetectionWindow.
			walkthroughDetectionWindow.cancel();
			walkthroughDetectionWindow = null;
		}

		if (isWalkthroughModeEnabled) {
			// back to walkthrough mode, the next motion starts a new detection window
			setClcMotionMode(CLC_MOTION_MODE_WALKTHROUGH);
		}
	}

	@Override
	protected void restoreClcState(byte restoredState) {
		// A running state is restored as idle unless safety mode is active and keeps the lights
		// on.
		if (restoredState == CLC_FUNCTION_STATE_RUNNING
				&& (!isSafetyModeActive || lightsOffAfterSafetyDelayEnabled)) {
			// a running CLC is restored as stopped, unless safety mode keeps the lights on
			setState(CLC_FUNCTION_STATE_IDLE);
		} else {
			setState(restoredState);
		}
	}

	private void setClcMotionMode(byte newMode) {
		clcMotionMode = newMode;
	}

	private boolean resetSafetyTarget() {
		// Returns true only when it replaced the safety target with the regular one;
		// motionDetected uses this to decide on a step.
		if (getTarget() != safetyModeTarget) {
			return false;
		}

		isSafetyModeActive = false;
		setTargetForRegularMode();

		return true;
	}

	@Override
	protected void setOptions(ClcOptionsReader clcOptions) {
		super.setOptions(clcOptions);

		// Walkthrough times become -1 when walkthrough is disabled; safety mode that keeps the
		// lights on also sets the startup target and makes switching on enter running.
		generalDelayTime = clcOptions.getGeneralDelayTime();

		if (clcOptions.isWalkthroughEnabled()) {
			walkThroughDetectionTime = clcOptions.getWalkThroughDetectionTime();
			walkThroughDelayTime = clcOptions.getWalkThroughDelayTime();
		} else {
			walkThroughDetectionTime = -1;
			walkThroughDelayTime = -1;
		}

		safetyModeTarget = clcOptions.getSafetyModeTarget();
		safetyModeDelayTime = clcOptions.getSafetyModeDelayTime();

		isCLCOffAfterGeneralDelayEnabled = clcOptions.isCLCOffAfterGeneralDelayEnabled();

		lightsOffAfterSafetyDelayEnabled = clcOptions.getLightsOffAfterSafetyDelayEnabled();
		isSafetyModeEnabled = clcOptions.isSafetyModeEnabled();
		isSafetyWindowEnabled = clcOptions.getLightsOffAfterSafetyDelayEnabled();

		isWalkthroughModeEnabled = clcOptions.isWalkthroughEnabled();

		if (isWalkthroughModeEnabled) {
			setClcMotionMode(CLC_MOTION_MODE_WALKTHROUGH);
		} else {
			setClcMotionMode(CLC_MOTION_MODE_REGULAR);
		}

		if (isSafetyModeEnabled && !lightsOffAfterSafetyDelayEnabled) {
			setTargetOnStartUp(safetyModeTarget);
			setStateWhenSwitchingOn(CLC_FUNCTION_STATE_RUNNING);
		}
	}

	private void setTargetForRegularMode() {
		// An overrule target of -1 means none is set, so the normal target is used.
		if (overruleTarget != -1) {
			setTarget(overruleTarget);
		} else {
			setTarget(normalTarget);
		}
	}

	private void startSafetyMode() {
		isSafetyModeActive = true;
		setTarget(safetyModeTarget);

		// A last level above 0 with the dimmer at 0% means the dimmer was switched off externally,
		// so no step is taken.
		if (clcDimmer.getLastLevel() > 0 && clcDimmer.getPercentage() == 0) {
			TDSMain.cu.log.debug("Ignoring regulating to safety target because dimmer was set to 0 not because our controller but by external. Waiting for new motion or on command");
		} else {
			doPerformStep();
		}

		if (!isSafetyWindowEnabled) {
			return;
		}

		if (safetyModeDelayTime == 0) {
			// don't start the window if its duration is 0
			return;
		}

		// The delay time is multiplied by 1000, e.g. 20 becomes 20000.
		safetyWindow = new TimedWindow(this, safetyModeDelayTime * 1000, 1, true);
		Thread slidingWindowThread = new Thread(safetyWindow, "safetywindow clc window " + this.getName());
		slidingWindowThread.start();
	}

	@Override
	public void childChanged(TTObject source) {
		super.childChanged(source);

		// Light sensor changes are handled through deviceDo, not here.
		if (source == getLightSensor()) {
			return;
		}

		synchronized (this) {
			// Continues only when the dimmer was switched off externally: a nonzero last level
			// with the dimmer at 0%.
			if (!(clcDimmer.getLastLevel() != 0 && clcDimmer.getPercentage() == 0)) {
				return;
			}

			if (isSafetyModeEnabled && !lightsOffAfterSafetyDelayEnabled) {
				// Clearing the last level makes the check above fail for later changes, so the
				// same external switch-off is handled once.
				clcDimmer.setLastLevel((byte) 0);

				// Outside safety mode, the motion window is cancelled and safety mode starts;
				// inside it, regulation toward the safety target is simply repeated.
				if (!isSafetyModeActive) {
					if (motionDetectionWindow != null) {
						motionDetectionWindow.cancel();
					}

					startSafetyMode();
					updateParents((short) 1);
				} else {
					doPerformStep();
				}
			} else {
				if(getState() == CLC_FUNCTION_STATE_RUNNING) {
					// Without safety lights-on, a running function is restarted and settles as off
					// or idle.
					reset();
				}
			}
		}
	}

	private void reset() {
		stop();
		start();

		setTargetForRegularMode();

		// Uses the same switch-off rule as motion window expiry.
		if (getSwitchClcOffAfterMotionWindow()) {
			setState(CLC_FUNCTION_STATE_OFF);
		} else {
			setState(CLC_FUNCTION_STATE_IDLE);
		}

		updateParents((short) 1);
	}

	@Override
	public void stop() {
		super.stop();

		// The motion window is nulled so the next motionEnded creates a new one, while the safety
		// window is only cancelled.
		if (motionDetectionWindow != null) {
			motionDetectionWindow.cancel();
			motionDetectionWindow = null;
		}

		if (safetyWindow != null) {
			safetyWindow.cancel();
		}

		resetWalkthroughMode();
	}
}
