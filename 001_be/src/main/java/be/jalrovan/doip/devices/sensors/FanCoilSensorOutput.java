/*
 * Forwards a sensor's heating and cooling control to a single bound fan coil unit. Capability and
 * state queries answer false or 0 until a unit is bound through addFncSet, then delegate to it.
 * Switching passes mode code 95 for heating or 96 for cooling, along with the speed from
 * GetSpeedSet().
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.doip.devices.FanCoilUnit;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class FanCoilSensorOutput extends MultiSpeedOutputBase {
    FanCoilUnit mFanCoilUnit;

    public FanCoilSensorOutput(TempSensor parent) {
        super(false, false, false, parent);
    }

    @Override
    void addFncSet(TTFncSet fs, char type) {
        // Only FanCoilUnit outputs are kept, whatever the type letter. A later binding replaces
        // the earlier one, and other outputs are ignored.
        if (fs.mOutp instanceof FanCoilUnit) {
            mFanCoilUnit = (FanCoilUnit) fs.mOutp;
        }
    }

    @Override
    public boolean hasHeating() {
        if (mFanCoilUnit == null) {
            return false;
        }
        return mFanCoilUnit.mAllowHeating;
    }

    @Override
    public boolean hasCooling() {
        if (mFanCoilUnit == null) {
            return false;
        }
        return mFanCoilUnit.mAllowCooling;
    }

    @Override
    protected boolean coolingOutputActive() {
        if (mFanCoilUnit == null) {
            return false;
        }
        return mFanCoilUnit.coolingOutputActive();
    }

    @Override
    public boolean heatingOutputActive() {
        if (mFanCoilUnit == null) {
            return false;
        }
        return mFanCoilUnit.heatingOutputActive();
    }

    @Override
    public byte getSpeedOutputState(boolean heat) {
        if (mFanCoilUnit == null) {
            return 0;
        }
        return mFanCoilUnit.getSpeedOutputState(heat);
    }

    @Override
    public boolean isControlled() {
        // Being controlled means only that a unit is bound, whatever its capabilities.
        if (mFanCoilUnit == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isMultiSpeed() {
        if (mFanCoilUnit == null) {
            return false;
        }
        return mFanCoilUnit.isMultiSpeed();
    }

    @Override
    protected boolean switchOutputOn(boolean heat) {
        // The same speed value goes with either mode code, so the unit alone decides how heating
        // and cooling differ.
        if (heat) {
            switchOutputOn(mFanCoilUnit, (byte) 95, GetSpeedSet());
        } else {
            switchOutputOn(mFanCoilUnit, (byte) 96, GetSpeedSet());
        }
        // Reports true after issuing the command, unlike AnalogSensorOutput, which reports false.
        return true;
    }

    @Override
    protected void switchOutputOff(boolean heat) {
        if (heat) {
            switchOutputOFF(mFanCoilUnit, (byte) 95, GetSpeedSet());
        } else {
            switchOutputOFF(mFanCoilUnit, (byte) 96, GetSpeedSet());
        }
    }

    @Override
    public boolean speedSupported(byte speed) {
        if (mFanCoilUnit == null) {
            return false;
        }
        // Speed support rests entirely on the bound unit.
        return mFanCoilUnit.speedSupported(speed);
    }
}
