/*
 * Abstract base for temperature sensors that act as thermostats. It holds day, night, night-cool
 * and standby setpoints plus mode, fan speed, power, preset and override state, turns bus commands
 * into changes of that state, and derives the active heating or cooling target from it. Commands
 * arrive through deviceDo or tryProcessTouchScreenInput and go to the subclass's ProcessDo, for
 * which ProcessDoCommon supplies the shared handling; the returned bitmask goes to updateParents
 * and the sensor is then queued for backup. Measurements enter through updateValueTDSByte or
 * updateValueShort into UpdateValue, which also recomputes the target. Temperatures are shorts in
 * tenths of a degree counted from -273, so 2930 is 20.0°C, and values above 16127 carry error
 * codes.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.ChartBackUpData;
import be.jalrovan.doip.charts.DemoTempSensorData;
import be.jalrovan.doip.charts.LineSensorData;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.SensorActionException;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

public abstract class TempSensor extends Sensor{
	
	
	/**
	 * Upper clamp for setpoints and overrides; by the conversion in GetDisplayValue, 3130 is
	 * 40.0°C.
	 */
	protected short mMaximumTargetTemperature = 3130;

	protected short mMinimumTargetTemperature = Globals.VriesTemp;
	
	private boolean mUseDefaultHeatingMode;
	
	private boolean mUseCoolingHeatingMode;

	private byte mHeatingMode;

	private byte mCoolingMode;

	public boolean mExternalAutoSpeed=false;
	public boolean mExternalAutoMode=false;


	
	protected boolean AllowHeating=false;
	protected boolean AllowCooling=false;
	protected boolean AllowVentilation=false;
	protected boolean AllowDry=false;
	/**
	 * Step for up/down changes of setpoints in tenths of a degree; the default of 5 moves by half
	 * a degree, and ReadExternalSensorProperties may replace it.
	 */
	public byte mStepSize=5;
	Thread mainThread;
	int OnTime;
	int CycleTime;

	
	/**
	 * Types 101 and 104 are external, 6 is Airzone, 106 is IR, and anything else is a Jalrovan
	 * sensor. The default heating and cooling modes are applied after construction.
	 */
	public static TempSensor CreateTempSensor(byte cen,String dname,short dnbr,byte type,byte index,byte chartIndex){
		TempSensor newTempSensor = null;
		switch(type)
		{
			case 101:
			case 104:
				newTempSensor = new ExternalTempSensor(cen,dname,dnbr,type,index,chartIndex);
				break;
			case 6:
				newTempSensor = new AirzoneSensor(cen,dname,dnbr,type,index,chartIndex);
			break;
			case 106:
				newTempSensor = new IR_Cookie_Sensor(cen,dname, dnbr, type, index,chartIndex);
			break;
			default:
				newTempSensor = new JalrovanTempSensor(cen,dname, dnbr, type, index,chartIndex);
			break;
		}
		
		newTempSensor.setCoolingMode(Globals.Koeling);
		newTempSensor.setHeatingMode(Globals.Verwarming);
		return newTempSensor;
	}
	

	/**
	 * Sets default setpoints, then, only on the central unit that owns the address, restores
	 * preset, mode, speed, power, override target and direction from the backup if the stored type
	 * byte matches.
	 */
	public TempSensor(byte cen,String dname,short dnbr,byte type,byte index,byte chartIndex){
		super(dname, new TTAddress(cen, TTDevs.SENSOR, dnbr));
		mDay=2780;
		mNight=2780;
		mStandby=25;
		mNightCool=3030;
		this.setNiveau((short)32767);
		mChartNr=chartIndex;
		mType=type;
		mIndex=index;
		mMode=94;
		mActPreset=26;
		mSpeedMode=89;
		mPower=true;
		
		// Only the owning central unit restores backup state and registers chart logging; on other
		// units the defaults above stay in place.
		if(adr.centrale==TDSMain.cu.getCpu()){
			byte[] temp=TDSMain.cu.mBackUp.get(adr);
			if(temp!=null){
				if(temp[0]==mType){
					mActPreset=temp[1];
					mMode=temp[2];
					mSpeedMode=temp[3];
					if(temp[4]==0){
						mPower=false;
					}
					// Bytes 5 and 6 hold the target big-endian; a negative result means the high
					// byte had its top bit set, and then only the low byte is read as a TDS byte.
					short TDS=(short)(UByte.ByteToShort(temp[5])*256 + UByte.ByteToShort(temp[6]));
					if(TDS < 0){
						TDS=getValueFromTDSByte((byte)TDS,false);
					}
					
					mORTarget=TDS;
					mPrevTarget=TDS;
					mDisplayTarget = TDS;
					mDirection=temp[7];
				}
				
				if (mChartNr > 0) {
					ChartBackUpData data = TDSMain.cu.mBackUp.getChart(adr, mChartNr);
					if (data != null) {
						mChartData =new LineSensorData(this,data,2330,3530);  
						TDSMain.cu.mClock.AddChartDevice(this) ;
					}
				}
			}else{
				TDSMain.cu.log.warn("No backup found for tempsensor: "+getName());
			}
			// Falls back to an empty chart when charts are enabled but there was no backup or no
			// stored chart data.
			if ((mChartNr > 0) && (mChartData==null)) {
				mChartData =new LineSensorData(this); 
				TDSMain.cu.mClock.AddChartDevice(this) ;
			}
		}
	}
	
	/**
	 * Reads nine tokens in a fixed order: zone, speed count, auto speed, the four Allow flags,
	 * auto mode and step size. A missing or unparsable token skips the mode check below and sets
	 * auto mode with a step of 10 instead.
	 */
	protected void ReadExternalSensorProperties( StringTokenizer toktok){
		try{
			mZone=(short)Integer.parseInt(toktok.nextToken());
			mSpeedCount=(byte)Integer.parseInt(toktok.nextToken());
			mExternalAutoSpeed=Boolean.parseBoolean(toktok.nextToken());
			AllowHeating=Boolean.parseBoolean(toktok.nextToken());
			AllowCooling=Boolean.parseBoolean(toktok.nextToken());
			AllowVentilation=Boolean.parseBoolean(toktok.nextToken());
			AllowDry=Boolean.parseBoolean(toktok.nextToken());
			mExternalAutoMode=Boolean.parseBoolean(toktok.nextToken());
			mStepSize=(byte)Integer.parseInt(toktok.nextToken());
			
			// pick a new mode if the one in the backup is not supported anymore and if we are the source server
			if((adr.centrale==TDSMain.cu.getCpu()) && (!this.modeSupported(mMode))){
				// Walks the whole mode cycle once from 94 and takes the first supported mode; if
				// none is supported, mMode keeps its restored value.
				byte mode = 94;
				do{
					if(modeSupported(mode)){	
						 mMode=mode;
						 return;
					}
					mode=this.getNextMode(mode);
				}while(mode!=94);
				
			}
			
		}catch (Exception e) {
			this.mExternalAutoMode=true;
			mStepSize=10;
			TDSMain.cu.log.error("Error while reading external sensor properties for: "+getName());
		}
	}
	
	@Override
	public void stop() {
		
	}


	@Override
	public String getSensVal16() {
		// Builds a 16-column display line: column 0 a status symbol, columns 1-4 the target or
		// OFF/win/fro, columns 6-9 the mode name, and the current value right-aligned so that it
		// ends at column 14.
		synchronized(this){
			String line = new String("                ");//16 times
			char[] ln = line.toCharArray();
			if(isGestuurd()){
				if(!mPower){
					ln[0] = ' ';
					ln[1] = 'O';
					ln[2] = 'F';
					ln[3] = 'F';
					ln[4] = ' ';
					}
				else
				if(mWindowOpen){
					ln[0] = ' ';
					ln[1] = 'w';
					ln[2] = 'i';
					ln[3] = 'n';
					ln[4] = ' ';
				}
				else 
				if(mProtection||mActPreset==24){
					ln[0] = ' ';
					ln[1] = 'f';
					ln[2] = 'r';
					ln[3] = 'o';
					ln[4] = ' ';
				}
				else{
					// The target shown is mPrevTarget, so getTarget must have run for it to be
					// current.
					addString(ln, getLvlString(this.mPrevTarget), 1);
					
					if(mMode==94){
						if(this.mCooling){
							ln[0] = '*';
						}
						else{
							ln[0] = '+';
						}
					}
					else{
						ln[0] = '~';
						ln[5] = 127;
					}
				}
				if(mMode==94){
					addString(ln, "AUTO", 6);
				}
				else if(mMode==106){
					addString(ln, "STOP", 6);
				}
				else if(mMode==105){
					addString(ln, "VENT", 6);
				}
				else if(mMode==95){
					addString(ln, "HEAT", 6);
				}
				else if(mMode==107){
					addString(ln, "HEA+", 6);
				}
				else if(mMode==96){
					addString(ln, "COOL", 6);
				}
				else if(mMode==108){
					addString(ln, "DRY ", 6);
				}
				// SPA overwrites columns 7-9, so only the mode's first letter stays at column 6;
				// the speed digit then replaces the A, which stays for the auto speed 89.
				if(this.isMultiSpeed()){
					addString(ln, "SPA", 7);
					if(mSpeedMode==97){
						ln[9] = '1';
					}
					else if(mSpeedMode==98){
						ln[9] = '2';
					}
					else if(mSpeedMode==99){
						ln[9] = '3';
					}
				}
			}
			String valuestr = getLvlString(this.getDisplayNiveau());
			this.addString(ln, valuestr, 15-valuestr.length());
			return new String(ln);	
		}
	}
	
	@Override
	public String getLvlString(int shortval , boolean delta) {
		int val=shortval;
		if(val<0){
			val+=65536;
		}
		synchronized(this){
			try{
				String lvl="";
				if(val!=16126){
					double displayValue = GetDisplayValue(shortval, delta);
					double rounded=Math.round(displayValue * 10);
					int absRounded =(int) Math.abs(rounded);
					lvl = (rounded<0?"-":"") + absRounded/10 +"."+ absRounded%10;
					if(lvl.length()>4){
						lvl = (rounded<0?"-":"") + absRounded/10;
					}	
				}
				for (;lvl.length() < 4;) {
					lvl = " "+lvl;
				}
				return lvl;
			}catch(ValueErrorException e){
				return e.mError;
			}
		}
	}

	@Override
	public double getDisplayValue(int val)throws ValueErrorException{
		return GetDisplayValue(val, false);
	}
	
	@Override
	public double getCalculationValueForAction(byte action)	throws UnsupportedOperationException, ValueErrorException {

		// Action 20 is evaluated against the computed target; any other action is evaluated
		// against the measured level.
		if(action==20){
			return getCalculationValue(getTarget());
		}
		else{
			return getCalculationValue(getNiveau());
		}
	}
	
	@Override
	public double getCalculationValue(short level) throws ValueErrorException,UnsupportedOperationException {
		return GetDisplayValue(level, false);
	}
	
	/**
	 * Values above 32511 throw with the error text for that code, values from 0 to 16127 are
	 * converted, and anything else throws a generic error. Delta values skip the -273 offset
	 * because they are differences rather than absolute temperatures.
	 */
	private double GetDisplayValue(int val,boolean delta)throws ValueErrorException{
		if(val>32511){
			throw new ValueErrorException(errorString(val));
		}
		else if(val<=16127 && val>=0){	
			double value;
			value=val/10.0-273.0;
			if(delta){
				value=val/10.0;
			}
			
			if(Globals.TempScale==103){
				value=(value*1.8)+32;
			}
			
			return value;	
			
		}
		else{
			throw new ValueErrorException("error");
		}
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		// When another central unit owns the command, it is forwarded and nothing here changes.
		if(transferDoToOtherCentralUnit(command,action,level,option,data)){
			return true;
		}
		try {
			int toUpdate = ProcessDo(command, action, level,option, data);
			updateParents((short) toUpdate);

			TDSBackupQueue.push(this);
			return true;
		}
		catch (SensorActionException e) {
				return e.mResult;
		}
	}

	protected abstract int ProcessDo(int command, byte action, byte level,byte option, byte[] data) throws SensorActionException;

	/**
	 * Applies one command to the state and returns a bitmask: 4 when the target changed, 2 when
	 * the setting, preset or direction changed, 0x10/0x20/0x40/0x1000 when
	 * day/night/standby/night-cool changed. Command groups differ: 0, 6 and 8 reset a value to its
	 * default, 1 and 2 toggle it, and 5, 7 and 255 set it directly.
	 */
	protected int ProcessDoCommon(int cmd, byte act, byte lvl,byte opt,byte[] data) throws SensorActionException {
		
		int toUpdate=0;
		synchronized (this) {
			// Command 2 turns up (21) into preset 26 and down (22) into preset 25 before dispatch.
			if(cmd==2){
				if(act==21) act=26;
				else
				if(act==22)act=25;
			}
			
			byte OldSetting=getSetting();
			byte OldPres=this.mActPreset;
			short OldTarg=this.mPrevTarget;
			byte OldDirection = mDirection;
			mLastAct=act;
			// Each action is listed twice: once to choose the outer branch and once inside the
			// branch for the command group.
			switch (act) {
				case -1:
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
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
				case 108:
					switch(cmd){
					case 0:
					case 6:
					case 8:
						switch (act) {
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							mDirection=-1;
							break;
						case 23:
						case 91:
							mORTarget=0;
							mActPreset=25;
							break;
						case 89:
						case 97:
						case 98:
						case 99:
							mSpeedMode=89;
							break;
						case 90:
							mORTarget=0;
							mActPreset=93;
							break;
						case 94:
						case 106:
							mMode=act;
							break;
						case 95:
						case 96:
						case 105:
						case 107:
						case 108:
							// Mode reset goes to 106 (STOP) for type 6 and to 94 (AUTO) for every
							// other type.
							if (mType==6) {
								mMode=106;
							}
							else {
								mMode=94;
							}
							break;
						case 104:
							mPower=false;
							break;
						}
						break;
					case 1:
					case 2:
						switch(act){
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							// Toggling an action that is already active falls back to the neutral
							// value (-1 for direction, 89 for speed).
							if (mDirection == act) {
								mDirection = -1;
							} else {
								mDirection = act;
							}
							break;
						case 23:
							if(mORTarget==0 && mActPreset==26){
								mActPreset=25;
							}else{
								mActPreset=26;
							}
							mORTarget=0;
							break;
						case 89:
						case 97:
						case 98:
						case 99:
							if (mSpeedMode == act) {
								mSpeedMode = 89;
							} else {
								mSpeedMode = act;
							}
							break;
						case 90:
							if(mORTarget==0 && mActPreset==26){
								mActPreset=93;
							}else{
								mActPreset=26;
							}
							mORTarget=0;
							break;
						case 91:
							if(mORTarget==0 && mActPreset==93){
								mActPreset=25;
							}else{
								mActPreset=93;
							}
							mORTarget=0;
							break;
						case 94:
						case 106:
							mMode=act;
							break;
						case 95:
						case 96:
						case 105:
						case 107:
						case 108:
							if (mMode == act) {
								if(mType==6)mMode=106;
								else mMode=94;
							} else {
								mMode = act;
							}
							break;
						case 104:
							mPower=!mPower;
							break;
						}
						break;
					case 5:
					case 7:
					case 255:
						switch(act){
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							mDirection=act;
							break;
						case 23:
						case 90:
							mORTarget=0;
							mActPreset=26;
							break;
						case 89:
						case 97:
						case 98:
						case 99:
							mSpeedMode=act;
							break;
						case 91:
							mORTarget=0;
							mActPreset=93;
							break;
						case 94:
						case 95:
						case 96:
						case 105:
						case 106:
						case 107:
						case 108:
							mMode=act;
							break;
						case 104:
							if(lvl==0){
								mPower=false;
							}
							else{
								mPower=true;
							}
							break;
						}
						break;
					}
				break;
				// Action 51 is refused by throwing, which makes deviceDo return true without
				// updating parents or backup.
				case 51:
					throw new SensorActionException(true);
				default:
					switch(cmd){
					case 1:
					case 2:
					case 5:
					case 7:
					case 255:
						switch (act) {
						case 21:
						case 22:
						{
							// Up/down is refused while powered off; deviceDo then returns false.
							if(!mPower){
								throw new SensorActionException(false);
							}
							short CurTarg = getTarget();
							//check if target temperature is still within bounds
							if(CurTarg > 0 && CurTarg < 16127){
								// Without an override, the override is seeded from the active
								// preset (day, standby offset from day, or night/night-cool) so
								// the first step starts from the value currently in force.
								if (mORTarget == 0) {
									if(mActPreset==26){
										
										mORTarget = mDay;
									}
									else if(mActPreset==93){
										if(mCooling){
											mORTarget=(short) (mDay+mStandby);
										}
										else{
											mORTarget=(short) (mDay-mStandby);
										}
									}
									else if(mActPreset==25){
										if(mCooling){
											mORTarget = mNightCool;
										}
										else{
											mORTarget = mNight;
										}
									}
									// Overrides are stored as heating values; in cooling the delta
									// is removed here and added back in getTarget, and the
									// clamping bounds are shifted by the same delta.
									if(mCooling){
										mORTarget-=getDeltaHeatCool();   
									}
								}
								short delta=0;
								if(mCooling){
									delta=getDeltaHeatCool();
								}
								if (mORTarget != 0) {
									if (act == 21) {
										mORTarget = getNextValue(mORTarget,(short)(getMinimumTemperatureTarget()-delta),(short)(getMaximumTemperatureTarget()-delta));
									} else {
										mORTarget = getPrevValue(mORTarget,(short)(getMinimumTemperatureTarget()-delta),(short)(getMaximumTemperatureTarget()-delta));
									}
								}
							}
							break;
						}
						case 24:
						case 25:
						case 26:
						case 93:
							mORTarget=0;
							mActPreset=act;
							break;
						case 27:
							toUpdate |= 0x20;
							mNight = getValueFromTDSByte(lvl,false);
							break;
						case 29:
							toUpdate|=0x10;
							mDay = getValueFromTDSByte(lvl,false);
							break;
						case 30:
							toUpdate |= 2;
							mMode = getNextMode();
							break;
						case 31:
							mSpeedMode = getNextSpeed();
							break;
						case 50:
							mORTarget=0;
							if(mActPreset==26){
								mActPreset=25;
							}
							else if(mActPreset==25){
								mActPreset=93;
							}
							else{
								mActPreset=26;
							}
							break;
						case 52:
							toUpdate |= 2;
							mMode = getPreviousMode();
							break;
						case 55:
							mSpeedMode = getPreviousSpeed();
							break;
						case 56:
							toUpdate |= 0x1000;
							mNightCool = getValueFromTDSByte(lvl,false);
							break;
						case 64:
							mORTarget=0;
							if(mActPreset==26){
								mActPreset=93;
							}
							else if(mActPreset==93){
								mActPreset=25;
							}
							else{
								mActPreset=26;
							}
							break;
						case 71:
							toUpdate |= 0x10;
							 if (lvl != 0) {
								 mDay = getNextValue(mDay,getMinimumTemperatureTarget(),getMaximumTemperatureTarget());
							 } else {
								 mDay = getPrevValue(mDay,getMinimumTemperatureTarget(),getMaximumTemperatureTarget());
							 }
							 saveSensorSettings();
						break;
						case 72:
							toUpdate |= 0x20;
							 if (lvl != 0) {
								 mNight = getNextValue(mNight,getMinimumTemperatureTarget(),(short)(mNightCool-getDeltaHeatCool()));
							 } else {
								 mNight = getPrevValue(mNight,getMinimumTemperatureTarget(),(short)(mNightCool-getDeltaHeatCool()));
							 }
							 saveSensorSettings();
						break;
						case 73:
							toUpdate|=0x40;
							if(lvl!=0){
								mStandby+=mStepSize;
							}else{
								mStandby-=mStepSize;
							}
							// Keeps standby inside 5..50 tenths, that is 0.5 to 5.0 degrees.
							if(mStandby>50){
								mStandby=50 ;
							}
							if(mStandby<5){
								mStandby=5;
							}
							saveSensorSettings();
							break;
						case 87:
							// Sets an absolute override from two bytes, opt being the high byte;
							// setNearestTarget sends its value this way.
							mORTarget = UByte.BytesToShort(opt,lvl);
							if(this.mCooling){
								mORTarget -= getDeltaHeatCool();
							}
							break;
						case 88:
							toUpdate |= 0x40;
							mStandby = (byte)getValueFromTDSByte(lvl,true);
							break;
						case 123:
							toUpdate |= 0x1000;
							 if (lvl != 0) {
								 mNightCool = getNextValue(mNightCool,(short)(mNight+getDeltaHeatCool()),getMaximumTemperatureTarget());
							 } else {
								 mNightCool = getPrevValue(mNightCool,(short)(mNight+getDeltaHeatCool()),getMaximumTemperatureTarget());
							 }
							 saveSensorSettings();
						break;
						}
						break;
					}
				break;
			}
	
			// Called for its side effects: it refreshes mPrevTarget, mDisplayTarget and mCooling
			// before they are compared with the saved values.
			getTarget();// update display target and cooling bool
			if(mPrevTarget!=OldTarg){
				toUpdate|=4;
			}
			if((OldSetting!=this.getSetting()) ||(OldPres!=this.mActPreset) || (OldDirection!=mDirection)){
				toUpdate|=2;
			}	
		}
		return toUpdate;	
	}
	
	protected short getMinimumTemperatureTarget() {
		return mMinimumTargetTemperature;
	}	
	
	protected short getMaximumTemperatureTarget() {
		return mMaximumTargetTemperature;
	}	
	
	public short getMaximumTargetTemperature() {
		return mMaximumTargetTemperature;
	}


	public void setMaximumTargetTemperature(short maximumTargetTemperature){
		this.mMaximumTargetTemperature = maximumTargetTemperature;
	}

	public void setMinimumTargetTemperature(short minimumTargetTemperature){
		this.mMinimumTargetTemperature = minimumTargetTemperature;
	}


	public boolean getUseDefaultHeatingMode() {
		return mUseDefaultHeatingMode;
	}
	
	public void setUseDefaultHeatingMode(boolean useDefaultHeatingMode) {
		this.mUseDefaultHeatingMode = useDefaultHeatingMode;
	}

	public boolean getUseDefaultCoolingMode() {
		return mUseCoolingHeatingMode;
	}
	
	public void setUseDefaultCoolingMode(boolean useDefaultCoolingMode) {
		this.mUseCoolingHeatingMode = useDefaultCoolingMode;
	}
	
	public byte getHeatingMode() {
		return this.mHeatingMode;
	}
	
	public void setHeatingMode(byte heatingMode) {
		this.mHeatingMode = heatingMode;
	}

	public byte getCoolingMode() {
		return this.mCoolingMode;
	}
	
	public void setCoolingMode(byte coolingMode) {
		this.mCoolingMode = coolingMode;
	}

	@Override
	public byte[] getMessageData(byte cmd,byte info) {
		if (cmd == BusCommands.ExtReport || cmd == BusCommands.DispReport)
			return super.getMessageData(cmd,info);
		
		// For command 0 the reply is [info, device number minus one, value], or five bytes for
		// info 64 (preset, setting byte, previous action); an unknown info leaves the value byte
		// at 0.
		if (cmd == 0)
		{
			byte[] mess = null;
			if(info == 64){
				mess = new byte[5];
			}
			else{
				mess = new byte[3];
			}
			
			mess[0] = info;
			mess[1] = (byte) (this.adr.number - 1);
			
			if (info == 20)
			{
				mess[2] = this.getValueAsTDSByte(getNiveau(),false);
			}
			else if (info == 21)
			{
				mess[2] = this.getValueAsTDSByte(mPrevTarget,false);
			}
			else if(info == 64){
				mess[2] = mActPreset;
				mess[3] = this.getSetting();
				mess[4] = mPrevAction;
			}
			else if(info == 29){
				mess[2] = this.getValueAsTDSByte(mDay,false);
			}
			else if(info == 27){
				mess[2] = this.getValueAsTDSByte(mNight,false);
			}
			else if(info == 88){
				mess[2] = this.getValueAsTDSByte(mStandby,true);
			}
			return mess;
		}
		
		TDSMain.cu.log.warn("No data available Command " + cmd + "in TempSensor");
		return null;
	}
	
	@Override
	public void setError(byte[] errors) {
		// Error arrays are handled only for type 104. A non-null array sets error code 10 and null
		// clears it, and parents get bit 0x100 only when the array or the code changed.
		if (mType != 104)
			return;
		
		boolean ErrorChanged=!Arrays.equals(mErrors, errors);
		
		mErrors = errors;
		
		byte err=getError();
		if(errors==null){
			setError((byte)0);
		}
		else{
			setError((byte)10);
		}
		
		if(err!=getError()){
			ErrorChanged=true;
		}
		
		if(ErrorChanged){
			updateParents((short)256);
		}
	}
	
	@Override
	public void sendMessage(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
		// Marks the sensor invalid before every outgoing message.
		this.setInvalid(true);
		super.sendMessage(cmd, info, dev, data, addend);	
	}
	
	@Override
	public boolean isState(TTFncSet fs, boolean FromButton) {
		// While the sensor carries the central-unit error, every state query answers true.
		if(this.getError()==Errors.ERROR_DEV_CENTRAL){
			return true;
		}
		synchronized(this){
			switch (fs.mAct) {
			case 22:
			case 21:
				// Up/down actions count as active for non-button queries; for buttons the subclass
				// decides the feedback.
				if (!FromButton){
					return true;
				}
				return getUpDownButtonFeedBackState(fs.mAct == 21);
			}
		}
		return super.isState(fs, FromButton);
	}
	
	public abstract boolean getUpDownButtonFeedBackState(boolean up);

	@Override
	public boolean tryProcessTouchScreenInput(int cmd, byte act, byte lvl) {
		if(act!=22 && act!=21){
			return super.tryProcessTouchScreenInput(cmd, act, lvl);
		}
		else{
			// A touch of up or down on a switched-off sensor with AutoSensorON powers it on, picks
			// heating for up or cooling for down, and sets a target one step away from the
			// measured value instead of stepping the override.
			if(!mPower && Globals.AutoSensorON){
				this.deviceDo(255, (byte)104, (byte)0xff);
				byte modeAction=95;
				boolean up=true;
				if(act==22){
					modeAction=96;
					up=false;
				} 
				// If AUTO is supported and the sensor is not already in the chosen mode, AUTO
				// wins, so heat or cool is chosen only when that mode was already active.
				if(modeSupported(94) && mMode!=modeAction){
					modeAction=94;//when acting a second time on a thermostat we prefer to go to the auto mode
				}
				this.deviceDo(255, modeAction, (byte)0xff);
				setNearestTarget(up);
				
				return true;
			}else{
				deviceDo(255, act,lvl);
				return true;	
			}
		}
	}

	@Override
	protected boolean checkOutput() {
		TDSMain.cu.log.critical("Calling check output on TEMP sensor");
		return false;
	}

	@Override
	protected short getConditionLvl(TTFncSet fs) {//overriding this function because we need temp in 10ths of degrees instead of 0.5 degree
		short lvl=UByte.ByteToShort(fs.mLvl);
		if(fs.mAct==111){
			lvl=UByte.BytesToShort(((OptFncSet)fs).mOpt,fs.mLvl);
		}
		else
		{
			lvl=(short) ((466+lvl)*5);
		}
		return lvl;
	}
	
	@Override
	public boolean isTempSensor()
	{
		return true;
	}

	@Override
	public abstract boolean isGestuurd();

	@Override
	public int getSensMax() {
		return 16127;
	}

	@Override
	public void updateValueTDSByte(short val) {
		// Bytes above 240 are error codes: 255 and 254 map to 32767 and 32766, and 241..253 all
		// map to 32765.
		if(val>240){
			if(val==255){
				
				UpdateValue((short)32767);
			}
			else if(val==254){
				
				UpdateValue((short)32766);
			}
			else{
				UpdateValue((short)32765);
			}
			
		}
		else{
			UpdateValue((short) ((466 + val) * 5));
		}
	}
	
	@Override
	public void updateValueShort(short nivo) {
		UpdateValue(nivo);
	}

	/**
	 * Stores the value, always sets bit 1, sets or clears the error code (bit 0x100), and sets bit
	 * 4 if recomputing the target changed it; the subclass hook runs before the parents are
	 * notified.
	 */
	protected void UpdateValue(short val) {
		this.setNiveau(val);
		byte toUpdate=1;				
					
		if (val>16127) {// out of range: the value carries the error code
			// The error code is the value's low byte, so 32767 becomes (byte)0xFF.
			setError((byte)(val));
			toUpdate |= 0x100;
		}
		else if(getError()!=0){
			setError((byte)0);
			toUpdate |= 0x100;
		}
		synchronized(this){
			short oldtarg=mPrevTarget;
			getTarget();
			if(oldtarg != mPrevTarget){
				toUpdate|=4;
			}	
		}
		
		ProcessValueChanged(toUpdate);
		updateParents((short)toUpdate);
	}
	
	protected abstract void ProcessValueChanged(byte toUpdate);

	@Override
	protected short getNextValue(short Val,short minVal,short maxVal) {
		int rest=Val%mStepSize;
		short newVal=(short) (Val+mStepSize-rest);
		if(newVal>this.getSensMax() || newVal>maxVal){
			return (short)Math.min(this.getSensMax(), maxVal);
		}
		else
		{
			if(newVal<minVal){
				return minVal;
			}
			else{
				return newVal;
			}
		}
		
	}
	
	@Override
	protected short getPrevValue(short Val,short minVal,short maxVAL) {
		short newVal;
		int rest=Val%mStepSize;
		if(rest==0){
			newVal=(short) (Val-mStepSize);
		}
		else {
			newVal=(short) (Val-rest); 
		}
		if(newVal>this.getSensMax() ||  newVal>maxVAL){
			return (short)Math.min(this.getSensMax(), maxVAL);
		}
		else{
			if(newVal<minVal){
				return minVal;
			}
			else{
				return newVal;
			}
		}
	}
	@Override
	public byte getSensorBaseType() {
		return  1;
	}

	@Override
	public byte getOptions() {
		int b = 0;
		synchronized (this) {
			if(!isGestuurd()){
				b|=1; // IS SENSOR
				b|=2;
			}
			if(!isMultiMode()){
				b|=8; // fixed mode
			}
			if(!isMultiSpeed()){
				b|=0x10; // No speed support
			}
		}
		return (byte)b;
	}

	@Override
	public short getTarget() {
		synchronized (this) {
			boolean koelen = true;
			short target = 0;
			short state = this.getNiveau();
			
			checkMode();
			mProtection=false;
			if (mORTarget != 0) {
				mActPreset=0;
				short delta=0;
				// In COOL, VENT and DRY the lower clamp drops by the delta because overrides are
				// stored without it.
				if(mMode==96 || mMode==105 || mMode==108){
					delta=this.getDeltaHeatCool();
				}
				if(mORTarget>getMaximumTemperatureTarget()){
					mORTarget=getMaximumTemperatureTarget();
				}
				if(mORTarget<getMinimumTemperatureTarget()-delta){
					mORTarget =(short) (getMinimumTemperatureTarget()-delta);
				}
				target = mORTarget;								
			}
			else {
				switch (mActPreset) {
				case 25:
					target = mNight;
					break;
				case 26:
					target = mDay;
					break;
				case 93:
					target = (short) (mDay - mStandby);
					break;
				default:
					mActPreset=24;
					mProtection=true;
					target = Globals.VriesTemp;
					koelen = false;
					break;
				}
			}
			//process bools 
			if(koelen){
				// Only HEAT and HEA+ rule out cooling directly; AUTO decides from the measured
				// level below, and every other mode leaves cooling on.
				if((mMode==95 || mMode==107)){
					koelen=false;
				}
				else if(mMode==94){//check if cooler must be on for auto mode
					short test;
					if(mORTarget!=0){
						// AUTO cools only when the level reaches the heating target plus the
						// delta, or night-cool for preset 25. With day 2930 and a delta of 20 the
						// threshold is 2950; in standby preset 93 the level must also reach the
						// threshold plus standby. An error value (above 16127) never cools.
						test=(short) (mORTarget+this.getDeltaHeatCool());//check if mor is higher
					}
					else
					{
						if(mActPreset==25){
							test=mNightCool;
						}
						else{
							test=(short) (mDay+this.getDeltaHeatCool());	//check if day is higher (or if minus)
						}
					}
					
					if(state>16127 || (mActPreset==93 && getNiveau()<(test+mStandby)) || getNiveau() <test ){
						koelen=false;
					}
				}
			}
			if(koelen){
				if(mORTarget!=0){
					target=mORTarget;
				}
				else{
					switch (mActPreset) {
					case 25:
						target = (short) (mNightCool-this.getDeltaHeatCool());
						break;
					case 26:
						target = mDay;
						break;
					case 93:
						target = (short) (mDay + mStandby);
						break;
					default:
						
						break;
					}
				}
				// Cooling targets sit one delta above the heating reference; with day 2930 and
				// delta 20 the cooling target is 2950. For preset 25 the delta is first removed
				// from night-cool so that night-cool itself becomes the target.
				target += getDeltaHeatCool();
			}
			// A measured level below Globals.VriesTemp forces heating and lifts the target to at
			// least that value.
			if(getNiveau()< Globals.VriesTemp){
				
				koelen=false;
				if(target < Globals.VriesTemp){
					target = Globals.VriesTemp;
					mProtection=true;
				}
			}
			// The display target is taken before window and power are applied, so it still shows
			// the setpoint while the real target drops.
			mDisplayTarget=target;
			mWindowOpen=false;
			// Any pressed window button counts as an open window.
			Enumeration e=mWindowButtons.elements();
			while(e.hasMoreElements()){
				Button bb=(Button)e.nextElement();
				if(bb.mPressed){
					mWindowOpen=true;
					break;
				}
			}
			// An open window or power off overrides everything with Globals.VriesTemp, heating
			// only and protection.
			if (mWindowOpen||!mPower) {
				target = Globals.VriesTemp;
				koelen = false;
				mProtection=true;
			}
			if (mCooling != koelen) {
				mCooling = koelen;
			}
			this.mPrevTarget=target;
			
			// Speed is checked last because checkSpeed depends on the mode settled by checkMode at
			// the start.
			checkSpeed();
			
			return target;
		}
	}

	@Override
	public byte getSetting() {
		int b = 0;
		synchronized (this) {
			if(!mPower){
				b|=0x80; // on off // on == 0 and off == 0x80
			}
			if(this.isMultiSpeed()){
				switch (mSpeedMode) {
				case 89:
					b|=0x70; // vent mode auto = 7
					break;
				case 97:
					b|=0x10; // vent speed 1
					break;
				case 98:
					b|=0x20; // vent speed 2
					break;
				case 99:
					b|=0x40; // vent speed 3
					break;
				}
			}
			if (mWindowOpen) {
				b|=8; // window bit
			}
			b|= this.getModeBits();
		}
		return (byte)b;
	}

	@Override
	public abstract byte getAction();

	@Override
	public String getSettingString() {
		// The address is packed as number plus centrale shifted left by 12, followed by day,
		// standby, night and night-cool.
		return (adr.number | (adr.centrale << 12)) + ";" + mDay + ";" + mStandby + ";" + mNight+";"+mNightCool;
	}


	@Override
	protected void addPresetsToMessageData(byte[] messageData,int index) {
		super.addPresetsToMessageData(messageData,index);

		// Skips the four bytes starting at index, then appends standby, the heat/cool delta and
		// night-cool as a short.
		index+=4;
		
		messageData[index]=mStandby;
		index+=1;
	
		messageData[index]=(byte) (getDeltaHeatCool());
		index+=1;
		
		UByte.AddShortToByteArray(mNightCool, messageData, index);
	}
	
	/**
	 * Inverse of getValueFromTDSByte in half-degree steps, truncated: 2930 gives 586-466 = 120 and
	 * 2932 also gives 120. Error values above 32512 return their low byte.
	 */
	public byte getValueAsTDSByte(short value,boolean delta){
		if(value>32512){// should be 32511 but we add a small margin
			return (byte)value;
		}
		byte TDS;
		if(delta){
			TDS=(byte)(int)(value/5.0);
		}
		else{
			TDS=(byte)(int)((value/5.0)-466);
		}
		return TDS;
	}
	
	/**
	 * Error bytes map to 32767..32764. A delta byte is multiplied by 5, so 5 becomes 25; an
	 * absolute byte is offset by 466 first, so 120 becomes 2930.
	 */
	public short getValueFromTDSByte(byte value,boolean delta) {
		if(value==Errors.ERROR_DEV_NODATA){//ff for vries temp off
			return 32767;
		}
		else if(value==Errors.ERROR_DEV_NOT_FOUND){
			return 32766;
		}
		else if(value==Errors.ERROR_DEV_ERROR){
			return 32765;
		}
		else if(value==Errors.ERROR_DEV_NOPOWER){
			return 32764;
		} 
		short val;
		if(delta){
			val = (short) (UByte.ByteToShort(value) * 5);
		}
		else{
			val = (short) ((466 + UByte.ByteToShort(value)) * 5);
		}
		
		return val;
	}
	
	protected byte getModeBits(){
		switch(mMode){
			case 94:
				return 0;
			case 105:
				return 4;
			case 95:
				return 2;
			case 107:
				return 3;
			case 96:
				return 1;
			case 108:
				return 6;
			case 106:
				return 5;
		}
		return 0;
	}

	/**
	 * Up targets the next step above the measured value but never below day minus standby. Down
	 * targets the previous step, minus the delta when heating. The value is split into the high
	 * and low bytes that action 87 reassembles.
	 */
	public void setNearestTarget(boolean up) {
		short val=0;
		if(up){
			val=getNextValue(this.getNiveau(), getMinimumTemperatureTarget(), getMaximumTemperatureTarget());
			if(val< mDay-mStandby){
				val=(short)(mDay-mStandby);
			}
		}
		else{
			val=(short)(getPrevValue(this.getNiveau(), getMinimumTemperatureTarget(), getMaximumTemperatureTarget()) - (mCooling?0:this.getDeltaHeatCool()));
		}
		byte[] b=UByte.ShortToByteArray(val);
		deviceDo(255, (byte)87, b[1], b[0]);
	}
	@Override
	public boolean hasFirstOutput() {
		return hasHeating();
	}

	@Override
	public boolean hasSecondOutput() {
		return hasCooling();
	}
	public abstract boolean hasCooling();
	
	public abstract boolean hasHeating();
	public boolean hasVentilation(){
		return false;
	}
	public boolean hasDry(){
		return false;
	}
	
	public short getDeltaHeatCool(){
		// External auto mode removes the heat/cool delta from every target calculation.
		if(mExternalAutoMode){
			return 0;
		}
		return Globals.DeltaHeatCool;
	}

	/**
	 * Walks the mode cycle until a supported mode is found, backwards if the last action was 52 so
	 * the user's direction is kept; seven tries cover the whole seven-mode cycle.
	 */
	private void checkMode() {
		if(!isGestuurd()){
			return;
		}
		int teller=0;
		while(!modeSupported(mMode) && teller<7){
			if(mLastAct==52){
				mMode=this.getPreviousMode();
			}
			else{
				mMode=this.getNextMode();
			}
			teller++;
		}
		if(teller==7){
			TDSMain.cu.log.error("No mode found for sensor: "+this.getName());
		}
	}

	
	public abstract boolean modeSupported(int mode);
	
	/**
	 * Exact reverse of getNextMode: 94, 108, 106, 105, 107, 95, 96 and back to 94. An unknown mode
	 * falls back to 94.
	 */
	protected byte getPreviousMode(){
		switch(mMode){
			case 94:
				return 108;
			case 105:
				return 107;
			case 95:
				return 96;
			case 107:
				return 95;
			case 96:
				return 94;
			case 108:
				return 106;
			case 106:
				return 105;
		}
		TDSMain.cu.log.error("Unable to find Previous mode for mode:"+mMode);
		return 94;
	}

	protected byte getNextMode(){
		return getNextMode(mMode);
	}

	/**
	 * Cycle order: 94, 96, 95, 107, 105, 106, 108 and back to 94. isMultiMode, checkMode and
	 * ReadExternalSensorProperties rely on it returning to 94.
	 */
	protected byte getNextMode(byte  currentMode){
		switch(currentMode){
		case 94:
			return 96;
		case 105:
			return 106;
		case 95:
			return 107;
		case 107:
			return 105;
		case 96:
			return 95;
		case 108:
			return 94;
		case 106:
			return 108;
		}
		
		TDSMain.cu.log.error("Unable to find Next mode for mode:"+currentMode);
		return 94;
	}
	
	/**
	 * Counts supported modes over one pass of the cycle and stops early at two.
	 */
	protected boolean isMultiMode(){
		int teller=0;
		byte mode=94;
		do{
			if(modeSupported(mode)){
				teller++;
			}
			mode=getNextMode(mode);
		}while(teller<2 && mode!=94);
		if(teller<2){
			return false;//only one mode supported
		}
		return true;
	}
	
	/**
	 * Same search as checkMode over the four speeds, backwards if the last action was 55.
	 */
	private void checkSpeed() {
		if(!isGestuurd()){
			return;
		}
		if(!this.isMultiSpeed()){
			return;
		}
		int teller=0;
		while(!speedSupported(mSpeedMode) && teller<4){
			if(mLastAct==55){
				mSpeedMode=this.getPreviousSpeed();
			}
			else{
				mSpeedMode=this.getNextSpeed();
			}
			teller++;
		}
		if(teller==4){
			TDSMain.cu.log.error("No speed found for sensor: "+this.getName());
		}
	}
	
	/**
	 * Cycle: 89, 97, 98, 99 and back to 89; any other value goes to 89.
	 */
	protected byte getNextSpeed(){
		switch(mSpeedMode){
			case 89:
				return 97;
			case 97:
				return 98;
			case 98:
				return 99;
		}
		return 89;
	}
	
	protected byte getPreviousSpeed(){
		switch(mSpeedMode){
			case 89:
				return 99;
			case 97:
				return 89;
			case 98:
				return 97;
			
		}
		return 98;
	}

	protected abstract boolean speedSupported(byte speed);

	protected abstract boolean isMultiSpeed();
	
	/**
	 * The gap is target minus level when heating and level minus target when cooling. A gap above
	 * Globals.AnalogDelta gives speed 99, above half of it gives 98 if supported, and anything
	 * smaller gives 97.
	 */
	protected byte getSpeedForCurrentTemperature(){
		int dif=mPrevTarget-getNiveau();
		if(mCooling){
			dif=getNiveau()-mPrevTarget;
		}
		if(dif>Globals.AnalogDelta){
			return 99;	
		}
		if(dif>(Globals.AnalogDelta/2)&& speedSupported((byte)98)){
			return 98;	
		}
		return 97;
	}
	
	
	@Override
	public byte[][] getChartData(byte periode,short height)
	{
		// Recorded chart data wins; demo data is produced only when none is recorded and the unit
		// runs in DEMO mode.
		if(mChartData!=null ){
			return mChartData.GetChartData(periode, height);
		}
		if(TDSMain.cu.DEMO){
			return new DemoTempSensorData(this).GetChartData(periode, height);
		}
		return null;
	}
	

	@Override
	public String getChartUnit(){
		if(Globals.TempScale==103){
			return "°F";
		}
		return "°C";
	}
	@Override
	public void logChartData(GregorianCalendar timestamp){
		if(mChartData!=null ){
			mChartData.AddData(timestamp,this.getNiveau() ) ;
		}
	}
	
	int simStep=0;
	
	/**
	 * Generates a triangle wave with a period of 96 calls: it rises by 3 per call from 2680 to
	 * 2824 at step 48, then falls back to 2683 at step 95 before wrapping.
	 */
	public void simLogChartData(GregorianCalendar timestamp){
		if(mChartData!=null ){
			short val = 2680;
			
			if(simStep<49){
				val+=simStep*3;
			}
			else{
				val+=(96-simStep)*3;
			}
			simStep++;
			if(simStep==96){
				simStep=0;
			}
			mChartData.AddData(timestamp, new Short(val)) ;
		}
	}
}
