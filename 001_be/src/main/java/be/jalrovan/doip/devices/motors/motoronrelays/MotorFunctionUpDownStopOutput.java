/*
 * Drives a motor with three pulsed relays, where index 1 is up, index 2 is down and index 3 is
 * stop, with a 1000 ms delay. A start pulses stop first if the motor was on, always waits the
 * delay, then pulses the direction relay.
 */
package be.jalrovan.doip.devices.motors.motoronrelays;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorOnRelays;

public class MotorFunctionUpDownStopOutput extends MotorFunctionPulseControlledOutput {
    TTFncSet mUp;
    TTFncSet mDown;
    TTFncSet mStop;

    public MotorFunctionUpDownStopOutput(MotorOnRelays motorOnRelays) {
        super(motorOnRelays, 1000);
    }

    public boolean addRelay(TTFncSet functionSet, int index) {
        if (index == 1) {
            mUp = functionSet;
        } else if (index == 2) {
            mDown = functionSet;
        } else if (index == 3) {
            mStop = functionSet;
        } else {
            return false;
        }
        return true;
    }

    protected void startMotor(boolean up, boolean prevOn) {
        if (prevOn) {
            stopMotor();
        }
        // The wait also runs when no stop pulse was sent, so every start takes at least the relay
        // delay.
        if (mMotor.sleepAndCheckStopCurrentAction(getRelayDelay())) {
            return;
        }
        if (up) {
            ActivateRelay(mUp);
        } else {
            ActivateRelay(mDown);
        }
    }

    public void stopMotor() {
        ActivateRelay(mStop);
    }

    protected TTFncSet[] getAllRelays() {
        return new TTFncSet[] {mUp, mDown, mStop};
    }

    /**
     * Covers the stop pulse, the delay and the start pulse. With the defaults this gives 2 × 1500
     * + 1000 = 4000 ms.
     */
    public int getRelayTimeCorrection() {
        return 2 * mPulseDurationInMillis + mRelayDelay;
    }
}
