package be.jalrovan.doip.devices.motors.motoronrelays;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorOnRelays;

/**
 * One relay does both start and stop with the same pulse, so the up flag is not used.
 */
public class MotorFunctionStartStopOutput extends MotorFunctionPulseControlledOutput {
    TTFncSet mRelay;
    private byte mGoToPositionTarget=-1;

    public MotorFunctionStartStopOutput(MotorOnRelays motorOnRelays) {
        super(motorOnRelays, 0);
    }

    public boolean addRelay(TTFncSet functionSet, int index) {
        if (index == 1) {
            mRelay = functionSet;
        }
        return false;
    }

    /**
     * Unlike the base class, this never pulses stop after the runtime. A pending go-to target
     * replaces the normal run.
     */
    public boolean startMotorForRuntime(boolean up, long intervalAsMillis, boolean prvOn) {
        if (mGoToPositionTarget >= 0) {
            if (handleGoToPosition(intervalAsMillis, prvOn)) {
                return false;
            }
        } else {
            startMotor(up, prvOn);
            if (mMotor.sleepAndCheckStopCurrentAction(intervalAsMillis)) {
                return false;
            }
        }
        return true;
    }

    protected void startMotor(boolean up, boolean prvOn) {
        ActivateRelay(mRelay);
    }

    public void stopMotor() {
        ActivateRelay(mRelay);
    }

    protected TTFncSet[] getAllRelays() {
        return new TTFncSet[] {mRelay};
    }

    /**
     * The correction is one pulse duration.
     */
    public int getRelayTimeCorrection() {
        return mPulseDurationInMillis;
    }

    public void handleGoToPosition(byte position) {
        mGoToPositionTarget = position;
    }

    /**
     * The target is cleared before use, so it applies to one run only. Up to 3 pulses are sent,
     * and the state is checked before each one. The loop stops early once the target is reached or
     * a wait is interrupted, which returns true.
     */
    private boolean handleGoToPosition(long intervalAsMillis, boolean prvOn) {
        byte target = mGoToPositionTarget;
        mGoToPositionTarget = -1;
        for (int i = 0; i < 3; i++) {
            if (targetReached(target)) {
                return false;
            }
            startMotor(true, prvOn);
            if (mMotor.sleepAndCheckStopCurrentAction(intervalAsMillis)) {
                return true;
            }

        }
        return false;
    }

    private boolean targetReached(byte target) {
        return mMotor.getState() == target;
    }

    /**
     * The state of this output cannot be set directly.
     */
    public boolean allowSetState() {
        return false;
    }
}
