package be.jalrovan.doip.devices.motors.motoronrelays;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorOnRelays;

/**
 * Drives a motor through a power relay and a direction relay with a 1000 ms delay between
 * switches. Index 1 sets the direction relay and index 2 the power relay. A relay state of -1 (255
 * as a byte) means energised.
 */
public class MotorFunctionPowerAndDirectionOutput extends MotorFunctionOutput {
    TTFncSet mPower;
    TTFncSet mDirection;

    public MotorFunctionPowerAndDirectionOutput(MotorOnRelays motorOnRelays) {
        super(motorOnRelays, 1000);
    }

    public boolean addRelay(TTFncSet functionSet, int index) {
        if (index == 1) {
            mDirection = functionSet;
        } else if (index == 2) {
            mPower = functionSet;
        } else {
            return false;
        }
        return true;
    }

    /**
     * The direction relay is only changed with the power off. The loop repeats the power-off and
     * waits mRelayDelay until power reads off, then sets the direction and waits again. An
     * interrupted wait returns before power is switched on.
     */
    protected void startMotor(boolean up, boolean prvOn) {
        if (up != getDirectionRelayOn()) {
            while (getMotorIsRunning()) {
                SwitchPowerOff();
                if (mMotor.sleepAndCheckStopCurrentAction(getRelayDelay())) {
                    return;
                }
            }
            if (up) {
                ActivateRelay(mDirection, 255);
            } else {
                ActivateRelay(mDirection, 0);
            }
            if (mMotor.sleepAndCheckStopCurrentAction(mRelayDelay)) {
                return;
            }
        }
        ActivateRelay(mPower, 255);
    }

    /**
     * Power drops first, then the direction relay is released after a delay. An interrupted wait
     * leaves the direction relay on.
     */
    public void stopMotor() {
        SwitchPowerOff();
        if (getDirectionRelayOn()) {
            if (mMotor.sleepAndCheckStopCurrentAction(mRelayDelay)) {
                return;
            }
            ActivateRelay(mDirection, 0);
        }
    }

    private void SwitchPowerOff() {
        ActivateRelay(mPower, 0);
    }

    public boolean getMotorIsRunning() {
        return mPower.mOutp.getState() == -1;
    }

    private boolean getDirectionRelayOn() {
        return mDirection.mOutp.getState() == -1;
    }

    protected TTFncSet[] getAllRelays() {
        return new TTFncSet[] {mDirection, mPower};
    }

    /**
     * Returns the relay delay for an upward run because stopMotor releases the direction relay, so
     * a later up start waits mRelayDelay before power.
     */
    public int getRelayTimeCorrection() {
        if (mMotor.mUp) {
            return mRelayDelay;
        }
        return 0;
    }
}
