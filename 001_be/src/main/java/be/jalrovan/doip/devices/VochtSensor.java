/*
 * Models a percentage-level sensor that switches a single output with hysteresis. On the local
 * central unit the constructor restores saved settings and chart data from backup memory. Readings
 * are formatted as right-aligned percentages, and CheckOutput drives the first output on or off
 * around the target.
 */
package be.jalrovan.doip.devices;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.exceptions.SensorValueErrorException;

public class VochtSensor extends Sensor {
    public VochtSensor(byte centralUnitNumber, String name, short nodeNumber, byte chartNr) {
        super(name, new TTAddress(centralUnitNumber, (byte) 20, nodeNumber));
        mChartNr = chartNr;
        mType = 2;
        mActPreset = 26;
        mPower = true;
        // Backup is only read when the sensor's address belongs to this central unit's own cpu.
        if (adr.centrale == TDSMain.cu.cpu) {
            byte[] temp = TDSMain.cu.mBackUp.get(adr);

            if (temp != null) {
                // Settings are restored only when the stored type byte matches; chart data is read
                // either way.
                if (temp[0] == mType) {
                    mActPreset = temp[1];
                    mMode = temp[2];
                    mSpeedMode = temp[3];
                    if (temp[4] == 0)
                        mPower = false;
                    // High byte then low byte, so bytes 0x01 and 0x2C give 1*256+44 = 300.
                    mORTarget = (short) (UByte.ByteToShort(temp[5]) * 256 +
                            UByte.ByteToShort(temp[6]));
                    mDirection = temp[7];
                }
                ReadChartDataFromBackupRam();
            } else
                TDSMain.cu.log.Log(1, "No backup found for vochtsensor: " +
                        name);
        }
    }

    @Override
    public String getLvlString(int lvl, boolean presetmode) {
        synchronized (this) {
            // Values 101 through 32511 fall to the plain "error " text below.
            if (lvl >= 32512)
                return ErrorString(lvl) + " ";

            if (lvl > 100)
                return "error ";

            String temp = lvl + "%";
            // Left-pads to six characters, so 55 becomes "   55%".
            while (temp.length() < 6)
                temp = " " + temp;
            return temp;
        }
    }

    @Override
    protected boolean CheckOutput() {
        if (mHeat.size() == 0)
            return false;

        getTarget();

        if (mPower) {
            if (niveau > 100)
            {
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() +
                        ";" + mHeat.get(0).mOutp.adr.GetLogString());
                mHeat.get(0).Activate(0);
            } else if (niveau < (mPrevTarget - Globals.HysHum)) { //prev is oldsetpoint
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() +
                        ";" + mHeat.get(0).mOutp.adr.GetLogString());
                mHeat.get(0).Activate(255);
            } else if (niveau >= (mPrevTarget + Globals.HysHum)) {
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() +
                        ";" + mHeat.get(0).mOutp.adr.GetLogString());
                mHeat.get(0).Activate(0);
            }
        }

        // Returns true whenever an output exists, even with power off.
        return true;
    }

    @Override
    public int getSensMax() {
        return 100;
    }

    @Override
    public String getChartUnit() {
        return "%";
    }

    @Override
    public double GetDisplayValue(int lvl) throws SensorValueErrorException {
        return lvl;
    }
}
