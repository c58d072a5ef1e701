/*
 * Turns the configured HVAC outputs into control for one temperature zone; it does not read values
 * itself. Commands enter through ProcessDo: ProcessDoCommon changes mode, preset, speed mode,
 * power, direction and the override target under the object lock, and ProcessSettingsChanged then
 * passes the resulting mode, speed mode, error and target difference to mOutputs. setOptions must
 * run before initialize so that mOutputs holds an output. Capability checks, getAction and
 * isGestuurd all delegate to mOutputs, while the mode-dependent bounds limit setpoint stepping.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.SensorActionException;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;

public class IR_Cookie_Sensor extends TempSensor{

	/**
	 * Holds the HVAC outputs this sensor drives. Each setOptions call adds one output, and every
	 * output query and settings push goes through this list.
	 */
	HVACOutputList mOutputs=new HVACOutputList();
	public IR_Cookie_Sensor(byte cen,String dname, short dnbr, byte type,byte index,byte chartIndex){
		super(cen,dname,dnbr,type,index,chartIndex);
		// These are the default target bounds. setOptions may overwrite them, and
		// getMinimum/MaximumTemperatureTarget use them only in some modes.
		mMaximumTargetTemperature=(short)2980;
		mMinimumTargetTemperature=(short)2940;
	}

	@Override
	public void initialize(boolean starting) {
		// Only the central whose CPU matches this address does the refresh. getTarget runs before
		// ProcessSettingsChanged, which reads mPrevTarget in mode 94.
		if(TDSMain.cu.getCpu()==adr.centrale){
			getTarget();
			ProcessSettingsChanged();
			updateParents((short)-1);
		}
	}


	@Override
	public byte getAction() {
		// Heating is requested as the opposite of mCooling, and the answer is cached in
		// mPrevAction.
		mPrevAction=mOutputs.getAction(!mCooling);
		return mPrevAction;
	}


	@Override
	public boolean hasDry() {
		return AllowDry;
	}


	@Override
	public boolean hasVentilation() {
		return AllowVentilation;
	}


	@Override
	public boolean hasHeating() {
		return AllowHeating;
	}


	@Override
	public boolean hasCooling() {
		return AllowCooling;
	}


	@Override
	public boolean isGestuurd() {
		return mOutputs.isControlled();
	}


	@Override
	protected boolean isMultiSpeed() {
		return mOutputs.isMultiSpeed();
	}


	@Override
	protected short getMaximumTemperatureTarget() {
		// Modes 96, 94, 105 and 108 get the fixed ceiling 3130. Any other mode, such as 95, 106 or
		// 107, uses the stored maximum.
		if(mMode==96 || mMode==94 || mMode==105 || mMode==108)
			return (short)3130;
		return mMaximumTargetTemperature;
	}


	@Override
	protected short getMinimumTemperatureTarget() {
		// This differs from the maximum. Only 96, 105 and 108 use the stored minimum, and every
		// other mode, including 94, gets 2890. For example, mode 95 with default bounds ranges
		// from 2890 to 2980.
		if(mMode==96 || mMode==105 || mMode==108)
			return mMinimumTargetTemperature;
		return (short)2890;
	}


	@Override
	public boolean getUpDownButtonFeedBackState(boolean up) {
		return mOutputs.outputActive(up);
	}


	@Override
	public boolean modeSupported(int mode) {
		// Mode 94 is never reported as supported here, even though ProcessDoCommon sets it. mType
		// 6 allows 105 to 107 and excludes 108, other types depend on the Allow flags, and unknown
		// modes log an error and return false.
		switch (mode) {
		case 94:
			return false;
		case 95:
			return hasHeating();
		case 96:
			return hasCooling();
		case 105:
			if(mType==6){
				return true;
			}else{
				return hasVentilation();
			}
		case 106:
		case 107:
			if(mType!=6){
				return false;	
			}else{
				return true;
			}
		case 108:
			if(mType==6){
				return false;
			}else{
				return hasDry();
			}
		default:
			TDSMain.cu.log.error("Unable to check mode for unknown mode");
			return false;
		}
	}


	@Override
	protected int ProcessDo(int cmd, byte act, byte lvl, byte opt, byte[] data) throws SensorActionException{
		// Settings are pushed after every command, even when no update flag is set.
		int toUpdate=ProcessDoCommon(cmd,act,lvl,opt,data);
		ProcessSettingsChanged();
		return toUpdate;
	}

	@Override
	protected void ProcessValueChanged(byte toUpdate){
		// This only logs a warning; nothing is changed.
		TDSMain.cu.log.warn("Value change for an Ir cookie is not possible");
	};

	private void ProcessSettingsChanged(){
		int dif=0;
		byte mode=mMode;
		// In mode 94 the outputs receive 96 or 95 depending on mCooling, and dif is measured so
		// that a positive value means work is needed. For example, when heating with target 2950
		// and getNiveau() at 2930, dif is 20. In other modes the mode is passed as is, with dif 0.
		if(mMode==94){
			if(mCooling){
				mode=96;
				dif=getNiveau()-mPrevTarget;
			}else{
				mode=95;
				dif=mPrevTarget-getNiveau();
			}
		}
		mOutputs.updateSettings(true,getError(),mode,mSpeedMode,dif);
	}




	@Override
	public void setOptions(StringTokenizer tok) {
		ReadExternalSensorProperties(tok);
		// Two tokens after the external properties are skipped. When tokens remain, the maximum
		// and the minimum are read as a pair, maximum first.
		tok.nextToken();
		tok.nextToken();
		if(tok.hasMoreTokens()){
			setMaximumTargetTemperature(Short.parseShort(tok.nextToken()));
			setMinimumTargetTemperature(Short.parseShort(tok.nextToken()));
		}
		// The output is built with function 0x18 and the current Allow flags, so those flags must
		// already be read by this point.
		mOutputs.addOutput(HVACOutput.CreateInstance((byte)0x18, AllowHeating, AllowCooling, AllowVentilation, AllowDry, this));
	}


	@Override
	protected void setSensorError(byte err) {
		// This acts only when the error code changes. A nonzero error sets the level to the value
		// getNiveauForError maps for it, and clearing the error sets 16126.
		if(getError()!=err)
			if(err!=0){
				setNiveau(getNiveauForError(err));
			}else{
				setNiveau((short)16126);
			}
	}


	@Override
	protected boolean speedSupported(byte speedMode) {
		return mOutputs.speedSupported(speedMode);
	}


	@Override
	protected int ProcessDoCommon(int cmd, byte act, byte lvl, byte opt, byte[] data) throws SensorActionException{
			// Returns a bitmask of what changed: 4 for the target, 2 for the setting, preset or
			// direction, 0x10 for mDay, 0x20 for mNight, 0x40 for mStandby and 0x1000 for
			// mNightCool.
			int toUpdate=0;
			synchronized (this) {
				// With cmd 0x02, acts 0x15 and 0x16 are remapped to 26 and 25. They then fall into
				// the default branch and select a preset instead of stepping the target.
				if(cmd==0x02){
					if(act==0x15){
						act=26;
					}else if(act==0x16){
						act=25;
					}
				}
				// These snapshots are compared after the switch to decide flags 4 and 2.
				byte OldSetting=getSetting();
				byte OldPres=mActPreset;
				short OldTarg=mPrevTarget;
				byte OldDirection=mDirection;
				mLastAct=act;
				// For this first group of acts, the cmd chooses the behaviour: 0x00, 0x06 and 0x08
				// reset to a fixed value, 0x01 and 0x02 toggle, and 0x05, 0x07 and 0xff set
				// directly from act or lvl. Any other cmd changes nothing.
				switch(act){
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
					case 0x00:
					case 0x06:
					case 0x08:
						switch(act){
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							mDirection=0;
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
							// Acts 95 to 108 return the mode to the type's default: 106 for mType
							// 6, otherwise 94.
							if(mType==6){
								mMode=106;
							}else{
								mMode=94;
							}
							break;
						case 104:
							mPower=false;
							break;
						}
						break;
					case 0x01:
					case 0x02:
						switch(act){
						case -1:
							mDirection=lvl;
							break;
						case 23:
							// Act 23 toggles between presets 26 and 25. With preset 26 and no
							// override it moves to 25. If an override is active, the preset
							// becomes 26 and the override is cleared.
							if(mORTarget==0 && mActPreset==26)
								mActPreset=25;
							else
								mActPreset=26;
							mORTarget=0;
							break;
						case 89:
						case 97:
						case 98:
						case 99:
							// Sending the active speed again falls back to 89.
							if(mSpeedMode==act){
								mSpeedMode=89;
							}else{
								mSpeedMode=act;
							}
							break;
						case 90:
							if(mORTarget==0 && mActPreset==26)
								mActPreset=93;
							else
								mActPreset=26;
							mORTarget=0;
							break;
						case 91:
							if(mORTarget==0 && mActPreset==93)
								mActPreset=25;
							else
								mActPreset=93;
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
							// Sending the active mode again returns to the type's default mode.
							if(mMode==act){
								if(mType==6){
									mMode=106;
								}else{
									mMode=94;
								}
							}else{
								mMode=act;
							}
							break;
						case 104:
							mPower=!mPower;
							break;
						}
						break;
					case 0x05:
					case 0x07:
					case 0xff:
						switch(act){
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							mDirection=lvl;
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
							// Any nonzero lvl turns the power on.
							if(lvl==0){
								mPower=false;
							}else{
								mPower=true;
							}
							break;
						}
						break;
					}
					break;
				case 51:
					// Act 51 throws regardless of cmd.
					throw new SensorActionException(true);
				default:
					// The remaining acts respond only to cmd 0x01, 0x02, 0x05, 0x07 and 0xff.
					switch(cmd){
					case 0x01:
					case 0x02:
					case 0x05:
					case 0x07:
					case 0xff:
						switch(act){
						case 21:
						case 22:
							if(!mPower)
								throw new SensorActionException(false);
							short CurTarg=getTarget();
							// Stepping happens only while the current target is between 1 and
							// 16126.
							if(CurTarg>0 && CurTarg<(short)16127){
								// The first step without an override seeds it from the preset: 26
								// gives mDay, 93 gives mDay plus or minus mStandby, and 25 gives
								// mNightCool or mNight. For example, heating with mDay 2950 and
								// mStandby 20 under preset 93 seeds 2930. Any other preset leaves
								// the override at 0, so no step is made.
								if(mORTarget==0){
									if(mActPreset==26){
										mORTarget=mDay;
									}else if(mActPreset==93){
										if(mCooling){
											mORTarget=(short)(mDay+mStandby);
										}else{
											mORTarget=(short)(mDay-mStandby);
										}
									} else if(mActPreset==25){
										if(mCooling){
											mORTarget=mNightCool;
										}else{
											mORTarget=mNight;
										}
									}
								}
								short Delta=0;
								// In these modes both bounds shift down by getDeltaHeatCool. For
								// mode 96 that gives the range min minus delta to 3130 minus
								// delta.
								if(mMode==96 || mMode==105 || mMode==108)
									Delta=getDeltaHeatCool();
								if(mORTarget!=0){
									if(act==21){
										mORTarget=getNextValue(mORTarget, (short)(getMinimumTemperatureTarget()-Delta), (short)(getMaximumTemperatureTarget()-Delta));
									}else{
										mORTarget=getPrevValue(mORTarget, (short)(getMinimumTemperatureTarget()-Delta), (short)(getMaximumTemperatureTarget()-Delta));
									}
								}
							}
							break;
						case 24:
						case 25:
						case 26:
						case 93:
							mORTarget=0;
							mActPreset=act;
							break;
						case 27:
							toUpdate|=0x20;
							mNight=getValueFromTDSByte(lvl,false);
							break;
						case 29:
							toUpdate|=0x10;
							mDay=getValueFromTDSByte(lvl,false);
							break;
						case 30:
							toUpdate|=2;
							mMode=getNextMode();
							break;
						case 31:
							mSpeedMode=getNextSpeed();
							break;
						case 50:
							mORTarget=0;
							// Act 50 cycles the presets 26 → 25 → 93 → 26, while act 64 cycles 26
							// → 93 → 25 → 26. Any unlisted preset goes to 26.
							if(mActPreset==26){
								mActPreset=25;
							}else if(mActPreset==25){
								mActPreset=93;
							}else {
								mActPreset=26;
							}
							break;
						case 52:
							toUpdate|=2;
							mMode=getPreviousMode();
							break;
						case 55:
							mSpeedMode=getPreviousSpeed();
							break;
						case 56:
							toUpdate|=0x1000;
							mNightCool=getValueFromTDSByte(lvl,false);
							break;
						case 64:
							mORTarget=0;
							if(mActPreset==26)
								mActPreset=93;
							else if(mActPreset==93)
								mActPreset=25;
							else
								mActPreset=26;
							break;
						case 71:
							toUpdate|=0x10;
							// A nonzero lvl steps up and zero steps down, within Globals.VriesTemp
							// to 3130. The new value is then saved.
							if(lvl!=0)
								mDay=getNextValue(mDay, Globals.VriesTemp,(short)3130);
							else
								mDay=getPrevValue(mDay, Globals.VriesTemp,(short)3130);
							saveSensorSettings();
							break;
						case 72:
							toUpdate|=0x20;
							if(lvl!=0)
								mNight=getNextValue(mNight, Globals.VriesTemp,(short)(mNightCool-getDeltaHeatCool()));
							else
								mNight=getPrevValue(mNight, Globals.VriesTemp,(short)(mNightCool-getDeltaHeatCool()));
							saveSensorSettings();
							break;
						case 73:
							toUpdate|=0x40;
							if(lvl!=0)
								mStandby+=mStepSize;
							else
								mStandby-=mStepSize;
							// mStandby is clamped to 5..50 after the step. For example, 48 plus a
							// step of 5 gives 50.
							if(mStandby>50)
								mStandby=50;
							if(mStandby<5)
								mStandby=5;
							saveSensorSettings();
							break;
						case 87:
							// The override is taken raw from opt and lvl through
							// UByte.BytesToShort, without bounds.
							mORTarget=UByte.BytesToShort(opt, lvl);
							break;
						case 88:
							toUpdate|=0x40;
							// The value is narrowed to a byte and, unlike act 73, not clamped.
							mStandby=(byte) getValueFromTDSByte(lvl,true);
							break;
						case 123:
							toUpdate|=0x1000;
							if(lvl!=0)
								mNightCool=getNextValue(mNightCool, (short)(mNight+getDeltaHeatCool()),(short)3130);
							else
								mNightCool=getPrevValue(mNightCool, (short)(mNight+getDeltaHeatCool()),(short)3130);
							saveSensorSettings();
							break;
						}
						break;
					}
				}
				// Recomputed after every act so that the comparison with OldTarg sees the new
				// preset or override.
				getTarget();
				if(mPrevTarget!=OldTarg)
					toUpdate|=4;
				if(OldSetting!=getSetting() || OldPres!=mActPreset || OldDirection!=mDirection)
					toUpdate|=2;
			}
			return toUpdate;
		}


		@Override
		public boolean isState(TTFncSet fs, boolean FromButton) {
			// A central device error makes every state query true. Act -1 matches the stored
			// direction, and everything else goes to the superclass.
			if(getError()==Errors.ERROR_DEV_CENTRAL)
				return true;
			synchronized(this){
			switch(fs.mAct){
			case -1:
				return fs.mLvl==mDirection;
			}
			}
			return super.isState(fs, FromButton);
		}

}
