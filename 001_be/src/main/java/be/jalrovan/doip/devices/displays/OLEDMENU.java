/*
 * Handles button actions for an OLED display that shows one sensor at a time, and encodes the bus
 * reports describing that sensor. deviceDo switches mMenuPreset between day (26), night (25) and,
 * for a TempSensor, standby (93). It also forwards level changes for the current preset to the
 * active sensor, or moves on to the next sensor. Each change ends in UpdateSens, which has the
 * owning Oled send DispReport 11 (name and heating or cooling labels) and/or DispReport 120
 * (values for the preset). getMessageData builds the bytes for those two reports.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSUpdateQueue;

public class OLEDMENU extends TTDevice implements IDisplayMenu {
    /**
     * Preset shown: 26 is day, 25 night and 93 standby, the same codes LCDMENU uses for its level
     * rows.
     */
    private byte mMenuPreset;
    private Oled mLcd;

    public OLEDMENU(Oled lcd) {
        super("OLED menu", new TTAddress(TDSMain.cu.getCpu(), (byte) 30, (short) 0));
        mLcd = lcd;
        mMenuPreset = 26;
        setError((byte) 0);
        setState((byte) -1);
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        switch (action) {
            // Forward order is 26, 25, 93 for a TempSensor and 26, 25 for other sensors; from 93
            // it returns to 26.
            case 112:
                // Cycle through the presets
                if(mMenuPreset == 26)
                    mMenuPreset = 25;
                else if(mMenuPreset == 25 && (mLcd.mActSens instanceof TempSensor))
                    mMenuPreset = 93;
                else
                    mMenuPreset = 26;
                UpdateSens(true);
                break;
            // Reverse order is 26, 93, 25 for a TempSensor, while other sensors just toggle
            // between 26 and 25.
            case 113:
                // Cycle through the presets in the other direction
                if(mMenuPreset == 26 && (mLcd.mActSens instanceof TempSensor))
                    mMenuPreset = 93;
                else if (mMenuPreset == 25)
                    mMenuPreset = 26;
                else
                    mMenuPreset = 25;
                UpdateSens(true);
                break;
            // 114 to 117 change the active sensor's level for the current preset. 115 and 117 set
            // headLong, and 114 and 115 set down.
            case 114:
                HandlePresetChange(command, false, true);
                break;
            case 115:
                HandlePresetChange(command, true, true);
                break;
            case 116:
                HandlePresetChange(command, false, false);
                break;
            case 117:
                HandlePresetChange(command, true, false);
                break;
            case 118:
                // scroll to the next sensor
                mLcd.setActiveSensor(NextMenuSensor());
                // Reset puts the preset back to 26 and resends both reports, so the name of the
                // newly active sensor is sent.
                Reset();
                break;
            case 119:
                mLcd.SetPage((byte)0,false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Chooses the sensor action from the preset: 71 for 26, 73 for 93, and for 25 either 72 when
     * down or 123 otherwise. The level is 0xff when headLong is true and 0 otherwise, inverted for
     * 93 when down is set. For example, 114 on preset 93 has headLong false and down true, giving
     * deviceDo(command, 73, 0xff). Only report 120 is resent.
     */
    private void HandlePresetChange(int command, boolean headLong, boolean down) {
        byte updownval = GetPresetUpDownAction(headLong);
        byte act = 0;
        if (mMenuPreset == 26) {
            act = 71;
        }
        else if (mMenuPreset == 93) {
            if (down)
                updownval = GetPresetUpDownAction(!headLong);
            act = 73;
        } else {
            if (down) {
                act = 72;
            }
            else {
                act = 123;
            }
        }
        mLcd.mActSens.deviceDo(command, act, updownval);
        UpdateSens(false);
    }

    private byte GetPresetUpDownAction(boolean headLong) {
        if(headLong)
            return (byte)0xff;
        else
            return ((byte)0x00);
    }

    @Override
    public byte[] getMessageData(byte cmd, byte info) {
        byte[] mess = null;
        if (cmd == BusCommands.DispReport) {
            if (info == 11) {
                String name = mLcd.mActSens.getSensNameUni16();
                String tempnameheat = "";
                String tempnamecool = "";
                if(mLcd.mActSens instanceof TempSensor) {
                    TempSensor s = (TempSensor)mLcd.mActSens;
                    if(s.hasHeating()) tempnameheat = "At Heating";
                    if(s.hasCooling()) tempnamecool = "At Cooling";
                }

                // Strings are written as UTF-16 little-endian, each followed by a two-byte zero
                // terminator, after a 4-byte header. With name "Hall" and no labels, bytes 4 to 11
                // hold the name and 12 and 13 the terminator. Bytes after the last terminator stay
                // zero.
                mess = new byte[6 + (name.length() + tempnameheat.length() + tempnamecool.length()) * 2 + 13];
                mess[0] = 20;
                // Byte 1 holds adr.centrale in its upper four bits, ORed with the high byte of
                // adr.number. Byte 2 is the low byte of the number.
                mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
                mess[2] = (byte) (adr.number & 0xFF);
                if(mLcd.mActSens instanceof TempSensor) {
                    //Bepaal of Celsius of Fahrenheit
                    mess[3] = Globals.TempScale;
                } else {
                    mess[3] = mLcd.mActSens.getDisplayType();
                }
                int len = 4;
                for (int i = 0; i < name.length(); i++) {
                    char tempc = name.charAt(i);
                    mess[len + 2 * i + 0] = (byte) (tempc & 0x0FF);
                    mess[len + 2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
                }
                len += 2 * name.length();
                mess[len + 0] = (byte) (0 & 0x0FF);
                mess[len + 1] = (byte) ((0 & 0xFF00) >> 8);
                len += 2;

                for (int i = 0; i < tempnameheat.length(); i++) {
                    char tempc = tempnameheat.charAt(i);
                    mess[len + 2 * i + 0] = (byte) (tempc & 0x0FF);
                    mess[len + 2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
                }
                len += 2 * tempnameheat.length();
                mess[len + 0] = (byte) (0 & 0x0FF);
                mess[len + 1] = (byte) ((0 & 0xFF00) >> 8);
                len += 2;

                for (int i = 0; i < tempnamecool.length(); i++) {
                    char tempc = tempnamecool.charAt(i);
                    mess[len + 2 * i + 0] = (byte) (tempc & 0x0FF);
                    mess[len + 2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
                }
                len += 2 * tempnamecool.length();
                mess[len + 0] = (byte) (0 & 0x0FF);
                mess[len + 1] = (byte) ((0 & 0xFF00) >> 8);
                len += 2;

            } else if (info == 120) {
                int heat = 0, cool = 0;
                byte coolTarget = 0, heatTarget = 0, heatOption = 0, coolOption = 0;

                // Determine if we should show the heating information
                if(mLcd.mActSens.hasFirstOutput()) {
                    heatTarget = 20;
                    // Preset 93 subtracts the standby offset from the day level, so mDay 210 and
                    // mStandby 30 give 180.
                    if(mMenuPreset == 26)
                        heat = mLcd.mActSens.mDay;
                    else if(mMenuPreset == 93)
                        heat = mLcd.mActSens.mDay - mLcd.mActSens.mStandby;
                    else if(mMenuPreset == 25)
                        heat = mLcd.mActSens.mNight;
                } else {
                    heatOption = 1;
                }

                // The second output is read through a TempSensor cast, so only a TempSensor may
                // report it here. Cooling is day plus getDeltaHeatCool, with the standby offset
                // added for 93; with delta 20 the values above give 230 for 26 and 260 for 93.
                if(mLcd.mActSens.hasSecondOutput()) {
                    coolTarget = 20;
                    if(mMenuPreset == 26)
                        cool = mLcd.mActSens.mDay + ((TempSensor)mLcd.mActSens).getDeltaHeatCool();
                    else if(mMenuPreset == 93)
                        cool = mLcd.mActSens.mDay + ((TempSensor)mLcd.mActSens).getDeltaHeatCool() + mLcd.mActSens.mStandby;
                    else if(mMenuPreset == 25)
                        cool = mLcd.mActSens.mNightCool;
                } else {
                    coolOption = 1;
                }

                // Check if the sensor type is known by the OLED. If not, send a text instead
                if(mLcd.mActSens.isKnownByOLED()) {
                    mess = new byte[6 + 6];
                    mess[0] = 64;
                    mess[1] = 0;
                    mess[2] = 0;
                    mess[3] = mMenuPreset;
                    mess[4] = heatTarget;
                    mess[5] = heatOption;
                    mess[6] = (byte) (heat >> 8);
                    mess[7] = (byte) (heat);
                    mess[8] = coolTarget;
                    mess[9] = coolOption;
                    mess[10] = (byte) (cool >> 8);
                    mess[11] = (byte) (cool);
                } else {
                    // For sensors the OLED does not know, levels are sent as getLvlString text.
                    // The array is sized exactly: 6 header bytes, the heat text and its
                    // terminator, cool target and option, then the cool text and its terminator.
                    String StrHeat = "";
                    String StrCool = "";
                    if(heatTarget != 0) {
                        StrHeat = mLcd.mActSens.getLvlString((short)heat); //Get complete string and value
                        heatTarget = -1; //Type Text Box
                    }
                    if(coolTarget != 0) {
                        StrCool = mLcd.mActSens.getLvlString((short)cool); //Get complete string and value
                        coolTarget = -1; //Type Text Box
                    }

                    mess = new byte[6 + StrHeat.length() * 2 + 4 + StrCool.length() * 2 + 2];
                    mess[0] = 64;
                    mess[1] = 0;
                    mess[2] = 0;
                    mess[3] = mMenuPreset;
                    mess[4] = heatTarget;
                    mess[5] = heatOption;
                    int len = 6;
                    for (int i = 0; i < StrHeat.length(); i++) {
                        char tempc = StrHeat.charAt(i);
                        mess[len + 2 * i + 0] = (byte) (tempc & 0x0FF);
                        mess[len + 2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
                    }
                    len += 2 * StrHeat.length();
                    mess[len + 0] = (byte) (0 & 0x0FF);
                    mess[len + 1] = (byte) ((0 & 0xFF00) >> 8);
                    mess[len + 2] = coolTarget;
                    mess[len + 3] = coolOption;

                    len += 4;
                    for (int i = 0; i < StrCool.length(); i++) {
                        char tempc = StrCool.charAt(i);
                        mess[len + 2 * i + 0] = (byte) (tempc & 0x0FF);
                        mess[len + 2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
                    }
                    len += 2 * StrCool.length();
                    mess[len + 0] = (byte) (0 & 0x0FF);
                    mess[len + 1] = (byte) ((0 & 0xFF00) >> 8);
                }
            } else {
                TDSMain.cu.log.warn("No disp data available Command " + cmd + "in Sensor");
            }
        } else {
            TDSMain.cu.log.warn("No data available Command " + cmd + "in Sensor");
            mess = null;
        }
        return mess;
    }

    @Override
    public void Reset() {
        // Goes back to the day preset and resends both reports.
        mMenuPreset = 26;
        UpdateSens(true);
    }

    public void UpdateSens(boolean All) {
        // Report 11 (name and labels) is sent only when All is true; report 120 (values) is always
        // sent.
        if(All) mLcd.sendMessage(BusCommands.DispReport, (byte) 11);
        mLcd.sendMessage(BusCommands.DispReport, (byte) 120);
    }

    @Override
    public void updateParents(short Set) {
        // Set is ignored; the device is only queued on TDSUpdateQueue.
        TDSUpdateQueue.push(this);
    }

    /**
     * Walks forward from the active sensor, wrapping after the last entry, and returns the first
     * one whose isGestuurd is true, checking at most size entries. If the active sensor is in the
     * list and none qualifies, the walk ends on its start and the active sensor is returned. If it
     * is missing, indexOf gives -1 and the walk starts at 0. Example: size 4, active at 3, entry 0
     * false and entry 1 true gives 1.
     */
    protected Sensor NextMenuSensor() {
        synchronized (this) {
            int index = mLcd.mSensList.indexOf(mLcd.mActSens);
            int maxlus = mLcd.mSensList.size();
            while(maxlus-- > 0) {
                if(index == mLcd.mSensList.size()-1)
                    index = 0;
                else
                    index++;
                if (((Sensor) mLcd.mSensList.get(index)).isGestuurd()) break;
            }
            return (Sensor) mLcd.mSensList.get(index);
        }
    }
}
