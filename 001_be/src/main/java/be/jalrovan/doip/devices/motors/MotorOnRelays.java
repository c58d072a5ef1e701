package be.jalrovan.doip.devices.motors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.FunctionSetAction;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.motoronrelays.MotorFunctionOutput;
import be.jalrovan.doip.queue.TDSBackupQueue;

import java.util.StringTokenizer;

/**
 * This class handles moving a Motor using relays.
 * <p>
 * The relays are switched through a <code>MotorFunctionOutput</code> instance,
 * which is created from the options of this device.
 * <p>
 * Every action except go to position first stops the running movement. When the
 * motor is on after handling the action, a timer thread starts the motor output
 * for the calculated runtime in the direction given by <code>mUp</code>;
 * otherwise the motor output is stopped.
 */
public class MotorOnRelays extends Motor implements Runnable {
    @SuppressWarnings("unused")
    boolean mTimed = false;
    boolean prvOn;
    Thread mTimer = null;
    public boolean mStop = false;
    private Boolean mOutputValid = null;
    private final ThreadLocal<Boolean> mInTimer = new ThreadLocal<Boolean>();
    /**
     * This instance is used to actually set the relays on- or off states.
     */
    private MotorFunctionOutput mOutput;

    /**
     * see <code>Motor(String,short,byte,byte)</code>
     */
    public MotorOnRelays(String dname, short dnbr, byte cen) {
        super(dname, dnbr, cen, TTDevs.MTRFNC);
        setError((byte) 0);
    }

    /**
     * see <code>Device.addFncSet(TTFncSet,char)</code><br>
     * Adds the <code>TTFncSet</code> to the motor output or to the Motor instance.
     */
    public boolean addFncSet(TTFncSet fs, char type) {
        // mOutput is created in setOptions(), which therefore has to run before any function set
        // is added. The type character is passed as its digit value, so '2' gives 2.
        if (mOutput.addRelay(fs, Character.getNumericValue(type))) {
            return true;
        }
        return super.addFncSet(fs, type);
    }

    /**
     * The next option selects the type of motor output that is created.
     */
    public void setOptions(StringTokenizer tok) {
        super.setOptions(tok);
        // Reads the token after those consumed by the base class. A missing or non-numeric token
        // throws.
        mOutput = MotorFunctionOutput.createMotorFunctionOutput(Byte.parseByte(tok.nextToken()), this);
    }

    /**
     * Returns false when the motor output is not valid, the action is blocked by
     * the protection or the action was not handled.
     *
     * @see be.jalrovan.doip.devices.Device#deviceDo(int, byte, byte, byte, byte[])
     */
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        if (!commandIsAddressedToMe(command, action, level, option, data)) {
            return true; // command not for us
        }
        if (!checkMotorOutputValid()) {
            return false;
        }
        if (mProtection != null) {
            if (!mProtection.CanExectueAction(action)) {
                return false;
            }
        }
        if (action != Actions.MOTOR_LIMIT_SWITCH) {
            // Stopping happens before taking the lock. stop() joins the timer thread, and run()
            // needs this lock for its snapshot, so joining while holding the lock could stall for
            // the whole join time.
            stop();
        }
        synchronized (this) {
            prvOn = isOn();
            boolean prvUp = mUp;
            byte oldWindProtectionState = 0;
            byte oldSunProtectionState = 0;
            if (mProtection != null) {
                oldWindProtectionState = mProtection.getWindProtectionState();
                oldSunProtectionState = mProtection.getSunProtectionState();
            }
            // The target is captured before calculateAndSetCurrentState() moves the state to where
            // the interrupted movement stopped.
            mPreviousTarget = getState();
            mStop = false;
            if (action != Actions.MOTOR_LIMIT_SWITCH) {
                calculateAndSetCurrentState();
            }
            FunctionSetAction fsAction = new FunctionSetAction(command, action, level, option, data);
            boolean result = MotorDo(fsAction); // update field of motor via this call
            // A refused action returns before the timer starts and before any state change is
            // fired.
            if (!result) {
                return false; // Technical message send return false
            }
            if (fsAction.getAction() != Actions.MOTOR_LIMIT_SWITCH) {
                if (isOn()) {
                    mPreviousPosition = getState();
                    setState(calculateRuntimesAndFunction(fsAction.getCommand(), fsAction.getAction(),
                            fsAction.getLevel()));
                    // Send to control point if state has changed by protection
                    if ((getState() != mPreviousPosition) && (mProtection != null)) {
						mProtection.VerifyOverrule();
                    }
                }
                // The timer starts even when the motor is now off, so that run() stops the output.
                mTimer = new Thread(this, "MotFnc Timer");
                mTimer.start();
            } else { // go to position
                mPreviousPosition = getState();
                // super.setState() bypasses the allowSetState() check of this class.
                super.setState(goToPositionTarget);
            }
            fireStateChanged(prvOn, prvUp, mPreviousPosition, (byte) 0, oldSunProtectionState, oldWindProtectionState);
        }
        return true;
    }

    public void run() {
        mInTimer.set(Boolean.TRUE);
        try {
            byte oldWindProtectionState = 0;
            byte oldSunProtectionState = 0;
            boolean tempOn;
            boolean tempUp;
            // Only the snapshot is taken under the lock. The output calls below can block for the
            // whole runtime and must not hold off deviceDo() or stop().
            synchronized (this) {
                tempOn = isOn();
                tempUp = mUp;
                if (mProtection != null) {
                    oldWindProtectionState = mProtection.getWindProtectionState();
                    oldSunProtectionState = mProtection.getSunProtectionState();
                }
            }
            if (!tempOn) {
                mOutput.stopMotor();
            } else {
                // prvOn is the on-state deviceDo() saw before this action. When the output returns
                // true, the motor is marked off.
                if (mOutput.startMotorForRuntime(tempUp, runtimeForMotorInterface.getIntervalAsMillis(), prvOn)) {
                    setOn(false);
                }
            }
            fireStateChanged(tempOn, tempUp, mPreviousPosition, (byte) 0, oldSunProtectionState, oldWindProtectionState);
        } catch (Exception e) {
            TDSMain.cu.log.error("Exception occurred in motor function (with relays)", e);
        }
    }

    /**
     * Admits Thread.Sleep and catches Exception
     *
     * @param sleepTimeInMillis - Long - Sleeptime in milliseconds
     */
    public void sleep(long sleepTimeInMillis) {
        try {
            // The interrupted status is cleared here, so stop requests reach the output through
            // checkStopCurrentAction() only.
            Thread.sleep(sleepTimeInMillis);
        } catch (Exception ignored) {
        }

    }

    public boolean sleepAndCheckStopCurrentAction(long sleepTimeInMillis) {
        sleep(sleepTimeInMillis);
        return checkStopCurrentAction();
    }

    /**
     * This class overrules the <code>Device.stop()</code> method.
     * The timer object is interrupted and joined for the join time of the motor output.
     */
    public void stop() {
        if (mTimer != null && mTimer.isAlive()) {
            // The flag is set before the interrupt because sleep() swallows interrupts. The output
            // only sees the stop through checkStopCurrentAction().
            mStop = true;
            try {
                mTimer.interrupt();
                // The join is bounded by the output's join time. If the thread is still alive
                // afterwards, deviceDo() carries on anyway and a new timer thread replaces it.
                mTimer.join(mOutput.getJoinTimeInMillis());
                if (mTimer.isAlive()) {
                    TDSMain.cu.log.info("MOTFNC Interrupted in intermediate state: " + getName());
                }
            } catch (Exception e) {
                TDSMain.cu.log.warn("Problem MOTFNC Stop Can't stop: " + getName());
            }
        }
    }

    /**
     * See <code>Device.childChanged()</code><br>
     * The error state is taken over from the motor output and the parents are
     * updated, if necessary.
     */
    public void childChanged() {
        if (!checkMotorOutputValid()) {
            return;
        }
        super.childChanged();
        synchronized (this) {
            // update error
            byte error = mOutput.getErrorState();
            // Parents are updated only when the error state actually changes.
            if (error != getError()) {
                setError(error);
                updateParents((short) 256);
            }
        }
    }

    /**
     * see <code>Element.updateParents(int)</code><br>
     * See Element.updateParents doc. Also the central units are updated.
     */
    public void updateParents(short b) {
        // Bit 0 of the flags enables logging, and forceFireStateChanged() passes 1.
        if ((b & 1) == 1) {
            logUpdateParents();
        }
        updateCentralUnits();
        super.basicUpdateParents(b);
    }

    /**
     * see <code>Motor.goToPosition(byte)</code><br>
     * When super.goToPosition(byte) does not handle the position, the motor
     * output receives it.
     */
    protected boolean goToPosition(byte position) {
        if (super.goToPosition(position)) {
            return true;
        }
        mOutput.handleGoToPosition(position);
        return true;
    }

    /**
     * See Motor.setState(byte) for information on this method
     */
    public void setState(byte state) {
        // Before setOptions() the output is null and the state is always set.
        if (mOutput == null || mOutput.allowSetState()) {
            super.setState(state);
        }
    }

    /**
     * Toggle has different behavior depending on the motor output.
     */
    protected void prepareStartStopToggle(FunctionSetAction fsAction) {
        // When the output does not allow setting the state, toggling off keeps the direction, and
        // each toggle on runs opposite to the previous direction.
        if (mOutput != null && !mOutput.allowSetState()) {
            // Reverse the mOn value.
            if (isOn()) {
                setOn(false);
            } else {
                mUp = !mUp;
                setOn(true);
            }
        } else {
            super.prepareStartStopToggle(fsAction);
        }
    }

    /**
     * StartStop ON has different behavior depending on the motor output.
     *
     * @param fsAction - FunctionSetAction
     */
    protected void prepareStartStopOnWithLimitCheck(FunctionSetAction fsAction) {
        if (mOutput != null && !mOutput.allowSetState()) {
            super.prepareStartStopOn(fsAction);
        } else {
            super.prepareStartStopOnWithLimitCheck(fsAction);
        }
    }

    /**
     * Relay time correction of the motor output.
     *
     * @return relay time in milliseconds
     */
    protected int getRelayTimeCorrection() {
        return mOutput.getRelayTimeCorrection();
    }

    protected void goToSlatPosition(byte position) {

    }

    protected void pulsingHasStopped() {

    }

    /**
     * see <code>Element.fireStateChanged</code><br>
     * Pushes this device to the backup queue, updates the central units and
     * the parents if necessary.
     */
    public void fireStateChanged(boolean oldOn, boolean oldUp, byte oldPosition, byte oldSlatPosition, byte oldSunProtectionState, byte oldWindProtectionState) {
        // Push the object to the backup queue
        TDSBackupQueue.push(this);
        updateCentralUnits();
        updateParentsIfNecessary(oldOn, oldUp, oldPosition, oldSlatPosition, oldSunProtectionState, oldWindProtectionState);
    }

    /**
     * see <code>Device.sendCalibrationMessage()</code><br>
     */
    protected void sendCalibrationMessage() {
        // No calibration messages are sent.
    }

    public void forceFireStateChanged() {
        // Push the object to the backup queue
        TDSBackupQueue.push(this);
        updateCentralUnits();
        updateParents((short) 1);
    }

    private boolean checkMotorOutputValid() {
        // Validity is evaluated once and cached. A call before setOptions() has created the output
        // caches false for good, and every later call logs it as critical.
        if (mOutputValid == null) {
            if (mOutput == null || !mOutput.CheckMotorOutputValid()) {
                mOutputValid = new Boolean(false);
            } else {
                mOutputValid = new Boolean(true);
            }
        }
        if (mOutputValid) {
            return true;
        } else {
            TDSMain.cu.log.critical("Motor function " + getName() + " is not valid, check PROSOFT configuration for this motor function");
            return false;
        }
    }

    public boolean checkStopCurrentAction() {
        // A timer thread that has been replaced by a newer one always stops.
        if (Boolean.TRUE.equals(mInTimer.get())) {
            synchronized (this) {
                if (Thread.currentThread() != mTimer) {
                    return true;
                }
            }
        }
        // The stop request is consumed, so only the first check after stop() returns true.
        if (mStop) {
            mStop = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isOn() {
        return getOnState();
    }

    public boolean getOnState() {
        return super.isOn();
    }

}
