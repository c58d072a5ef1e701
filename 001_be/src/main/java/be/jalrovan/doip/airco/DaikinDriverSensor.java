/*
 * Caches the raw status bytes of one Daikin unit and translates them into the codes that
 * AircoDriverSensor callers expect. DaikinDriver calls dataChanged with this unit's slice of each
 * status report. It compares the slice with the cached bytes, copies groups that changed and
 * returns three flags (temperature, settings, fault) that decide whether the interface updates the
 * sensor. The getters decode the cached bytes on demand, rebuilding temperatures from four float
 * bytes into tenths of a degree plus 2730.
 */
package be.jalrovan.doip.airco;

public class DaikinDriverSensor extends AircoDriverSensor
{
    byte errstatus;  //1=ok -1=unknown
    byte status;     //0=unit off, else on
    byte mode0;      //1 for fanmode, 2 for heating, 4 for cooling and 64 for dry
    byte mode1;      //non-zero when automode
    /**
     * temp1..temp4 hold the measured-temperature float least significant byte first, as copied
     * from the report. DaikinDriver zeroes them to force a fresh update.
     */
    byte temp1;
    byte temp2;
    byte temp3;
    byte temp4;
    /**
     * The target bytes use the same order. DaikinDriver zeroes them after sending an out-of-range
     * target.
     */
    byte target1;
    byte target2;
    byte target3;
    byte target4;
    byte speed;
    byte dir;
    /**
     * The speed control level and the external auto flag are fixed at construction and only affect
     * getSpeed.
     */
    private byte mSpeedControl;
    private boolean mExternalAutoSpeed;

    public DaikinDriverSensor(byte speedcontrol, boolean externalAutoSpeed)
    {
        errstatus = 0;
        status = 0;
        mode0 = 0;
        mode1 = 0;
        temp1 = 0;
        temp2 = 0;
        temp3 = 0;
        temp4 = 0;
        target1 = 0;
        target2 = 0;
        target3 = 0;
        target4 = 0;
        speed = 0;
        dir = 0;
        mSpeedControl = speedcontrol;
        mExternalAutoSpeed = externalAutoSpeed;
    }

    /**
     * @param report status report bytes
     * @param start offset of this unit's data in the report
     * @return a boolean[] containing 3 booleans indicating
     *         <p>
     *         - [0] measured temperature
     *         - [1] power, set temperature, fan speed, fan direction, mode
     *         - [2] fault detected
     */
    public boolean[] dataChanged(byte[] report, int start)
    {
        boolean[] result = new boolean[3];
        result[0] = false;
        result[1] = false;
        result[2] = false;

        // Offsets are relative to start, which DaikinDriver places just after the zone's 4-byte
        // prefix: error at 0, power at 4, mode at 6..7, temperature at 16..19, target at 20..23,
        // speed at 24 and direction at 25. Each changed group is cached before its flag is set, so
        // the next call compares against this report.
        if (errstatus != report[start]) {
            errstatus = report[start];
            result[2] = true;
        }

        if (status != report[start + 4]) {
            status = report[start + 4];
            result[1] = true;
        }

        if ((mode0 != report[start + 6])
                || (mode1 != report[start + 7])) {
            mode0 = report[start + 6];
            mode1 = report[start + 7];
            result[1] = true;
        }

        if ((temp1 != report[start + 16])
                || (temp2 != report[start + 17])
                || (temp3 != report[start + 18])
                || (temp4 != report[start + 19])) {
            temp1 = report[start + 16];
            temp2 = report[start + 17];
            temp3 = report[start + 18];
            temp4 = report[start + 19];
            result[0] = true;
        }

        if ((target1 != report[start + 20])
                || (target2 != report[start + 21])
                || (target3 != report[start + 22])
                || (target4 != report[start + 23])) {
            target1 = report[start + 20];
            target2 = report[start + 21];
            target3 = report[start + 22];
            target4 = report[start + 23];
            result[1] = true;
        }

        if (speed != report[start + 24]) {
            speed = report[start + 24];
            result[1] = true;
        }

        if (dir != report[start + 25]) {
            dir = report[start + 25];
            result[1] = true;
        }

        return result;
    }


    /**
     * @return the current temperature in tenths of a degree Celsius plus 2730, as short value
     */
    @Override
    public short getValue()
    {
        // Bytes are passed most significant first. For example, cached 0x00, 0x00, 0xB0, 0x41
        // rebuild 22.0, returned as 220 + 2730 = 2950.
        return bytesToFloat(temp4, temp3, temp2, temp1);
    }

    @Override
    public short getTarget()
    {
        return bytesToFloat(target4, target3, target2, target1);
    }

    @Override
    public byte getMode()
    {
        // A non-zero mode1 reports auto (94) whatever mode0 holds. Otherwise mode0 is matched
        // against DaikinDriver's bit values, and unknown values give 0.
        if (mode1 != 0) // automode
        {
            return 94;
        }
        switch (mode0) {
            case DaikinDriver.MODE_COOL:
                return 96;
            case DaikinDriver.MODE_HEAT:
                return 95;
            case DaikinDriver.MODE_FAN:
                return 105;
            case 0:
                return 0;   // no action
            case DaikinDriver.MODE_DRY:
                return 108;
        }
        return 0;
    }

    @Override
    public boolean getCooling()
    {
        // In auto mode only mode1 == 2 counts as cooling. Outside auto, cool, fan and dry count as
        // cooling, while heat or any other value does not.
        if (mode1 != 0) {
            if (mode1 == 2) {
                return true;
            }
        } else // if not auto mode
        {
            if (mode0 == DaikinDriver.MODE_COOL) {
                return true; // if in cooling
            }
            if (mode0 == DaikinDriver.MODE_FAN) {
                return true; // if fan
            }
            if (mode0 == DaikinDriver.MODE_DRY) {
                return true; // if dry
            }
        }
        return false;
    }

    @Override
    public boolean getPower()
    {
        if (status == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public byte getSpeed()
    {
        // Speed 100 maps to 89 only with external auto speed. With two levels, speeds 1 and 2 give
        // 99; with three levels, 2 gives 99 and 1 gives 98. Every remaining case, including 100
        // without external auto, gives 97.
        if (speed == 100 && mExternalAutoSpeed) {
            return 89;
        }

        if (mSpeedControl == 2) {
            if (speed == 1 || speed == 2) {
                return 99;
            }
        } else if (mSpeedControl == 3) {
            if (speed == 2) {
                return 99;
            } else if (speed == 1) {
                return 98;
            }
        }

        return 97;
    }

    @Override
    public byte getDirection()
    {
        return dir;
    }

    @Override
    public byte getError()
    {
        // Error status 1 means no error (0), -1 gives -2, and any other value, including the
        // initial 0, gives -3.
        if (errstatus == 1) {
            return 0;
        } else if (errstatus == -1) {
            return -2; // unknown error
        } else {
            return -3;
        }
    }

    private short bytesToFloat(byte byte1, byte byte2, byte byte3, byte byte4)
    {
        String bitstr = "";
        bitstr += getBitsString(byte1);
        bitstr += getBitsString(byte2);
        bitstr += getBitsString(byte3);
        bitstr += getBitsString(byte4);

        // Long.valueOf is used because a 32-character string starting with 1 is out of range for
        // Integer.parseInt; intValue keeps the same 32 bits. The value is scaled to tenths and
        // rounded before 2730 is added, so 21.96 becomes 220.
        int intBits = Long.valueOf(bitstr, 2).intValue();
        float result = Float.intBitsToFloat(intBits);
        double tempval = (result * 10);
        tempval = Math.round(tempval);
        return (short) (tempval + 2730);
    }

    private String getBitsString(byte value)
    {
        // A negative byte widens to a 32-bit two's complement string, so only its last 8
        // characters are kept; for example, -80 ends in 10110000. Shorter strings are left-padded
        // with zeros.
        String bits = Integer.toBinaryString(value);
        while (bits.length() < 8) {
            bits = "0" + bits;
        }
        if (bits.length() > 8) {
            bits = bits.substring(bits.length() - 8);
        }
        return bits;
    }

}
