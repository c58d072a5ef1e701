/*
 * Models a thermostat whose heating, cooling and fan are run by an external system rather than by
 * local outputs. Commands arrive through ProcessDo, and interface frames through
 * ProcessInterfaceTargetData and UpdateSettings. Each path ends in UpdateExternalSystem, which
 * pushes setting or target messages onto the bus. getTarget() also recomputes mSpeedSet, which
 * getInterfaceSetting() packs with power, mode and protection into a setting byte that the
 * decoders unpack the reverse way. Change flags sent to parents are 2 for setting, 4 for target
 * and 8 for action.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.SensorActionException;
import be.jalrovan.doip.queue.BusCommands;

import java.util.StringTokenizer;

public class ExternalTempSensor extends TempSensor {
    /**
     * Speed level sent outward: 0 for none, 1 to 3 for speed codes 97 to 99, and 7 when speed is
     * left to the external system. It is refreshed only by getTarget().
     */
    protected byte mSpeedSet = 0;

    public ExternalTempSensor(byte cen, String dname, short dnbr, byte type, byte index, byte chartIndex) {
        super(cen, dname, dnbr, type, index, chartIndex);
    }

    @Override
    public void setOptions(StringTokenizer tok) {
        // Type 101 reads sensor properties first, then an optional token that is parsed and
        // discarded, an optional system, and optional maximum and minimum targets. Type 104 reads
        // the system before the properties, and other types read nothing.
        if (mType == 101) {
            ReadExternalSensorProperties(tok);
            if (tok.hasMoreTokens()) {
                Boolean.parseBoolean(tok.nextToken());
                if (tok.hasMoreTokens()) {
                    mSystem = (byte) Integer.parseInt(tok.nextToken());
                }
            }
            if (tok.hasMoreTokens()) {
                setMaximumTargetTemperature(Short.parseShort(tok.nextToken()));
                setMinimumTargetTemperature(Short.parseShort(tok.nextToken()));
            }
        } else if (mType == 104) {
            mSystem = (byte) Integer.parseInt(tok.nextToken());
            ReadExternalSensorProperties(tok);
        }

    }

    @Override
    public void initialize(boolean starting) {
        // Only the central that owns the sensor pushes state. With toUpdate 0 and forceRecal true,
        // the shown update methods send no bus message, and the -1 flag notifies parents of every
        // change bit.
        if (TDSMain.cu.getCpu() == adr.centrale) {
            UpdateExternalSystem(true, 0);
            updateParents((short) -1);

            if (mType == 101 || mType == 104) {
                getTarget();
            }
        }
    }

    @Override
    public byte getAction() {
        // Bits 0x80 and 0x08 are replaced by the heating/cooling indicator, so raw 0x15 becomes
        // 0x1D while heating and 0x95 while cooling.
        int b = (mPrevAction & 0x77);
        if (mCooling) {
            b |= 0x80;
        } else {
            b |= 8;
        }
        return (byte) b;
    }

    @Override
    public boolean getUpDownButtonFeedBackState(boolean up) {
        return false;
    }

    @Override
    public boolean isGestuurd() {
        return true;
    }

    @Override
    public boolean hasCooling() {
        return AllowCooling;
    }

    @Override
    public boolean hasHeating() {
        return AllowHeating;
    }

    @Override
    protected boolean speedSupported(byte speedMode) {
        if (!isMultiSpeed()) return false;
        // Three speeds allow every code and two speeds exclude 98. Any other count allows none.
        if (mSpeedCount == 3) {
            return true;
        }
        if (mSpeedCount == 2) {
            return speedMode != 98;
        }
        return false;
    }

    @Override
    protected boolean isMultiSpeed() {
        // A count of 0 also counts as multi-speed here, though speedSupported then accepts no
        // speed.
        if (mSpeedCount != 1) {
            return true;
        }
        return false;
    }

    @Override
    protected int ProcessDo(int cmd, byte act, byte lvl, byte opt, byte[] data) throws SensorActionException {
        int toUpdate = ProcessDoCommon(cmd, act, lvl, opt, data);
        // Passing forceRecal true suppresses the window-open target resend in
        // UpdateExternalSystem.
        UpdateExternalSystem(true, toUpdate);
        return toUpdate;
    }

    @Override
    public short getTarget() {
        short val = super.getTarget();
        if (isMultiSpeed()) {
            // Speed code 89 with external auto speed hands the choice outward as 7. Otherwise 89
            // is first resolved from the current temperature, then 99, 98 and 97 map to 3, 2 and
            // 1.
            if (mSpeedMode == 89 && mExternalAutoSpeed) {
                mSpeedSet = 7;
            } else {
                byte speedMode = mSpeedMode;
                if (mSpeedMode == 89) {
                    speedMode = getSpeedForCurrentTemperature();
                }
                if (speedMode == 99) {
                    mSpeedSet = 3;
                } else if (speedMode == 98) {
                    mSpeedSet = 2;
                } else if (speedMode == 97) {
                    mSpeedSet = 1;
                } else {
                    mSpeedSet = 0;
                }
            }
        } else {
            mSpeedSet = 0;
        }
        return val;
    }

    public byte getInterfaceSetting() {
        int b = 0;
        synchronized (this) {
            if (!mPower) {
                b |= 0x80;
            }

            // mSpeedSet 1 to 3 sets 0x10, 0x20 or 0x40, matching the decoders, and 7 sets all
            // three bits (0x70).
            if (mSpeedSet > 0) {
                if (mSpeedSet < 4) {
                    b |= 1 << (3 + mSpeedSet);
                } else {
                    b |= 0x70;
                }
            }

            // Worked example: power on, mSpeedSet 2, mode 94 without external auto mode, and
            // cooling give 0x20 | 1 = 0x21.
            if (mMode == 94) {
                if (mExternalAutoMode) {
                    b |= 0;
                } else if (mCooling) {
                    b |= 1;
                } else {
                    b |= 2;
                }
            } else {
                b |= getModeBits();
            }

            // Protection uses bit 3, outside the low three mode bits.
            if (mProtection) {
                b |= 8;
            }
        }
        return (byte) b;
    }

    @Override
    protected void ProcessValueChanged(byte toUpdate) {
        // Passing forceRecal false lets a powered sensor with an open window resend its target
        // even when no setting or target bit changed.
        UpdateExternalSystem(false, toUpdate);
    }

    protected void UpdateExternalSystem(boolean forceRecal, int toUpdate) {
        boolean send = UpdateExternalSettingOrTarget(toUpdate);

        // The window-open resend happens only when nothing was sent for the flags and the call is
        // not forced.
        if (!send) {
            if (mWindowOpen && mPower) {
                if (!forceRecal) {
                    sendMessage(BusCommands.SensTarget, mIndex);
                }
            }
        }
    }

    protected boolean UpdateExternalSettingOrTarget(int toUpdate) {
        if ((toUpdate & 2) != 0 || (toUpdate & 4) != 0) {
            sendMessage(BusCommands.SensTarget, mIndex);
            return true;
        }
        return false;
    }

    public void ProcessInterfaceTargetData(short target, byte setting, byte status_swing) {
        // Bits 4-6 give the swing direction, with 7 mapped to -1. Worked example: 0x85 gives swing
        // 0 and, since bit 7 is set, state 0x80 | (5 << 4) = 0xD0; 0x73 gives swing -1 and state
        // 0x03.
        byte swing = (byte) ((status_swing & 0x70) >> 4);
        if (swing == 7) swing = -1;
        byte state;
        if ((status_swing & 0x80) == 0x80) {
            state = (byte) (0x80 | ((status_swing & 7) << 4));
        } else {
            state = (byte) (status_swing & 0x0f);
        }

        boolean valPower;

        if ((setting & 0x80) != 0x00) {
            valPower = false;
        } else {
            valPower = true;
        }
        int valSpeed;
        // Unlike processSettingAIRZONE, unrecognised speed patterns, 0x70 and 0x00 included, map
        // to 89 instead of being ignored. Low mode values 0 and 7 map to 94.
        switch (setting & 0x70) {
            case 0x10:
                valSpeed = 97;
                break;
            case 0x20:
                valSpeed = 98;
                break;
            case 0x40:
                valSpeed = 99;
                break;
            default:
                valSpeed = 89;
                break;
        }
        int valMode;
        switch (setting & 0x07) {
            case 0x01:
                valMode = 96;
                break;
            case 0x02:
                valMode = 95;
                break;
            case 0x03:
                valMode = 107;
                break;
            case 0x04:
                valMode = 105;
                break;
            case 0x05:
                valMode = 106;
                break;
            case 0x06:
                valMode = 108;
                break;
            default:
                valMode = 94;
                break;
        }

        UpdateSettings(target, (byte) valMode, state, valPower, (byte) valSpeed, swing);
    }

    @Override
    protected void UpdateValue(short value) {
        byte prevSpeedSet = mSpeedSet;
        super.UpdateValue(value);
        // A speed level changed by the base value update is pushed as a setting change (bit 2).
        if (prevSpeedSet != mSpeedSet) UpdateExternalSettingOrTarget(2);
    }

    public void UpdateSettings(short target, byte mode, byte status, boolean power,
                               byte speed, byte direction) {
        boolean set = false;
        boolean targ = false;
        boolean act = false;

        if ((mMode == 94) && !mExternalAutoMode && ((mode == 96 || mode == 95))) //default mode naar AUTO als in heat/cool werking zitten
        {
            mode = 94;
        }

        if (modeSupported(mode)) {
            if (mMode != mode) {
                mMode = mode;
                set = true;
            }
        } else {
            TDSMain.cu.log.warn("Sensor: " + getName() + ", mode " + mode + ", not supported by this sensor");
        }

        if (mPower != power) {
            mPower = power;
            set = true;
        }

        // Status is handled before the target so that the cooling flag from bit 7 is current when
        // the target offset is applied.
        if (mPrevAction != status) {
            mCooling = false;
            mPrevAction = status;
            act = true;
            if ((mPrevAction & 0x80) == 0x80) {
                mCooling = true;
            }
        }

        // The unadjusted target is compared with mDisplayTarget. While cooling, it is then reduced
        // by getDeltaHeatCool() before it becomes the override target.
        if (mDisplayTarget != target) {
            if (mCooling) {
                target -= getDeltaHeatCool();
            }
            mORTarget = target;
            targ = true;
        }

        if (mSpeedMode != speed) {
            //als we kunnen kiezen aan external of internal, laat zoiets een update van de external thermostaat niet toe
            if (mSpeedMode != 89 || mExternalAutoSpeed) {
                mSpeedMode = speed; //kan verschillen van inteface speed ifv actuele temperatuur tegenover setting
                set = true;
            }
        }

        if (mDirection != direction) {
            mDirection = direction;
            set = true;
        }

        byte toupdate = 0;
        if (targ) toupdate |= 4;
        if (set) toupdate |= 2;
        if (act) toupdate |= 8;
        // getTarget() refreshes mSpeedSet before the push. With toUpdate 0, only the window-open
        // target resend can fire.
        if (toupdate != 0) {
            getTarget();
            UpdateExternalSystem(false, 0);
            updateParents(toupdate);
        }
    }

    @Override
    public boolean modeSupported(int mode) {
        boolean supported;
        switch (mode) {
            case 94:
                // Type 6 rejects 94 and 108 and always allows 105, 106 and 107. For other types,
                // 94 needs both heating and cooling plus external auto mode or a positive
                // Globals.DeltaHeatCool, and 106 and 107 are never allowed.
                if (mType == 6) {
                    supported = false;
                } else {
                    supported = hasHeating() && hasCooling() && (mExternalAutoMode || Globals.DeltaHeatCool > 0);
                }
                break;
            case 95:
                supported = hasHeating();
                break;
            case 96:
                supported = hasCooling();
                break;
            case 108:
                if (mType == 6) {
                    supported = false;
                } else {
                    supported = AllowDry;
                }
                break;
            case 105:
                if (mType == 6) {
                    supported = true;
                } else {
                    supported = AllowVentilation;
                }
                break;
            case 106:
            case 107:
                if (mType == 6) {
                    supported = true;
                } else {
                    supported = false;
                }
                break;
            // Unknown codes, including the 0 produced for an unmatched Airzone mode value, are
            // rejected with an error log.
            default:
                supported = false;
                TDSMain.cu.log.error("Unable to check mode for unknown mode");
        }
        return supported;
    }

    @Override
    public boolean isState(TTFncSet fs, boolean FromButton) {
        // While the central is in error, every function set reports as matching.
        if (getError() == Errors.ERROR_DEV_CENTRAL)
        {
            return true;
        }

        synchronized (this) {
            // Action values -1 to 6 cover the swing range decoded from interface frames and are
            // matched against mDirection; any other action falls through to the base check.
            switch (fs.mAct) {
                case -1:
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    return fs.mAct == mDirection;
            }
        }
        return super.isState(fs, FromButton);
    }
}
