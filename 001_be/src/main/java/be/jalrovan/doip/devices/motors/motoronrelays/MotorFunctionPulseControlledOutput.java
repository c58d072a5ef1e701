package be.jalrovan.doip.devices.motors.motoronrelays;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorOnRelays;

/**
 * Base for outputs that command the motor with short relay pulses instead of held relays, so
 * running state comes from the motor object, not from relay states.
 */
public abstract class MotorFunctionPulseControlledOutput extends MotorFunctionOutput {
    protected int mPulseDurationInMillis = 1500;

    public MotorFunctionPulseControlledOutput(MotorOnRelays motorOnRelays, int relayDelay) {
        super(motorOnRelays, relayDelay);
    }

    public boolean getMotorIsRunning() {
        return mMotor.getOnState();
    }

    /**
     * Each pulse holds the relay on for mPulseDurationInMillis (1500 ms by default) using a plain
     * sleep with no stop check, then releases it.
     */
    protected void ActivateRelay(TTFncSet relay) {
        super.ActivateRelay(relay, 255);
        mMotor.sleep(mPulseDurationInMillis);
        super.ActivateRelay(relay, 0);
    }

    /**
     * With the defaults this is 1500 + 1500 = 3000 ms.
     */
    public long getJoinTimeInMillis() {
        return super.getJoinTimeInMillis() + mPulseDurationInMillis;
    }

}
