/*
 * Drives a relay-operated motor through a fixed set of relays that each subclass wires by index
 * through addRelay. createMotorFunctionOutput picks the subclass from a type code of 1 to 4 and
 * returns null for any other code. A typical run is startMotorForRuntime: start, wait while
 * checking for a stop request, then stop. ActivateRelay logs each switch before activating it.
 * Error and validity checks walk the subclass's relay array.
 */
package be.jalrovan.doip.devices.motors.motoronrelays;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorOnRelays;

public abstract class MotorFunctionOutput {
    protected MotorOnRelays mMotor;
    protected int mRelayDelay;
    private static final byte POWER_AND_DIRECTION = 1;
    private static final byte UP_DOWN = 2;
    private static final byte UP_DOWN_STOP = 3;
    private static final byte START_STOP = 4;

    public MotorFunctionOutput(MotorOnRelays motorOnRelays, int relayDelay) {
        mMotor = motorOnRelays;
        mRelayDelay = relayDelay;
    }

    public abstract boolean addRelay(TTFncSet functionSet, int index);

    /**
     * Returns false when the wait is interrupted, and in that case stopMotor is not called, so
     * stopping is left to the interrupting action. Returns true after a full run followed by a
     * stop.
     */
    public boolean startMotorForRuntime(boolean up, long intervalAsMillis, boolean prvState) {
        startMotor(up, prvState);
        if (mMotor.sleepAndCheckStopCurrentAction(intervalAsMillis)) {
            return false;
        }
        stopMotor();
        return true;
    }

    protected abstract void startMotor(boolean up, boolean prvOn);

    public abstract void stopMotor();

    public abstract boolean getMotorIsRunning();

    public abstract int getRelayTimeCorrection();

    protected abstract TTFncSet[] getAllRelays();

    public int getRelayDelay() {
        return mRelayDelay;
    }

    /**
     * Does nothing by default. Only outputs that can work toward a position target override it.
     */
    public void handleGoToPosition(byte position) {

    }

    protected final void ActivateRelay(TTFncSet relay, int command) {
        TDSMain.cu.log.tds("A;" + mMotor.adr.getLogString() + ";" + relay.mOutp.adr.getLogString() + ";" + command + ";" + relay.getFunctionSetActionLogString());
        relay.Activate(command);
    }

    public static MotorFunctionOutput createMotorFunctionOutput(byte type, MotorOnRelays motorOnRelays) {
        switch (type) {
            case POWER_AND_DIRECTION:
                return new MotorFunctionPowerAndDirectionOutput(motorOnRelays);
            case UP_DOWN:
                return new MotorFunctionUpDownOutput(motorOnRelays);
            case UP_DOWN_STOP:
                return new MotorFunctionUpDownStopOutput(motorOnRelays);
            case START_STOP:
                return new MotorFunctionStartStopOutput(motorOnRelays);
            default:
                TDSMain.cu.log.critical("Unsupported motor function type");
                return null;
        }
    }

    /**
     * Returns 0 when no relay reports an error, the single relay's error code when exactly one
     * does, and ERROR_MULTIPLE as soon as a second faulty relay is found. Unassigned relays are
     * skipped.
     */
    public byte getErrorState() {
        byte error = 0;
        TTFncSet[] allRelays = getAllRelays();
        for (int i = 0; i < allRelays.length; i++) {
            if (allRelays[i] != null && allRelays[i].mOutp.getError() != 0) {
                if (error != 0) {
                    return Errors.ERROR_MULTIPLE;//more than one error
                }
                error = allRelays[i].mOutp.getError();
            }
        }
        return error;
    }

    /**
     * True only when every relay slot has been assigned through addRelay.
     */
    public boolean CheckMotorOutputValid() {
        TTFncSet[] allRelays = getAllRelays();
        for (int i = 0; i < allRelays.length; i++) {
            if (allRelays[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A fixed 1500 ms, which pulse-driven subclasses extend by their pulse length.
     */
    public long getJoinTimeInMillis() {
        return 1500;
    }

    public boolean allowSetState() {
        return true;
    }
}
