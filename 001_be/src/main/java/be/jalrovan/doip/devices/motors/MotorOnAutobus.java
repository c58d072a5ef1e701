/*
 * Abstract bus motor that adds slat positions and pulsed actions to Motor. deviceDo takes a
 * snapshot of the old state, applies the elapsed runtime to position and slats, runs MotorDo and
 * computes new runtimes and function, then fireStateChanged queues a backup, sends a MotorSet bus
 * message, updates central units and notifies parents if anything changed. Slat position is
 * counted from SLAT_UP 0 to SLAT_DOWN 100, estimated from elapsed runtime against mTotalSlatTime,
 * and packed into backup byte 0. Subclasses supply the pulse-time calculation and the reaction
 * when pulsing stops, and a non-zero pulsingStartTimeInMillis freezes position estimation.
 */
package be.jalrovan.doip.devices.motors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.TimeFragmentsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.FunctionSetAction;
import be.jalrovan.doip.devices.motors.message.MotorOnAutobusLegacyMessageBuilder;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;

public abstract class MotorOnAutobus extends Motor {
    public static final byte SLAT_POSITION_STEP = (byte) 5;
    public static final byte PULSE_TIME_FRAGMENT = 50;
    public static final byte PULSE_FRAGMENTS_MAX = 15;
    public static final byte SLAT_UP = 0;
    public static final byte SLAT_DOWN = 100;

    /**
     * Sent as the index argument of every MotorSet bus message.
     */
    public byte mIndex;
    /**
     * Time for a full slat turn; a zero interval disables every pulsed action in actionIsPulsed.
     */
    public TimeFragmentsInterval mTotalSlatTime;

    protected byte slatPosition;
    protected byte actionPulsetime;
    /**
     * Non-zero while pulsing; calculateCurrentState then keeps the last state, and setOff resets
     * it to 0.
     */
    protected long pulsingStartTimeInMillis;

    /**
     * Reset to 0 at the start of deviceDo and set to the inverted function in fireStateChanged.
     */
    protected byte mLastFunction = 0;

    public MotorOnAutobus(String name, short motorNumber, byte centralUnit, byte index) {
        super(name, motorNumber, centralUnit, TTDevs.BUSMOTOR);

        mIndex = index;
        // Starts at 0 fragments, so pulsing stays off until setOptions supplies a value.
        mTotalSlatTime = new TimeFragmentsInterval(0L, PULSE_TIME_FRAGMENT);
        actionPulsetime = 0;
        pulsingStartTimeInMillis = 0;
    }

    @Override
    protected void initializeMotorMessageBuilder(byte level) {
        motorMessageBuilder = new MotorOnAutobusLegacyMessageBuilder(this, level);
    }

    @Override
    protected void readFromBackupRAM(byte[] temp) {
        super.readFromBackupRAM(temp);
        // Bits 2 to 7 of backup byte 0 hold the slat position shifted left once; stored 50 gives
        // 100 (0x64), which reads back as 50.
        int slatfromburam = (temp[0] & 0xFC) >> 1;
        setSlatPosition((byte) slatfromburam);
    }

    @Override
    public byte[] getBackupBytes() {
        byte[] bytes = super.getBackupBytes();
        int byte0 = this.getSlatPosition();
        byte0 = (byte0 << 1) & 0x000000FC;
        // Keeps only bit 1 of the parent's byte 0 and clears bit 0, so an odd slat position comes
        // back one lower: 51 becomes 102 & 0xFC = 100, read back as 50.
        bytes[0] = (byte) (byte0 | (bytes[0] & 0x02));
        return bytes;
    }

    @Override
    public void setOptions(StringTokenizer tok) {
        super.setOptions(tok);
        // Takes one more token after the parent's options; a missing token throws
        // NoSuchElementException, a non-numeric one NumberFormatException.
        mTotalSlatTime.setFragments(Long.parseLong(tok.nextToken()));
    }

    @Override
    public void initialize(boolean initial) {
        // Only the central unit whose CPU number equals this motor's centrale initializes it.
        if (TDSMain.cu.getCpu() == adr.centrale) {
            super.initialize(initial);
        }
    }

    /**
     * Clears pulsing and the arrival time first, notifies (flag 1024) only on an on-to-off change,
     * and always queues a backup.
     */
    protected void setOff() {
        pulsingStartTimeInMillis = 0;
        setTheoreticalArrivalTime(new MillisInterval(0L));

        synchronized (this) {
            if (isOn()) {
                setOn(false);
                updateParents((short) 1024);
            }
        }
        TDSBackupQueue.push(this);
    }

    @Override
    public void updateParents(short flags) {
        // Flag bit 1 wins over 1024, so flags 1025 only log without updating central units;
        // basicUpdateParents runs for every flag value.
        if ((flags & 1) == 1) {
            logUpdateParents();
        } else if ((flags & 1024) == 1024) {
            logUpdateParents();
            updateCentralUnits();
        }
        super.basicUpdateParents(flags);
    }

    @Override
    public synchronized void fireStateChanged(boolean oldOn, boolean oldUp, byte oldPosition,
                                              byte oldSlatPosition, byte oldSunProtectionState,
                                              byte oldWindProtectionState) {
        TDSBackupQueue.push(this);
        mLastFunction = getInvertedFunction(Fnc);
        // A limit-switch function sends no MotorSet message, but central units and parents are
        // still updated.
        if (Fnc != MOTOR_LIMIT_SWITCH) {
            sendMessage(BusCommands.MotorSet, mIndex, this.getMessageData(BusCommands.MotorSet, mIndex));
        }
        updateCentralUnits();
        updateParentsIfNecessary(oldOn, oldUp, oldPosition, oldSlatPosition, oldSunProtectionState, oldWindProtectionState);
    }

    @Override
    protected void logUpdateParents() {
        // Log line: S;address;direction;sun;wind;toestand;slat, with sun and wind turned into
        // unsigned values so 200 is not logged as -56.
        StringBuilder builder = new StringBuilder("S;" + adr.getLogString() + ";");
        int sunState = UByte.ByteToShort(getSunProtectionState());
        int windState = UByte.ByteToShort(getWindProtectionState());
        if (isGoingUp()) {
            builder.append("1;"); //can be up or move up
        } else {
            builder.append("0;"); //can be down or move down
        }
        builder.append(sunState).append(";");
        builder.append(windState).append(";");
        builder.append(toestand).append(";");
        builder.append(slatPosition);

        TDSMain.cu.log.tds(builder.toString());
    }

    @Override
    public void forceFireStateChanged() {
        TDSBackupQueue.push(this);
        // Unlike fireStateChanged, this sends MotorSet without data and notifies parents without
        // checking for a change.
        sendMessage(BusCommands.MotorSet, mIndex);
        updateCentralUnits();
        updateParents((short) 1);
    }

    protected void postProcessSimpleCommands(int command, byte action, byte level) {
        // A simple command that left the motor off sets the function to MOTOR_STOP.
        if (!isOn()) {
            Fnc = MOTOR_STOP;
        }
    }

    @Override
    protected short calculateRuntimesFunctionAndPositionDiff(TimeInterval totalRuntime, int command, byte action, byte level, byte normalFunction, byte pulseFunction) {
        // Go-to-position returns a zero difference without touching the function or the runtimes.
        if (action == Actions.MOTOR_GO_TO_POSITION) {
            return 0;
        }

        // The parent calculation always runs first; a pulsed action then returns the pulse
        // calculation's value instead of its difference.
        short diff = super.calculateRuntimesFunctionAndPositionDiff(totalRuntime, command, action, level, normalFunction, pulseFunction);
        if (actionIsPulsed(command, action)) {
            return calculateActionPulseTime(mTotalSlatTime, action, level, pulseFunction);
        } else {
            Fnc = normalFunction;
            actionPulsetime = 0;
        }
        return diff;
    }

    protected abstract short calculateActionPulseTime(TimeInterval totalSlatTime, byte action, byte level, byte pulseFunction);

    @Override
    protected boolean actionIsPulsed(int command, byte action) {
        // Continuous actions are pulsed only for commands 2 and 3; the two slat actions always
        // are.
        if (mTotalSlatTime.getIntervalAsMillis() == 0) {
            return false;
        }
        switch (action) {
            case Actions.MOTOR_CONTINUOUS_UP_STOP:
            case Actions.MOTOR_CONTINUOUS_DOWN_STOP:
            case Actions.MOTOR_CONTINUOUS_START_STOP:
                if (command == 2 || command == 3) {
                    return true;
                }
                break;
            case Actions.MOTOR_SET_SLAT_POSITION:
            case Actions.MOTOR_OLD_SLAT_CONTROL:
                return true;
        }
        return false;

    }

    /**
     * Calculates the current slat position from the time the motor has already run.
     * @return slat position
     */
    protected byte calculateSlatPosition() {
        TimeInterval timeRemaining = getRemainingRuntime();
        // Elapsed time is the theoretical runtime minus what remains, and only a positive value
        // moves the slats.
        TimeInterval runtime = this.mTheoreticalRunTime.subtract(timeRemaining);
        byte newslatPosition = getSlatPosition();
        if (runtime.getIntervalAsMillis() > 0) {
            newslatPosition = calculateSlatPosition(runtime, mUp);
        }
        return newslatPosition;
    }

    protected byte calculateSlatPosition(TimeInterval runtime, boolean up) {
        double rotationPercentage;
        // Example with a 750 ms slat time: 300 ms elapsed is 40%, so going down from 20 gives 60
        // and going up gives max(-20, 0) = 0; any runtime longer than the slat time counts as
        // 100%.
        if (runtime.isLongerThan(mTotalSlatTime)) {
            rotationPercentage = 100.0;
        } else {
            rotationPercentage = (double) (runtime.getIntervalAsMillis() * 100) / mTotalSlatTime.getIntervalAsMillis();
        }
        if (up) {
            return (byte) Math.max(getSlatPosition() - rotationPercentage, 0);
        } else {
            return (byte) Math.min(getSlatPosition() + rotationPercentage, 100);
        }
    }

    @Override
    public void calculateAndSetCurrentState() {
        // The early return and the final reset of the arrival time keep the elapsed runtime from
        // being applied twice; state and slats are both computed before the reset.
        if (theoreticalArrivalTime == 0) {
            return;
        }
        setState(calculateCurrentState());
        setSlatPosition(calculateSlatPosition());
        setTheoreticalArrivalTime(new MillisInterval(0L));
    }

    @Override
    protected byte calculateCurrentState() {
        if (pulsingStartTimeInMillis != 0) {
            return getState();    //return last known state
        }
        return super.calculateCurrentState();
    }

    @Override
    protected boolean goToPosition(byte position) {
        // If the parent did not reach the position, the slats are estimated from the runtime given
        // to the motor interface.
        if (super.goToPosition(position))
            return true;
        setSlatPosition(calculateSlatPosition(this.runtimeForMotorInterface, this.mUp));
        return false;
    }

    /**
     * Any motor input just switches the motor off and counts as handled.
     */
    public boolean processMotorInput(TDSInputMessage msg) {
        setOff();
        return true;
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // Commands meant for other devices are reported as handled.
        if (!commandIsAddressedToMe(command, action, level, option, data)) {
            return true;
        }
        // A protection that refuses the action returns false before any state is changed.
        if (mProtection != null && !mProtection.CanExectueAction(action)) {
            return false;
        }
        boolean oldOn = this.isOn();
        boolean oldUp = this.mUp;
        byte oldSlatPosition = this.getSlatPosition();
        byte oldWindProtectionState = 0, oldSunProtectionState = 0;
        if (mProtection != null) {
            oldWindProtectionState = mProtection.getWindProtectionState();
            oldSunProtectionState = mProtection.getSunProtectionState();
        }
        // The old values are saved before calculateAndSetCurrentState so fireStateChanged can
        // compare against them.
        this.mPreviousTarget = getState();
        long oldTheoreticalArrivalTime = theoreticalArrivalTime;
        mLastFunction = 0;
        // A limit switch skips the runtime update, because it jumps to goToPositionTarget further
        // down.
        if (action != Actions.MOTOR_LIMIT_SWITCH)
            calculateAndSetCurrentState();
        FunctionSetAction fsAction = new FunctionSetAction(command, action, level, option, data);
        boolean result = MotorDo(fsAction);
        if (!result) {
            return false;
        }
        if (fsAction.getAction() == Actions.MOTOR_SET_SLAT_POSITION) {
            // After MotorDo, a slat level is turned into a slat position, with command 255 passed
            // as the flag.
            fsAction.setLevel(getSletPositionForLevel(fsAction.getLevel(), fsAction.getCommand() == 255));
        }
        postProcessSimpleCommands(fsAction.getCommand(), fsAction.getAction(), fsAction.getLevel());
        if (fsAction.getAction() != Actions.MOTOR_LIMIT_SWITCH) {
            if (isOn()) {
                mPreviousPosition = getState();
                setState(calculateRuntimesAndFunction(fsAction.getCommand(), fsAction.getAction(), fsAction.getLevel()));
                if (getState() != mPreviousPosition) {
                    if (mProtection != null) {
                        mProtection.VerifyOverrule();
                    }
                }
                // A slat command on a motor that was already running restores the earlier arrival
                // time and target, so the running travel keeps its goal.
                if (Fnc == MOTOR_SLAT_POSITION && oldOn) {
                    theoreticalArrivalTime = oldTheoreticalArrivalTime;
                    setState(mPreviousTarget);
                }
            }
            // Calibration returns without firing a state change.
            if (Fnc == MOTOR_CALIBRATE) {
                return true;
            }
        } else {
            mPreviousPosition = getState();
            setState(goToPositionTarget);
        }
        fireStateChanged(oldOn, oldUp, mPreviousPosition, oldSlatPosition, oldSunProtectionState, oldWindProtectionState);
        return true;
    }

    @Override
    protected abstract void pulsingHasStopped();

    public byte getSlatPosition() {
        return slatPosition;
    }

    protected void setSlatPosition(byte position) {
        slatPosition = verifyPositionBoundaries(position);
    }

    @Override
    protected boolean slatsAreAtPosition(byte position) {
        return this.getSlatPosition() == position;
    }

    public byte getActionPulsetime() {
        return actionPulsetime;
    }

    @Override
    protected boolean updateParentsNecessary(boolean oldOn, boolean oldUp, byte oldPosition, byte oldSlatPosition, byte oldSunProtectionState, byte oldWindProtectionState) {
        if (super.updateParentsNecessary(oldOn, oldUp, oldPosition, oldSlatPosition, oldSunProtectionState, oldWindProtectionState)) {
            return true;
        }
        // A slat-only change also causes parents to be notified.
        if (getSlatPosition() != oldSlatPosition) {
            return true;
        }
        return false;
    }

}
