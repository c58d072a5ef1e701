/*
 * Models a temperature sensor that also works as a thermostat. It keeps day, night, standby and
 * night-cool setpoints together with a preset, mode, fan speed, power flag and direction. When the
 * sensor belongs to the local central unit, the constructor restores that state from the backup
 * store, and Do applies incoming action commands to it. Each change goes through getTarget, which
 * derives mPrevTarget, mCooling, mProtection and mSpeedSet from the override or preset, the mode
 * and the measured niveau. StartThread then either sends messages (types 6, 101 and 104) or drives
 * the heat and cool output sets from a worker thread that repeats CheckOutput. Temperatures are
 * shorts in tenths of a degree offset by 273 (see GetDisplayValue), and travel on the wire as
 * single bytes through getValueAsTDSByte and getValueFromTDSByte.
 */
package be.jalrovan.doip.devices;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.charts.ChartBackUpData;
import be.jalrovan.doip.charts.DemoTempSensorData;
import be.jalrovan.doip.charts.LineSensorData;
import be.jalrovan.doip.exceptions.SensorValueErrorException;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.timezone.GregorianCalendar;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class TempSensor extends Sensor implements Runnable
{
	/**
	 * Step used by getNextValue, getPrevValue and the standby +/- action; with 5, a value of 2932
	 * rounds up to 2935 or down to 2930.
	 */
	public byte mStepSize=5; 

	/**
	 * Converts the PWM on and off times, which are counted in seconds, into the milliseconds that
	 * Thread.sleep expects in DoPWM.
	 */
	private final int MILLISECONDS = 1000;   // milliseconds per second

	Thread mainThread;
	/**
	 * Worker thread that executes run() on this sensor. StartThread creates it when none is alive
	 * and interrupts it when a forced recalculation is requested.
	 */
	Thread timer;
	Thread chartThread;
	/**
	 * Stop only stops this tester when chartThread is alive.
	 */
	TempSensorChartTester test;

	/**
	 * Written by SwitchOutputOn and read by DoPWM. OnTime is in seconds and CycleTime is in
	 * minutes, so one PWM cycle lasts CycleTime*60 seconds.
	 */
	int OnTime, CycleTime;
	
	/**
	 * Set by StartThread before it interrupts the worker. DoPWM checks it around each sleep and
	 * clears it, which ends the current cycle so run() returns and a fresh thread can start.
	 */
	boolean RecalNeeded = false;
	/**
	 * Set by Stop. Once it is true, DoPWM returns false at its next checkpoint, which ends the
	 * run() loop.
	 */
	boolean mStopTime = false;

	public TempSensor(byte cen, String dname, short dnbr, byte type, byte index, byte chartIndex)
	{
		// The address is built from the central unit byte, a fixed second byte of 20 and the
		// device number. Defaults are assigned first so that a backup can overlay them.
		super(dname, new TTAddress(cen, (byte)20, dnbr));
		
		// Traced through GetDisplayValue, 2780 gives 2780/10 - 273 = 5.0 degrees. mStandby is a
		// delta, so 25 gives 2.5 degrees.
		mDay = 2780;
		mNight = 2780;
		mStandby = 25;
		
		// 3030 gives 30.0 degrees. The same value is the upper clamp for targets in getTarget and
		// in the +/- actions.
		mNightCool = 3030;
		// 32767 is what getValueFromTDSByte returns for byte -1. Because it is at least 32512,
		// GetDisplayValue reports an error text until a real reading arrives.
		niveau = 32767;
		mChartNr = chartIndex;
		mType = type;
		mIndex = index;
				
		// Defaults are AUTO mode (94), preset 26 (the day setpoint in getTarget) and speed mode
		// 89, which lets getTarget pick the speed from the distance to the target.
		mMode = 94;
		mActPreset = 26;
		mSpeedMode = 89;
		mPower = true;
		
		// Get BackupData from Backup queue
		if(adr.centrale==TDSMain.cu.cpu) // Backup only for local sensors
		{
			// Backup layout: byte 0 type, 1 preset, 2 mode, 3 speed mode, 4 power (0 means off), 5
			// and 6 the target with the high byte first, 7 direction. State is restored only when
			// the stored type matches mType.
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if(temp!=null)
			{
				if(temp[0] == mType)
				{
					mActPreset = temp[1];
					mMode = temp[2];
					mSpeedMode = temp[3];
					if(temp[4]==0) mPower = false;
					// A high byte with its top bit set gives a negative short, and then only its
					// low byte is decoded as an error code. For example, bytes 0xFF,0xFF give -1,
					// which maps back to 32767.
					short TDS = (short)(UByte.ByteToShort(temp[5])*256+UByte.ByteToShort(temp[6]));
					if(TDS<0)
					{
						TDS = getValueFromTDSByte((byte)TDS, false);
					}
					// The same value feeds the override, previous and display targets. A nonzero
					// restored target therefore acts as an override, and the next getTarget call
					// sets mActPreset to 0.
					mORTarget = TDS;
					mPrevTarget = TDS;
					mDisplayTarget = TDS;
					mDirection = temp[7];
				}
				
				// Chart history is restored only when a backup record was found. Otherwise the
				// block below creates an empty chart.
				if(mChartNr > 0)
				{
					ChartBackUpData data = TDSMain.cu.mBackUp.getChart(adr, mChartNr);
					
					if(data != null)
					{
						mChartData = new LineSensorData(this, data, 2330, 3530);
						TDSMain.cu.mClock.AddChartDevice(this);
					}
				}
			}
			else
			{
				TDSMain.cu.log.Log(1, "No backup found for tempsensor: " + name);
			}
			
			// Covers three cases: no backup, a backup without chart data, and a stored type
			// mismatch. Each still gets a fresh chart and clock registration when a chart number
			// is set.
			if(mChartNr > 0 && mChartData==null) 
			{
				mChartData = new LineSensorData(this);
				TDSMain.cu.mClock.AddChartDevice(this);
			}
		}
	}

	@Override
	public String getSensVal16()
	{
		// Builds a 16-column display line. Columns 0 to 5 hold the state or target, column 6
		// onward the mode, with the speed overwriting from column 7. The measured value is
		// right-aligned to end at column 14.
		synchronized(this)
		{
			char[] line = new char[16];
			
			// Pre-filling with spaces keeps columns that no branch writes blank.
			for(int i=0 ; i<16 ; i++) line[i] = ' ';
		
			// Only controlled sensors show state, mode and speed. Others show just the measured
			// value.
			if(IsGestuurd())
			{
				
				// Checked in priority order: power off, then open window, then frost protection
				// (mProtection or preset 24), and only after that the numeric target.
				if(!mPower)
				{
					line[0] = ' ';	line[1] = 'O'; 	line[2] = 'F'; 	line[3] = 'F'; 	line[4] = ' ';
				}
				else if(mWindowOpen)
				{
					line[0] = ' ';	line[1] = 'w'; 	line[2] = 'i'; 	line[3] = 'n'; 	line[4] = ' ';
				}
				else if(mProtection || mActPreset == 24)
				{
					line[0] = ' ';	line[1] = 'f'; 	line[2] = 'r'; 	line[3] = 'o'; 	line[4] = ' ';
					
				}
				else
				{
					// The target text is written at columns 1 to 4. Column 0 then gets a marker
					// for the current heating or cooling direction.
					addString(line, getLvlString(mPrevTarget), 1);
					
					// In AUTO mode the marker is '*' when cooling and '+' when heating. Any other
					// mode gets '~' plus character 127 at column 5.
					if(mMode == 94)
					{
						if(mCooling) line[0] = '*';
						else line[0] = '+';
					}
					else
					{
						line[0] = '~'; 
						line[5] = 127;
					}
				}
	
				if(mMode == 94) 			addString(line, "AUTO", 6);
				else if(mMode == 106) 		addString(line, "STOP", 6);
				else if(mMode == 105) 		addString(line, "VENT", 6);
				else if(mMode == 95) 		addString(line, "HEAT", 6);
				else if(mMode == 107) 		addString(line, "HEA+", 6);
				else if(mMode == 96) 		addString(line, "COOL", 6);
				else if(mMode == 108) 		addString(line, "DRY ", 6); 

				// "SPA" at column 7 overwrites the last three letters of the mode label, so column
				// 6 keeps only the first letter of the mode. The speed digit goes at column 9.
				if(IsMultiSpeed())
				{
					addString(line, "SPA", 7);
					if(mSpeedMode == 97) line[9] = '1';
					else if(mSpeedMode == 98) line[9] = '2';
					else if(mSpeedMode == 99) line[9] = '3';
				}
			}
			
			String valuestr = getLvlString(getDisplayNiveau()); 
			// The start column is 15 minus the text length, so the text always ends at column 14.
			// For example, " 5.0" starts at column 11.
			addString(line, valuestr, 15 - valuestr.length());
			return new String(line);
		}
	}

	private void CheckMode()
	{
		// Uncontrolled sensors keep their mode unchanged.
		if(!IsGestuurd()) return;
		
		int teller = 0;
		// Walks the seven-mode cycle until ModeSupported accepts a mode. It goes backwards when
		// the last action was 52 (select previous mode), so a user stepping back skips unsupported
		// modes in the same direction. Seven steps go once around the cycle.
		while(!ModeSupported(mMode) && teller<7)
		{
			if(mLastAct == 52) mMode = GetPreviousMode();
			else mMode = GetNextMode();
			teller++;
		}
		
		// This is logged whenever seven steps were taken, and mMode keeps the last mode it
		// reached.
		if(teller==7)
		{
			TDSMain.cu.log.Log(2,  "No mode found for sensor: " + name);
		}
	}

	private void CheckSpeed()
	{
		if(!IsGestuurd()) return;
		if(!IsMultiSpeed()) return;
		
		int teller = 0;
		// Same walk as CheckMode over the four speed modes. It goes backwards when the last action
		// was 55, the previous-speed action in Do.
		while(!SpeedSupported(mSpeedMode) && teller<4)
		{
			if(mLastAct == 55) mSpeedMode = GetPreviousSpeed();
			else mSpeedMode = GetNextSpeed();
			teller++;
		}
		
		if(teller==4)
		{
			TDSMain.cu.log.Log(2, "No speed found for sensor: " + name);
		}
	}

	private byte GetNextSpeed()
	{
		// Cycle is 89 → 97 → 98 → 99 → 89. Any unknown value restarts at 89.
		switch(mSpeedMode)
		{
			case 89: return 97;
			case 97: return 98;
			case 98: return 99;
			default: return 89;
		}
	}

	private byte GetPreviousSpeed()
	{
		// Reverse of GetNextSpeed: 89 → 99 → 98 → 97 → 89, and unknown values go to 98.
		switch(mSpeedMode)
		{
			case 89: return 99;
			case 97: return 89;
			case 98: return 97;
			default: return 98;
		}
	}

	private boolean SpeedSupported(byte speedMode)
	{
		// Types 1 and 105 accept every speed. Otherwise mSpeedCount decides: with 3 all speeds are
		// accepted, and with 2 speed 98 is rejected, so the cycle becomes 89, 97, 99. Any other
		// count accepts none.
		if(!IsGestuurd() || !IsMultiSpeed()) return false;
		
		if(IsJalrovanTempSensor()) return true;
		
		if(mSpeedCount == 3) return true;
		else if(mSpeedCount==2)
		{
			if(speedMode==98) return false;
			else return true;
		}
		else return false;
	}

	public boolean ModeSupported(int mode)
	{
		switch(mode)
		{
			case 94: // AUTO mode
				// AUTO needs a type other than 6, a nonzero Globals.DeltaHeatCool, and both
				// heating and cooling. HEAT+COOL and STOP are accepted only for type 6, DRY only
				// for types 101 and 104.
				if(mType==6 || Globals.DeltaHeatCool == 0) return false;
				else
				{
					if(hasHeating() && hasCooling()) return true;
					else return false;
				}
			case 96: // COOL mode
				return hasCooling();
			case 107: // HEAT+COOL mode
				if(mType != 6) return false;
				else return true; 
			case 95: // HEAT mode
				return hasHeating();
			case 108: // DRY mode
				if(mType != 104 && mType != 101) return false;
				else return AllowDry;
			case 105: // Ventilation mode
				if(mType == 6) return true;
				if(mType != 104 && mType != 101) return false;
				else return AllowVentilation;
			case 106: // STOP mode
				if(mType != 6) return false;
				else return true; 
		}
		// Reached only for a mode outside the seven handled cases. Such a mode is always rejected.
		TDSMain.cu.log.Log(2, "Unable to check mode for unknown mode");
		return false;
	}
	
	private byte GetPreviousMode()
	{
		switch(mMode)
		{
			case 94: return 108; // AUTO => DRY
			case 96: return 94;  // COOL => AUTO
			case 95: return 96;  // HEAT => COOL
			case 107: return 95; // HEAT+COOL => HEAT
			case 108: return 106; // DRY => STOP
			case 106: return 105; // STOP => VENT
			case 105: return 107; // VENT => HEAT+COOL
		}
		TDSMain.cu.log.Log(2, "Unable to find Previous mode for mode:" + mMode);
		// Unknown modes restart the cycle at AUTO.
		return 94;
	}
	
	private byte GetNextMode()
	{
		switch(mMode)
		{
			case 94: return 96; // AUTO => COOL
			case 96: return 95; // COOL => HEAT
			case 95: return 107;  // HEAT => HEAT+COOL
			case 107: return 105; // HEAT+COOL => VENT
			case 105: return 106; // VENT => STOP
			case 106: return 108; // STOP => DRY
			case 108: return 94; // DRY => AUTO
		}
		TDSMain.cu.log.Log(2, "Unable to find Next mode for mode:" + mMode);
		return 94;
	}

	public byte getValueAsTDSByte(short value, boolean delta)
	{
		// Values above 32512 are error codes and pass through as their low byte. For example,
		// 32767 becomes -1, which getValueFromTDSByte maps back.
		if(value>32512) return (byte)value;
		
		byte TDS;
		// The absolute encoding is value/5 - 466 and the delta encoding is value/5, both truncated
		// to a byte. For example, 2930 gives 586 - 466 = 120, and a delta of 25 gives 5.
		if(delta) TDS = (byte)((value / 5.0)); 
		else TDS = (byte)((value / 5.0) - 466);
		
		return TDS;
	}
	
	public short getValueFromTDSByte(byte value, boolean delta)
	{
		short val=0;
		// Bytes -1 to -4 are error codes and map back to 32767 to 32764. Every other byte is read
		// unsigned, so 251 to 255 never reach the formula only for -5 and below.
		if(value == -1) return 32767;
		if(value == -2) return 32766;
		if(value == -3) return 32765;
		if(value == -4) return 32764;
			
		// Inverse of getValueAsTDSByte. Byte 120 gives (120 + 466) * 5 = 2930, and delta byte 5
		// gives 25.
		if(delta) val = (short)(UByte.ByteToShort(value) * 5); 
		else val = (short)((UByte.ByteToShort(value) + 466) * 5);
		
		return val;
	}
	
	@Override
	public String getLvlString(int shortval, boolean delta)
	{
		int value=shortval;
		if(value<0) value+=256*256;

		synchronized(this)
		{
			try
			{
				String lvl="";
				
				// Throws for error codes and out-of-range values. The catch below then returns the
				// exception's text instead of a number.
				double val = GetDisplayValue(shortval, delta);
	
				// Rounds to one decimal before splitting. For example, 2655 gives -7.5, which
				// becomes "-7.5".
				double tempval = Math.round(val*10);
	
				int tempval2 = (int)Math.abs(tempval);
	
				lvl = (tempval<0 ? "-" : "") + (tempval2/10) + "." + (tempval2%10);
				
				// Text longer than four characters loses its decimal. For example, 2580 gives
				// -15.0, which becomes "-15", and the loop below pads short text on the left to
				// four characters.
				if(lvl.length()>4) lvl = (tempval<0 ? "-" : "") + (tempval2/10);
				
				while(lvl.length()<4)
				{
					lvl = " " + lvl;
				}
	
				return lvl;
			}
			catch(SensorValueErrorException e)
			{
				return e.mError;
			}
		}		
	}
	
	@Override
	public byte[] GetMsgData(byte cmd, byte info)
	{
		// Commands -14 and -121 are answered by the base class. Command 0 builds a reply here, and
		// every other command is logged and returns null.
		if(cmd == -14 || cmd == -121) return super.GetMsgData(cmd, info);
		else if(cmd == 0)
		{
			byte[] mess;
			// The settings query (info 64) needs five bytes. All other queries use three, and an
			// unknown info leaves the value byte at 0.
			if(info==64)
			{
				mess = new byte[5];
			}
			else mess = new byte[3];
			
			mess[0] = info;
			// The reply carries the device number minus one.
			mess[1] = (byte)(adr.number-1);

			if(info==20)
			{
				mess[2] = getValueAsTDSByte(niveau, false);
			}
			else if(info==21) // get TARGET
			{
				mess[2] = getValueAsTDSByte(mPrevTarget, false);
			}
			else if(info==64) // get SETTINGS
			{
				mess[2] = mActPreset; // Preset
				mess[3] = getSetting(); // Mode
				// mPrevAction holds the last action byte, as built by getAction or received from
				// the interface.
				mess[4] = mPrevAction; // Action
			}
			else if(info==29)
			{
				mess[2] = getValueAsTDSByte(mDay, false);
			}
			else if(info==27)
			{
				mess[2] = getValueAsTDSByte(mNight, false);
			}
			else if(info==88)
			{
				// Standby is a difference between temperatures, so it uses the delta encoding. For
				// example, 25 is sent as 5.
				mess[2] = getValueAsTDSByte(mStandby, true);
			}
			
			return mess;
		}
		
		TDSMain.cu.log.Log(1, "No data available Command " + cmd + "in TempSensor");
		return null;
	}

	@Override
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		// Commands meant for another central unit are forwarded and are not applied here.
		if(TransferDoToOtherCentralUnit(cmd, act, lvl, opt, data)) return true;

		int toUpdate = 0;
		
		synchronized(this)
		{
			byte OldSetting;
			byte OldPres;
			byte OldSpeed;
			short OldTarg;
			byte OldDirection;
			
			// With cmd 2, act 21/22 select the day/night preset
			if(cmd == 2)
			{
				// With cmd 2, act 21 becomes 26 and act 22 becomes 25. Both then fall into the
				// preset selection of the default branch instead of the target +/- case.
				if(act == 21)
				{
					act = 26;
				}
				else if(act == 22)
				{
					act = 25;
				}
			}
			
			// A snapshot taken before any change. After getTarget, it decides which update bits
			// are sent: 4 when the target changed, 2 when the setting, preset, direction or speed
			// changed.
			OldSetting = getSetting();
			OldPres = mActPreset;
			OldSpeed = mSpeedSet;
			OldTarg = mPrevTarget;
			OldDirection = mDirection; 

			// Read by CheckMode and CheckSpeed to choose the direction in which unsupported modes
			// and speeds are skipped.
			mLastAct = act;
			
			switch(act)
			{
				case -1:
				case 90:
				case 23:
				case 91:
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 94:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 95:
				case 96:
				case 89:
				case 97:
				case 98:
				case 99:
					// These acts mean something different in each command group. Cmds 0 and 6
					// reset, cmds 1 and 2 toggle, and cmds 5, 7 and 255 set directly. Other cmds
					// change nothing.
					switch(cmd)
					{
						case 0:
						case 6:
						{
							switch(act)
							{
								case -1:
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								{
									mSpeedMode = -1;
									break;
								}
								case 23:
								case 91:
								{
									// Acts 23 and 91 go back to preset 25, and act 90 to preset
									// 93. Each clears the override so that the preset target
									// applies again.
									mORTarget = 0;
									mActPreset = 25;
									break;
								}
								case 89: // AUTO
								case 97: // Speed 1
								case 98: // Speed 2
								case 99: // Speed 3
								{
									mSpeedMode = 89;
									break;
								}
								case 90:
								{
									mORTarget = 0;
									mActPreset = 93;
									break;
								}
								case 94: // AUTO mode
								case 106: // STOP mode
								{
									mMode = act;
									break;
								}
								case 96: // COOL mode
								case 107: // HEAT+COOL mode
								case 95: // HEAT mode
								case 108: // DRY mode
								case 105: // ventilation mode
								{
									// A mode reset returns to the default mode for the type: STOP
									// for type 6, AUTO for all others.
									if(mType == 6) mMode = 106;
									else mMode = 94;
									break;
								}
								case 104: //POWER
								{
									mPower = false;
									break;
								}
							}
							break;
						}
						case 1:
						case 2:
						{
							switch(act)
							{
								case -1:
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								{
									// Sending the current direction again clears it to -1.
									if(mDirection==act) mDirection = -1;
									else mDirection = act;
									break;
								}
								case 23:
								{
									// Toggle between 26 and 25: preset 26 without override goes to
									// 25, and any other state, including an active override, goes
									// to 26. Acts 90 and 91 follow the same pattern with 93.
									if(mORTarget==0 && mActPreset==26) mActPreset = 25;
									else mActPreset = 26;
									mORTarget = 0;
									break;
								}
								case 90:
								{
									if(mORTarget==0 && mActPreset==26) mActPreset = 93;
									else mActPreset = 26;
									mORTarget = 0;
									break;
								}
								case 91:
								{
									if(mORTarget==0 && mActPreset==93) mActPreset = 25;
									else mActPreset = 93;
									mORTarget = 0;
									break;
								}
								case 89: // AUTO
								case 97: // Speed 1
								case 98: // Speed 2
								case 99: // Speed 3
								{
									// Pressing the active speed again falls back to automatic
									// speed 89.
									if(mSpeedMode==act) mSpeedMode = 89;
									else mSpeedMode = act;
									break;
								}
								case 94: // AUTO mode
								case 106: // STOP mode
								{
									mMode = act;
									break;
								}
								case 96: // COOL mode
								case 107: // HEAT+COOL mode
								case 95: // HEAT mode
								case 108: // DRY mode
								case 105: // ventilation mode
								{
									// Pressing the active mode again returns to the default mode
									// for the type.
									if(mMode == act)
									{
										if(mType != 6) mMode = 94;
										else mMode = 106; 
									}
									else mMode = act;
									break;
								}
								case 104: //POWER
								{
									mPower = !mPower;
									break;
								}
							}
							break;
						}
						case 5:
						case 7:
						case 255:
						{
							switch(act)
							{
								case -1:
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								{
									mDirection = act; 
									break;
								}
								case 89: // AUTO
								case 97: // Speed 1
								case 98: // Speed 2
								case 99: // Speed 3
								{
									mSpeedMode = act;
									break;
								}
								case 94: // AUTO mode
								case 106: // STOP mode
								{
									mMode = act;
									break;
								}
								case 96: // COOL mode
								case 107: // HEAT+COOL mode
								case 95: // HEAT mode
								case 108: // DRY mode
								case 105: // ventilation mode
								{
									mMode = act;
									break;
								}
								case 104: //POWER
								{
									// lvl 0 turns power off. Any other lvl, including -1, turns it
									// on.
									if(lvl==0) mPower = false;
									else mPower = true;
									break;
								}
								case 90:
								case 23:
								{
									// In the direct-set group, acts 90 and 23 both select preset
									// 26, and act 91 selects 93.
									mORTarget = 0;
									mActPreset = 26;
									break;
								}
								case 91:
								{
									mORTarget = 0;
									mActPreset = 93;
									break;
								}
							}
							break;
						}
					}
					break;
				case 51:
				{
					// Returns before the target is recalculated, parents are notified or the
					// backup is queued.
					return true;
				}
				default:
				{
					// Remaining acts take effect only for cmds 1, 2, 5, 7 and 255.
					switch(cmd)
					{
						case 1:
						case 2:
						case 5:
						case 7:
						case 255:
						{
							switch(act)
							{
								case 21: // HIGHER TARGET
								case 22: // LOWER TARGET
								{
									// With power off, target changes are rejected: the method
									// returns false and sends no notification or backup.
									if(!mPower) return false;
									
									short CurTarg = getTarget();
									
									// A current target of 0 or less, or 16127 or more, leaves the
									// override untouched.
									if(CurTarg <= 0 || CurTarg >= 16127) break;

									// The override starts from the active preset's setpoint. Day
									// 2930 with standby 25 gives 2905 when heating and 2955 when
									// cooling. A preset outside 26, 93 and 25 leaves mORTarget at
									// 0, and the step below is skipped.
									if(mORTarget==0) // Start the override from the preset target
									{
										if(mActPreset==26) mORTarget = mDay;
										else if(mActPreset==93)
										{
											if(mCooling) mORTarget = (short)(mDay+mStandby);
											else mORTarget = (short)(mDay-mStandby);
										}
										else if(mActPreset==25) 
										{
											if(mCooling) mORTarget = mNightCool;
											else mORTarget = mNight;
										}
									}
		
									if(mORTarget!=0)
									{
										// One step up or down, clamped between Globals.VriesTemp
										// and 3030 by getNextValue and getPrevValue.
										if(act==21) mORTarget = getNextValue(mORTarget, Globals.VriesTemp, (short)3030);
										else mORTarget = getPrevValue(mORTarget, Globals.VriesTemp, (short)3030);
									}
									break;
								}
								case 24:
								case 25:
								case 26:
								case 93:
								{
									// Selecting a preset always drops the override.
									mORTarget = 0;
									mActPreset = act;
									break;
								}
								case 27:
								{
									// Setpoints arrive as an absolute wire byte. For example, lvl
									// 120 stores 2930, and the bit tells parents which setpoint
									// changed.
									toUpdate |= 0x20;
									mNight = getValueFromTDSByte(lvl, false);
									break;
								}
								case 29:
								{
									toUpdate |= 0x10;
									mDay = getValueFromTDSByte(lvl, false);
									break;
								}
								case 30: // SELECT MODE
								{
									// Because mLastAct is already 30 or 52, the CheckMode call
									// inside getTarget skips unsupported modes in the same
									// direction.
									toUpdate |= 2;
									mMode = GetNextMode();
									break;
								}
								case 31:
								{
									mSpeedMode = GetNextSpeed();
									break;
								}
								case 50:
								{
									// Act 50 cycles presets 26 → 25 → 93 → 26. Act 64 cycles 26 →
									// 93 → 25 → 26. In both, any other preset goes to 26.
									mORTarget = 0;
									if(mActPreset == 26) mActPreset = 25;
									else if(mActPreset == 25) mActPreset = 93;
									else mActPreset = 26;
									break;
								}
								case 52: // SELECT PREVIOUS MODE
								{
									toUpdate |= 2;
									mMode = GetPreviousMode();
									break;
								}
								case 55:
								{
									mSpeedMode = GetPreviousSpeed();
									break;
								}
								case 56:
								{
									toUpdate |= 0x1000;
									mNightCool = getValueFromTDSByte(lvl, false);
									break;
								}
								case 64:
								{
									mORTarget = 0;
									if(mActPreset == 26) mActPreset = 93;
									else if(mActPreset == 93) mActPreset = 25;
									else mActPreset = 26;
									break;
								}
								case 71: // DAG +/-
								{
									toUpdate |= 0x10;
	
									// A nonzero lvl steps up and zero steps down.
									// Clock.mSaveSensors is set after every setpoint +/- change.
									if(lvl!=0) mDay = getNextValue(mDay, Globals.VriesTemp, (short)3030);
									else mDay = getPrevValue(mDay, Globals.VriesTemp, (short)3030);
					
									Clock.mSaveSensors = true;
									break;
								}
								case 72: // NACHT +/-
								{
									toUpdate |= 0x20;
									// Night is capped at mNightCool minus the heat/cool delta, so
									// it stays at least one delta below night cool. If the delta
									// is 30 and night cool is 3030, night can rise to 3000 at
									// most.
									if(lvl!=0) mNight = getNextValue(mNight, Globals.VriesTemp, (short)(mNightCool - GetDeltaHeatCool()));
									else mNight = getPrevValue(mNight, Globals.VriesTemp, (short)(mNightCool - GetDeltaHeatCool()));
									Clock.mSaveSensors = true;
									break;
								}
								case 73: // STANDBY +/-
								{
									toUpdate |= 0x40;
		
									// Steps by mStepSize and clamps to 5..50. For example, 48 + 5
									// gives 53, which is clamped to 50.
									if(lvl!=0) mStandby+=mStepSize;
									else mStandby-=mStepSize;

									if(mStandby>50) mStandby = 50;
									if(mStandby<5) mStandby = 5;
									
									Clock.mSaveSensors = true;
									break;
								}
								case 87:
								{
									// Sets the override directly from opt and lvl without range
									// checks. getTarget later clamps it to
									// Globals.VriesTemp..3030.
									mORTarget = UByte.BytesToShort(opt,  lvl);
									break;
								}
								case 88:
								{
									toUpdate |= 0x40;
									// Delta decoding: lvl 5 gives 25.
									mStandby = (byte)getValueFromTDSByte(lvl, true);
									break;
								}
								case 123: // NACHT Koude +/-
								{
									toUpdate |= 0x1000;
									
									// Mirror of act 72: night cool is kept at least one delta
									// above the night setpoint and at most 3030.
									if(lvl!=0) mNightCool = getNextValue(mNightCool, (short)(mNight + GetDeltaHeatCool()), (short)3030);
									else mNightCool = getPrevValue(mNightCool, (short)(mNight + GetDeltaHeatCool()), (short)3030);
									
									Clock.mSaveSensors = true;
									break;
								}
							}
							break;
						}
					}
					break;
				}
			}

			// Recomputes mPrevTarget, mSpeedSet and the mode, so the comparisons below see the
			// state after this action.
			getTarget();
			
			if(mPrevTarget!=OldTarg)
			{
				toUpdate |= 4;
			}
			
			if(OldSetting!=getSetting() || OldPres!=mActPreset || OldDirection != mDirection || OldSpeed != mSpeedSet)
			{
				toUpdate |= 2;
			}
		}

		// Runs after the lock is released. ForceRecal is true so that a PWM cycle in progress is
		// interrupted and restarts with the new target.
		UpdateParents((byte)toUpdate);
		TDSBackupQueue.push(this);
		StartThread(true, toUpdate);
		
		return true;
	}

	@Override
	public short getTarget()
	{
		synchronized(this)
		{
			short target = 0;
			// state and niveau hold the same snapshot of the measured value.
			short state = niveau; // Current Loaded Value
			
			// Fixes an unsupported mode first, because the cooling decision below depends on
			// mMode.
			CheckMode();
			
			mProtection=false;
			boolean koelen = true;
			
			if(mORTarget != 0) // Override value set
			{
				// An active override clears the preset to 0 and is clamped into
				// Globals.VriesTemp..3030 in place.
				mActPreset = 0;
				if(mORTarget > 3030) mORTarget = 3030;
				if(mORTarget < Globals.VriesTemp) mORTarget = Globals.VriesTemp;
				target = mORTarget;
			}
			else
			{
				switch(mActPreset)
				{
					case 25: target = mNight; break;
					case 26: target = mDay; break;
					// The standby target is the day setpoint minus standby, for example 2930 - 25
					// = 2905.
					case 93: target = (short)(mDay-mStandby); break;
					default:
					{ // Frost Protection
						// Any other preset falls back to frost protection. That target never uses
						// cooling.
						mActPreset = 24;
						target = Globals.VriesTemp;
						koelen = false;
						mProtection=true;
					}
				}
			}
			
			// Check if cooling applies for the current mode
			if(koelen)
			{
				// HEAT and HEAT+COOL never cool. Other modes besides AUTO keep cooling as decided
				// so far.
				if(mMode == 95 || mMode == 107) koelen = false;
				else if(mMode == 94)
				{
					short test;
					
					// AUTO switches to cooling only once the reading reaches the cooling
					// threshold. With day 2930 and a delta of 30 the threshold is 2960, and preset
					// 93 adds standby on top.
					if(mORTarget!=0) test = (short)(mORTarget + GetDeltaHeatCool());
					else
					{
						if(mActPreset == 25) test = mNightCool;
						else test = (short)(mDay + GetDeltaHeatCool());
					}
					
					// An invalid reading above 16127 keeps heating. For example, with threshold
					// 2960 a reading of 2950 heats and 2965 cools.
					if(state > 16127 || (mActPreset == 93 && niveau < test + mStandby) || niveau < test)
					{
						koelen = false;
					}
				}
			}
			
			if(koelen)
			{
				if(mORTarget != 0) // Override value set
				{
					target = mORTarget;
				}
				else
				{
					switch(mActPreset)
					{
						// Subtracting the delta here and adding it back below makes the night
						// cooling target exactly mNightCool. Day gives mDay + delta, and standby
						// gives mDay + mStandby + delta.
						case 25: target = (short)(mNightCool-GetDeltaHeatCool()); break;
						case 26: target = mDay; break;
						case 93: target = (short)(mDay + mStandby); break;
					}
				}

				// Cooling targets sit one delta above the heating setpoint. For example, an
				// override of 2930 with a delta of 30 cools towards 2960.
				target += GetDeltaHeatCool();
			}
	
			// A reading below Globals.VriesTemp forces heating and raises the target to at least
			// that value.
			if(niveau < Globals.VriesTemp)
			{
				koelen = false;
				if(target < Globals.VriesTemp) 
				{
					target = Globals.VriesTemp;
					mProtection=true;
				}
			}			
			
			// Stored before the window and power checks, so the display keeps showing the setpoint
			// while the real target drops to frost protection.
			mDisplayTarget = target;
			
			// If one of the window buttons is pressed, fall back to frost protection
			mWindowOpen = false;
			// One pressed button in mWindowButtons is enough to mark the window as open.
			Enumeration e = mWindowButtons.elements();
			while(e.hasMoreElements())
			{
				Button bb = (Button)e.nextElement();
				if(bb.mPressed)
				{
					mWindowOpen = true;
					break;
				}
			}
			
			// An open window or power off forces frost protection whatever the mode or preset.
			if(mWindowOpen || !mPower)
			{	
				target = Globals.VriesTemp;
				koelen = false;
				mProtection=true;
			}
			
			if(mCooling!=koelen)
			{
				mCooling = koelen;
			}
			
			mPrevTarget = target;
	
			if(IsMultiSpeed()) // Multi-Speed Sensor
			{
				// Positive div means demand in the current direction: target above the reading
				// when heating, reading above the target when cooling.
				int div = mPrevTarget - niveau;
				if(mCooling) div = niveau - mPrevTarget;
		
				CheckSpeed();
				
				if(mSpeedMode == 89) // Speed from the distance to the target
				{
					// Types 101 and 104 with external automatic speed report speed 7, which
					// getInterfaceSetting encodes as all three speed bits.
					if((mType == 101 || mType == 104) && mExternalAutoSpeed) mSpeedSet = 7;
					else
					{
						// Automatic speed from the distance to the target. With
						// Globals.AnalogDelta at 20, div 25 gives 3, div 15 gives 2 (if speed 98
						// is supported) and div 5 gives 1.
						if(div > Globals.AnalogDelta) mSpeedSet = 3;
						else if(div > Globals.AnalogDelta/2 && SpeedSupported((byte)98)) mSpeedSet = 2;
						else mSpeedSet = 1;
					}
				}
				else if(mSpeedMode == 99) mSpeedSet = 3;
				else if(mSpeedMode == 98) mSpeedSet = 2;
				else if(mSpeedMode == 97) mSpeedSet = 1;
	
				// For types other than 101 and 104, no demand switches the fan off, whatever speed
				// was chosen.
				if((mType != 101 && mType != 104) && div <= 0) mSpeedSet = 0; // OFF
			}
	
			return target;
		}
	}

	@Override
	public void SetError(byte[] errors)
	{
		// Only type 104 tracks errors. mError becomes 10 when an error array is given and 0 for
		// null, and parents get bit 256 only when the array contents or mError changed.
		if(mType!=104) return;
		
		boolean ErrorChanged = !Arrays.equals(mErrors, errors);
		
		mErrors = errors;		

		byte err = mError;
		
		if(errors==null)
		{
			mError = 0;
		}
		else
		{
			mError = 10;
		}
		
		if(err!=mError) ErrorChanged = true;
		
		if(ErrorChanged)
		{
			UpdateParents((short)256);
		}
	}
	
	private boolean IsMultiSpeed()
	{
		// Actions 56 and 57 (0x38 and 0x39) drive three speed stages in SwitchOutputOn. Types 101
		// and 104 are multi-speed unless they report exactly one speed.
		return (mHAction == 56 || mHAction == 57 || mCAction == 56 || mCAction == 57 ||
					(((mType==101 || mType==104) && mSpeedCount!=1)));
	}
	
	@Override
	public byte getOptions()
	{
		int b = 0;
		
		synchronized(this)
		{
			// Bits 1 and 2 mark an uncontrolled sensor, bit 8 marks types 1 or 105 with a missing
			// heat or cool action, and bit 16 marks a sensor without multi-speed.
			if(!IsGestuurd()) b |= 3;
			if(IsJalrovanTempSensor() && (mCAction==0 || mHAction==0)) b |= 8;
			
			if(!IsMultiSpeed()) b |= 16; // No multi-speed
		}
		
		return (byte)b;
	}
	
	private byte getModeBits()
	{
		// Three-bit mode code. ProcessInterfaceTargetData and the status decoders map these codes
		// back; unknown modes give 0 (AUTO).
		switch(mMode)
		{
			case 94: return 0;
			case 96: return 1;
			case 107: return 3;
			case 95: return 2;
			case 108: return 6;
			case 106: return 5;
			case 105: return 4;
		}
		
		return 0;
	}

	public byte getInterfaceSetting()
	{
		// Bit 7 means power off, bits 4 to 6 the actual speed, bit 3 protection, and bits 0 to 2
		// the mode. For example, power on, speed 2, AUTO heating and no protection give 0x20 | 2 =
		// 0x22.
		int b=0;
		
		synchronized(this)
		{
			// Power bit
			if(!mPower) b |= 0x80;
			
			// Speed bits
			if(mSpeedSet > 0)
			{
				// Speed n sets bit 3 + n, so speed 2 gives 0x20. Speeds of 4 and above, such as 7,
				// set all three bits.
				if(mSpeedSet < 4) b |= 1 << (3 + mSpeedSet);
				else b |= 0x70;
			}
			
			// Mode bits
			if(mMode == 94)
			{
				// In AUTO the interface gets the direction actually running: 0 when external
				// automatic mode is used, 1 when cooling, 2 when heating.
				if(mExternalAutoMode) b |= 0;
				else if(mCooling) b |= 1;
				else b |= 2;
			}
			else b |= getModeBits();
			
			if(mProtection) b |= 8;
		}
		
		return (byte)b;
	}

	// Bit 7 = power off, bits 4-6 = speed, bit 3 = window open, bits 0-2 = mode
	@Override
	public byte getSetting()
	{
		// The speed bits encode the chosen speed mode rather than the running speed, and are set
		// only for multi-speed sensors. For example, power off, speed 98, window closed and COOL
		// give 0x80 | 0x20 | 1 = 0xA1.
		int b=0;
		
		synchronized(this)
		{
			// Power bit
			if(!mPower) b |= 0x80;

			if(IsMultiSpeed())
			{
				switch(mSpeedMode)
				{
					// Automatic speed sets all three speed bits.
					case 89: b |= 0x70; break;
					case 97: b |= 0x10; break;
					case 98: b |= 0x20; break;
					case 99: b |= 0x40; break;
				}
			}

			// Window open bit
			if(mWindowOpen) b |= 8;
	
			// Mode bits
			b |= getModeBits();
		}
		
		return (byte)b;
	}

	@Override
	public byte getAction()
	{
		if(mType == 6 || mType == 101 || mType == 104) // bin thermostat (MonoBlock)
		{
			// Message-driven types keep the reported action without bits 3 and 7. Those two bits
			// are rebuilt from mCooling: 0x80 for cooling, 0x08 for heating. This path does not
			// store its result in mPrevAction.
			int b = (mPrevAction & 0x77);
			
			if(mCooling) b |= 0x80;
			else b |= 8;

			return (byte)b;
		}
		else
		{
			// Other types build the action from their outputs. Heating starts at 8 and cooling at
			// 128, then adds bits for the outputs that are on.
			int b = 8;
			
			if(mCooling)
			{
				b = 128;

				// With stage actions, each active cooling output i adds bit 4 + i. For example,
				// outputs 0 and 2 on give 128 + 16 + 64 = 208.
				if(mCAction == 0x38 || mCAction == 0x39) // cool action
				{
					for(int i=0 ; i<mCool.size() ; i++)
					{
						if(mCool.get(i) != null)
						{
							TTFncSet ttset = (TTFncSet)mCool.get(i);
							if(ttset.mOutp!=null && ttset.mOutp.toestand!=0)
							{
								b += (1 << (4+i));
							}
						}
					}
				}
				else
				{
					// With other actions, bit 16 is set only when every cooling output that is
					// linked is on. A list with no linked outputs also counts as on.
					boolean temp = true;
					
					for(int i=0 ; i<mCool.size() ; i++)
					{
						TTFncSet ttset = (TTFncSet)mCool.get(i);
						if(ttset.mOutp!=null)
						{
							if(ttset.mOutp.toestand==0)
							{
								temp &= false;
								break;
							}
							else temp &= true;
						}
					}
					
					if(temp) b += 16;
				}
			}
			else
			{
				// Heating mirrors cooling on bits 0 to 2: stage outputs add 1 << i, and other
				// actions add 1 when all linked outputs are on.
				if(mHAction == 0x38 || mHAction == 0x39) // heat action
				{
					for(int i=0 ; i<mHeat.size() ; i++)
					{
						if(mHeat.get(i) != null)
						{
							TTFncSet ttset = (TTFncSet)mHeat.get(i);
							if(ttset.mOutp!=null && ttset.mOutp.toestand!=0)
							{
								b += (1 << i);
							}
						}
					}
				}
				else
				{
					boolean temp = true;
					
					for(int i=0 ; i<mHeat.size() ; i++)
					{
						TTFncSet ttset = (TTFncSet)mHeat.get(i);
						if(ttset.mOutp!=null)
						{
							if(ttset.mOutp.toestand == 0)
							{
								temp &= false;
								break;
							}
							else temp &= true;
						}
					}
					
					if(temp) b++;
				}
			}
			
			// Stored so that later callers can compare against it and send bit 8 to parents when
			// it changes.
			mPrevAction = (byte)b;

			return (byte)b;
		}
	}
	
	@Override
	public String getSettingString()
	{
		// The address is packed as number | centrale << 12. For example, centrale 1 and number 5
		// give 4101, followed by day, standby, night and night cool separated by ';'.
		return ((adr.number | (adr.centrale<<12)) + ";" + mDay + ";" + mStandby + ";" + mNight + ";" + mNightCool);
	}
	
	@Override
	public void SendMsg(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend)
	{
		// SetInvalid(true) is called before each message sent through this overload.
		SetInvalid(true);
		super.SendMsg(cmd, info, dev, data, addend);
	}
	
	public void StartThread(boolean ForceRecal, int toUpdate)
	{
		// Message-driven types do not use a worker thread. Type 6 sends message 22 for a target
		// change (bit 4) and 23 for a setting change (bit 2). Types 101 and 104 send 22 for
		// either.
		if(mType == 6 || mType == 101 || mType == 104) // bin thermostat (MonoBlock)
		{
			boolean send=false;
			if(mType == 6)
			{
				if((toUpdate&4) != 0) 
				{
					SendMsg((byte)22, mIndex);
					send=true;
				}
				if((toUpdate&2) != 0) 
				{
					SendMsg((byte)23, mIndex);
					send=true;
				}
			}
 
			if((mType==101 || mType==104) && (((toUpdate&4) != 0) || ((toUpdate&2) != 0)))
			{
				SendMsg((byte)22, mIndex);
				send=true;
			}
			
			// An open window with power on and no forced recalculation still sends message 22 when
			// nothing else was sent.
			if(!send && mWindowOpen && mPower && !ForceRecal)
			{
				SendMsg((byte)22, mIndex);
			}
			return;
		}

		// A forced recalculation stops the running cycle: RecalNeeded is set, the sleep is
		// interrupted, and the code waits up to 500 ms. If the thread ends, the else branch below
		// starts a new one.
		if(ForceRecal && timer!=null && timer.isAlive()) // Target has changed
		{
			synchronized(this)
			{
				RecalNeeded = true;
			}
			try 
			{
				timer.interrupt();
				 
				// Wait 0.5 seconds
				timer.join(500);
		         
				if(timer.isAlive()) 
				{
					TDSMain.cu.log.Log(2, "Sensor Can't stop: " + name);
					return;
				}
			} 
			catch (Exception e) 
			{
				TDSMain.cu.log.Log(1, "Problem Sensor Can't stop: " + name);
				return;
			}
		}
		
		// A thread that is still running, with no forced recalculation, only gets CheckOutputOff.
		// That call can switch outputs off but never on, because switching on is left to the
		// worker's next loop.
		if(timer!=null && timer.isAlive()) // Still active
		{
			CheckOutputOff();
		}
		else // Start working
		{
			synchronized(this)
			{
				// Started under the lock so that timer is assigned before any other synchronized
				// caller can test it.
				timer = new Thread(this , "TempSensor thread");
				timer.start();
			}
		}
	}

	@Override
	public void run()
	{
		try
		{
			boolean again=true;
			
			while(again)
			{
				// Loops while CheckOutput reports a finished PWM cycle. Paths without PWM return
				// false, which ends the thread until StartThread starts it again.
				again = CheckOutput();
			}
		}
		catch(Exception e)
		{
			// Interruptions are the normal way of stopping and are not logged. Other exceptions
			// are logged with the sensor name.
			if(e.getClass() != InterruptedException.class)
			{
				TDSMain.cu.log.Log(2, "An Exception occured in the run method of " + getClass().getName() + ": " + name);
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void Stop()
	{
		if(timer!=null && timer.isAlive())
		{
			// Set before the interrupt, so the DoPWM checkpoints that follow the interrupted sleep
			// see it and return false. The join waits at most 1.5 seconds.
			mStopTime = true;
			try 
			{
	            timer.interrupt();
							 
				timer.join(1500);
				
				if(timer.isAlive()) 
				{
					TDSMain.cu.log.Log(2, "SENS Stop Can't stop: " + name);
				}
			} 
			catch (Exception e) 
			{
				TDSMain.cu.log.Log(1, "Problem SENS Stop Can't stop: " + name);
			}
		}
		
		if(test!=null && chartThread!=null && chartThread.isAlive())
		{
			test.Stop();
		}
	}
	
	private void CheckOutputOff()
	{
		synchronized(this)
		{
			// Same decision as CheckOutput, with outputs only ever switched off, so it can run
			// beside the worker without starting a second PWM cycle.
			short oldtarg = mPrevTarget;
			byte oldact = mPrevAction;
			
			getTarget();
	
			if(oldtarg != mPrevTarget)
			{
				UpdateParents((short)4);
				
				if(mType == 6 || mType == 101|| mType == 104) // bin thermo
				{
					SendMsg((byte)22, mIndex);
				}
			}
			
			// Heating side: first switch off cooling if cooling was the last side switched on.
			if(!mCooling && niveau <= 16127) 
			{
				if(mLastCoolHeatAct == 96)
				{
					SwitchOutputOff(mCool, oldact); // Cooling
					mLastCoolHeatAct=0;
				}
				
				int div = mPrevTarget - niveau;
				// Heating stays on with demand, or exactly at target with on/off actions 1, 8 or
				// 15 and a nonzero Globals.Verwarming cycle time. Otherwise it is switched off.
				if(div > 0 || (div==0 && (mHAction==1 || mHAction == 8 || mHAction == 15) && Globals.Verwarming!=0)) // Heat
				{
					// Heating keeps running
				}
				else if(div <= 0)
				{
					SwitchOutputOff(mHeat, oldact);
					mLastCoolHeatAct=0;
				}
			}
			else if(niveau <= 16127) 
			{
				if(mLastCoolHeatAct == 95)
				{
					SwitchOutputOff(mHeat, oldact); // Heating
					mLastCoolHeatAct=0;
				}

				int div = niveau - mPrevTarget;

				// Equivalent to the negation of CheckOutput's cooling condition, so cooling is
				// switched off exactly when CheckOutput would not switch it on.
				if(div <= 0 && (div!=0 || (mCAction!=1 && mCAction!=8 && mCAction!=15) || Globals.Koeling==0))
				{
					mLastCoolHeatAct=0;
					SwitchOutputOff(mCool, oldact);
				}
			}
			else
			{
				// For an invalid reading, whichever side was last switched on is switched off.
				if(mLastCoolHeatAct==95)
				{
					mLastCoolHeatAct = 0;
					SwitchOutputOff(mHeat, oldact); // Heating
				}
				
				if(mLastCoolHeatAct==96)
				{
					mLastCoolHeatAct = 0;
					SwitchOutputOff(mCool, oldact); // Cooling		
				}
			}
		}
	}
	
	@Override
	protected boolean CheckOutput()
	{
		int div=0;
		
		// Check if target has changed
		synchronized(this)
		{
			short oldtarg = mPrevTarget;
			// The target is recalculated first. Parents get bit 4 and message-driven types get
			// message 22 when it changed.
			getTarget();

			if(oldtarg != mPrevTarget)
			{
				UpdateParents((short)4);
				
				if(mType == 6 || mType == 101 || mType == 104)
				{
					SendMsg((byte)22, mIndex);
				}
			}
		}

		// Snapshot passed on to SwitchOutputOn and SwitchOutputOff, which send bit 8 to parents
		// when getAction later differs from it.
		byte oldAction = mPrevAction;

		if(!mCooling && niveau < 16127) // Heat
		{
			synchronized(this)
			{
				// Switching direction first turns off the side that was running, so heating and
				// cooling outputs are never left on together.
				if(mLastCoolHeatAct == 96) // Cooling has been switched ON
				{
					SwitchOutputOff(mCool, oldAction);
					mLastCoolHeatAct=0;
				}
				
				div = mPrevTarget - niveau;
			}
			
			// At exactly the target, on/off actions 1, 8 and 15 with a nonzero cycle time still
			// run a short PWM pulse, because OnTime at div 0 is 5 * ct * 60 / Globals.AnalogDelta
			// seconds.
			if(div > 0 || (div==0 && (mHAction==1 || mHAction == 8 || mHAction == 15) && Globals.Verwarming!=0)) // Heat
			{
				synchronized(this)
				{
					// Records the side that is on, so that later calls know which outputs to
					// switch off and DoPWM knows which output ends its on-time.
					mLastCoolHeatAct = 95; // Set to Heating 
				}
				
				// Only the PWM path can return true, which makes run() call CheckOutput again
				// after one full cycle.
				return SwitchOutputOn(div, mHAction, mHeat, Globals.Verwarming, ForceRecal, oldAction); // Heating
			}
			else 
			{
				SwitchOutputOff(mHeat, oldAction);
				mLastCoolHeatAct=0;
			}
		}
		else if(niveau < 16127) // Cool
		{
			synchronized(this)
			{
				if(mLastCoolHeatAct == 95)
				{
					SwitchOutputOff(mHeat, oldAction);
					mLastCoolHeatAct=0;
				}
				
				div = niveau - mPrevTarget;
			}

			if(div > 0 || (div==0 && (mCAction==1  || mCAction==8 || mCAction==15) && Globals.Koeling!=0)) // Cool
			{
				synchronized(this)
				{
					mLastCoolHeatAct = 96; // Set to Cooling 
				}
	
				return SwitchOutputOn(div, mCAction, mCool, Globals.Koeling, ForceRecal, oldAction); // Cooling
			}
			else
			{
				synchronized(this)
				{
					mLastCoolHeatAct = 0;
					SwitchOutputOff(mCool, oldAction);
				}
			}
		}
		else
		{
			// An invalid reading at or above 16127 switches both sides off.
			synchronized(this)
			{
				mLastCoolHeatAct = 0;
				SwitchOutputOff(mCool, oldAction);
				SwitchOutputOff(mHeat, oldAction);
			}
		}
		
		return false;	
	}
	
	private boolean SwitchOutputOn(int div, byte Action, Vector devices, byte ct, boolean ForceRecal, byte OldActie)
	{
		TTFncSet fncset=null;

		switch(Action)
		{
			case 0x01:
			case 0x08:
			case 0x0F:
			{
				// The on/off actions use only the first output set, and only when its output
				// function equals the action.
				if(devices.size()>0 && ((TTFncSet)devices.get(0)).mOutp != null && ((TTFncSet)devices.get(0)).mOutp.adr.fnc == Action)
				{
					fncset = (TTFncSet)devices.get(0);
				}
				
				if(div>=0 && fncset!=null)
				{
					// With a cycle time of 0 the output is simply switched on and left on, and no
					// PWM cycle runs.
					if(ct == 0) // No cycle time: switch on without PWM
					{
						synchronized(this)
						{
							TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
							fncset.Activate(255);
						}
						break;
					}
					
					synchronized(this)
					{
						CycleTime = ct;
						// On-time scales with the demand. With div 10, ct 10 and
						// Globals.AnalogDelta 20: (10 + 5) * 10 * 60 / 20 = 450 seconds on, in a
						// 600-second cycle.
						OnTime = (div + 5) * CycleTime * 60 / Globals.AnalogDelta;
						TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
						fncset.Activate(255);
					}
					// Blocks the worker for one full cycle and returns whether it completed.
					return DoPWM(OldActie);
				}
				break;
			}
			case 0x02:
			{
				synchronized(this) 
				{
					// Scanning backwards and overwriting the match each time leaves the first
					// function-2 set in list order.
					for(int i=devices.size()-1 ; i>=0 ; i--)
			        {
						if(((TTFncSet)devices.get(i)).mOutp != null && ((TTFncSet)devices.get(i)).mOutp.adr.fnc == 2)
						{
							fncset = (TTFncSet)devices.get(i);
						}
			        }
					
					if(div>0)
					{
						if(div > Globals.AnalogDelta) div = Globals.AnalogDelta;
						
						// Analog level in percent, with div capped at Globals.AnalogDelta. For
						// example, div 5 with a delta of 20 gives 25.
						int niv = div * 100 / Globals.AnalogDelta;
		
						if(fncset!=null) 
						{
							TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
							fncset.mOutp.Do(255, (byte)2, (byte)niv);
						}
					}

					// Every linked function-1 set is switched on together with the analog output.
					for(int i=0 ; i<devices.size() ; i++)
					{
						if(((TTFncSet)devices.get(i)).mOutp != null && ((TTFncSet)devices.get(i)).mOutp.adr.fnc == 1)
						{
							fncset = (TTFncSet)devices.get(i);
							TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
							fncset.Activate(255);
						}
					}
				}
				break;
			}
			case 0x039:
			case 0x38:
			{
				synchronized(this) 
				{
					// These stage actions expect at least three entries in devices. Action 0x39
					// switches off every stage other than mSpeedSet, then switches that one stage
					// on; speed 0 leaves all stages off.
					if(Action == 0x39)
					{
						for(int i=0 ; i<3 ; i++)
						{
                            if(mSpeedSet!=i+1)
                            {
                            	if(((TTFncSet)devices.get(i)).mOutp != null)
                            	{
                    				TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet)devices.get(i)).mOutp.adr.GetLogString());
                                	((TTFncSet)devices.get(i)).Activate(0);
                            	}
                            }
						}
                        
						if(mSpeedSet!=0)
						{
							TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet)devices.get(mSpeedSet-1)).mOutp.adr.GetLogString());
							((TTFncSet)devices.get(mSpeedSet-1)).Activate(255);
						}
					}
					else
					{
						// Action 0x38 is cumulative: stages from mSpeedSet upward go off, and
						// stages below go on. For example, speed 2 turns on stages 0 and 1 and
						// turns off stage 2.
						for(int i=mSpeedSet ; i<3 ; i++)
						{
                        	if(((TTFncSet)devices.get(i)).mOutp != null)
                        	{
                				TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet)devices.get(i)).mOutp.adr.GetLogString());
                            	((TTFncSet)devices.get(i)).Activate(0);
                        	}
						}

						for(int i=0 ; i<mSpeedSet ; i++)
						{
                        	if(((TTFncSet)devices.get(i)).mOutp != null)
                        	{
                				TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet)devices.get(i)).mOutp.adr.GetLogString());
                            	((TTFncSet)devices.get(i)).Activate(255);
                        	}
						}
					}
				}
				break;
			}
		}
		
		// Returns false for every path without PWM, so the run loop ends after this call.
		if(OldActie != getAction()) UpdateParents((short)8);

		return false;
	}
	
	private void SwitchOutputOff(Vector devices, byte OldAct)
	{
		// Every set that has a linked output is deactivated, whatever its function or stage.
		for(int i=0 ; i<devices.size() ; i++)
		{
			if(((TTFncSet)devices.get(i)).mOutp != null)
			{
				TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + ((TTFncSet)devices.get(i)).mOutp.adr.GetLogString());
				((TTFncSet)devices.get(i)).Activate(0);
			}
		}

		if(OldAct != getAction()) UpdateParents((short)8);
	}

	public boolean DoPWM(short oldAction)
	{
		// Parents hear about the switch-on first. The action read afterwards becomes the baseline
		// for the switch-off comparison.
		if(oldAction != getAction()) UpdateParents((short)8);

		oldAction=mPrevAction;
		
		int ot, rt;
		byte la;
		
		synchronized(this)
		{
			ot = OnTime;
			// On-time is capped at the full cycle and the rest of the cycle becomes the off-time.
			// For example, 700 seconds in a 10-minute cycle gives 600 on and 0 off.
			if(ot>CycleTime*60) ot = CycleTime*60;
			rt = CycleTime*60 - ot;
			la = mLastCoolHeatAct;
		}
		 
		try
		{
			// Stop or a forced recalculation can cut the cycle before each sleep and after it. An
			// interrupted sleep falls through to these checks.
			if(mStopTime)
			{
				return false;
			}
			if(RecalNeeded)
			{
				RecalNeeded = false;
				return false;
			}
			
			// Sleeps use the second-to-millisecond factor. A value of 0 returns at once.
			Thread.sleep(ot*MILLISECONDS);
		}
		catch (Exception e) 
		{
			// Interrupted
		}
	
		if(mStopTime)
		{
			return false;
		}
		if(RecalNeeded)
		{
			RecalNeeded = false;
			return false;
		}

		TTFncSet fncset=null;
		synchronized(this)
		{
			if(la == mLastCoolHeatAct) // Only switch off if heating/cooling did not change during the on-time
			{
				if(la == 95)
				{
					// Only the first set of the active side carries the PWM output. When no side
					// was recorded (0), nothing is switched off.
					fncset = (TTFncSet)mHeat.get(0); // Heating
				}
				else if(la == 96)
				{
					fncset = (TTFncSet)mCool.get(0); // Cooling
				}
	
				if(fncset!=null) 
				{
					TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
					fncset.Activate(0);
				}
			}
		}

		if(oldAction != getAction()) UpdateParents((short)8);

		try
		{
			if(mStopTime)
			{
				return false;
			}
			if(RecalNeeded)
			{
				RecalNeeded = false;
				return false;
			}

			Thread.sleep(rt*MILLISECONDS);
		}
		catch (Exception e) 
		{
			// Interrupted
		}

		if(mStopTime)
		{
			return false;
		}
		if(RecalNeeded)
		{
			RecalNeeded = false;
			return false;
		}

		// True only after both halves completed without stop or recalculation, so run() starts the
		// next cycle with fresh readings.
		return true;
	}

	@Override
	protected short GetConditionLvl(TTFncSet fs)
	{
		// Same absolute decoding as getValueFromTDSByte but without error codes. For example,
		// level byte 120 gives 2930.
		short lvl = UByte.ByteToShort(fs.mLvl);
		lvl = (short)((lvl + 466) * 5);
		return lvl;
	}
	
	@Override
	public int getSensMax()
	{
		// Highest valid reading. Larger values are treated as invalid in GetDisplayValue,
		// getTarget and the output checks.
		return 16127;
	}
	
	public void ProcessInterfaceTargetData(short target, byte setting, byte status_swing)
	{
		byte valMode;
		byte valPower = 1;
		byte valSpeed;
		
		// The swing field is bits 4 to 6, and 7 means no direction (-1).
		byte swing = (byte)((status_swing >> 4) & 7);
		if(swing == 7) swing = -1;
		
		// With bit 7 set, the state keeps the cooling flag and moves the low three bits up to bits
		// 4 to 6. For example, 0x83 gives 0x80 | 0x30 = 0xB0. Otherwise only the low nibble is
		// kept.
		byte state = (byte)((status_swing & (1 << 7)) == (1 << 7)?0x80 | (status_swing & 7)  << 4:(status_swing & 0xF));

		if((setting & (1 << 7)) != 0) valPower = 0;
		
		// Exactly one speed bit selects speed 1, 2 or 3. Any other pattern, including all three
		// bits, means automatic speed.
		switch(setting & (7 << 4))
		{
			case 1 << (4+0): valSpeed = 97; break;
			case 1 << (4+1): valSpeed = 98; break;
			case 1 << (4+2): valSpeed = 99; break;
			default: valSpeed = 89; break;
		}
		
		// Inverse of getModeBits. Code 0 and the unused code 7 both give AUTO.
		switch(setting & 7)
		{
			case 0x01: valMode = 96; break;
			case 0x02: valMode = 95; break;
			case 0x03: valMode = 107; break;
			case 0x04: valMode = 105; break;
			case 0x05: valMode = 106; break;
			case 0x06: valMode = 108; break;
			default: valMode = 94; break;
		}
		
		UpdateSettings(target, valMode, state, (byte)valPower==1, valSpeed, swing);
	}

	public void processSettingAIRZONE(byte data)
	{
		// A byte equal to the current setting is ignored, so unchanged reports send no
		// notification.
		if(getSetting()==data) return;
		
		if((data & (1 << 7)) != 0) mPower = false;
		else mPower = true;
		
		// Speed patterns other than all three bits or exactly one bit leave the speed mode
		// unchanged.
		int sp = (data & (7 << 4));
		
		if(sp == 7 << 4)
		{
			mSpeedMode = 89;
		}
		else if(sp == 1 << (4+0))
		{
			mSpeedMode = 97;
		}
		else if(sp == 1 << (4+1))
		{
			mSpeedMode = 98;
		}
		else if(sp == 1 << (4+2))
		{
			mSpeedMode = 99;
		}
		
		// Code 7 leaves mode 0, which ModeSupported rejects, so the mode stays as it was.
		int md = (data & 7);
		byte mode=0;
		
		if(md == 0)
		{
			mode = 94;
		}
		else if(md == 1)
		{
			mode = 96;
		}
		else if(md == 2)
		{
			mode = 95;
		}
		else if(md == 3)
		{
			mode = 107;
		}
		else if(md == 4)
		{
			mode = 105;
		}
		else if(md == 5)
		{
			mode = 106;
		}
		else if(md == 6)
		{
			mode = 108;
		}

		// Keep AUTO mode when cool or heat is reported
		if(mMode==94 && (mode == 96 || mode == 95))
		{
			// A report of cool or heat while in AUTO only describes the direction AUTO is running,
			// so AUTO is kept.
			mode = 94;
		}
		
		if(ModeSupported(mode)) mMode = mode;
		else TDSMain.cu.log.Log(1,  "Sensor: " + name + ", mode " + mode + ", not supported by this sensor");
		
		getTarget();
		
		// Only parents are notified here. The output thread and the backup queue are not started.
		UpdateParents((short)2);
	}

	public void processTargetAIRZONE(byte data)
	{
		short valTarget = 0;
		
		// Absolute decoding: byte 120 gives 2930. A target different from the current one becomes
		// the override.
		valTarget = (short)((UByte.ByteToShort(data) + 466) * 5);

		if(mPrevTarget != valTarget)
		{
			mORTarget = valTarget;
			getTarget();
			
			UpdateParents((short)4);
		}
	}

	public void processStatusAIRZONE(byte data)
	{
		// A changed status byte replaces the action and notifies parents with bit 8.
		if(mPrevAction != data) // Different Action
		{
			mPrevAction = data;
			
			UpdateParents((short)8);
		}
	}

	public void UpdateSettings(short target, byte mode, byte status, boolean power, byte speed, byte direction)
	{
		boolean set = false;
		boolean targ = false;
		boolean act = false;
		
		// Keep AUTO mode when cool or heat is reported
		if(mMode==94 && !mExternalAutoMode && (mode == 96 || mode == 95))
		{
			// Unless AUTO is handled externally, a report of cool or heat keeps AUTO.
			mode = 94;
		}
		
		if(ModeSupported(mode))
		{
			if(mMode != mode)
			{
				mMode = mode;
				set = true;
			}
		}
		else TDSMain.cu.log.Log(1,  "Sensor: " + name + ", mode " + mode + ", not supported by this sensor");
		
		if(mPower != power)
		{
			mPower = power;
			set = true;
		}
		
		// The cooling flag follows bit 7 of the new status. This has to come before the target
		// handling below, which depends on it.
		if(mPrevAction != status) // Different Action
		{
			mCooling = false;
			mPrevAction = status;
			act = true;
			if ((mPrevAction & (1 << 7)) == (1 << 7)) mCooling = true;
		}
		
		if(mDisplayTarget != target)
		{
			// Cooling targets get the delta added back in getTarget. A reported 2960 with a delta
			// of 30 is stored as 2930 and shows again as 2960.
			if(mCooling) target -= GetDeltaHeatCool();
			mORTarget = target;
			targ = true;
		}
		
		if(mSpeedMode != speed)
		{
			// A locally chosen automatic speed is kept unless automatic speed is handled
			// externally.
			if(mSpeedMode != 89 || mExternalAutoSpeed)
			{ 
				mSpeedMode = speed;
				set = true;
			}
		}

		if(mDirection != direction)
		{
			mDirection = direction;
			set = true;
		}

		// Bit 4 is sent for a target change, bit 2 for a setting change, bit 8 for an action
		// change.
		byte toupdate = 0;
		if(targ) toupdate |= 4;
		if(set) toupdate |= 2;
		if(act) toupdate |= 8;
		
		if(toupdate != 0) 
		{
			// Target and outputs are refreshed only when something changed. StartThread without a
			// forced recalculation lets a running cycle finish.
			getTarget();
			StartThread(false, 0);
			UpdateParents(toupdate);
		}
	}

	@Override
	public void UpdateValueTDSByte(short val)
	{
		// Bytes above 240 are error codes: 255 gives 32767, 254 gives 32766, and 241 to 253 give
		// 32765. Other values decode as absolute, so 120 gives 2930.
		if(val>240)
		{
			if(val==0xff) niveau = 32767;
			else if(val==0xfe) niveau = 32766;
			else niveau = 32765;
		}
		else niveau = (short)((val + 466)* 5);
		
		short toudate = 1;
		
		// The error keeps the low byte of the code, so 32767 gives -1. Bit 0x100 is added whenever
		// the error state is set or cleared.
		if(niveau>32512)
		{
			mError = (byte)niveau;
			toudate |= 0x100; 
		}
		else if(mError!=0)
		{
			mError = 0;
			toudate |= 0x100; 
		}

		UpdateParents(toudate);
		StartThread(false, 0);
	}
	
	@Override
	public void UpdateValueShort(short nivo)
	{
		if(IsJalrovanTempSensor())
		{
			// Types 1 and 105 apply a compensation to valid readings: the low four bits times 5,
			// subtracted when bit 16 is set. For example, 0x13 subtracts 15.
			if(nivo<32512)
			{
				if((mCompensation&16)!=0) nivo -= (mCompensation&15)*5;
				else nivo += (mCompensation&15)*5;
			}
		}
		
		niveau = nivo;

		short toudate = 1;
		
		if(nivo>32512)
		{
			mError = (byte)nivo;
			toudate |= 0x100; 
		}
		else if(mError!=0)
		{
			mError = 0;
			toudate |= 0x100; 
		}
		
		StartThread(false, 0);
		UpdateParents(toudate);
	}
	
	@Override
	public void Initialize()
	{
		// Start Thread
		if(TDSMain.cu.cpu == adr.centrale)
		{
			// Only sensors of the local central unit start outputs. Parents get every update bit
			// (-1), and message-driven types compute their first target.
			StartThread(true, 0);
			UpdateParents((short)-1);
			
			if(mType==101 || mType==104) getTarget();
		}
	}

	@Override
	protected short getNextValue(short Val, short minVal, short maxVal)
	{
		// Moves up to the next multiple of mStepSize, always by at least one step. With step 5,
		// both 2930 and 2932 go to 2935.
		int rest = Val%mStepSize;
		short newVal = (short)(Val+mStepSize-rest);
		
		// Results are clamped to min(getSensMax(), maxVal) at the top and to minVal at the bottom.
		if(newVal>getSensMax() || newVal>maxVal) return (short)Math.min(getSensMax(), maxVal);
		else if(newVal<minVal) return minVal;
		else return newVal;
	}

	@Override
	protected short getPrevValue(short Val, short minVal, short maxVal)
	{
		int rest = Val%mStepSize;
		
		short newVal;
		
		// A value on the grid drops a full step (2930 goes to 2925). A value off the grid drops to
		// the grid below it (2932 goes to 2930).
		if(rest==0) newVal = (short)(Val-mStepSize);
		else newVal = (short)(Val-rest);
		
		if(newVal>getSensMax() || newVal>maxVal) return (short)Math.min(getSensMax(), maxVal);
		else if(newVal<minVal) return minVal;
		else return newVal;
	}

	@Override
	public byte[][] GetChartData(byte periode, short height)
	{
		// Stored chart data is used first. Demo data is used only in demo mode, and otherwise the
		// result is null.
		if(mChartData!=null) return mChartData.GetChartData(periode, height); 
		
		else if(TDSMain.cu.DEMO)
		{
			return new DemoTempSensorData(this).GetChartData(periode, height);
		}
		
		return null;
	}
	
	@Override
	public double GetDisplayValue(int val) throws SensorValueErrorException
	{
		return GetDisplayValue(val, false);
	}

	private double GetDisplayValue(int val, boolean delta) throws SensorValueErrorException
	{
		// Codes of 32512 and above throw with their error text. Values above 16127 or below 0
		// throw "error".
		if(val >= 32512) // Defect!!!
		{
			throw new SensorValueErrorException(ErrorString(val));
		}
		if(val > 16127 || val < 0)
		{
			throw new SensorValueErrorException("error");
		}
		
		// Absolute values are val / 10 - 273, so 2930 gives 20.0. Delta values are val / 10.
		double value = (val / 10.0 - 273);

		if(delta) value = val / 10.0;
		
		// Scale 103 converts to Fahrenheit. For example, 20.0 gives 68.0, and a delta also gets
		// the +32 offset.
		if(Globals.TempScale == 103) // Fahrenheit
		{
			value = 1.8 * value + 32;
		}
		
		return value;
	}
	
	@Override
	public String getChartUnit()
	{
		if(Globals.TempScale == 103) return "°F";
		else return "°C";
	}
	
	@Override
	public void LogChartData(GregorianCalendar timestamp)
	{
		if(mChartData!=null)
		{
			// Logs the raw reading, error codes included.
			mChartData.AddData(timestamp, new Short(niveau)); 		
		}
	}

	int iiii = 0;
	public void SimLogChartData(GregorianCalendar timestamp)
	{
		if(mChartData != null)
		{
			short val=2680;
			
			// Synthetic triangle wave over 96 calls. It rises by 3 from 2680 to 2824 at call 48,
			// drops to 2821 at call 49, falls to 2683 at call 95, then starts again.
			if(iiii<49) val = (short)(val + (iiii*3)); 
			else val += (96 - iiii)*3;
			
			iiii++;
			if(iiii==96) iiii = 0;
			
			mChartData.AddData(timestamp, new Short(val)); 		
		}
	}

	@Override
	public byte GetSensorBaseType()
	{
		return 1;
	}	

	@Override
	public boolean TryProcessTouchScreenInput(int cmd, byte act, byte lvl)
	{
		// Only target up (21) and down (22) are handled here. Every other act goes to the base
		// class.
		if(act != 21 && act != 22) return super.TryProcessTouchScreenInput(cmd, act, lvl);
		
		if(!mPower && Globals.AutoSensorON)
		{
			// When power is off and Globals.AutoSensorON is set, act 104 with lvl -1 switches the
			// sensor on, since Do's cmd 255 branch treats any nonzero lvl as on.
			Do(255, (byte)104, (byte)-1); // Turn sensor ON
			
			// Up asks for HEAT and down for COOL. If AUTO is supported, AUTO is used instead
			// unless the sensor is already in the requested mode.
			byte modeAction = 95;
			
			boolean up = true;
			
			if(act == 22)
			{
				modeAction = 96;
				up = false;
			}
			
			if(ModeSupported(94))
			{
				if(mMode!=modeAction)
				{
					modeAction = 94;
				}
			}
			
			Do(255, modeAction, (byte)-1);
			
			// The first press after power-on sets a target next to the current reading instead of
			// stepping from the old setpoint.
			SetNearestTarget(up);
			return true;
		}
		
		// cmd 255 sends 21 and 22 through Do's target +/- case, without the cmd 2 remapping to
		// presets.
		Do(255, act, lvl);
		return true;
	}

	public void SetNearestTarget(boolean up)
	{
		short val=0;
		
		// Roundup
		if(up)
		{
			// Going up takes the next step above the reading, but never less than day minus
			// standby. For example, a reading of 2917 gives 2920, raised to 2905 only if it were
			// lower.
			val = getNextValue(niveau, Globals.VriesTemp, (short)3030);
			
			if(val<mDay-mStandby) val = (short)(mDay-mStandby);
		}
		else
		{
			// Going down subtracts the heat/cool delta, because getTarget adds it back for a
			// cooling override. The result then lands on the step below the reading.
			val = (short)(getPrevValue(niveau, Globals.VriesTemp, (short)3030) - GetDeltaHeatCool());
		}
		
		byte[] b = UByte.ShortToByteArray(val);
		
		// Sent as act 87, so the value becomes an override through Do and is clamped by getTarget.
		Do(255, (byte)87, b[1], b[0]);
	}

	@Override
	public boolean IsTempSensor()
	{
		return true;
	}
	
	@Override
	public boolean IsJalrovanTempSensor()
	{
		if(mType == 1 || mType == 105) return true;
		else return false;
	}
}
