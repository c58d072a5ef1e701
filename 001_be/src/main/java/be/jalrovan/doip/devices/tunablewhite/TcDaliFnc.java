/*
 * Drives a tunable-white light through a Dali2Dimmer output. deviceDo sorts incoming commands by
 * command number into on, off, toggle, dim and override handlers. The on and off handlers work out
 * a brightness of 0 to 100 and a colour temperature clamped to the configured Kelvin range, store
 * both as the last values, and send a three-byte message (two colour bytes, then brightness) to
 * the output. addFncSet binds deviceOutput, and most methods use it afterwards. childChanged runs
 * when the output reports; it reads back the ballast Kelvin range, on/off state, brightness and
 * error, then notifies parents.
 */
package be.jalrovan.doip.devices.tunablewhite;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.devices.dimmers.Dali2Dimmer;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;
import java.util.StringTokenizer;

public class TcDaliFnc extends TcBaseFnc {
    /**
     * Reset on every deviceDo call: it is true only when the latest command was TIMED_ON or
     * MOTION_ON. While it is false and the light is lit, motion commands are answered without
     * touching the light.
     */
    private boolean mTimed = true;

    /* Whether or not the state has been initialized */
    private boolean isInitializing = true;

    /* Channel. Device to send the commands to */
    private Dali2Dimmer deviceOutput;

    public TcDaliFnc(String dname, short dnbr, byte cen) {
        super(dname, dnbr, cen);
    }

    @Override
    public boolean addFncSet(TTFncSet fs, char type) {
        // The cast expects the function set's output to be a Dali2Dimmer and throws
        // ClassCastException otherwise; every later use of deviceOutput depends on this
        // assignment.
        deviceOutput = (Dali2Dimmer) fs.mOutp;

        setError((byte) 0);

        byte[] color;
        // Because && binds tighter than ||, the colour counts as corrupt when both bytes are 0 or
        // both are -2; the minimum Kelvin value is then sent instead.
        if (getLastTemperatureColor()[0] == 0 && getLastTemperatureColor()[1] == 0 || getLastTemperatureColor()[0] == -2 && getLastTemperatureColor()[1] == -2) {
            TDSMain.cu.log.warn("Corrupted temperature color detected for the given state for device " + getName());
            color = UByte.ShortToByteArray(getMinimumKelvinValue());
        } else {
            color = getLastTemperatureColor();
        }
        // State -1 is the lit state (childChanged sets it when the output level is non-zero), so
        // the last brightness and colour are resent; a stored brightness of 0 while lit becomes
        // 100.
        if (getState() == -1) {
            byte brightness = getLastActiveBrightness();
            if (brightness == 0) {
                TDSMain.cu.log.warn("Corrupted brightness detected for the given state for device " + getName());
                brightness = 100;
            }
            deviceOutput.deviceDo(11, Actions.SET_TC_COLOR, brightness, brightness, getDataMessageForDali2Dimmer(brightness, color));
        } else {
            // When off, the colour is still sent with brightness 0, so the output holds the colour
            // for the next switch-on.
            deviceOutput.deviceDo(11, Actions.SET_TC_COLOR, (byte) 0, (byte) 0, getDataMessageForDali2Dimmer((byte) 0, color));
        }
        return true;
    }

    @Override
    public void setOptions(StringTokenizer options) {
        // Token layout: two skipped tokens, then minimum Kelvin, maximum Kelvin and the auto-reset
        // flag; fewer tokens throw NoSuchElementException and non-numeric Kelvin values throw
        // NumberFormatException.
        options.nextToken();
        options.nextToken();
        setMinimumKelvinValue(Short.parseShort(options.nextToken()));
        setMaximumKelvinValue(Short.parseShort(options.nextToken()));
        autoResetManualOverrideOfColor = Boolean.parseBoolean(options.nextToken());
        // With auto-reset disabled, colour starts as manually overruled.
        isColorTemperatureManuallyOverruled = !autoResetManualOverrideOfColor;

        // Only an unset 0,0 last colour is replaced, so a stored colour survives a reload of the
        // options.
        if (getLastTemperatureColor()[0] == 0 && getLastTemperatureColor()[1] == 0)
            setLastTemperatureColor(UByte.ShortToByteArray(getMinimumKelvinValue()));
    }

    /**
     * Returns the current brightness of the device
     *
     * @return The current brightness of the device
     */
    @Override
    protected byte getCurrentBrightness() {
        // State 0 forces 0 even if the output still reports a level.
        if (getState() == 0)
            return 0;
        return deviceOutput.getState();
    }

    /**
     * Returns the current temperature color of the device
     *
     * @return The current temperature color of the device in Kelvin
     */
    @Override
    protected byte[] getCurrentTemperatureColor() {
        // Before addFncSet has bound an output, this reports 0,0 rather than throwing.
        if (deviceOutput == null)
            return new byte[]{0, 0};
        return deviceOutput.getCurrentTemperatureColor();
    }

    /**
     * Returns the percentage target level of the device
     *
     * @return The percentage target level of the device
     */
    @Override
    public byte getPercentageTargetLevel() {
        // This is the brightness reported now, not a pending target of a running fade.
        return getCurrentBrightness();
    }

    @Override
    public boolean deviceDo(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        boolean result = false;
        // Commands handled by another central unit return true with no local work and no GUI
        // update.
        if (transferDoToOtherCentralUnit(cmd, act, lvl, opt, data))
            return true;
        setGuisUpdated(true);
        synchronized (this) {
            data = coerceMessageData(data);

            // Example: a light switched on by a plain on command has mTimed false, so a later
            // MOTION_OFF returns false and leaves it lit.
            if (getCurrentBrightness() > 0 && !mTimed) {
                if (cmd == SetCommands.MOTION_OFF) return false;
                if (cmd == SetCommands.MOTION_ON) return true;
            }
            mTimed = ((cmd == SetCommands.TIMED_ON) || (cmd == SetCommands.MOTION_ON));

            switch (cmd) {
                // Commands 0, 6 and 8 all switch off; their result is returned after the switch.
                case 0:
                case 6:
                case 8:
                    result = deviceOff(cmd, act, lvl, opt, data);
                    break;
                case 1:
                case 2:
                    // SET_TC_COLOR_OFF and DIMLVLOFF are both handled as a toggle that carries the
                    // SET_TC_COLOR action.
                    if (act == Actions.SET_TC_COLOR) result = doSetTemperatureColor(data, lvl, opt);
                    else if (act == Actions.SET_TC_COLOR_OFF || act == Actions.DIMLVLOFF) result = deviceToggle(Actions.SET_TC_COLOR, lvl, opt, data);
                    else if (act == Actions.TOGGLE) result = doToggle(data, opt);
                    else if (act == Actions.DIM) result = doDimAction(data, opt, lvl);
                    else if (act == Actions.DIMLVLLAST) result = doDimLevelLast(data, opt);
                    else if (act == Actions.DIMLVLLAST100) result = doDimLevel100(data, opt);
                    else if (act == Actions.DIMUP) result = deviceOutput.deviceDo(2, Actions.DIMUP, lvl);
                    else if (act == Actions.DIMDOWN) result = deviceOutput.deviceDo(2, Actions.DIMDOWN, lvl);
                    else if (act == Actions.DIMUPDOWN) {
                        // DIMUPDOWN picks a direction: up from 0, down from 100, otherwise the
                        // reverse of the output's last continuous dimming direction; an unknown
                        // direction returns false.
                        if (getCurrentBrightness() == 0) result = deviceOutput.deviceDo(2, Actions.DIMUP, lvl);
                        else if (getCurrentBrightness() == 100) result = deviceOutput.deviceDo(2, Actions.DIMDOWN, lvl);
                        else if (deviceOutput.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_DOWN)
                            result = deviceOutput.deviceDo(2, Actions.DIMUP, lvl);
                        else if (deviceOutput.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_UP)
                            result = deviceOutput.deviceDo(2, Actions.DIMDOWN, lvl);
                        else return false;
                    }
                    break;
                case 3:
                    // All three dim actions are forwarded as command 3 with DIMUPDOWN; any other
                    // action returns false.
                    if (act == Actions.DIMUP || act == Actions.DIMDOWN || act == Actions.DIMUPDOWN) return deviceOutput.deviceDo(3, Actions.DIMUPDOWN, lvl);
                    else return false;
                case 5:
                case 255:
                    if (data != null) {
                        // The last data byte is the brightness. 0 switches off, and so does 0xFE
                        // while already dark, so "keep level" never lights a dark lamp here; any
                        // other value goes to deviceOn.
                        if (data[data.length - 1] == 0 || data[data.length - 1] == (byte) 0xFE && getCurrentBrightness() == 0)
                            return deviceOff(cmd, act, lvl, opt, data);
                        else return deviceOn(cmd, act, lvl, opt, data);
                    } else {
                        // Without data, lvl alone decides between off and on.
                        if (lvl == 0) return deviceOff(cmd, act, lvl, opt, data);
                        else return deviceOn(cmd, act, lvl, opt, data);
                    }
                case 7:
                    return deviceControllerDo(cmd, act, lvl, opt, data);
                case 9:
                    return false;
                case 11:
                    // Only SET_MANUALL_OVERRIDE is handled for command 11; any other action falls
                    // through to default and returns false.
                    if (act == Actions.SET_MANUALL_OVERRIDE) {
                        if (lvl == 0) {
                            isBrightnessManuallyOverruled = false;
                        } else {
                            isBrightnessManuallyOverruled = true;
                        }
                        return deviceOutput.clearManualOverride();
                    }
                default:
                    return false;
            }

            // Reached only by commands 0, 1, 2, 6 and 8; every other branch returns directly.
            return result;
        }
    }

    @Override
    public boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        byte[] messageData = coerceMessageDataDeviceOn(lvl, data);
        synchronized (this) {
            byte newBrightness;
            byte[] newColor = new byte[2];
            // The colour is read from bytes 1 and 2. The brightness byte is read from messageData
            // at data's last index.
            if (messageData != null && messageData.length >= 4) {
                System.arraycopy(messageData, 1, newColor, 0, 2);
                // Colour priority: a CTC mark with an automatic colour available uses that colour.
                // A CTC mark without one, NoTemperatureColor, or 0,0 falls back to the last
                // colour. Otherwise the explicit colour is kept, and it marks colour as manually
                // overruled unless the command is 7 or 8.
                if (isMarkedForCtc(messageData) && hasAutomaticColorTemperature())
                    System.arraycopy(lastAutomaticColorTemperature, 0, newColor, 0, 2);
                else if (Arrays.equals(newColor, GenCons.NoTemperatureColor) || isMarkedForCtc(messageData))
                    System.arraycopy(getLastTemperatureColor(), 0, newColor, 0, 2);
                else if (newColor[0] == 0 && newColor[1] == 0)
                    System.arraycopy(getLastTemperatureColor(), 0, newColor, 0, 2);
                else if (cmd != 7 && cmd != 8 && hasColorTemperature(data))
                    isColorTemperatureManuallyOverruled = true;

                // 0xFE means keep the level: the current brightness if lit, else the last active
                // one.
                if (messageData[data.length - 1] == (byte) 0xFE) {
                    if (getCurrentBrightness() == 0) newBrightness = getLastActiveBrightness();
                    else newBrightness = getCurrentBrightness();
                } else if (messageData[data.length - 1] < 0 || messageData[data.length - 1] > 100) {
                    TDSMain.cu.log.warn("Received invalid brightness value for device " + getName() + " value must range between 0 and 100. Value recieved=" + UByte.ByteToShort(messageData[data.length - 1]));
                    return false;
                } else {
                    newBrightness = messageData[data.length - 1];
                    // Commands 7 and 8 leave the brightness override flag untouched here and in
                    // the branch below.
                    if (cmd != 7 && cmd != 8)
                        isBrightnessManuallyOverruled = true;
                }
            } else {
                // Without usable data, a level other than 0 and 0xFE is used; otherwise the last
                // active brightness is restored.
                if (UByte.ByteToShort(lvl) > 0 && lvl != (byte) 0xFE) newBrightness = lvl;
                else newBrightness = getLastActiveBrightness();

                short currentColor = UByte.BytesToShort(getCurrentTemperatureColor()[0], getCurrentTemperatureColor()[1]);
                // The output's current colour is kept only if it lies within the configured range;
                // otherwise the stored last colour is used.
                if (currentColor >= getMinimumKelvinValue() && currentColor <= getMaximumKelvinValue())
                    System.arraycopy(getCurrentTemperatureColor(), 0, newColor, 0, 2);
                else
                    System.arraycopy(getLastTemperatureColor(), 0, newColor, 0, 2);
                if (cmd != 7 && cmd != 8)
                    isBrightnessManuallyOverruled = true;
            }

            short newColorAsShort = UByte.BytesToShort(newColor[0], newColor[1]);
            // Example: with a range of 2700 to 6500, a request for 2000 is sent as 2700 and one
            // for 8000 as 6500.
            if (newColorAsShort < getMinimumKelvinValue())
                newColor = UByte.ShortToByteArray(getMinimumKelvinValue());
            else if (newColorAsShort > getMaximumKelvinValue())
                newColor = UByte.ShortToByteArray(getMaximumKelvinValue());
            // Switching on never sends brightness 0; for example, a last active brightness of 0
            // becomes full brightness.
            if (newBrightness == 0)
                newBrightness = 100;

            // The values are stored before sending, so later toggles and 0xFE requests reuse them.
            setLastTemperatureColor(newColor);
            setLastActiveBrightness(newBrightness);

            byte[] params = getDataMessageForDali2Dimmer(newBrightness, newColor);
            TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + deviceOutput.adr.getLogString() + ";" + cmd + ";" + (byte) 0xE6 + ";" + lvl + ";" + opt + ";" + params[0] + ";" + params[1] + ";" + params[2]);
            // The output receives the original cmd, lvl and opt together with the built params.
            boolean result = deviceOutput.deviceDo(cmd, Actions.SET_TC_COLOR, lvl, opt, params);
            // The backup is queued after every send, whatever the output returned.
            TDSBackupQueue.push(this);
            return result;
        }
    }

    @Override
    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        byte[] messageData = coerceMessageDataDeviceOff(cmd, act, lvl, opt, data);
        synchronized (this) {
            byte[] newColor = getCurrentTemperatureColor();

            // A colour of 0 keeps the last colour and out-of-range values are clamped; an in-range
            // explicit colour marks colour as overruled unless the command is 7 or 8 or the first
            // message byte is 0x01.
            if (hasColorTemperature(messageData)) {
                System.arraycopy(messageData, 1, newColor, 0, 2);

                short newColorAsShort = UByte.BytesToShort(newColor[0], newColor[1]);
                if (newColorAsShort == 0)
                    newColor = getLastTemperatureColor();
                else if (newColorAsShort < getMinimumKelvinValue())
                    newColor = UByte.ShortToByteArray(getMinimumKelvinValue());
                else if (newColorAsShort > getMaximumKelvinValue())
                    newColor = UByte.ShortToByteArray(getMaximumKelvinValue());
                else if (cmd != 7 && cmd != 8 && hasColorTemperature(data) && messageData[0] != 0x01)
                    isColorTemperatureManuallyOverruled = true;
            }

            setLastTemperatureColor(newColor);
            // This is saved before the switch-off so a later deviceOn with 0xFE or no level can
            // restore it. If the light was already off this stores 0, which deviceOn then turns
            // into 100.
            setLastActiveBrightness(getCurrentBrightness());

            byte[] newData = new byte[3];
            newData[0] = newColor[0];
            newData[1] = newColor[1];
            // Off always sends brightness 0 but keeps the resolved colour.
            newData[2] = 0;

            TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + deviceOutput.adr.getLogString() + ";" + cmd + ";" + (byte) 0xE6 + ";" + 0 + ";" + opt + ";" + newData[0] + ";" + newData[1] + ";" + newData[2]);
            boolean result = deviceOutput.deviceDo(cmd, Actions.SET_TC_COLOR, (byte) 0, opt, newData);
            TDSBackupQueue.push(this);
            return result;
        }
    }

    @Override
    public void childChanged() {
        synchronized (this) {
            //Skip the first call of this method
            if (isInitializing) {
                // Only the first notification is ignored; the flag is never set back to true.
                isInitializing = false;
                return;
            }
            // Only the central unit that owns this address processes output changes.
            if (adr.centrale != TDSMain.cu.getCpu()) return;
            // Any dimmer mode other than 1 forces this function off, and parents are told only if
            // the state changed.
            if (deviceOutput.getDimmerMode() != 1) {
                if (getState() != 0) {
                    setState((byte) 0);
                    updateParents((short) 1);
                }
                return;
            }
            boolean changed = false;

            // A ballast range of 0 is ignored, so the configured range stays in force until the
            // ballast reports real limits.
            if (getMinimumKelvinValue() != deviceOutput.getBallastKelvinMinimum() && deviceOutput.getBallastKelvinMinimum() != 0) {
                setMinimumKelvinValue(deviceOutput.getBallastKelvinMinimum());
                changed = true;
            }
            if (getMaximumKelvinValue() != deviceOutput.getBallastKelvinMaximum() && deviceOutput.getBallastKelvinMaximum() != 0) {
                setMaximumKelvinValue(deviceOutput.getBallastKelvinMaximum());
                changed = true;
            }

            // An output reporting NoTemperatureColor counts as off whatever its level.
            if (Arrays.equals(getCurrentTemperatureColor(), GenCons.NoTemperatureColor)) {
                if (getState() != 0) {
                    changed = true;
                    setState((byte) 0);
                }
            } else {
                if (deviceOutput.getState() == 0) {
                    if (getState() != 0) {
                        changed = true;
                        setState((byte) 0);
                    }
                } else {
                    // Lit is stored as -1, off as 0.
                    if (getState() != -1) {
                        changed = true;
                        setState((byte) -1);
                    }
                }
            }

            // Only non-zero levels are remembered, so switching off keeps the last lit brightness.
            if (deviceOutput.getState() > 0) {
                setLastActiveBrightness(deviceOutput.getState());
            }
            if (getError() != deviceOutput.getError()) {
                setError(deviceOutput.getError());
            }

            // A backup is queued only for range or state changes; parents are notified on every
            // call.
            if (changed) TDSBackupQueue.push(this);
            updateParents((short) 1);
        }
    }

    @Override
    public boolean isState(TTFncSet fs, boolean FromButton) {
        // Only dimmer modes 0 and 1 take part in state matching.
        if ((deviceOutput.getDimmerMode() == 1) || (deviceOutput.getDimmerMode() == 0))
            return super.isState(fs, FromButton);
        else
            return false;
    }

    @Override
    public byte[] getMessageData(byte cmd, byte info) {
        // For this command the output's message is reused, with this function's address and
        // brightness written over it.
        if (cmd == (byte) 0x87) {
            byte messageToSend[] = deviceOutput.getMessageData(cmd, info);
            messageToSend[0] = adr.function;
            // Centrale goes in the high nibble and the number's high byte in the low nibble; for
            // example, centrale 2 and number 0x0134 give 0x21, then 0x34.
            messageToSend[1] = (byte) (adr.centrale << 4 | (adr.number & 0xFF00) >> 8);
            messageToSend[2] = (byte) (adr.number & 0xFF);
            messageToSend[4] = getPercentageTargetLevel();

            return messageToSend;
        } else {
            return super.getMessageData(cmd, info);
        }
    }

    @Override
    public void setManualOverrule(boolean manualOverrule) {
        // Only the brightness flag is set; the colour override flag is unchanged.
        isBrightnessManuallyOverruled = manualOverrule;
    }

    /**
     * Will return a byte[] that can be used to send a command to DALI with
     *
     * @param brightness                Brightness
     * @param colorTemperature          Color temperature
     * @return byte[] command for the Dali2Dimmer
     */
    private byte[] getDataMessageForDali2Dimmer(byte brightness, byte[] colorTemperature) {
        // Byte order: colour byte 0, colour byte 1, brightness; deviceOn's log line prints these
        // three in order.
        byte[] dataForDimmer = new byte[3];
        dataForDimmer[0] = colorTemperature[0];
        dataForDimmer[1] = colorTemperature[1];
        dataForDimmer[2] = brightness;
        return dataForDimmer;
    }

    /**
     * Returns the ramp speed of the output
     *
     * @return The ramp speed of the output
     */
    @Override
    public int GetRampSpeed() {
        return deviceOutput.GetRampSpeed();
    }

    /**
     * Returns the ramp speed of the output
     *
     * @return The ramp speed of the output
     */
    @Override
    public long DimmingTimeToGo() {
        return deviceOutput.GetRampSpeed();
    }

    @Override
    public byte CalcCurrentState() {
        // Delegated, so the result follows the output's own calculation.
        return deviceOutput.CalcCurrentState();
    }

    /**
     * Updates all the central units through a "sync" report for the tunablewhite.
     */
    @Override
    protected void updateCentralUnits() {
        // Only the owning unit reports, and it reports to every known central unit through the
        // same address.
        if (adr.centrale != TDSMain.cu.getCpu())
            return;
        for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
            centralUnit.report(adr);
    }

    @Override
    public byte[] getEthernetReport() {
        // A one-byte report of toestand; procesEthernetMessage below reads exactly one byte back.
        return new byte[]{toestand};
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        // The state byte is taken as received without range checks; parents get update code 128
        // and the returned offset points past the byte.
        toestand = buff[start];
        updateParents((short) 128);
        start++;
        return start;
    }
}
