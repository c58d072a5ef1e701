/*
 * A sensor whose level is a percentage up to 100; it switches a single output fully on or off
 * around a target with hysteresis. On the controller matching its address, the constructor
 * restores preset, mode, speed mode, power, override target and direction from backup bytes when
 * the stored type matches. It then reloads chart data.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.javahelperclasses.UByte;

public class VochtSensor extends Sensor {
  public VochtSensor(final byte cen, final String dname, 
                                         final short dnbr, final byte chartNr) {
    super(dname, new TTAddress(cen, TTDevs.SENSOR, dnbr));
    mChartNr = chartNr;
    mType = 2;
    mActPreset = 26;
    mPower = true;

    if (adr.centrale == TDSMain.cu.getCpu()) {
      byte[] temp = TDSMain.cu.mBackUp.get(adr);
      if (temp != null) {
        if (temp[0] == mType) {
          mActPreset = temp[1];
          mMode = temp[2];
          mSpeedMode = temp[3];
          // Power is cleared only when byte 4 is zero; any other value leaves it true.
          if (temp[4] == 0x00) mPower = false;
          // Bytes 5 and 6 are read unsigned, high byte first, so 0x01 and 0x2C give 300.
          mORTarget = (short)(UByte.ByteToShort(temp[5]) * 256 + UByte.ByteToShort(temp[6]));
          mDirection = temp[7];
        }
        // Chart data is reloaded whenever a backup exists, even if its type byte does not match.
        readChartDataFromBackupRam();
      } else {
        TDSMain.cu.log.warn("No backup found for vochtsensor: " + getName());
      }
    }
  }

  @Override
  public String getLvlString(int no, boolean jointLvl) {
    synchronized (this) {
      // Values from 0x7f00 up are shown through errorString, and other values above 100 show
      // "error". Valid values are left-padded to six characters, so 45 becomes "   45%".
      if (no >= 0x7f00) 
        return errorString(no) + " ";
      if (no > 100)
        return "error ";

      String lvl = no + "%";

      while (lvl.length() < 6) lvl = " " + lvl;
      return lvl;
    }
  }

  @Override
  protected boolean checkOutput() {
    if (mOutput == null) return false;
     
    getTarget();
    // With target 50 and HysHum 5, the output turns on below 45 and off at 55 or more, and is left
    // as is in between. Any level above 100 turns it off. With power off, nothing is changed but
    // the method still returns true.
    if (mPower) {
      if (getNiveau() > 100) {
        TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + "0" + ";" + mOutput.getFunctionSetActionLogString());
        mOutput.Activate(0);
      } else if (getNiveau() < mPrevTarget - Globals.HysHum) {
        TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + "255" + ";" + mOutput.getFunctionSetActionLogString());
        mOutput.Activate(255);
      } else if (getNiveau() >= mPrevTarget + Globals.HysHum) {
        TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + "0" + ";" + mOutput.getFunctionSetActionLogString());
        mOutput.Activate(0);
      }
    }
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
  public double getDisplayValue(int val) throws ValueErrorException {
    return val;
  }

}
