/*
 * Models an analog sensor that turns a raw reading into a level, scales that level into a display
 * number or string, and switches its first heat function according to a target. Readings arrive
 * through UpdateValueShort, which stores the level, flags error codes, calls CheckOutput and then
 * reports to its parents, as a bit set, which aspects changed. getIntDspVal holds the scaling that
 * both getLvlString and GetDisplayValue build on: mSignal chooses the raw span and mDecimals the
 * fixed-point precision. On the central unit that owns the sensor, the constructor restores
 * preset, mode, power and target from the backup map.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.exceptions.SensorValueErrorException;

public class AnalogSensor extends Sensor {
    /**
     * Selects the scaling: 0 and 1 span raw 0 to 1023, 2 spans 0 to 880, and 3 spans 176 to 880,
     * where a level of 90 or less is treated as an error.
     */
    public byte mSignal;
    /**
     * Number of decimals shown, 0, 1 or 2; any other value is handled like 0 by the formatting
     * methods.
     */
    public byte mDecimals;
    public String mUnit;
    /**
     * mMin and mMax are the display values at the bottom and the top of the raw span that mSignal
     * chooses.
     */
    public float mMin;
    public float mMax;

    public AnalogSensor(byte cen, String dname, short dnbr, byte type, byte chartIndex) {
        super(dname, new TTAddress(cen, (byte) 20, dnbr));
        mSignal = (byte) 0;
        mDecimals = (byte) 0;
        mUnit = "";
        mMin = 0;
        mMax = 0;
        mChartNr = chartIndex;
        // Only type 102 sets these two interface fields; other types keep whatever Sensor left in
        // them.
        if (type == 102) {
            mInterfCalc = (byte) 3;
            mInterfTiming = (byte) 6;
        }
        mType = 7;
        mActPreset = 26;
        mPower = true;
        // Backup state is read only when this sensor belongs to the central unit running this
        // code.
        if (this.adr.centrale == TDSMain.cu.cpu) {
            byte[] temp = (byte[]) TDSMain.cu.mBackUp.get(this.adr);
            if (temp != null) {
                // The record applies only if its first byte matches type 7. A zero in byte 4 means
                // power off, and bytes 5 and 6 form the target high byte first, so 1 and 44 give
                // 1*256+44 = 300.
                if (temp[0] == this.mType) {
                    this.mActPreset = temp[1];
                    this.mMode = temp[2];
                    this.mSpeedMode = temp[3];
                    if (temp[4] == (byte) 0) {
                        this.mPower = false;
                    }
                    this.mORTarget = (short) ((UByte.ByteToShort(temp[5]) * 256) + UByte.ByteToShort(temp[6]));
                    this.mDirection = temp[7];
                }
                // Chart data is read whenever a backup record exists, even if the type byte did
                // not match; the return skips the log line for a missing backup.
                ReadChartDataFromBackupRam();
                return;
            }
            TDSMain.cu.log.Log(1, "No backup found for analog sensor: " + this.name);
        }
    }

    @Override
    protected boolean CheckOutput() {
        // With no heat function there is nothing to drive, and false tells the caller that no
        // output was checked.
        if (this.mHeat.size() == 0) {
            return false;
        }
        // The comparisons below use mPrevTarget as it stands after getTarget() returns.
        getTarget();
        if (this.mPower) {
            // A level above 1023, error codes included, switches the output off. Below the target
            // it is driven with 255, and at or above the target with 0. Each switch is first
            // logged with the sensor and output addresses.
            if (this.niveau > 1023) {
                TDSMain.cu.log.Log(5, "A;" + this.adr.GetLogString() + ";" + ((TTFncSet) this.mHeat.get(0)).mOutp.adr.GetLogString());
                ((TTFncSet) this.mHeat.get(0)).Activate(0);
            } else if (this.niveau < this.mPrevTarget) {
                TDSMain.cu.log.Log(5, "A;" + this.adr.GetLogString() + ";" + ((TTFncSet) this.mHeat.get(0)).mOutp.adr.GetLogString());
                ((TTFncSet) this.mHeat.get(0)).Activate(255);
            } else if (this.niveau >= this.mPrevTarget) {
                TDSMain.cu.log.Log(5, "A;" + this.adr.GetLogString() + ";" + ((TTFncSet) this.mHeat.get(0)).mOutp.adr.GetLogString());
                ((TTFncSet) this.mHeat.get(0)).Activate(0);
            }
        }
        return true;
    }

    @Override
    public void UpdateValueShort(short val) {
        short toUpdate = (short) 0;
        short oldTarget = this.mPrevTarget;
        byte oldAct = getAction();
        // The raw value is shifted right by two, so a raw 4092 becomes level 1023.
        this.niveau = (short) (val >> 2);
        toUpdate = (short) (1 | 0);
        // With signal 3, a level of 90 or less is replaced by a code above 32512, so the branch
        // below records it as an error.
        if (this.mSignal == (byte) 3 && this.niveau <= 90) {
            this.niveau = (short) 32762;
        }
        // mError keeps only the low byte of the level; bit 256 is set both when an error appears
        // and when an earlier error clears.
        if (this.niveau > 32512) {
            this.mError = (byte) this.niveau;
            toUpdate = (short) (256 | toUpdate);
        } else if (this.mError != (byte) 0) {
            this.mError = (byte) 0;
            toUpdate = (short) (256 | toUpdate);
        }
        this.ForceRecal = false;
        CheckOutput();
        // Bit 1 is always reported; bit 4 is added when CheckOutput changed mPrevTarget, and bit 8
        // when getAction() changed.
        if (oldTarget != this.mPrevTarget) {
            toUpdate = (short) (4 | toUpdate);
        }
        if (oldAct != getAction()) {
            toUpdate = (short) (8 | toUpdate);
        }
        UpdateParents((short) toUpdate);
    }

    @Override
    public int getSensMax() {
        if (this.mSignal == (byte) 2 || this.mSignal == (byte) 3) {
            return 880;
        }
        return 1023;
    }

    @Override
    public String getLvlString(int value, boolean delta) {
        synchronized (this) {
            // Levels of 32512 and up are error codes shown through ErrorString; levels from 1024
            // to 32511 show as a plain error.
            if (value >= 32512) {
                return ErrorString(value) + " ";
            } else if (value > 1023) {
                return "error ";
            } else {
                String lvl = "";
                // The absolute value is formatted and the sign prefixed afterwards, so -505 with
                // two decimals and unit C becomes -5.05C.
                int intval = getIntDspVal(value);
                boolean negatief = false;
                if (intval < 0) {
                    negatief = true;
                }
                intval = Math.abs(intval);
                if (this.mDecimals == (byte) 2) {
                    // Two decimals are built from the hundreds part, then the tens digit, then the
                    // ones digit, so 1234 yields 12.34.
                    lvl = new StringBuilder(String.valueOf(new StringBuilder(String.valueOf(intval / 100)).append(".").toString())).append((intval / 10) % 10).toString();
                    lvl = new StringBuilder(String.valueOf(lvl)).append(intval % 10).toString();
                } else if (this.mDecimals == (byte) 1) {
                    lvl = new StringBuilder(String.valueOf(intval / 10)).append(".").append(intval % 10).toString();
                } else {
                    lvl = new StringBuilder(String.valueOf(intval)).toString();
                }
                lvl = new StringBuilder(String.valueOf(lvl)).append(this.mUnit).toString();
                if (negatief) {
                    lvl = "-" + lvl;
                }
                // The result is always six characters: an overlong string is trimmed, and becomes
                // DSPERR if it is still too long; shorter strings are padded on the left with
                // spaces.
                if (lvl.length() > 6) {
                    lvl = lvl.trim();
                }
                if (lvl.length() > 6) {
                    TDSMain.cu.log.Log(2, "LvlString for '" + this.name + "' is to long: <" + lvl);
                    lvl = "DSPERR";
                }
                if (lvl.length() > 6) {
                    lvl = lvl.substring(0, 5);
                }
                while (lvl.length() < 6) {
                    lvl = " " + lvl;
                }
                return lvl;
            }
        }
    }

    @Override
    public int getIntDspVal(int value) {
        double tempval;
        float waarde = 0.0f;
        // Maps the raw span linearly onto mMin to mMax; with mMin 0, mMax 100 and signal 0, a
        // value of 512 gives about 50.05. Other signal values leave the result at 0.
        if (this.mSignal == (byte) 1 || this.mSignal == (byte) 0) {
            waarde = ((this.mMax - this.mMin) / 1023.0f) * ((float) value) + this.mMin;
        } else if (this.mSignal == (byte) 2) {
            waarde = ((this.mMax - this.mMin) / 880.0f) * ((float) value) + this.mMin;
        }
        // Signal 3 starts at raw 176 and covers 704 steps up to 880, so raw 176 maps to mMin.
        if (this.mSignal == (byte) 3) {
            waarde = ((this.mMax - this.mMin) / 704.0f) * ((float) (value - 176)) + this.mMin;
        }
        int intval;
        // The result is a fixed-point integer scaled by 10 or 100 according to mDecimals, so 50.05
        // with one decimal becomes 500.
        if (this.mDecimals == (byte) 2) {
            tempval = (double) Math.round(100.0f * waarde);
            intval = (int) tempval;
        } else if (this.mDecimals != (byte) 1) {
            intval = Math.round(waarde);
        } else {
            tempval = (double) Math.round(10.0f * waarde);
            intval = (int) tempval;
        }
        return intval;
    }

    @Override
    protected short GetConditionLvl(TTFncSet fs) {
        // The option byte becomes the high byte and the level the low byte, so option 2 and level
        // 16 give 528; fs must be an OptFncSet for the cast to succeed.
        return (short) (UByte.ByteToShort(((OptFncSet) fs).mOpt) << 8 | UByte.ByteToShort(fs.mLvl));
    }

    @Override
    public String getChartUnit() {
        return this.mUnit;
    }

    @Override
    public double GetDisplayValue(int val) throws SensorValueErrorException {
        // Uses the same error thresholds as getLvlString but throws instead of returning text.
        if (val >= 32512) {
            throw new SensorValueErrorException(ErrorString(val));
        } else if (val > 1023) {
            throw new SensorValueErrorException("error");
        } else {
            double dval = (double) getIntDspVal(val);
            // Undoes the fixed-point scaling of getIntDspVal, so 500 with one decimal returns
            // 50.0.
            switch (this.mDecimals) {
                case (byte) 1:
                    return dval / 10.0d;
                case (byte) 2:
                    return dval / 100.0d;
                default:
                    return dval;
            }
        }
    }
}
