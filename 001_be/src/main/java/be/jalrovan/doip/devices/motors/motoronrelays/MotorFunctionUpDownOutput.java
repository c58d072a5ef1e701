/*
 * Drives a motor with separate up and down relays, each held on while it runs, with a 1000 ms
 * relay delay. Index 1 sets the up relay and index 2 the down relay. startMotor energises the
 * requested relay. If the motor is running the other way, it first releases both relays and waits
 * until neither reads -1. stopMotor releases both.
 */
package be.jalrovan.doip.devices.motors.motoronrelays;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorOnRelays;

public class MotorFunctionUpDownOutput extends MotorFunctionOutput {
    TTFncSet mUp;
    TTFncSet mDown;

    public MotorFunctionUpDownOutput(MotorOnRelays motorOnRelays) {
        super(motorOnRelays, 1000);
    }

    public boolean addRelay(TTFncSet functionSet, int index) {
        if (index == 1) {
            mUp = functionSet;
        } else if (index == 2) {
            mDown = functionSet;
        } else {
            return false;
        }
        return true;
    }

    protected void startMotor(boolean up, boolean prvOn) {
        //stop first if the motor is running in the opposite direction
        if (getMotorIsRunning() && up != getMotorIsRunningUp()) {
            // Loops until neither relay reads on, waiting the relay delay after each stop. An
            // interrupted wait returns without starting the new direction.
            while (getMotorIsRunning()) {
                stopMotor();
                if (mMotor.sleepAndCheckStopCurrentAction(getRelayDelay())) {
                    return;
                }
            }
        }
        if (up) {
            ActivateRelay(mUp, 255);
        } else {
            ActivateRelay(mDown, 255);
        }
    }

    public void stopMotor() {
        ActivateRelay(mUp, 0);
        ActivateRelay(mDown, 0);
    }

    public boolean getMotorIsRunning() {
        return getMotorIsRunningUp() || getMotorIsRunningDown();
    }

    private boolean getMotorIsRunningUp() {
        return mUp.mOutp.getState() == -1;
    }

    private boolean getMotorIsRunningDown() {
        return mDown.mOutp.getState() == -1;
    }

    protected TTFncSet[] getAllRelays() {
        return new TTFncSet[] {mUp, mDown};
    }

    /**
     * Returns the relay delay for upward runs and 0 otherwise, matching the power-and-direction
     * output.
     */
    public int getRelayTimeCorrection() {
        if (mMotor.mUp) {
            return mRelayDelay;
        }
        return 0;
    }
}
