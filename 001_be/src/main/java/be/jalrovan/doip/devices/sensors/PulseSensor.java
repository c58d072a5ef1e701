/*
 * Models a pulse-counting sensor that turns raw pulse counts into either a displayed rate or a
 * running total, switches an output against a day, night or override setpoint, and feeds chart
 * storage. The conversion settings (pulses per unit, decimals, units, time base) come from
 * setOptions, which on the local controller also restores backup state and creates the chart.
 * Values arrive either as an instantaneous level through updateValueShort or as quarter-hour
 * counts through UpdateTotal. Both paths re-run checkOutput, which refreshes the setpoint through
 * getTarget, and then report the changed fields to parents as a bit mask. The binary report and
 * the Ethernet parser share one 24-byte layout, with the 32-bit total in bytes 20 to 23.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.ChartBackUpData;
import be.jalrovan.doip.charts.ColumnSensorData;
import be.jalrovan.doip.charts.DemoPulseSensorData;
import be.jalrovan.doip.charts.LineSensorData;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

public class PulseSensor extends Sensor {
    /**
     * Sum of the quarter-hour counts still held in mQuarterTotal. It is recomputed in full on each
     * UpdateTotal and overwritten by procesEthernetMessage.
     */
    public int mTotal = 0;
    /**
     * Maps a Calendar rounded to the nearest quarter hour to the Short count received for it. Old
     * keys are pruned either to a rolling 24 hours or to the current day, depending on mTimeBase.
     */
    private Hashtable mQuarterTotal = new Hashtable();
    /**
     * Only 1 and 2 change the formatting; any other value is treated as 0 decimals.
     */
    public byte mDecimals = 0;
    public String mUnit = "";
    public String mRtUnit = "";
    public int mPulsePerUnit = 0;
    public boolean mShowRealTime = false;
    /**
     * Selects the seconds per rate period through SecondsPerTimeBase: 1 second, 2 minute, 3 hour,
     * 4 or 5 day. The value 5 also makes the total a rolling 24-hour window.
     */
    public byte mTimeBase = 1;
    /**
     * Scale factor applied only to the real-time rate in GetDisplayValue.
     */
    public int mRtUnitsPerUnit = 1;

    /**
     * Base type passed to the constructor and returned by getSensorBaseType, kept apart from
     * mType, which is fixed at 8.
     */
    private byte mSensorType;

    public PulseSensor(byte cen, String dname, short dnbr, byte type, byte chartIndex) {
        super(dname, new TTAddress(cen, TTDevs.SENSOR, dnbr));
        mChartNr = chartIndex;
        mSensorType = type;
        // mType 8 is also the value the backup's first byte must match before that backup is
        // applied. Preset 26 selects the day setpoint in getTarget.
        mType = 8;
        mInterfCalc = 3;
        mInterfTiming = 3;
        mActPreset = 26;
        mPower = true;
    }

    /**
     * Backup layout: byte 0 device type, 1 preset, 2 mode, 3 speed mode, 4 power (0 turns it off,
     * anything else leaves the current state), 5 and 6 override target big-endian, 7 direction.
     */
    private void initFromBackup() {
        if (TDSMain.cu.mBackUp == null) {
            TDSMain.cu.log.info("PulseSensor BACKUP RAM is null");
            return;
        }

        // APPLY BACKUP
        byte[] temp = TDSMain.cu.mBackUp.get(adr);
        if (temp != null) {
            // Get Backup Data
            if (temp[0] == mType) {  // Backup must correspond to current settings (type of device)
                mActPreset = temp[1];
                mMode = temp[2];
                mSpeedMode = temp[3];
                if (temp[4] == 0) {
                    mPower = false;
                }
                // Example: bytes 0x01 and 0xF4 give 1*256 + 244 = 500.
                mORTarget = (short) (UByte.ByteToShort(temp[5]) * 256 + UByte.ByteToShort(temp[6]));
                mDirection = temp[7];
            }
            // The chart backup is restored even when the type byte did not match, because this
            // check sits outside the type check.
            if (mChartNr > 0) {
                // Get Backup ChartData
                ChartBackUpData data = TDSMain.cu.mBackUp.getChart(adr, mChartNr);
                if (data != null) {
                    // A real-time unit that differs from the total unit (case-insensitive) selects
                    // a column chart; equal units select a line chart. mUnit and mRtUnit must
                    // already be parsed, which setOptions guarantees by calling this last.
                    if (!mRtUnit.equalsIgnoreCase(mUnit))
                    {
                        mChartData = new ColumnSensorData(this, data, 0, Integer.MAX_VALUE);
                    } else
                    {
                        mChartData = new LineSensorData(this, data, 0, Integer.MAX_VALUE);
                    }
                    // Add Device to Clock Chart Devices
                    TDSMain.cu.mClock.AddChartDevice(this);
                }
            }
        } else {
            TDSMain.cu.log.warn("No backup found for pulse sensor: " + getName());
        }
    }

    private void createChart() {
        if (!mRtUnit.equalsIgnoreCase(mUnit)) {
            mChartData = new ColumnSensorData(this);
            TDSMain.cu.mClock.AddChartDevice(this);
        } else {
            mChartData = new LineSensorData(this);
            TDSMain.cu.mClock.AddChartDevice(this);
        }
    }

    /**
     * Runs only on the controller that owns this address. The backup is tried first so that an
     * empty chart is created only when no chart backup exists.
     */
    private void initFromOptions() {
        if (adr.centrale == TDSMain.cu.getCpu()) {
            initFromBackup();
            if (mChartNr > 0 && mChartData == null) {
                createChart();
            }
        }
    }

    /**
     * Expects seven tokens in this order: pulses per unit, decimals, unit, real-time unit,
     * show-real-time flag, real-time units per unit, time base. A missing token throws
     * NoSuchElementException, and a non-numeric one throws NumberFormatException before any backup
     * is read. The flag is true only for the text "true" in any case.
     */
    @Override
    public void setOptions(StringTokenizer tok) {
        mPulsePerUnit = Integer.parseInt(tok.nextToken());
        mDecimals = Byte.parseByte(tok.nextToken());
        mUnit = tok.nextToken();
        mRtUnit = tok.nextToken();
        mShowRealTime = Boolean.parseBoolean(tok.nextToken());
        mRtUnitsPerUnit = Integer.parseInt(tok.nextToken());
        mTimeBase = Byte.parseByte(tok.nextToken());
        initFromOptions();
    }

    /**
     * Returns false only when no output is linked. Otherwise the output is turned on or off
     * against mPrevTarget, and a line is logged only when its state actually changes.
     */
    @Override
    protected boolean checkOutput() {
        if (mOutput == null) {
            return false;
        }

        int waarde;

        // Get Setpoint
        getTarget();
        // getTarget is called for its side effect of refreshing mPrevTarget, which the comparisons
        // below use.
        waarde = getNiveau();

        if (!mShowRealTime) {
            waarde = mTotal;
        }

        if (mPower) {
            byte outputState = getAction();

            //Switch non-dimmable output on if target level is exceeded, else switch it off
            if (waarde > 32512 && mShowRealTime) {
                TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + "0" + ";" + mOutput.getFunctionSetActionLogString());
                mOutput.Activate(0);
            } else {
                if (waarde < mPrevTarget) {
                    if (outputState > 0) {
                        TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + "0" + ";" + mOutput.getFunctionSetActionLogString());
                        mOutput.Activate(0);
                    }
                } else {
                    if (waarde >= mPrevTarget) {
                        if (outputState == 0) {
                            TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + "255" + ";" + mOutput.getFunctionSetActionLogString());
                            mOutput.Activate(255);
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public short getTarget() {
        synchronized (this) {
            short target = 0;

            mCooling = false;

            if (mActPreset == 26) {
                target = mDay;
            } else if (mActPreset != 0) {
                target = mNight;
                mActPreset = 25;
            }
            // Handle Temporary override
            if (mORTarget != 0) {
                mActPreset = 0;
                target = mORTarget;
            }
            mDisplayTarget = target;

            // Turn off
            if (!mPower) {
                target = 0;
            }
            mPrevTarget = target;
            return target;
        }
    }

    /**
     * Update mask bits used here: 1 value, 0x100 error, 4 setpoint changed, 8 action changed. The
     * old target and action are captured before checkOutput so that changes it causes are
     * detected.
     */
    @Override
    public void updateValueShort(short val) {
        int toUpdate = 0;

        // Save Old values
        short oldTarget = mPrevTarget;
        byte oldAct = getAction();

        // Set New Value
        setNiveau(val);
        toUpdate |= 1;

        // Handle Errors
        if (getNiveau() > 32512) {
            // The low byte of the error level becomes the error code. The code is cleared again
            // only when a valid level arrives while an error is set.
            setError((byte) getNiveau());
            toUpdate |= 0x100;
        } else if (getError() != 0) {
            setError((byte) 0);
            toUpdate |= 0x100;
        }

        // Check if Output must be activated
        checkOutput();

        // Check for setpoint change
        if (oldTarget != mPrevTarget) {
            toUpdate |= 4;
        }

        // Check for Act change
        if (oldAct != getAction()) {
            toUpdate |= 8;
        }

        // Update all Parents
        updateParents((short) toUpdate);
    }

    /**
     * Negative counts are logged and dropped before anything is stored. Bit 0x800 is always set
     * here to mark a time-related update.
     */
    public void UpdateTotal(short val) {
        if (val < 0) {
            TDSMain.cu.log.warn(adr.getLogString() + " received negative value:" + val);
            return;
        }

        TDSMain.cu.log.tds("Q;" + adr.getLogString() + ";" + val);

        LogChartData(val);

        int toUpdate = 0;
        // Save Old values
        short oldTarget = mPrevTarget;
        byte oldAct = getAction();

        // Handle Time
        toUpdate |= 0x800;
        //set timestamp in quarter hour (fields: 1 year, 2 month, 5 day, 11 hour of day, 12 minute)
        Calendar cal = TDSMain.cu.mClock.getDateTime();
        // Geef 12u 00 (minuut) hetzelfde timestamp als 11u 53
        int minRest = cal.get(Calendar.MINUTE) % 15;
        // Rounds to the nearest quarter hour. For example, 11:52 gives remainder 7 and becomes
        // 11:45, and 11:53 gives remainder 8 and has 7 minutes added.
        if (minRest > 7) {
            // A fresh calendar built from year to minute drops seconds and milliseconds, so all
            // counts in the same quarter produce equal times.
            cal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            cal.add(Calendar.MINUTE, 15 - minRest);
        } else {
            cal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            cal.add(Calendar.MINUTE, -1 * minRest);
        }
        // Time base 5 keeps a rolling window, dropping entries 24 hours or more away from the new
        // key. Other time bases keep only entries whose day of month equals the new key's day.
        if (mTimeBase == 5) {
            Enumeration en = mQuarterTotal.keys();
            while (en.hasMoreElements()) {
                Calendar oldcal = (Calendar) en.nextElement();
                if (Math.abs(cal.getTimeInMillis() - oldcal.getTimeInMillis()) >= 86400000L) {
                    mQuarterTotal.remove(oldcal);
                }
            }
        } else {
            Enumeration en = mQuarterTotal.keys();
            while (en.hasMoreElements()) {
                Calendar oldcal = (Calendar) en.nextElement();
                if (cal.get(Calendar.DATE) != oldcal.get(Calendar.DATE)) {
                    mQuarterTotal.remove(oldcal);
                }
            }
        }
        // The total is rebuilt from every remaining entry rather than updated by adding the new
        // count.
        mQuarterTotal.put(cal, new Short(val));
        mTotal = 0;
        Enumeration en = mQuarterTotal.keys();
        while (en.hasMoreElements()) {
            mTotal += ((Short) mQuarterTotal.get(en.nextElement())).shortValue();
        }

        // Check if Output must be activated
        checkOutput();

        // Check for setpoint change
        if (oldTarget != mPrevTarget) {
            toUpdate |= 4;
        }

        // Check for Act change
        if (oldAct != getAction()) {
            toUpdate |= 8;
        }

        // Update all Parents
        updateParents((short) toUpdate);
    }

    /**
     * Raw levels above this bound are treated throughout the class as error codes rather than
     * readings.
     */
    @Override
    public int getSensMax() {
        return 32512;
    }

    /**
     * Geeft string voor melding niveau terug.
     *
     * @param value Niveau (ruwe Waarde)
     * @param delta indicates that value is delta value (between 2 timed values)
     * @return Niveaustring
     */
    @Override
    public String getLvlString(int value, boolean delta) {
        synchronized (this) {
            if (mShowRealTime) {
                if (value > 32512) {
                    return errorString(value) + " ";
                } else if (value > 32512) {
                    return "error ";
                }
            }

            String lvl = "";
            int comma;
            int intval;

            intval = getIntDspVal(value);

            // Example with 2 decimals and intval 1234: the tenths digit is 3, giving "12.3", then
            // the hundredths digit 4 gives "12.34". intval 5 gives "0.05".
            if (mDecimals == 2) {
                comma = ((intval / 10) % 10);
                lvl = (intval / 100) + "." + comma;
                comma = (intval % 10);
                lvl = lvl + comma;
            } else if (mDecimals == 1) {
                comma = (intval) % 10;
                lvl = (intval / 10) + "." + comma;
            } else {
                lvl = intval + "";
            }

            if (mShowRealTime) {
                lvl = lvl + mRtUnit;
            } else {
                lvl = lvl + mUnit;
            }

            // Leave out unit if too long and try again
            if (lvl.length() > 6) {
                lvl = lvl.trim();
            }

            if (lvl.length() > 6) {
                if (mShowRealTime) {
                    lvl = lvl.replace(mRtUnit, "");
                } else {
                    lvl = lvl.replace(mUnit, "");
                }

                // If still too long, inform user about the configuration problem
                if (lvl.length() > 6) {
                    TDSMain.cu.log.error("LvlString for '" + getName() + "' is to long: <" + lvl);
                    lvl = "HIGH";
                }
            }

            // Pad on the left up to 6 characters
            while (lvl.length() < 6) {
                lvl = " " + lvl;
            }

            return lvl;
        }
    }

    @Override
    public int getIntDspVal(int value) {
        float waarde = 0;

        // Calc to bottom unit
        waarde = (float) GetDisplayValue(value, mShowRealTime);

        // Round to correct precision
        int intval = 0;
        if (mDecimals == 2) {
            intval = Math.round(waarde * 100);
        } else if (mDecimals == 1) {
            intval = Math.round(waarde * 10);
        } else {
            intval = Math.round(waarde);
        }

        return intval;
    }

    /**
     * Override, because OPT comes before LVL byte
     *
     * @param fs Functionset
     * @return condition level with OPT as high byte and LVL as low byte
     */
    @Override
    protected short getConditionLvl(TTFncSet fs) {
        // Example: mOpt 0x01 and mLvl 0xF4 give 0x01F4 = 500.
        return (short) (UByte.ByteToShort(fs.mLvl) | UByte.ByteToShort(((OptFncSet) fs).mOpt) << 8);
    }

    /**
     * Unknown time bases fall back to one second, so the rate is scaled as per second.
     */
    private int SecondsPerTimeBase(int timebase) {
        switch (timebase) {
            case 1:
                return 1;
            case 2:
                return 60;
            case 3:
                return 3600;
            case 4:
            case 5:
                return 86400;
        }
        return 1; // Default to 1 sec
    }

    @Override
    public int getDisplayNiveau() {
        return getDisplayNiveau(mShowRealTime);
    }

    /**
     * We tonen gekozen tijdsbasiswaarde of totaal verbruik
     *
     * @return Displayed value
     */
    private int getDisplayNiveau(boolean realtime) {
        if (realtime) {
            return getNiveau();
        } else {
            return mTotal;
        }
    }

    @Override
    public byte[] getCCTOutputReport(byte info) {
        byte[] mess = new byte[26];
        mess[0] = 16;
        mess[1] = adr.centrale;
        mess[2] = 20;
        mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
        mess[4] = (byte) (adr.number & 0xFF);
        mess[5] = getError();
        mess[6] = (byte) ((getNiveau() & 0xFF00) >> 8);
        mess[7] = (byte) (getNiveau() & 0xFF);
        mess[8] = (byte) ((mPrevTarget & 0xFF00) >> 8);
        mess[9] = (byte) (mPrevTarget & 0xFF);
        mess[10] = (byte) ((mDay & 0xFF00) >> 8);
        mess[11] = (byte) (mDay & 0xFF);
        mess[12] = (byte) ((mNight & 0xFF00) >> 8);
        mess[13] = (byte) (mNight & 0xFF);
        mess[14] = mStandby;
        mess[15] = mActPreset;
        mess[16] = mMode;
        mess[17] = mSpeedMode;
        if (mPower) {
            // Power is reported as 0xFF here, while the Ethernet report uses 1.
            mess[18] = (byte) 0xFF;
        } else {
            mess[18] = 0;
        }
        mess[20] = mPrevAction;
        mess[21] = mDirection;
        mess[22] = (byte) ((mTotal & 0xFF000000) >> 24);
        mess[23] = (byte) ((mTotal & 0x00FF0000) >> 16);
        mess[24] = (byte) ((mTotal & 0x0000FF00) >> 8);
        mess[25] = (byte) (mTotal & 0x000000FF);
        return mess;
    }

    @Override
    public byte[] getEthernetReport() {
        // The layout must match the offsets read back by procesEthernetMessage. Byte 14 is left at
        // 0 and byte 19 is set to 0 explicitly.
        byte[] data = new byte[24];
        data[0] = getError();
        data[1] = (byte) ((getNiveau() & 0xFF00) >> 8);
        data[2] = (byte) (getNiveau() & 0xFF);
        data[3] = (byte) ((mDay & 0xFF00) >> 8);
        data[4] = (byte) (mDay & 0xFF);
        data[5] = (byte) ((mNight & 0xFF00) >> 8);
        data[6] = (byte) (mNight & 0xFF);
        data[7] = (byte) ((mORTarget & 0xFF00) >> 8);
        data[8] = (byte) (mORTarget & 0xFF);
        data[9] = mStandby;
        data[10] = mActPreset;
        data[11] = mMode;
        data[12] = mSpeedMode;
        if (mPower) {
            data[13] = 1;
        } else {
            data[13] = 0;
        }
        data[15] = (byte) ((mPrevTarget & 0xFF00) >> 8);
        data[16] = (byte) (mPrevTarget & 0xFF);
        data[17] = mPrevAction;
        data[18] = mDirection;
        data[19] = 0;
        byte[] tot = UByte.IntToByteArray(mTotal);
        // tot may be at most 4 bytes long, otherwise arraycopy overruns the 24-byte array and
        // throws.
        System.arraycopy(tot, 0, data, 20, tot.length);

        return data;
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        byte[] b = new byte[24];
        System.arraycopy(buff, start, b, 0, b.length);

        // Identical records are skipped unless the current error is 128, so a sensor in that state
        // is refreshed even by a repeated record. Update bit 128 is always set when the record is
        // applied.
        if ((!Arrays.equals(b, OldEthernetbuff)) || (getError() == (byte) 128)) {
            short toupdate = 128;

            if (getError() != buff[start]) {
                setError(buff[start]);
                toupdate |= 0x100;
            }
            setNiveau((short) ((UByte.ByteToShort(buff[start + 1]) << 8) + UByte.ByteToShort(buff[start + 2])));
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
            mPrevTarget = (short) ((UByte.ByteToShort(buff[start + 15]) << 8) + UByte.ByteToShort(buff[start + 16]));
            mPrevAction = buff[start + 17];
            mDirection = buff[start + 18];
            // The copy, not buff itself, is kept, so later changes to the caller's buffer do not
            // affect the comparison.
            OldEthernetbuff = b;

            // Total is a 32 bit value in bytes 20..23
            mTotal = UByte.ByteArrayToInt(buff, start + 20);
            updateParents(toupdate);
        }
        return start + 24;
    }

    @Override
    protected short getNextValue(short Val, short minVal, short maxVal) {
        int OrgDispVal = getIntDspVal(Val);

        for (byte i = 0; i < 100; i++) {
            short newVal = (short) (Val + 100);
            if (newVal > getSensMax() || newVal > maxVal) {
                return Val;
            }
            if (newVal < minVal) {
                return minVal;
            }
            Val = newVal;

            // If displayed value has changed we stop incrementing
            if (OrgDispVal != getIntDspVal(Val)) {
                break;
            }
        }
        return Val;
    }

    @Override
    protected short getPrevValue(short Val, short minVal, short maxVal) {
        int OrgDispVal = getIntDspVal(Val);

        for (byte i = 0; i < 100; i++) {
            short newVal = (short) (Val - 100);
            if (newVal > getSensMax() || newVal > maxVal) {
                return Val;
            }
            if (newVal < minVal) {
                return minVal;
            }
            Val = newVal;

            // If displayed value has changed we stop decrementing
            if (OrgDispVal != getIntDspVal(Val)) {
                break;
            }
        }
        return Val;
    }

    @Override
    public boolean getCondition(TTFncSet fs) {
        boolean blvl = false;
        if (fs.mLvl != 0) {
            blvl = true;
        }

        synchronized (this) {
            switch (fs.mAct) {
                case 28:
                    short lvl = getConditionLvl(fs);
                    int calcniveau = getNiveau();

                    // The total has no error range, so only real-time mode checks for an error
                    // level.
                    if (!mShowRealTime) {
                        calcniveau = mTotal;
                    } else {
                        // On error return false (Level is reported as unknown)
                        if (getNiveau() > 32512) {
                            // Level 32767 is the value getProgramByte sets for command 0, and it
                            // is the only error level that returns false without a warning.
                            if (getNiveau() != 32767) {
                                TDSMain.cu.log.warn("Condition set to false because Sensor level for SENSOR " + getName() + " is unknown (" + getLvlString(getNiveau())
                                        + ")");
                            }
                            return false;
                        }
                    }

                    switch (fs.GetCondition()) {
                        case 0:
                            if (calcniveau == lvl) {
                                return true;
                            }
                            break;
                        case 1:
                            if (calcniveau > lvl) {
                                return true;
                            }
                            break;
                        case 2:
                            if (calcniveau < lvl) {
                                return true;
                            }
                            break;
                        case 3:
                            if (calcniveau >= lvl) {
                                return true;
                            }
                            break;
                        case 4:
                            if (calcniveau <= lvl) {
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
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
    public byte getChartType(byte periode) {
        if (mChartData != null && mUnit.equalsIgnoreCase("w")) {
            return 1;
        } else if (mChartData == null && ! TDSMain.cu.DEMO) {
            return 0;
        } else {
            return 2;
        }
    }

    @Override
    public byte[][] getChartData(byte periode, short height) {
        if (mChartData != null) {
            return mChartData.GetChartData(periode, height);
        } else if (TDSMain.cu.DEMO) {
            return new DemoPulseSensorData(this).GetChartData(periode, height);
        } else {
            return null;
        }
    }

    @Override
    public String getChartUnit() {
        return mUnit;
    }

    @Override
    public void stop() {
    }

    @Override
    public void logChartData(GregorianCalendar timestamp) {
    }

    /**
     * Random source used only by the simulated chart values.
     */
    Random r = new Random();

    /**
     * To be used only for simulating random long term charts
     *
     * @param timestamp time of the simulated value
     */
    public void SimLogChartData(GregorianCalendar timestamp) {
        // field 2 = month
        short val = (short) Math.abs(r.nextInt() % 100 * Math.abs(timestamp.get(Calendar.MONTH) - 7));
        SimLogChartData(timestamp, val);
    }

    /**
     * To be used only for simulating with predefined test data
     *
     * @param timestamp time of the simulated value
     * @param val simulated value
     */
    public void SimLogChartData(GregorianCalendar timestamp, short val) {
        if (mChartData != null) {
            mChartData.AddData(timestamp, new Integer(val));
        }
    }

    /**
     * Requires chart data to exist; it is not checked for null here.
     */
    public GregorianCalendar GetLastChartTimeStamp() {
        return mChartData.GetLastTimeStamp();
    }

    /**
     * Stamped with the current time. Unit "w" counts go to quarter storage as Short; other units
     * are added as Integer points.
     */
    private void LogChartData(short val) {
        if (mChartData != null) {
            if (mUnit.equalsIgnoreCase("w")) {
                mChartData.addQuarterData(new GregorianCalendar(), new Short(val));
            } else {
                mChartData.AddData(new GregorianCalendar(), new Integer(val));
            }
        }
    }

    /**
     * Same routing as the private overload, but with a caller-supplied timestamp.
     */
    public void LogChartData(short val, GregorianCalendar calendar) {
        if (mChartData != null) {
            if (mUnit.equalsIgnoreCase("w")) {
                mChartData.addQuarterData(calendar, new Short(val));
            } else {
                mChartData.AddData(calendar, new Integer(val));
            }
        }
    }

    @Override
    public void checkLogChartData(GregorianCalendar timestamp) {
        if (mChartData != null) {
            GregorianCalendar gc1 = new GregorianCalendar();
            gc1.setTimeInMillis(mChartData.GetLastTimeStampInMillis());
            long diff = timestamp.getTimeInMillis() - mChartData.GetLastTimeStampInMillis();
            // No data logged for more than 30 minutes
            if (diff > 1800000L) {
                {
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTimeInMillis(timestamp.getTimeInMillis());
                    // field 12 = minute
                    gc.add(Calendar.MINUTE, -8);
                    if (!mUnit.equalsIgnoreCase("w")) {
                        mChartData.AddData(gc, new Integer(0));
                    }
                }
            }
        }
    }

    @Override
    public double getDisplayValue(int val) {
        return GetDisplayValue(val, false);
    }

    public double GetDisplayValue(boolean realtime) {
        return GetDisplayValue(this.getDisplayNiveau(realtime), realtime);
    }

    @Override
    public double getChartDisplayValue(int val) {
        if (mUnit.equalsIgnoreCase("w")) {
            return GetDisplayValue(val, false, (byte) -3);
        } else {
            return GetDisplayValue(val, false, (byte) (this.mDecimals + 2));
        }
    }

    public double GetDisplayValue(int val, boolean realtime) {
        return GetDisplayValue(val, realtime, mDecimals);
    }

    /**
     * Zero returns 0 at once without touching mPulsePerUnit. Real time with mShowRealTime off
     * scales to thousandths of a unit per pulse. Real time with mShowRealTime on gives a rate: for
     * example 50 pulses at 1000 pulses per unit, 1000 rate units per unit and time base 2 give
     * 50*1000*60/(3600*1000) = 0.8333. Otherwise pulses are divided by pulses per unit, for
     * example 2500/1000 = 2.5.
     */
    private double GetDisplayValue(int val, boolean realtime, byte decimals) {
        if (val == 0) {
            return 0;
        }
        
        double waarde;

        if (realtime) {
            if (!mShowRealTime) {
                waarde = val * (1000.0 / this.mPulsePerUnit);
            } else {
                waarde = val * ((double) mRtUnitsPerUnit * SecondsPerTimeBase(mTimeBase)) / (3600.0 * this.mPulsePerUnit);
            }
        } else {
            waarde = ((double) val) / mPulsePerUnit;
        }

        // The int cast truncates toward zero instead of rounding, so 0.8333 with 2 decimals
        // becomes 0.83. Negative decimals only scale up.
        if (decimals >= 0) {

            // Round to correct precision
            int temp = (int) (waarde * Math.pow(10, decimals));
            waarde = (temp / Math.pow(10, decimals));
        } else {
            waarde = waarde * Math.pow(10, -1 * decimals);
        }

        return waarde;
    }

    @Override
    public byte getSensorBaseType() {
        return mSensorType;
    }

    @Override
    public byte getProgramByte(byte progCommand) {
        byte prgByte = 0;

        if (progCommand == 20) {
            //3b
            //  .    interface measurement calculation
            //  ..   interface measurement timing

            prgByte = (byte) ((byte) (mInterfTiming * 32) | (byte) (mInterfCalc * 8) | 6);	//110b= counts pulses
        } else if (progCommand == 0) {
            setNiveau((short) 32767);
        } else {
            setNiveau((short) 32752);
            TDSMain.cu.log.error("To old interface for pulse sensor: " + getName());
        }
        return prgByte;
    }
}
