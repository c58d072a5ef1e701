/*
 * Models a pulse-counting sensor that switches its first linked output and reports its state in
 * fixed byte layouts. UpdateValueShort stores a live reading in niveau. UpdateTotal stores
 * per-quarter-hour counts, keeps a window of quarters and sums them into mTotal. Both then call
 * CheckOutput, which calls getTarget to refresh mPrevTarget and compares the live value or mTotal
 * with it. They then pass change flags to UpdateParents: 4 if the target changed, 8 if the action
 * changed. mShowRealTime chooses live versus total for control, conditions and display.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.charts.ChartBackUpData;
import be.jalrovan.doip.charts.ColumnSensorData;
import be.jalrovan.doip.charts.DemoPulseSensorData;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class PulseSensor extends Sensor {

	// formatting
	public int mTotal = 0;
	/**
	 * Maps quarter-hour Calendar keys, with seconds dropped, to Short pulse counts; mTotal is
	 * always rebuilt as the sum of its values.
	 */
	private Hashtable mQuarterTotal = new Hashtable();
	public byte mDecimals = 0;
	public String mUnit = "";
	public String mRtUnit = "";

	// realtime
	public int mPulsePerUnit = 0; // pulses per unit (mUnit)
	public boolean mShowRealTime = false;
	/**
	 * SecondsPerTimeBase maps 1..5 to seconds; 5 also makes UpdateTotal keep a rolling 24 hours
	 * instead of the current day.
	 */
	public byte mTimeBase = 1; // unit per given time base (second/
								// minute/ hour/ day)
	public int mRtUnitsPerUnit = 1;

	private byte mSensorType;

	/**
	 * Uses device type byte 20 in the address; backup restore and chart setup only run when the
	 * sensor belongs to the local cpu.
	 */
	public PulseSensor(byte cen, String dname, short dnbr, byte type,
			byte chartIndex) {
		super(dname, new TTAddress(cen, (byte) 20, dnbr));
		mChartNr = chartIndex;
		mSensorType = type;
		mType = 8;
		mInterfCalc = 3;
		mInterfTiming = 3;
		mActPreset = 26;
		mPower = true;
		if (adr.centrale == TDSMain.cu.cpu) {
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if (temp != null) {
				// Backup layout: [0] type, [1] preset, [2] mode, [3] speed mode, [4] power (0
				// means off), [5..6] override target, [7] direction; ignored unless [0] equals 8.
				if (temp[0] == this.mType) {
					this.mActPreset = temp[1];
					this.mMode = temp[2];
					this.mSpeedMode = temp[3];
					if (temp[4] == 0) {
						this.mPower = false;
					}
					// Big-endian unsigned pair, e.g. 0x01, 0x2C gives 256 + 44 = 300.
					this.mORTarget = (short) (UByte.ByteToShort(temp[5]) * 256 + UByte
							.ByteToShort(temp[6]));
					this.mDirection = temp[7];
				}
				if (mChartNr > 0) {
					ChartBackUpData data = TDSMain.cu.mBackUp.getChart(adr,
							mChartNr);
					if (data != null) {
						mChartData = new ColumnSensorData(this, data, 0,
								Integer.MAX_VALUE);
						TDSMain.cu.mClock.AddChartDevice(this);
					}
				}

			} else {
				TDSMain.cu.log.Log(1, "No backup found for pulse sensor: "
						+ this.name);
			}
			// Gives a charted sensor an empty chart when the backup held none or there was no
			// backup, so it is still registered with the clock exactly once.
			if (mChartNr > 0 && mChartData == null) {
				mChartData = new ColumnSensorData(this);
				TDSMain.cu.mClock.AddChartDevice(this);
			}
		}
	}

	@Override
	protected boolean CheckOutput() {
		// Without a linked output set there is nothing to drive.
		if (mHeat.size() == 0)
			return false;
		// Called for its side effect: mPrevTarget is recalculated and read below.
		getTarget();
		int waarde = niveau;
		if (!this.mShowRealTime)
			waarde = mTotal;
		// With power off the output is left as it is, yet true is still returned.
		if (!mPower) {
			return true;
		} else {
			// A live value above 0x7F00 is an error code, so the output goes to 0. Otherwise it is
			// 255 when the value reaches the target and 0 when it is below.
			if (waarde > 0x7F00 && mShowRealTime) {
				TDSMain.cu.log.Log(
						5,
						"A;" + this.adr.GetLogString() + ";"
								+ ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
				((TTFncSet) mHeat.get(0)).Activate(0);
			} else if (waarde < mPrevTarget) {
				TDSMain.cu.log.Log(
						5,
						"A;" + this.adr.GetLogString() + ";"
								+ ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
				((TTFncSet) mHeat.get(0)).Activate(0);
			} else if (waarde >= mPrevTarget) {
				TDSMain.cu.log.Log(
						5,
						"A;" + this.adr.GetLogString() + ";"
								+ ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
				((TTFncSet) mHeat.get(0)).Activate(255);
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
			if (mORTarget != 0) {
				mActPreset = 0;
				target = mORTarget;
			}
			mDisplayTarget = target;
			if (!mPower)
				target = 0;
			mPrevTarget = target;
			return target;
		}
	}

	@Override
	public void UpdateValueShort(short val) {
		int toUpdate = 0;
		short oldTarget = mPrevTarget;
		byte oldAct = getAction();
		niveau = val;
		toUpdate |= 1;
		if (niveau > 0x7F00) {
			mError = (byte) niveau;
			toUpdate |= 0x100;
		} else if (mError != 0) {
			mError = 0;
			toUpdate |= 0x100;
		}
		ForceRecal = false; // *** during communication does a sensor need recal?
		CheckOutput();
		if (oldTarget != mPrevTarget)
			toUpdate |= 4;
		if (oldAct != getAction()) {
			toUpdate |= 8;
		}
		UpdateParents((short) toUpdate);
	}

	public void UpdateTotal(short val) {
		// Arrives as a signed short, so negative counts are logged and dropped before anything is
		// charted or stored.
		if (val < 0) {
			TDSMain.cu.log.Log(1, this.adr.GetLogString()
					+ " received negative value:" + val);
			return;
		}
		TDSMain.cu.log.Log(5, "Q;" + this.adr.GetLogString()
				+ ";" + val);
		LogChartData(val);
		int toUpdate = 0;
		short oldTarget = mPrevTarget;
		byte oldAct = getAction();
		toUpdate |= 0x800;
		Calendar cal = TDSMain.cu.mClock.getDateTime();
		// round the time to the nearest quarter of an hour
		int minRest = cal.get(Calendar.MINUTE) % 15;
		if (minRest > 7) {
			cal = new GregorianCalendar(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			cal.add(Calendar.MINUTE, (15 - minRest));
		} else {
			cal = new GregorianCalendar(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			cal.add(Calendar.MINUTE, -1 * minRest);
		}
		// Time base 5 drops quarters 24 hours or more from the new one; other bases drop quarters
		// with a different day of month, so the total resets daily.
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
				if ((cal.get(Calendar.DATE) != (oldcal.get(Calendar.DATE)))) {
					mQuarterTotal.remove(oldcal);
				}
			}
		}
		mQuarterTotal.put(cal, new Short(val));
		// Recomputed from scratch so replaced or pruned quarters leave no trace in the total.
		mTotal = 0;
		Enumeration en = mQuarterTotal.keys();
		while (en.hasMoreElements()) {
			mTotal += ((Short) mQuarterTotal.get((Calendar) en.nextElement()))
					.shortValue();
		}
		ForceRecal = false; // *** during communication does a sensor need
		// recal?
		CheckOutput();
		if (oldTarget != mPrevTarget)
			toUpdate |= 4;
		if (oldAct != getAction()) {
			toUpdate |= 8;
		}
		UpdateParents((short) toUpdate);
	}

	@Override
	public int getSensMax() {
		// 0x7F00 (32512) is the highest valid reading; larger values are treated as error codes
		// throughout the class.
		return 0x7F00;
	}

	@Override
	public String getLvlString(int value, boolean delta) {
		synchronized (this) {
			if (mShowRealTime)
				if (value >= 0x7F00) {
					return ErrorString(value) + " ";
				} else if (value > 0x7F00)
					return "error ";
			String lvl = "";
			int intval = getIntDspVal(value);
			int comma;
			if (this.mDecimals == 2) {
				comma = (intval / 10) % 10;
				lvl = (intval / 100) + "." + comma;
				comma = intval % 10;
				lvl = lvl + comma;
			} else if (this.mDecimals == 1) {
				comma = intval % 10;
				lvl = (intval / 10) + "." + comma;
			} else
				lvl = intval + "";
			if (mShowRealTime)
				lvl = lvl + mRtUnit;
			else
				lvl = lvl + mUnit;
			if (lvl.length() > 6)
				lvl = lvl.trim();
			if (lvl.length() > 6) {
				if (mShowRealTime)
					lvl = lvl.replace(this.mRtUnit, "");
				else
					lvl = lvl.replace(this.mUnit, "");
				if (lvl.length() > 6) {
					TDSMain.cu.log.Log(2, "LvlString for '" + name
							+ "' is to long: <" + lvl);
					lvl = "HIGH";
				}
			}
			while (lvl.length() < 6) {
				lvl = " " + lvl;
			}
			return lvl;
		}
	}

	@Override
	public int getIntDspVal(int value) {
		float waarde = 0;
		waarde = (float) (GetDisplayValue(value, mShowRealTime));
		int intval;
		if (this.mDecimals == 2) {
			double tempval = Math.round(waarde * 100);
			intval = (int) tempval;
		} else if (this.mDecimals == 1) {
			double tempval = Math.round(waarde * 10);
			intval = (int) tempval;
		} else
			intval = Math.round(waarde);
		return intval;
	}

	@Override
	protected short GetConditionLvl(TTFncSet fs) {
		// 16-bit level: mLvl is the low byte and mOpt the high byte, e.g. 0x2C and 0x01 give 300.
		return (short) (UByte.ByteToShort(fs.mLvl) | (UByte.ByteToShort(((OptFncSet) fs).mOpt) << 8));
	}

	private int SecondsPerTimeBase(int timebase) {
		// 1 second, 2 minute, 3 hour, 4 and 5 day; an unknown base counts as one second.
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
		default:
			return 1;
		}
	}

	@Override
	public int getDisplayNiveau() {
		return getDisplayNiveau(mShowRealTime);
	}

	private int getDisplayNiveau(boolean realtime) {

		if (realtime)
			return niveau;
		else
			return mTotal;
	}

	@Override
	public byte[] GetCCTOutputReport(byte info) {
		byte[] mess = new byte[26];
		mess[0] = 0x10;
		mess[1] = adr.centrale;
		mess[2] = 20;
		mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
		mess[4] = (byte) (adr.number & 0xFF);
		mess[5] = mError;
		mess[6] = (byte) ((niveau & 0xFF00) >> 8);
		mess[7] = (byte) (niveau & 0xFF);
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
		if (mPower)
			mess[18] = (byte) 0xFF;
		else
			mess[18] = (byte) 0x00;
		mess[20] = mPrevAction;
		mess[21] = mDirection;
		mess[22] = (byte) ((mTotal & 0xFF000000) >> 24);
		mess[23] = (byte) ((mTotal & 0xFF0000) >> 16);
		mess[24] = (byte) ((mTotal & 0xFF00) >> 8);
		mess[25] = (byte) (mTotal & 0xFF);
		return mess;
	}

	@Override
	public byte[] GetEthernetReport() {
		byte[] data = new byte[24];
		data[0] = mError;
		data[1] = (byte) ((niveau & 0xFF00) >> 8);
		data[2] = (byte) (niveau & 0xFF);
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
		if (mPower)
			data[13] = 0x01;
		else
			data[13] = 0x00;
		data[15] = (byte) ((mPrevTarget & 0xFF00) >> 8);
		data[16] = (byte) (mPrevTarget & 0xFF);
		data[17] = mPrevAction;
		data[18] = mDirection;
		data[19] = (byte) 0x00;

		byte[] tot = UByte.IntToByteArray(mTotal);
		System.arraycopy(tot, 0, data, 20, tot.length);
		return data;
	}

	@Override
	public int ProcesEthernetMessage(byte[] buff, int start, byte report) {
		short toupdate = 0;
		byte[] b = new byte[24];
		System.arraycopy(buff, start, b, 0, 24);
		// Only an unchanged block is skipped, unless mError is -128, which forces a reload; 0x80
		// marks a reload and 0x100 a changed error.
		if (!Arrays.equals(b, this.OldEthernetbuff) || mError == -128) {
			toupdate |= 0x80;
			if (mError != buff[start]) {
				mError = buff[start];
				toupdate |= 0x100;
			}
			niveau = (short) ((UByte.ByteToShort(buff[start + 1]) << 8) + UByte
					.ByteToShort(buff[start + 2]));
			mDay = (short) ((UByte.ByteToShort(buff[start + 3]) << 8) + UByte
					.ByteToShort(buff[start + 4]));
			mNight = (short) ((UByte.ByteToShort(buff[start + 5]) << 8) + UByte
					.ByteToShort(buff[start + 6]));
			mORTarget = (short) ((UByte.ByteToShort(buff[start + 7]) << 8) + UByte
					.ByteToShort(buff[start + 8]));
			mStandby = buff[start + 9];
			mActPreset = buff[start + 10];
			mMode = buff[start + 11];
			mSpeedMode = buff[start + 12];
			if (buff[start + 13] == 0x00)
				mPower = false;
			else
				mPower = true;
			mPrevTarget = (short) ((UByte.ByteToShort(buff[start + 15]) << 8) + UByte
					.ByteToShort(buff[start + 16]));
			mPrevAction = buff[start + 17];
			mDirection = (byte) buff[start + 18];
			this.OldEthernetbuff = b;
			mTotal = UByte.ByteArrayToInt(buff, start + 20);
			UpdateParents(toupdate);
		}
		// Returns the offset of the next device block whatever was applied.
		return start + 24;
	}

	@Override
	protected short getNextValue(short Val, short minVal, short maxVal) {
		int OrgDispVal = getIntDspVal(Val);
		byte i = 0;
		// search for a value that displays diferent
		for (i = 0; i < 100; i++) {
			short newVal = (short) (Val + 100);
			if (newVal > this.getSensMax())
				return Val;
			if (newVal > maxVal)
				return Val;
			if (newVal < minVal)
				return minVal;
			else
				Val = newVal;
			if (OrgDispVal != getIntDspVal(Val))
				break;
		}
		return Val;
	}

	@Override
	protected short getPrevValue(short Val, short minVal, short maxVal) {
		int OrgDispVal = getIntDspVal(Val);
		byte i = 0;
		// search for a value that displays different
		for (i = 0; i < 100; i++) {
			short newVal = (short) (Val - 100);
			if (newVal > this.getSensMax())
				return Val;
			if (newVal > maxVal)
				return Val;
			if (newVal < minVal)
				return minVal;
			else
				Val = newVal;
			if (OrgDispVal != getIntDspVal(Val))
				break;
		}
		return Val;
	}

	@Override
	public boolean getCondition(TTFncSet fs) {
		boolean blvl = false;
		if (fs.mLvl != 0)
			blvl = true;
		synchronized (this) {
			switch (fs.mAct) {
			case 28:
				short lvl = GetConditionLvl(fs);
				int calcniveau = niveau;
				if (!mShowRealTime)
					calcniveau = mTotal;
				else if (niveau > 0x7F00) {
					if (niveau != 0x7FFF)
						TDSMain.cu.log.Log(1,
								"Condition set to false because Sensor level for SENSOR "
										+ name + " is unknown ("
										+ getLvlString(niveau) + ")");
					return false;
				}
				switch (fs.GetCondition()) {
				case 0:
					if (calcniveau == lvl)
						return true;
					break;
				case 1:
					if (calcniveau > lvl)
						return true;
					break;
				case 2:
					if (calcniveau < lvl)
						return true;
					break;
				case 3:
					if (calcniveau >= lvl)
						return true;
					break;
				case 4:
					if (calcniveau <= lvl){
						return true;}
					break;
				}
				return false;
			default:
				if (this.IsState(fs, false) == blvl)
					return true;
				break;
			}
		}
		return false;
	}

	@Override
	public byte GetChartType(byte periode) {
		// Type 2 whenever real or demo chart data can be produced.
		if (mChartData == null && !TDSMain.cu.DEMO) {
			return 0;
		}
		return 2;
	}

	@Override
	public byte[][] GetChartData(byte periode, short height) {
		if (mChartData != null) {
			return mChartData.GetChartData(periode, height);
		} else if (TDSMain.cu.DEMO) {
			// Demo mode builds fresh generated data on each request.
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
	public void Stop() {
		// Stops the tester only while its thread is still running.
		if (test != null && chartThread != null && chartThread.isAlive()) {
			test.Stop();
		}
	}

	Thread chartThread;//debug
	PulseSensorChartTester test;//debug
	@Override
	public void LogChartData(GregorianCalendar timestamp) {
	}

	Random r = new Random();

	public void SimLogChartData(GregorianCalendar timestamp) {
		if (mChartData != null) {
			// The value is (-99..99) times the distance of the month field from 7, taken absolute,
			// so month 7 always logs 0 and month 0 logs up to 693.
			int val = Math.abs((r.nextInt() % 100) * Math.abs(timestamp.get(Calendar.MONTH) - 7));
			mChartData.AddData(timestamp, new Integer(val));
		}
	}

	/**
	 * adds pulse data to the chart data object, timestamped with the current
	 * time.
	 */
	private void LogChartData(short val) {
		if (mChartData != null) {
			// Stamped with the system time, not the controller clock used for quarter keys.
			mChartData.AddData(new GregorianCalendar(), new Integer(val));
		}
	}

	@Override
	public void CheckLogChartData(GregorianCalendar timestamp) {
		if (mChartData != null) {
			// put a new false 0 value if there's no data for more than half an
			// hour
			GregorianCalendar gc1 = new GregorianCalendar();
			gc1.setTimeInMillis(mChartData.GetLastTimeStampInMillis());
			long diff = timestamp.getTimeInMillis()
					- mChartData.GetLastTimeStampInMillis();
			// If more than 30 minutes have passed since the last chart point, a 0 is added 8
			// minutes before the timestamp, e.g. last 9:20, now 10:00 gives 0 at 9:52.
			if (diff > (1800 * 1000)) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeInMillis(timestamp.getTimeInMillis());
				gc.add(Calendar.MINUTE, -8);
				mChartData.AddData(gc, new Integer(0));
			}
		}
	}

	@Override
	public double GetDisplayValue(int val) {
		return GetDisplayValue(val, false);
	}

	public double GetDisplayValue(boolean realtime) {
		return GetDisplayValue(getDisplayNiveau(realtime), realtime);
	}

	public double GetDisplayValue(int val, boolean realtime) { // realtime
		// uses
		// pulses close together to calculate unit usage, else the number of
		// units used is dispalyed (then we are using subintervals)
		if (val == 0)
			return 0;
		double waarde;
		if (realtime) {
			if (!mShowRealTime)
				waarde = ((double) val * (1000 / (double) mPulsePerUnit));
			else
				waarde = (double) val * ((double) mRtUnitsPerUnit * (double) SecondsPerTimeBase(mTimeBase))
						/ (3600 * (double) mPulsePerUnit);
		} else
			waarde = ((double) val / (double) mPulsePerUnit);
		int temp = (int) (waarde * Math.pow(10.0, mDecimals));
		return temp / Math.pow(10.0, mDecimals);
	}

	@Override
	public byte GetSensorBaseType() {
		return mSensorType;
	}

	@Override
	public byte getProgramByte(byte progCommand) {
		byte prgByte = (byte) 0;

		if (progCommand == 20) {
			// Timing goes into bits 5..7, calc into bits 3..4, low bits 6; the constructor
			// defaults 3 and 3 give 0x7E.
			prgByte = (byte) ((byte) (mInterfTiming << 5) | (byte) (mInterfCalc << 3)
					| 6);
		} else if (progCommand == 0x00) {
			// Command 0 marks the reading unknown with 0x7FFF, which getCondition treats as false
			// without logging; any other command sets 0x7FF0.
			niveau = 0x7FFF;
		} else {
			niveau = 0x7FF0;
			TDSMain.cu.log.Log(2, "To old interface for pulse sensor: "
					+ this.name);
		}
		return prgByte;
	}
}
