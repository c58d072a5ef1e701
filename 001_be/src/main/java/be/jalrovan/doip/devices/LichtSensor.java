/*
 * Models a light sensor whose readings run from 0 to 200 and map to lux text and numbers through
 * lookup tables. It drives the first entry of mHeat with hysteresis around mPrevTarget. When the
 * sensor sits on the local CPU, the constructor restores preset, modes, power flag, a 16-bit
 * target and direction from the central unit's backup store.
 */
package be.jalrovan.doip.devices;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.constants.LuxStrings;
import be.jalrovan.doip.exceptions.SensorValueErrorException;

public class LichtSensor extends Sensor {

	public LichtSensor(byte cen, String dname, short dnbr, byte type, byte chartIndex) {
		super(dname, new TTAddress(cen, (byte) 20, dnbr));
		mChartNr = chartIndex;
		mType = type;
		// Default preset, kept when no usable backup record exists.
		mActPreset = 26;
		mPower = true;

		if (adr.centrale == TDSMain.cu.cpu) {
			byte temp[] = (byte[]) TDSMain.cu.mBackUp.get(adr);
			if (temp != null) {
				// Only records tagged 3, 4 or 5 restore fields, but chart data is read for any
				// record found.
				if (temp[0] == 3 || temp[0] == 4 ||
						temp[0] == 5) {
					mActPreset = temp[1];
					mMode = temp[2];
					mSpeedMode = temp[3];
					if (temp[4] == 0) mPower = false;
					// Big-endian: bytes 0x01, 0x2C give 1*256+44 = 300.
					mORTarget = (short) (UByte.ByteToShort(temp[5]) * 256 + UByte.ByteToShort(temp[6]));
					mDirection = temp[7];
				}
				ReadChartDataFromBackupRam();
			} else
				TDSMain.cu.log.Log(1, "No backup found for lightsensor: " + name);
		}
	}

	public String getLvlString(int value, boolean delta) {
		synchronized (this) {
			// 32512 and up use ErrorString, 201 to 32511 give "error", and 0 to 200 index luxStr,
			// which needs 201 entries.
			if (value >= 32512) return ErrorString(value) + " ";
			else if (value > 200) return "error ".toString();
			else if (value < 0) return "fault ".toString();
			return LuxStrings.luxStr[value];
		}
	}

	protected boolean CheckOutput() {
		// False only when nothing is attached; an unpowered sensor still returns true.
		if (mHeat.size() == 0) return false;
		synchronized (this) {
			getTarget();

			if (mPower) {
				// With HysLux 5 and mPrevTarget 100, level 94 activates 255 and 105 activates 0,
				// while 95 to 104 leaves the output unchanged.
				if (niveau > 200) {
					TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
					((TTFncSet) mHeat.get(0)).Activate(0);
				} else if (niveau < mPrevTarget - Globals.HysLux) {
					TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
					((TTFncSet) mHeat.get(0)).Activate(255);
				} else if (niveau >= mPrevTarget + Globals.HysLux) {
					TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
					((TTFncSet) mHeat.get(0)).Activate(0);
				}
			}
		}
		return true;
	}

	public int getSensMax() {
		return 200;
	}

	public String getChartUnit() {
		return "Lux";
	}

	public byte GetSensorBaseType() {
		return 4;
	}

	protected byte GetSensorProgramType() {
		return mType;
	}

	public double GetDisplayValue(int val) throws SensorValueErrorException {
		// Readings above 200 or below 0 raise an exception carrying the error text instead of a value.
		if (val > 200) throw new SensorValueErrorException(ErrorString(val));
		if (val < 0) throw new SensorValueErrorException("fault");
		return LuxStrings.luxDoubles[val];
	}
}
