/*
 * Drives a sensor's heating and cooling through up to two switched valves and one shared dimmable
 * output. addFncSet sorts bound outputs into those slots. switchOutputOn sets the dimmer level
 * from the temperature difference, then switches the valve for the requested side, and
 * switchOutputOff clears both. A side counts as active only when every bound output involved is
 * on.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class AnalogSensorOutput extends HVACOutput {
    TTDevice mValveHeat;
    TTDevice mValveCool;
    TTDevice mDimmer;


    protected AnalogSensorOutput(boolean heat, boolean cool, TempSensor parent) {
        super(heat, cool, parent);
    }

    @Override
    void addFncSet(TTFncSet fs, char type) {
        // Dimmable outputs fill the single dimmer slot. With heating present only an 'h' binding
        // is taken, and a 'c' dimmer is accepted only when heating is absent. Non-dimmable outputs
        // go to the valve of their side, and a later binding replaces an earlier one.
        if (fs.mOutp != null) {
            if (fs.mOutp.isDimmable()) {
                if (hasHeating()) {
                    if (type == 'h') mDimmer = fs.mOutp;
                } else if (hasCooling()) {
                    if (type == 'c') mDimmer = fs.mOutp;
                }
            } else {
                if (hasHeating()) {
                    if (type == 'h') mValveHeat = fs.mOutp;
                }
                if (hasCooling()) {
                    if (type == 'c') mValveCool = fs.mOutp;
                }
            }
        }
    }

    @Override
    protected boolean coolingOutputActive() {
        return OutputActive(mValveCool);
    }

    @Override
    public boolean heatingOutputActive() {
        return OutputActive(mValveHeat);
    }

    private TTDevice GetValve(boolean heat) {
        if (heat) {
            return mValveHeat;
        } else {
            return mValveCool;
        }
    }

    private boolean OutputActive(TTDevice valve) {
        // With only a dimmer bound, both sides report active whenever the dimmer is on, because a
        // null valve is not checked.
        if (valve == null && mDimmer == null) {
            return false;
        }

        if (valve != null && valve.getState() == 0) {
            return false;
        }
        if (mDimmer != null && mDimmer.getState() == 0) {
            return false;
        }

        return true;
    }

    @Override
    public byte getSpeedOutputState(boolean heat) {
        if (OutputActive(GetValve(heat))) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isControlled() {
        //MINSTEN 1
        if (mDimmer != null) {
            return true;
        }
        if (mValveHeat != null || mValveCool != null) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean switchOutputOn(boolean heat) {
        synchronized (this) {
            // A difference of zero or below leaves the dimmer untouched, while the valve is still
            // switched on.
            if (mDifference > 0) {
                if (mDimmer != null) {
                    if (mDifference > Globals.AnalogDelta) {
                        mDifference = Globals.AnalogDelta;
                    }
                    // Level is the clamped difference as a percentage of Globals.AnalogDelta. With
                    // a delta of 20, a difference of 5 gives 25, and a difference of 30 is first
                    // clamped to 20, giving 100. The clamp writes back into mDifference.
                    int niv = (mDifference * 100) / Globals.AnalogDelta;
                    switchOutputOn(mDimmer, (byte) 2, (byte) niv);
                }
            }

            TTDevice valve = GetValve(heat);
            if (valve != null) {
                switchOutputOn(valve);
            }
        }
        // Reports false to the caller even after switching.
        return false;
    }

    @Override
    protected void switchOutputOff(boolean heat) {
        switchOutputOFF(GetValve(heat));
        // The dimmer is switched off whichever side is requested, because both sides share it.
        switchOutputOFF(mDimmer);
    }
}
