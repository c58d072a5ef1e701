/*
 * Provides the shared behaviour of light sensors whose level lies on a 0..200 scale. The
 * constructor restores state from backup on the owning central. getLvlString and getDisplayValue
 * map levels through the LuxStrings tables, and checkOutput switches the single output on or off
 * with a hysteresis band around the target.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.LuxStrings;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.javahelperclasses.UByte;

public abstract class  LichtSensor  extends Sensor{
	public LichtSensor(byte cen,String dname, short dnbr, byte type,byte chartIndex){
		super(dname,new TTAddress(cen,TTDevs.SENSOR,dnbr));
		mChartNr=chartIndex;
		mType=type;
		mActPreset=26;
		mPower=true;
		// A backup record whose first byte is 3, 4 or 5 gives the preset, mode, speed mode, power
		// (0 means off), a two-byte override with the high byte first, and the direction. For
		// example, 0x0B and 0x86 give 2950. Chart data is read for any record that is found.
		if(adr.centrale==TDSMain.cu.getCpu()){
			byte[] temp=TDSMain.cu.mBackUp.get(adr);
			if(temp!=null){
				if(temp[0]==3 ||temp[0]==4 ||temp[0]==5){
					mActPreset=temp[1];
					mMode=temp[2];
					mSpeedMode=temp[3];
					if(temp[4]==0)
						mPower=false;
					mORTarget=(short) (UByte.ByteToShort(temp[5])*256+UByte.ByteToShort(temp[6]));
					mDirection=temp[7];
				}
				readChartDataFromBackupRam();
			}else{
				TDSMain.cu.log.warn("No backup found for lightsensor: "+getName());
			}
		}
	}


	@Override
	public String getLvlString(int value, boolean delta){
		synchronized(this){
			// The checks run in this order: codes from 0x7F00 up give their error string, above
			// 200 gives "error", negative gives "fault", and otherwise the value indexes the
			// table.
			if(value>=(0x7F00))
				return errorString(value)+" ";
			if(value>200)
				return "error ";
			if(value<0)
				return "fault ";
			return LuxStrings.luxStr[value];
		}
	}

	@Override
	protected boolean checkOutput(){
		if(mOutput==null)
			return false;
		synchronized (this) {
			getTarget();
			if(mPower){
				// Above 200 the output goes off, below target minus HysLux it goes fully on (255),
				// and at or above target plus HysLux it goes off. Inside the band it is left as it
				// is, and nothing is switched while power is off.
				if(getNiveau()> 200){
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + 0 + ";" + mOutput.getFunctionSetActionLogString());
					mOutput.Activate(0);
				}else if(getNiveau()<mPrevTarget-Globals.HysLux){
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + 255 + ";" + mOutput.getFunctionSetActionLogString());
					mOutput.Activate(255);
				}else if(getNiveau()>=mPrevTarget+Globals.HysLux){
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutput.mOutp.adr.getLogString() + ";" + 0 + ";" + mOutput.getFunctionSetActionLogString());
					mOutput.Activate(0);
				}
			}
		}
		return true;
	}

	@Override
	public int getSensMax(){
		return getMaximumLevel();
	}

	@Override
	public String getChartUnit(){
		return "Lux";
	}

	@Override
	public byte getSensorBaseType(){
		return 4;
	}

	@Override
	public byte getSensorProgramType(){
		return mType;
	}

	@Override
	public double getDisplayValue(int val)throws ValueErrorException{
		// Out-of-range values throw instead of returning a number.
		if(val>200 || val<0)
			throw new ValueErrorException(errorString(val));
		return LuxStrings.luxDoubles[val];

	}

	public static short getMaximumLevel(){
		return 200;

	}
}
