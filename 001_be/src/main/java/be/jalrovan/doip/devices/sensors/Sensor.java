/*
 * Models an abstract measuring device whose reading, held in niveau, is compared against a target
 * chosen from day and night presets, a manual override and a power flag. Readings arrive through
 * updateValueShort or updateValueTDSByte and commands through deviceDo. Both paths recompute the
 * target with getTarget and let the subclass drive its output through checkOutput. They then
 * collect changes in a bitmask, which updateParents turns into log lines, central-unit reports,
 * GUI and touchscreen messages and an update-queue entry. The same state is written into bus
 * messages, CCT reports and a 24-byte Ethernet block, which procesEthernetMessage reads back on
 * another unit. getTarget, deviceDo's state changes, isState, getCondition and getSensVal16 lock
 * on the instance; in deviceDo the backup push, checkOutput and reporting run after that lock is
 * released.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.ChartBackUpData;
import be.jalrovan.doip.charts.Charts;
import be.jalrovan.doip.charts.LineSensorData;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.processcontrol.ProcessVariable;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Subclasses supply the unit and text for values, the maximum reading, the output logic and the
 * numeric display value; ProcessVariable is served through getMeasuredValue.
 */
public abstract class Sensor extends TTDevice implements ProcessVariable {
    /**
     * Placed in bits 5 to 7 of the program byte for program command 20, by multiplying by 32; the
     * default 4 gives 0x80.
     */
    public byte mInterfTiming = 4;
    /**
     * Placed in bits 3 and 4 of the program byte for program command 20, by multiplying by 8.
     */
    public byte mInterfCalc = 0;
    public byte mIndex;
    /**
     * Starts at 32767, which errorString shows as "data?" and which getCondition treats as unknown
     * without logging a warning.
     */
    private short niveau = 32767;
    /**
     * Counts writes through setNiveau, wrapping from 127 back to 1, so it is 0 only before the
     * first write.
     */
    private byte niveauChangesCounter = 0;
    public short mDay;
    public short mNight;
    public short mNightCool;
    public byte mStandby;
    public byte mType;
    /**
     * Placed from bit 3 upward in the program byte for every program command except 20.
     */
    public byte mCompensation;
    /**
     * A nonzero value overrides the presets: getTarget returns it and sets mActPreset to 0.
     * Stepping in deviceDo keeps it within 0..32512.
     */
    public short mORTarget;
    public byte mSystem;
    public short mZone;
    /**
     * A timed sensor is linked to a variable. A non timed sensor is controlled
     * by a teaching button.
     */
    protected boolean mTimed = true;
    public byte mDirection = 0;
    /**
     * Speed for fan
     */
    public byte mSpeedCount = 0;

    /**
     * The nr of the associated chart
     */
    public byte mChartNr = 0;
    // for 'smart' updating
    protected byte[] OldEthernetbuff = { 0 };
    // for CondButtons
    public byte mActPreset;
    /**
     * Compared with the action code by isState for actions 94 to 96 and 105 to 108.
     */
    public byte mMode;
    /**
     * Compared with the action code by isState for actions 89 and 97 to 99.
     */
    public byte mSpeedMode = 0;
    /**
     * When false, getTarget returns 0, getSetting sets bit 0x80 and target stepping in deviceDo is
     * refused.
     */
    public boolean mPower;
    public boolean mProtection = false;
    public boolean mWindowOpen = false;
    protected Vector mWindowButtons = new Vector();
    public boolean mCooling;
    /**
     * Target before the power check, so a switched-off sensor still shows its preset or override
     * value in the level text of info-20 messages.
     */
    public short mDisplayTarget;
    /**
     * Target after the power check, stored by every getTarget call; callers compare it before and
     * after a change to raise bit 0x0004.
     */
    public short mPrevTarget;
    /**
     * Cache written by getAction; deviceDo and updateValueShort compare it with a fresh getAction
     * to raise bit 0x0008.
     */
    protected byte mPrevAction;
    protected byte mLastAct = 0;
    /**
     * Set by addFncSet; null means the sensor drives no output, which isGestuurd, getOptions and
     * getSensVal16 check.
     */
    TTFncSet mOutput;

    /**
     * The constructor goes through this class's setError, so if the inherited error differs from
     * -1 it also rewrites niveau via setSensorError and calls updateParents with 0x0100.
     */
    public Sensor(String name, TTAddress address) {
        super(name, address);
        this.setError((byte) -1);
    }

    /**
     * This base version only logs an error naming mZone and reads no tokens.
     */
    @Override
    public void setOptions(StringTokenizer tok) {
        TDSMain.cu.log.error("Local.ini: Sensor type wrong for zone= " + mZone);
    }

    public void addWindow(Button bb) {
        mWindowButtons.add(bb);
    }

    /**
     * Chart number 0 means no chart. When backup data is found, it seeds the chart over the range
     * 0..0x7f00, the span below the error values; otherwise a positive number gets an empty chart.
     * A negative byte, such as 200 stored as -56, gets no chart when no backup exists. The sensor
     * is registered with the clock through AddChartDevice only when chart data exists.
     */
    public void readChartDataFromBackupRam() {
        if (mChartNr == 0) {
            return;
        }
        ChartBackUpData data = TDSMain.cu.mBackUp.getChart(this.adr,
                mChartNr);
        if (data != null) {
            mChartData = new LineSensorData(this, data, 0, 0x7f00);
        } else if (mChartNr > 0) {
            mChartData = new LineSensorData(this);
        }
        if (mChartData != null) {
            TDSMain.cu.mClock.AddChartDevice(this);
        }
    }

    public abstract String getChartUnit();

    @Override
    public boolean addFncSet(TTFncSet fs, char type) {
        mOutput = fs;
        return true;
    }

    /**
     * Only the low three bits carry the type; types above 7 are logged and yield 0. Example for
     * command 20 with timing 4, calc 0 and type 3: 4*32 gives 0x80, OR 0 OR 3 gives 0x83. For any
     * other command with compensation 2 and type 3: 2*8 gives 0x10, OR 3 gives 0x13.
     */
    public byte getProgramByte(byte progCommand) {
        byte prgByte = 0;
        byte type = getSensorProgramType();
        if (type > 7) {
            TDSMain.cu.log.error("Sensor type higher then 7 can not be programmed: "
                    + this.getName());
            return 0;
        }
        if (progCommand == 20) {
            prgByte = (byte) ((byte) (mInterfTiming * 32)
                    | (byte) (mInterfCalc * 8) | (byte) (type & 0x07));
            return prgByte;
        }
        prgByte = (byte) ((byte) (mCompensation * 8) | (byte) (type & 0x07));
        return prgByte;
    }

    // For TTSensor

    public void updateValueShort(short val) {
        // Stores a new reading and lets checkOutput react. It always reports bit 0x0001, adds
        // 0x0004 if mPrevTarget changed while checkOutput ran, and adds 0x0008 if the output state
        // flipped. The cast through byte passes only the low eight bits to updateParents, so an
        // error change is reported by setError's own updateParents call.
        int toUpdate = 0;
        short oldTarget = mPrevTarget;
        byte oldAct = mPrevAction;
        setNiveau(val);
        checkOutput();
        toUpdate |= 0x0001;
        // Values above 0x7f00 are error codes whose low byte becomes the error, e.g. 32766
        // (0x7FFE) sets error -2; a valid reading after an error resets it to 0.
        if (val > 0x7f00) {
            this.setError((byte) val);
            toUpdate |= 0x0100;
        } else if (getError() != 0) {
            this.setError((byte) 0);
            toUpdate |= 0x0100;
        }
        if (oldTarget != mPrevTarget) {
            toUpdate |= 0x0004;
        }
        if (oldAct != this.getAction()) {
            toUpdate |= 0x0008;
        }
        updateParents((short) (byte) toUpdate);
    }

    /**
     * Widens a one-byte reading: 0xff becomes 32767, 0xfe becomes 32766 and 0xf1 to 0xfd become
     * 32765, so they land in the error range above 0x7f00; 0xf0 and below pass unchanged, e.g. 200
     * stays 200.
     */
    public void updateValueTDSByte(short val) {
        if (val > 0xf0) {
            if (val == 0xff) {
                val = 32767;
            } else if (val == 0xfe) {
                val = 32766;
            } else {
                val = 32765;
            }
        }
        updateValueShort(val);
    }

    /**
     * Turns the values produced by getNiveauForError into five-character labels; anything else,
     * including 32761, gives "error".
     */
    protected String errorString(int val) {
        if (val == 32767) {
            return "data?";
        }
        if (val == 32766) {
            return "sens?";
        }
        if (val == 32764) {
            return "pow? ";
        }
        if (val == 32763) {
            return "wait.";
        }
        if (val == 32762) {
            return "loop?";
        }
        if (val == 32765) {
            return "prog?";
        }
        if (val == 32752) {
            return "vers?";
        }
        return "error";
    }

    /**
     * Identity here; getNextValue and getPrevValue step until this value changes, so with this
     * version every step moves by exactly one.
     */
    public int getIntDspVal(int value) {
        return value;
    }

    /**
     * Builds the 16-character first display line: the name fitted to 14 byte slots, then the
     * clock's regime character, then a preset marker. A character with a nonzero high byte takes
     * two slots, and two consecutive characters with zero high bytes share two slots. A lone one
     * before a wide character takes two slots, and a final one takes one. Example: "Kitchen"
     * counts Ki, tc and he as 6 slots and n as 1, giving 7, so seven spaces are appended. lastchar
     * remembers how many characters fit within 14 slots and cuts longer names.
     */
    public String getSensName16() {
        String line = this.getName();
        int bytecount = 0, charcount = 0, lastchar = 0;
        int[] int_array = new int[line.length() * 2];
        for (int i = 0; i < line.length(); i++) {
            char tempc = line.charAt(i);
            int_array[2 * i] = (tempc & 0xFF00) >> 8;
            int_array[2 * i + 1] = (tempc & 0x00FF);
        }
        for (int i = 0; i < int_array.length; i += 2) {
            if (int_array[i] != 0) {
                bytecount += 2;
                charcount++;
            } else {
                if (i + 2 < int_array.length) {
                    if (int_array[i + 2] == 0) {
                        i += 2;
                        bytecount += 2;
                        charcount += 2;
                    } else {
                        bytecount += 2;
                        charcount++;
                    }
                } else {
                    bytecount += 1;
                    charcount += 1;
                }
            }
            if (bytecount <= 14) {
                lastchar = charcount;
            }
        }
        if (bytecount > 14) {
            line = line.substring(0, lastchar);
        } else if (bytecount < 14) {
            for (; bytecount < 14; bytecount++) {
                line += " ";
            }
        }
        line += TDSMain.cu.mClock.getRegimeChar();
        // The marker appears only without override: 24 gives '*', 25 a 0x09 character, 26 a 0x08
        // character, 93 '#', and anything else a space.
        if (this.mORTarget == 0) {
            switch (this.mActPreset) {
            case 24:
                line += '*';
                break;
            case 25:
                line += (char) 0x09;
                break;
            case 26:
                line += (char) 0x08;
                break;
            case 93:
                line += '#';
                break;
            default:
                line += ' ';
            }
        } else {
            line += ' ';
        }
        return line;
    }

    /**
     * Cuts the name to 16 characters without padding; getMessageData info 28 sends this form.
     */
    public String getSensNameUni16() {
        String line = this.getName();
        if (line.length() > 16) {
            line = line.substring(0, 16);
        }
        return line;
    }

    // Sensor related

    public short getTarget() {
        // Derives the active target and normalizes mActPreset: 26 picks mDay, any other nonzero
        // preset picks mNight and becomes 25, and 0 with no override gives 0. A nonzero override
        // wins and clears the preset. Example: preset 24, night 180 and power on return 180 and
        // leave preset 25. With power off, mDisplayTarget is still 180, but 0 is returned and
        // stored in mPrevTarget. mCooling is cleared on every call.
        synchronized (this) {
            short target = 0;
            mCooling = false;
            if (this.mActPreset == 26) {
                target = mDay;
            } else if (this.mActPreset != 0) {
                target = mNight;
                mActPreset = 25;
            }
            if (mORTarget != 0) {
                mActPreset = 0;
                target = mORTarget;
            }
            mDisplayTarget = target;
            if (!mPower) {
                target = 0;
            }
            mPrevTarget = target;
            return target;
        }
    }

    // Device from here

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option,
            byte[] data) {
        // When transferDoToOtherCentralUnit returns true, the command is not applied here and is
        // reported as handled. Otherwise the state changes under the instance lock with the
        // previous setting, preset, target and action saved, so the bitmask afterwards carries
        // only what really changed. Backup, checkOutput and reporting then run outside the lock.
        if (transferDoToOtherCentralUnit(command, action, level, option, data)) {
            return true;
        }
        int toUpdate = 0;
        byte OldAct;
        synchronized (this) {
            // Under command 2, actions 21 and 22 select the day and night presets instead of
            // stepping the override.
            if (command == 2) {
                if (action == 21) {
                    action = 26;
                } else if (action == 22) {
                    action = 25;
                }
            }
            byte OldSetting = this.getSetting();
            byte OldPres = this.mActPreset;
            short OldTarg = this.mPrevTarget;
            OldAct = this.mPrevAction;
            // In this group only actions 23 and 104 change anything; the others leave the state as
            // it is but still pass through the target recalculation and reports below.
            switch (action) {
            case 23:
            case 89:
            case 90:
            case 91:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108: {
                switch (command) {
                // Commands 0, 6 and 8: action 23 forces the night preset and drops the override,
                // and action 104 switches power off.
                case 0:
                case 6:
                case 8:
                    switch (action) {
                    case 23:
                        mORTarget = 0;
                        mActPreset = 25;
                        break;
                    case 104:
                        mPower = false;
                        break;
                    }
                    break;
                case 1:
                case 2:
                    switch (action) {
                    case 23:
                        // With an override active or any preset other than day, this selects day;
                        // on day without override it selects night. Either way the override is
                        // dropped.
                        if (mORTarget != 0 || mActPreset != 26) {
                            mActPreset = 26;
                        } else {
                            mActPreset = 25;
                        }
                        mORTarget = 0;
                        break;
                    case 104:
                        mPower = !mPower;
                        break;
                    }
                    break;
                // Commands 5, 7 and 255: action 23 forces the day preset, and action 104 sets
                // power from level, with 0 meaning off.
                case 5:
                case 7:
                case 255:
                    switch (action) {
                    case 23:
                        mORTarget = 0;
                        mActPreset = 26;
                        break;
                    case 104:
                        if (level == 0) {
                            mPower = false;
                        } else {
                            mPower = true;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Action 51 returns true at once, skipping backup, output check and reports.
            case 51:
                return true;
            default:
                // Only commands 1, 2, 5, 7 and 255 act in this branch; other commands change
                // nothing here.
                switch (command) {
                case 1:
                case 2:
                case 5:
                case 7:
                case 255: {
                    switch (action) {
                    case 21:
                    case 22: {
                        // With power off, stepping is refused and the method returns false without
                        // backup or reporting.
                        if (mPower == false) {
                            return false;
                        }
                        short CurTarg = getTarget();
                        // Down is allowed while the target is above 0 and up while it is below
                        // getSensMax; the getTarget call also refreshes mPrevTarget before the
                        // comparison.
                        if ((CurTarg > 0 && action == 22)
                                || (CurTarg < getSensMax() && action == 21)) {
                            // The first step seeds the override from the current preset, so
                            // stepping continues from the shown value: day preset 200 with action
                            // 21 gives override 201 with the identity getIntDspVal.
                            if (mORTarget == 0) {
                                if (mActPreset == 26) {
                                    mORTarget = mDay;
                                } else if (mActPreset == 25) {
                                    mORTarget = mNight;
                                }
                            }
                            // 32512 is 0x7F00, which keeps the override below the error range.
                            if (action == 21) {
                                mORTarget = getNextValue(mORTarget,
                                        (short) 0,
                                        (short) 32512);
                            } else {
                                mORTarget = getPrevValue(mORTarget,
                                        (short) 0,
                                        (short) 32512);
                            }
                        }
                        break;
                    }
                    // Action 24 is stored as given, but the getTarget call below turns it into 25.
                    case 24:
                    case 25:
                    case 26: {
                        mORTarget = 0;
                        mActPreset = action;
                        break;
                    }
                    case 27: {
                        toUpdate |= 0x0020;
                        // level is read unsigned, e.g. byte -56 becomes night 200.
                        mNight = UByte.ByteToShort(level);
                        break;
                    }
                    case 29: {
                        toUpdate |= 0x0010;
                        mDay = UByte.ByteToShort(level);
                        break;
                    }
                    // Toggles between day and night; any preset other than day, including 24 or 0,
                    // goes to day.
                    case 50:
                    case 64: {
                        mORTarget = 0;
                        if (mActPreset == 26) {
                            mActPreset = 25;
                        } else {
                            mActPreset = 26;
                        }
                        break;
                    }
                    case 71: {
                        toUpdate |= 0x0010;
                        // A nonzero level steps the day preset up and zero steps it down; the
                        // result is then written out through saveSensorSettings.
                        if (level != 0) {
                            mDay = getNextValue(mDay,
                                    (short) 0,
                                    (short) 32512);
                        } else {
                            mDay = getPrevValue(mDay,
                                    (short) 0,
                                    (short) 32512);
                        }
                        saveSensorSettings();
                        break;
                    }
                    case 72: {
                        toUpdate |= 0x0020;
                        if (level != 0) {
                            mNight = getNextValue(mNight,
                                    (short) 0,
                                    (short) 32512);
                        } else {
                            mNight = getPrevValue(mNight,
                                    (short) 0,
                                    (short) 32512);
                        }
                        saveSensorSettings();
                        break;
                    }
                    default:
                        break;
                    }
                }
                    break;
                default:
                    break;
                }
                break;
            }
            // Recomputed so mPrevTarget and mActPreset reflect the change before being compared
            // with the saved values.
            this.getTarget();
            if (mPrevTarget != OldTarg) {
                toUpdate |= 0x0004;
            }
            if (OldSetting != this.getSetting() || OldPres != this.mActPreset) {
                toUpdate |= 0x0002;
            }
        }
        // Pushed to the backup queue only after the lock is released.
        TDSBackupQueue.push(this);
        checkOutput();
        if (OldAct != this.getAction()) {
            toUpdate |= 0x0008;
        }
        // As in updateValueShort, only the low eight bits reach updateParents, which covers bits
        // 0x0002 to 0x0020 set here.
        updateParents((short) (byte) toUpdate);
        return true;
    }

    protected void saveSensorSettings() {
        TDSMain.cu.mSettingWriter.writeSensorFile();
    }

    /**
     * The text is copied without checks from start, so start plus the text length must not exceed
     * the array length, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void addString(char[] line, String text, int start) {
        for (int i = 0; i < text.length(); i++) {
            line[i + start] = text.charAt(i);
        }
    }

    /**
     * Answers whether the sensor is in the state a function set names; a sensor in central error
     * state reports true for every action. Action 21 is true for non-button callers, and for
     * buttons only with an active output; 22 is false for buttons. 87 needs an OptFncSet whose
     * mOpt and mLvl, joined by UByte.BytesToShort, equal the override. 104 asks for power off when
     * mLvl is 0 and power on otherwise.
     */
    @Override
    public boolean isState(TTFncSet fs, boolean FromButton) {
        if (this.getError() == Errors.ERROR_DEV_CENTRAL) {
            return true;
        }
        synchronized (this) {
            switch (fs.mAct) {
            case 21:
                if (!FromButton) {
                    return true;
                } // If not from button -> other rule
                return outputActive(); // Action only possible with output
            case 22:
                if (!FromButton) {
                    return true;
                }
                return false; // No output possible
            // Actions 23, 26 and 90 all test the day preset 26; 91 and 93 both test preset 93.
            case 23:
            case 26:
            case 90:
                if (mActPreset == 26) {
                    return true;
                }
                return false;
            case 24:
                if (mActPreset == 24) {
                    return true;
                }
                return false;
            case 25:
                if (mActPreset == 25) {
                    return true;
                }
                return false;
            case 51:
                return false;
            case 87:
                if (fs instanceof OptFncSet
                        && this.mORTarget == UByte.BytesToShort(
                                ((OptFncSet) fs).mOpt, fs.mLvl)) {
                    return true;
                }
                return false;
            case 89:
            case 97:
            case 98:
            case 99:
                if (mSpeedMode == fs.mAct) {
                    return true;
                }
                return false;
            case 91:
            case 93:
                if (mActPreset == 93) {
                    return true;
                }
                return false;
            case 94:
            case 95:
            case 96:
            case 105:
            case 106:
            case 107:
            case 108:
                if (mMode == fs.mAct) {
                    return true;
                }
                return false;
            case 104:
                if (fs.mLvl == 0) {
                    return !mPower;
                }
                return mPower;
            default:
            }
            return false;
        }
    }

    /**
     * Unlike getAction, this checks both references for null, so an unlinked output reads as
     * inactive.
     */
    public boolean outputActive() {
        if ((this.mOutput != null) && (this.mOutput.mOutp != null)) {
            return this.mOutput.mOutp.getState() != 0;
        }
        return false;
    }

    /**
     * This class has a single output, so second-output queries return false and hasFirstOutput
     * equals isGestuurd.
     */
    public boolean secondOutputActive() {
        return false;
    }

    public boolean hasFirstOutput() {
        return isGestuurd();
    }

    public boolean hasSecondOutput() {
        return false;
    }

    public boolean isGestuurd() { // mOutput known in all sensor types
        return mOutput != null;
    }

    /**
     * Display types 7 and 8 return false; those sensors get the longer info-20 and info-64
     * messages with level texts appended.
     */
    public boolean isKnownByOLED() {
        if ((this.getDisplayType() == 7)
                || (this.getDisplayType() == 8)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the second display line under the lock. Columns 1 to 3 show OFF when power is off.
     * Otherwise column 0 holds '~', the target text starts at column 1, and column 7 gets a 0x7F
     * character written after the text, overwriting any seventh character. The reading starts at
     * column 10, so its text must be at most six characters long. Sensors without output leave the
     * left part blank.
     */
    public String getSensVal16() {
        synchronized (this) {
            char[] line = new char[16];
            for (int i = 0; i < 16; i++) {
                line[i] = ' ';
            }
            if (this.isGestuurd()) {
                if (!this.mPower) {
                    line[0] = ' ';
                    line[1] = 'O';
                    line[2] = 'F';
                    line[3] = 'F';
                    line[4] = ' ';
                } else {
                    addString(line, getLvlString(mPrevTarget), 1);
                    line[0] = '~';
                    line[7] = '\177';
                }
            }
            addString(line, this.getLvlString(this.getDisplayNiveau()), 10);
            return new String(line);
        }
    }

    /**
     * Returns niveau unchanged; it feeds the reading shown by getSensVal16 and the level text in
     * info-20 messages.
     */
    public int getDisplayNiveau() {
        return niveau;
    }

    public String getLvlString() {
        return this.getLvlString(this.getNiveau(), false);
    }

    public String getLvlString(int value) {
        return this.getLvlString(value, false);
    }

    /**
     * Texts longer than six characters are cut when addLevelStringToMessage places them in
     * messages.
     */
    public abstract String getLvlString(int value, boolean Max);

    /**
     * Upper limit for target stepping in deviceDo and for getNextValue and getPrevValue.
     */
    public abstract int getSensMax();

    /**
     * The address is packed as number plus centrale shifted left by 12: centrale 2, number 5, day
     * 200 and night 180 give "8197;200;180".
     */
    public String getSettingString() {
        return ((adr.number | (adr.centrale << 12)) + ";" + mDay + ";" + mNight);
    }

    /**
     * Ten bytes: type, preset, mode, speed mode, power as 1 or 0, override high then low byte,
     * direction, and two zero bytes. Override 0x0123 stores 0x01 and 0x23.
     */
    @Override
    public byte[] getBackupBytes() {
        byte temp[] = new byte[10];
        temp[0] = mType;
        temp[1] = mActPreset;
        temp[2] = mMode;
        temp[3] = mSpeedMode;
        if (mPower) {
            temp[4] = 1;
        } else {
            temp[4] = 0;
        }
        temp[5] = (byte) ((this.mORTarget & 0xFF00) / 256);
        temp[6] = (byte) (this.mORTarget & 0x00FF);
        temp[7] = mDirection;
        temp[8] = 0;
        temp[9] = 0;
        return temp;
    }
    @Override
    public void initialize(boolean starting) {
        if (TDSMain.cu.getCpu() == adr.centrale) {
            checkOutput();
            updateParents((short) 0xffff);
        }
    }

    /**
     * Called after readings, commands and initialization to let the subclass set its output.
     */
    protected abstract boolean checkOutput();

    @Override
    public byte[] getMessageData(byte cmd, byte info) {
        if (cmd == BusCommands.ExtReport || cmd == BusCommands.DispReport) {
            String text;
            byte[] mess = null;
            if (info == 28) {
                text = "";
                text = this.getSensNameUni16();
                mess = new byte[4 + text.length() * 2];
                mess[0] = 28;
                mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
                mess[2] = (byte) (adr.number & 0xFF);
                // Temperature sensors send the global temperature scale in place of the display
                // type.
                if (this instanceof TempSensor) {
                    mess[3] = Globals.TempScale;
                } else {
                    mess[3] = this.getDisplayType();
                }
                // Name characters are sent low byte first, two bytes per character.
                for (int i = 0; i < text.length(); i++) {
                    char tempc = text.charAt(i);
                    mess[4 + 2 * i] = (byte) (tempc & 0x00FF);
                    mess[4 + 2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
                }
            } else if (info == 64) {
                // Four header bytes plus the two presets at 4..7. When isKnownByOLED is true,
                // bytes 8..11 stay zero; otherwise 12-byte day and night texts go at 12 and 24,
                // giving 36 bytes.
                if (!isKnownByOLED()) {
                    mess = new byte[36];
                } else
                {
                    mess = new byte[12];
                }
                mess[0] = 64;
                mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
                mess[2] = (byte) (adr.number & 0x00FF);
                mess[3] = this.getError();
                this.addPresetsToMessageData(mess, 4);
                if (!isKnownByOLED()) {
                    addLevelStringToMessage(mDay, mess, 12);
                    addLevelStringToMessage(mNight, mess, 24);
                }
            } else if (info == 20
                    || info == 0) {
                // Info 0 is answered as info 20. There are thirteen status bytes, plus reading and
                // display-target texts at 13 and 25 when isKnownByOLED is false, giving 37 bytes.
                if (!isKnownByOLED()) {
                    mess = new byte[37];
                } else {
                    mess = new byte[13];
                }
                mess[0] = 20;
                mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
                mess[2] = (byte) (adr.number & 0x00FF);
                mess[3] = this.getError();
                mess[4] = (byte) ((this.niveau & 0xFF00) >> 8);
                mess[5] = (byte) (this.niveau & 0xFF);
                mess[6] = (byte) ((this.mPrevTarget & 0xFF00) >> 8);
                mess[7] = (byte) (this.mPrevTarget & 0xFF);
                mess[8] = this.mActPreset;
                mess[9] = this.getSetting();
                mess[10] = this.mPrevAction;
                mess[11] = this.mDirection;
                mess[12] = this.getOptions();
                if (!isKnownByOLED()) {
                    addLevelStringToMessage(getDisplayNiveau(), mess, 13);
                    addLevelStringToMessage(mDisplayTarget, mess, 25);
                }
            } else {
                TDSMain.cu.log.warn("No info data available info " + info
                        + "in Sensor");
                return null;
            }
            return mess;
        } else if (cmd == 0) {
            byte[] mess;
            if (info == 64)
            {
                mess = new byte[5];
            } else
            {
                mess = new byte[3];
            }
            mess[0] = info;
            // Short messages carry a zero-based number in one byte, and values are cut to their
            // low byte, e.g. niveau 300 sends 44. Info values not listed leave byte 2 at 0.
            mess[1] = (byte) (adr.number - 1);
            if (info == 20) {
                mess[2] = (byte) this.niveau;
            } else if (info == 21) {
                mess[2] = (byte) this.mPrevTarget;
            } else if (info == 64) {
                mess[2] = this.mActPreset;
                mess[3] = this.getSetting();
                mess[4] = this.mPrevAction;
            } else if (info == 29) {
                mess[2] = (byte) this.mDay;
            } else if (info == 27) {
                mess[2] = (byte) this.mNight;
            } else if (info == 88) {
                mess[2] = this.mStandby;
            }
            return mess;
        } else {
            TDSMain.cu.log.warn("No data available Command " + cmd
                    + "in Sensor");
            return null;
        }
    }
    /** 
     *  Adds the day and night presets to the message data at the specified index.
     * 
     * @param messageData the message to fill
     * @param index the position of the day preset
     */
    protected void addPresetsToMessageData(byte[] messageData, int index)
    {
        UByte.AddShortToByteArray(mDay, messageData, index);
        UByte.AddShortToByteArray(mNight, messageData, index+2);
    }

    /**
     * Writes exactly six characters as twelve bytes, low byte first, padding with zeros: "21.5"
     * fills eight bytes and leaves four zero; longer texts are cut to six characters.
     */
    private void addLevelStringToMessage(int val, byte[] mess, int index) {
        String StrLvl = getLvlString(val);
        for (int i = 0; i < 6; i++) {
            if (i >= StrLvl.length()) {
                mess[index + 2 * i + 1] = (byte) 0x00;
                mess[index + 2 * i] = (byte) 0x00;
            } else {
                char tempc = StrLvl.charAt(i);
                mess[index + 2 * i + 1] = (byte) ((tempc & 0xFF00) >> 8);
                mess[index + 2 * i] = (byte) (tempc & 0x00FF);
            }
        }
    }

    /**
     * Size of the fixed CCT report; extended reports append the error list after it.
     */
    private final int CCT_REPORT_LENGTH = 24;

    @Override
    public byte[] getCCTOutputReport(byte info, boolean ExtendedErrors) {
        byte[] mess;
        if (ExtendedErrors) {
            if (mErrors == null) {
                return super.getCCTOutputReport(info, ExtendedErrors);
            }
            mess = new byte[(CCT_REPORT_LENGTH + mErrors.length) + 1];
            mess = getCCTOutputReport(mess);
            mess[5] = (byte) (mErrors.length + 1);
            mess[CCT_REPORT_LENGTH] = this.getError();
            System.arraycopy(mErrors, 0, mess, CCT_REPORT_LENGTH + 1,
                    mErrors.length);
        } else {
            mess = new byte[CCT_REPORT_LENGTH];
            mess = getCCTOutputReport(mess);
        }
        return mess;
    }

    /**
     * Fills the 24 fixed bytes; 16-bit values go high byte first, and the power and window flags
     * go as 0xFF or 0.
     */
    private byte[] getCCTOutputReport(byte[] mess) {
        mess[0] = 16;
        mess[1] = adr.centrale;
        mess[2] = 20;
        mess[3] = (byte) ((this.adr.number & 0xFF00) >> 8);
        mess[4] = (byte) (this.adr.number & 0x00FF);
        mess[5] = this.getError();
        mess[6] = (byte) ((this.niveau & 0xFF00) >> 8);
        mess[7] = (byte) (this.niveau & 0xFF);
        mess[8] = (byte) ((this.mPrevTarget & 0xFF00) >> 8);
        mess[9] = (byte) (this.mPrevTarget & 0xFF);
        mess[10] = (byte) ((this.mDay & 0xFF00) >> 8);
        mess[11] = (byte) (this.mDay & 0xFF);
        mess[12] = (byte) ((this.mNight & 0xFF00) >> 8);
        mess[13] = (byte) (this.mNight & 0xFF);
        mess[14] = mStandby;
        mess[15] = this.mActPreset;
        mess[16] = this.mMode;
        mess[17] = mSpeedMode;
        if (mPower) {
            mess[18] = (byte) 0xFF;
        } else {
            mess[18] = 0;
        }
        if (mWindowOpen) {
            mess[19] = (byte) 0xFF;
        } else {
            mess[19] = 0;
        }
        mess[20] = mPrevAction;
        mess[21] = mDirection;
        mess[22] = (byte) ((this.mNightCool & 0xFF00) >> 8);
        mess[23] = (byte) (this.mNightCool & 0xFF);
        return mess;
    }

    /**
     * Returns 1 when the output's state is nonzero, else 0, and caches the result in mPrevAction.
     * Unlike outputActive, it needs mOutp to be set whenever mOutput is.
     */
    public byte getAction() {
        int b = 0;
        if (mOutput != null && (mOutput.mOutp.getState() != 0)) {
            b = 0x01;
        }
        this.mPrevAction = (byte) b;
        return (byte) b;
    }

    /**
     * Action 32 takes one nibble of getAction and other actions take the other, through UByte; the
     * chosen nibble must exceed 8. With this class's getAction, which yields only 0 or 1, the
     * result is false.
     */
    protected boolean getOutputActive(byte action) {
        byte currentAction = getAction();
        if (action == 32) {
            currentAction = UByte.GetLowNibbleAsByte(currentAction);
        } else {
            currentAction = UByte.GetHighNibbleAsByte(currentAction);
        }
        return currentAction > 8;
    }
    
    /**
     * Bits 3 and 4 are always set, and bits 0 and 1 only without an output: 0x1B for a sensor
     * without output, 0x18 with one.
     */
    public byte getOptions() {
        int b = 0;
        synchronized (this) {
            if (!isGestuurd()) {
                b |= 1;
                b |= (1 << 1);
            }
            b |= (1 << 3);
            b |= (1 << 4);
        }
        return (byte) b;
    }

    /**
     * Only bit 0x80 is used, set when power is off.
     */
    public byte getSetting() {
        int b = 0;
        if (!mPower) {
            b |= 0x80;
        }
        return (byte) b;
    }

    /**
     * Dispatches a change mask. Bits 0x0002 or 0x0004 log an S line with target, preset, setting
     * and action, and 0x0001 logs the reading. 0x0010, 0x0020, 0x1000 and 0x0040 log day, night,
     * night-cool and standby as P lines with codes 29, 27, 56 and 88. Central units and GUIs are
     * updated on every call, touchscreens get the mask, and the update queue gets the sensor only
     * for a nonzero mask.
     */
    @Override
    public void updateParents(short oorzaak) {
        if (((oorzaak & 0x0002) == 0x0002) || ((oorzaak & 0x0004) == 0x0004)) {
            TDSMain.cu.log.tds("S;" + this.adr.getLogString() + ";" + mPrevTarget + ";"
                    + this.mActPreset + ";" + this.getSetting() + ";"
                    + this.mPrevAction);
        }
        if (((oorzaak & 0x0001) == 0x0001)
                && (mType != 8 || oorzaak != 0x0001)) {
            TDSMain.cu.log.tds("V;" + this.adr.getLogString() + ";" + this.niveau);
        }
        if (((oorzaak & 0x0010) == 0x0010)) {
            TDSMain.cu.log.tds("P;" + this.adr.getLogString() + ";"
                    + 29 + ";" + this.mDay);
        }
        if (((oorzaak & 0x0020) == 0x0020)) {
            TDSMain.cu.log.tds("P;" + this.adr.getLogString() + ";"
                    + 27 + ";" + this.mNight);
        }
        if (((oorzaak & 0x1000) == 0x1000)) {
            TDSMain.cu.log.tds("P;" + this.adr.getLogString() + ";"
                    + 56 + ";" + this.mNightCool);
        }        
        if (((oorzaak & 0x0040) == 0x0040)) {
            TDSMain.cu.log.tds("P;" + this.adr.getLogString() + ";"
                    + 88 + ";" + this.mStandby);
        }
        // 0x0080 widens the mask to all bits after logging, so screens and the queue see a full
        // refresh while the log used the original bits.
        if ((oorzaak & 0x0080) == 0x0080) {
            oorzaak = -1;
        }
        updateCentralUnits();
        updateGUIs();
        // for Touchscreens
        updateTouchScreens(oorzaak);
        if (oorzaak != 0) {
            TDSUpdateQueue.push(this);
        }
    }

    @Override
    protected void updateTouchScreens(short oorzaak) {
        Hashtable screens = this.getTouchScreensToUpdate();
        Enumeration e = screens.keys();
        while (e.hasMoreElements()) {
            Integer key = (Integer) e.nextElement();
            if (key != null) {
                java.util.ArrayList busScreens = (java.util.ArrayList) screens
                        .get(key);
                if (needReportForScreens(busScreens, true)) {
                    if ((oorzaak & 0x1070) != 0) {
                        TDSOutputMessage omsg = new TDSOutputMessage(
                                (byte) -14, this,
                                (byte) 64, busScreens);
                        TDSMain.cu.sendMessageToBus(omsg, key);
                    }
                    if ((oorzaak & 0xEF8F) != 0) {
                        TDSOutputMessage omsg = new TDSOutputMessage(
                                (byte) -14, this,
                                (byte) 20, busScreens);
                        TDSMain.cu.sendMessageToBus(omsg, key);
                    }
                }
            if (needReportForScreens(busScreens, false)) {
                if ((oorzaak & 0x0001) == 0x0001) {
                    TDSOutputMessage omsg1 = new TDSOutputMessage(
                            (byte) 0, this,
                            (byte) 20);
                    TDSMain.cu.sendMessageToBus(omsg1, key);
                }
                if ((oorzaak & 0x0004) == 0x0004) {
                    TDSOutputMessage omsg2 = new TDSOutputMessage(
                            (byte) 0, this,
                            (byte) 21);
                    TDSMain.cu.sendMessageToBus(omsg2, key);
                }
                if (((oorzaak & 0x0002) == 0x0002)
                        || ((oorzaak & 0x0008) == 0x0008)) {
                    TDSOutputMessage omsg3 = new TDSOutputMessage(
                            (byte) 0, this,
                            (byte) 64);
                    TDSMain.cu.sendMessageToBus(omsg3, key);
                }
                if (((oorzaak & 0x0010) == 0x0010)) {
                    TDSOutputMessage omsg3 = new TDSOutputMessage(
                            (byte) 0, this,
                            (byte) 29);
                    TDSMain.cu.sendMessageToBus(omsg3, key);
                }
                if (((oorzaak & 0x0040) == 0x0040)) {
                    TDSOutputMessage omsg3 = new TDSOutputMessage(
                            (byte) 0, this,
                            (byte) 88);
                    TDSMain.cu.sendMessageToBus(omsg3, key);
                }
                if (((oorzaak & 0x0020) == 0x0020)) {
                    TDSOutputMessage omsg3 = new TDSOutputMessage(
                            (byte) 0, this,
                            (byte) 27);
                    TDSMain.cu.sendMessageToBus(omsg3, key);
                }
            }
            }
        }
    }

    @Override
    public boolean getCondition(TTFncSet fs) {
        boolean blvl = false;
        if (fs.mLvl != 0) {
            blvl = true; // Is only used for ON/OFF of Actions/Output
        }
        synchronized (this) {
            switch (fs.mAct) {
            case 28:
            case 111:
            {
                if (niveau > 0x7F00) {
                    if (niveau != 32767) {
                        TDSMain.cu.log.warn("Condition set to false because Sensor level for SENSOR "
                                + this.getName()
                                + " is unknown ("
                                + this.getLvlString(this.niveau) + ")");
                    }
                    return false;
                }
                return getCondition(niveau, fs);
            }
            case 32:
            case 33:
            {
                boolean outputLevel = getOutputActive(fs.mAct);
                return (blvl == outputLevel);
            }
            case 87: {
                return getCondition(this.mPrevTarget, fs);
            }
            case 104:
                return isState(fs, false);
            default:
                if (isState(fs, false) == blvl) {
                    return true;
                }
                break;
            }
            return false;
        }
    }

    @Override
    protected void updateCentralUnits() {
    	// Only the owning unit reports the address to each known central unit, so copies on other
    	// units do not report.
    	if (adr.centrale == TDSMain.cu.getCpu()) {
    		 for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
                centralUnit.report(this.adr);
    		 }
    	}
    }

    @Override
    public byte[] getEthernetReport() {
        // The 24-byte block read by procesEthernetMessage holds error, reading, day, night and
        // override (each high byte first), then standby, preset, mode, speed mode, power and
        // window. Target, action, direction and cooling follow, and bytes 20..23 are zero.
        byte[] data = new byte[24];
        data[0] = this.getError();
        data[1] = (byte) ((this.niveau & 0xFF00) >> 8);
        data[2] = (byte) (this.niveau & 0xFF);
        data[3] = (byte) ((this.mDay & 0xFF00) >> 8);
        data[4] = (byte) (this.mDay & 0xFF);
        data[5] = (byte) ((this.mNight & 0xFF00) >> 8);
        data[6] = (byte) (this.mNight & 0xFF);
        data[7] = (byte) ((this.mORTarget & 0xFF00) >> 8);
        data[8] = (byte) (this.mORTarget & 0xFF);
        data[9] = mStandby;
        data[10] = this.mActPreset;
        data[11] = this.mMode;
        data[12] = mSpeedMode;
        if (mPower) {
            data[13] = 1;
        } else {
            data[13] = 0;
        }
        if (mWindowOpen) {
            data[14] = 1;
        } else {
            data[14] = 0;
        }
        data[15] = (byte) ((this.mPrevTarget & 0xFF00) >> 8);
        data[16] = (byte) (this.mPrevTarget & 0xFF);
        data[17] = mPrevAction;
        data[18] = mDirection;
        if (mCooling) {
            data[19] = 1;
        } else {
            data[19] = 0;
        }
        return data;
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        // Applies a peer's 24-byte block from start, so buff needs at least start+24 bytes. The
        // block is skipped when it equals the last applied one and the error matches.
        // OldEthernetbuff begins as a single byte, so the first block is always applied. Fields
        // are read unsigned, high byte first: 0x00 0xC8 gives 200. The returned offset lets the
        // caller read the next block.
        byte[] b = new byte[24];
        System.arraycopy(buff, start, b, 0, 24);
        if (!Arrays.equals(b, OldEthernetbuff)
                || this.getError() != buff[start + 0]) {
            // 0x0080 makes updateParents send a full refresh.
            short toupdate = 0x0080;
            this.setNiveau((short) ((UByte.ByteToShort(buff[start + 1]) << 8) + UByte.ByteToShort(buff[start + 2])));
            mErrors = null; // Indien foutmelding leegmaken
            // A changed nonzero error makes setError replace the niveau just read with the value
            // from getNiveauForError.
            if (this.getError() != buff[start + 0]) {
                this.setError(buff[start + 0]);
                toupdate |= 0x0100;
            }
            mDay = (short) ((UByte.ByteToShort(buff[start + 3]) << 8) + UByte.ByteToShort(buff[start + 4]));
            mNight = (short) ((UByte.ByteToShort(buff[start + 5]) << 8) + UByte.ByteToShort(buff[start + 6]));
            mORTarget = (short) ((UByte.ByteToShort(buff[start + 7]) << 8) + UByte.ByteToShort(buff[start + 8]));
            mStandby = buff[start + 9];
            mActPreset = buff[start + 10];
            mMode = buff[start + 11];
            mSpeedMode = buff[start + 12];
            if (buff[start + 13] == 0) {
                mPower = false;
            } else {
                mPower = true;
            }
            if (buff[start + 14] == 0) {
                mWindowOpen = false;
            } else {
                mWindowOpen = true;
            }
            mPrevTarget = (short) ((UByte.ByteToShort(buff[start + 15]) << 8) + UByte.ByteToShort(buff[start + 16]));
            mPrevAction = buff[start + 17];
            mDirection = buff[start + 18];
            if (buff[start + 19] == 0) {
                mCooling = false;
            } else {
                mCooling = true;
            }
            updateParents(toupdate);
            // Stored only after the block is applied, so an identical block is ignored next time.
            OldEthernetbuff = b;
        }
        return (start + 24);
    }

    @Override
    public void setError(byte err) {
        // Acts only on a change. niveau is adjusted first, then the stored error, then 0x0100 is
        // reported, so listeners see the matching value.
        if (this.getError() != err) {
            this.setSensorError(err);
            super.setError(err);
            updateParents((short) 0x0100);
        }
    }

    protected void setSensorError(byte err) {
        // A nonzero error replaces niveau with its value from getNiveauForError, e.g.
        // ERROR_DEV_NOT_FOUND gives 32766.
        if (err != 0) {
            this.setNiveau(getNiveauForError(err));
        } else if (niveau > getSensMax()) {
            err = -1;
        }
    }

    protected short getNiveauForError(byte err) {
        // Maps each listed error to a value between 32752 and 32767, all above 0x7F00, which
        // errorString turns back into text; unlisted errors give 32767.
        switch (err) {
        case Errors.ERROR_DEV_VERSION:
            return 32752;
        case Errors.ERROR_DEV_NOSLAVE:
            return 32761;
        case Errors.ERROR_DEV_NOLOOP:
            return 32762;
        case Errors.ERROR_DEV_NOMESS:
            return 32763;
        case Errors.ERROR_DEV_NOPOWER:
            return 32764;
        case Errors.ERROR_DEV_ERROR:
            return 32765;
        case Errors.ERROR_DEV_NOT_FOUND:
            return 32766;
        default:
            return 32767;
        }
    }

    protected short getNextValue(short Val, short minVal, short maxVal) {
        // Steps up one unit at a time, at most 100 times, until getIntDspVal changes. If the next
        // value would pass getSensMax or maxVal, the current value is returned; if it is still
        // below minVal, minVal is returned. Example: 200 with maximum 32512 gives 201, and a value
        // already at getSensMax stays.
        int OrgDispVal = getIntDspVal(Val);
        for (byte i = 0; i < 100; i++) {
            short newVal = (short) (Val + 1);
            if ((newVal > getSensMax()) || (newVal > maxVal)) {
                return Val;
            }
            if (newVal < minVal) {
                return minVal;
            }
            Val = newVal;
            if (OrgDispVal != getIntDspVal(Val)) {
                break;
            }
        }
        return Val;
    }

    protected short getPrevValue(short Val, short minVal, short maxVal) {
        // Steps down the same way. A step below minVal returns minVal, so 0 with minimum 0 stays
        // 0. A value whose next step is still above getSensMax or maxVal is returned unchanged,
        // e.g. 32767 stays 32767.
        int OrgDispVal = getIntDspVal(Val);
        for (byte i = 0; i < 100; i++) {
            short newVal = (short) (Val - 1);
            if ((newVal > getSensMax()) || (newVal > maxVal)) {
                return Val;
            }
            if (newVal < minVal) {
                return minVal;
            }
            Val = newVal;
            if (OrgDispVal != getIntDspVal(Val)) {
                break;
            }
        }
        return Val;
    }

    // Chart related

    @Override
    public byte getChartType(byte periode) {
        // Demo mode reports a line chart even without chart data.
        if (mChartData != null || TDSMain.cu.DEMO)
        {
            return Charts.TYPE_LINE;
        }
        return Charts.TYPE_NONE;
    }

    public void logChartData(GregorianCalendar timestamp) {
        if (mChartData != null) {
            // Records the raw niveau, error values included, with the given timestamp.
            mChartData.AddData(timestamp, new Short(this.niveau));
        }
    }

    public abstract double getDisplayValue(int value) throws ValueErrorException;

    public double getChartDisplayValue(int val) throws ValueErrorException {
        return this.getDisplayValue(val); // Can be overwritten for Ext. Temp
    }

    @Override
    public byte getChartNr() {
        return mChartNr;
    }

    /**
     * Deze methode mag je gebruiken om het basissensortype op te vragen.
     * 
     * @return mType(byte) Sensortype
     */
    public byte getSensorBaseType() {
        return mType;
    }

    /**
     * Deze methode mag je gebruiken om het basissensortype op te vragen.
     * 
     * @return mType(byte) Sensortype
     */
    public byte getSensorProgramType()
    {
        // Used by getProgramByte, which accepts only values up to 7.
        return getSensorBaseType();
    }

    // Timing Logging
    public void checkLogChartData(GregorianCalendar timestamp) {
    }

    @Override
    public double getMeasuredValue() {
    	// Gives niveau as the process value only within 0..200; error values, negatives and
    	// anything above 200 give 0, e.g. 250 returns 0.
    	if (0 <= this.niveau && this.niveau <= 200) {
    	    return this.niveau;
    	 }
    	return 0;
	}

    public short getNiveau() {
        return niveau;
    }

	protected void setNiveau(short niveau) {
		// Every write counts, even when the value is unchanged, so getNiveauChangesCounter shows
		// that a new reading arrived.
		this.niveau = niveau;
		if (127 == this.niveauChangesCounter) {
			this.niveauChangesCounter = 1;
		} else {
    		this.niveauChangesCounter++;
		}
	}

    @Override
    public String getLine(byte index) {
    	// Index 1 gives the name line and any other index gives the value line.
    	if (index == 1) {
            return getSensName16();
    	}
        return getSensVal16();
    }
    public boolean isTempSensor() {
        return false;
    }
    public byte getDisplayType() {
        // Values 7 and 8 make isKnownByOLED false.
        return mType;
    }
    public byte getNiveauChangesCounter() {
        return niveauChangesCounter;
    }
   
}
