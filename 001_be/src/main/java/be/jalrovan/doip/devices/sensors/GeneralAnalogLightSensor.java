/*
 * Converts a raw analog reading into a logarithmic light level, using the configured signal type
 * and a min/max scale. updateValueShort scales the reading and flags supervision codes above
 * 0x7f00. Otherwise it maps the reading through getLuxVal and log10, runs checkOutput, and reports
 * value, target, action and error changes to parents as bits 1, 4, 8 and 0x100.
 */
package be.jalrovan.doip.devices.sensors;

import java.util.StringTokenizer;

public class GeneralAnalogLightSensor extends LichtSensor implements AnalogSensor {
    private byte mSignal = 0;
    private float mMin = 0;
    private float mMax = 0;

    public GeneralAnalogLightSensor(byte cen, String dname, short dnbr, byte type, byte chartIndex) {
        super(cen, dname, dnbr, type, chartIndex);
        mInterfCalc = 2;
        mInterfTiming = 1;
    }

    @Override
    public void setOptions(StringTokenizer tok) {
        // Tokens are the signal type, two skipped values, then the scale minimum and maximum.
        mSignal = (byte) Integer.parseInt(tok.nextToken());
        tok.nextToken();
        tok.nextToken();
        mMin = Float.parseFloat(tok.nextToken());
        mMax = Float.parseFloat(tok.nextToken());
    }

    @Override
    public void updateValueShort(short val) {
        int toUpdate = 0;
        short oldTarget = mPrevTarget;
        byte oldAct = getAction();
        // Drops the two low bits, so a raw 4092 becomes 1023, the top of the signal 0/1 range.
        val = (short) (val >> 2);
        setNiveau(val);
        toUpdate |= 1;

        // Signal 3 readings of 90 or less are replaced by an error level whose low byte, 0xFA,
        // becomes the error code below.
        if (mSignal == 3 && val <= 90) {
            setNiveau((short) 0x7ffa);
        }

        if (getNiveau() > 0x7f00) {
            //Suppersivie foutcode doorsturen naar apstraction layer
            setError((byte) getNiveau());
            toUpdate |= 0x100;
        } else {
            double temp = getLuxVal(getNiveau());
            // Worked example: 99 gives log10(100) * 40 = 80, 999 gives 120, and 0 gives 0.
            setNiveau((short) Math.round(Math.log10(temp + 1) * 40));
            // The error flag is raised only when a previous error is actually cleared.
            if (getError() != 0) {
                setError((byte) 0);
                toUpdate |= 0x100;
            }
        }

        checkOutput();

        if (oldTarget != mPrevTarget) {
            toUpdate |= 4;
        }
        if (oldAct != getAction()) {
            toUpdate |= 8;
        }

        updateParents((short) toUpdate);
    }

    public double getLuxVal(int value) {
        float waarde = 0f;
        if (mSignal == 0 || mSignal == 1) {
            // Worked example: with min 0, max 1000 and signal 0, value 512 gives about 500.5.
            // Signal 2 spans 0 to 880. Signal 3 spans 176 to 880, so 880 gives max, 176 gives min,
            // and values below 176 fall under min. Other signal types return 0.
            waarde = (((mMax - mMin) / (float) 1023) * value) + mMin;
        } else if (mSignal == 2) {
            waarde = (((mMax - mMin) / (float) 880) * value) + mMin;
        }

        if (mSignal == 3) {
            waarde = (((mMax - mMin) / (float) 704) * (value - 176)) + mMin;
        }
        return waarde;
    }

    @Override
    public byte getDisplayType() {
        return 5;
    }

    @Override
    public byte getSensorProgramType() {
        return 7;
    }

    @Override
    public byte getSignalType() {
        return mSignal;
    }
}
