/*
 * Base for dimmer devices whose level is a percentage from 0 to 100; it clamps stored states to
 * 100 and remembers the last useful level. Subclasses supply the ramp speed, the remaining ramp
 * time and the momentary level. addRampTimesToMessageIfNeeded appends these to status and report
 * messages while a ramp is running.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.javahelperclasses.UByte;

public abstract class DimmableDevice extends TTDevice {
	public DimmableDevice(String name, TTAddress address)
	{
		super(name, address);
	}  

	private byte mLastLvl = 100;

	public abstract int GetRampSpeed();
	public abstract long DimmingTimeToGo();
	public abstract int CalcCurrentState();

	@Override
	public boolean isDimmable() {return true;}

	/**
	 * Only positive levels are kept, and any level from 1 to 10 is stored as 10: 5 records 10 and
	 * 40 records 40. A byte above 127 is negative here and is ignored.
	 */
	protected void SetLastLevel(byte info){
		if(info>0){
			//Keep a minimum of 10%
			if (info > 10) {
				mLastLvl = info;
			}else{
				mLastLvl = 10;
			}
		}
	}

	@Override
	public void setState(byte state){
		if(UByte.ByteToShort(state) > 100) state = 100;
		super.setState(state);
	}
	protected byte GetLastLevel(){
		return mLastLvl;
	}
	public byte GetPercTargetLvl(){
		if(UByte.ByteToShort(getState())>100) { 
			TDSMain.cu.log.error("Target Level dimmer >100, target = "+getState());
			return 100;
		}else{			
			return getState();	
		}
	}
	/**
	 * Indexed by percentage: getMessageData reads the entry for the current level, and
	 * ConvertDimValToPerc maps a raw value back to its index.
	 */
	public static int [] PercTo255={0,2,5,7,10,12,15,17,20,22,25,28,30,33,35,38,40,43,45,48,51,53,56,58,61,63,66,68,71,73,76,79,81,84,86,89,91,94,96,99,102,104,107,109,112,114,117,119,122,124,127,130,132,135,137,140,142,145,147,150,153,155,158,160,163,165,168,170,173,175,178,181,183,186,188,191,193,196,198,201,204,206,209,211,214,216,219,221,224,226,229,232,234,237,239,242,244,247,249,252,255};

	public static int ConvertDimValToPerc(int valb){
		int val = UByte.ByteToShort ((byte)valb);
		for(int i=0; i < PercTo255.length; i++){
			if(val == PercTo255[i]) return i; 
		}
		// A raw value with no exact entry is scaled and rounded; the formula turns 200 into
		// round(78.43) = 78.
		return Math.round(val*100f/255f);	   
	}

	public byte[] getMessageData(byte what, byte info) {
		// These two what codes get a five-byte status: the address fills bytes 0 to 2, then come
		// error and level, plus ramp data. Any other code gets the function, the number minus one
		// and the level mapped through PercTo255.
		if(what == (byte) 0xf2 || what == (byte) 0x87){
			byte[] mess = new byte[5];
			mess[0] = adr.fnc;
			mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
			mess[2] = (byte) (adr.number & 0xFF);
			mess[3] = getError();
			mess[4] = getState();
			mess = addRampTimesToMessageIfNeeded(mess);
			return mess;
		}else{
			byte[] mess = new byte[3];
			mess[0] = adr.fnc;
			mess[1] = (byte) (adr.number - 1);
			mess[2] = (byte) PercTo255[getState()];
			return mess;
		}		
	}





	public byte[] getCCTOutputReport(byte error, boolean multipleError) {
		if(multipleError){
			if(mErrors == null){
				return super.getCCTOutputReport(error, multipleError);
			}
			byte[] basiclist = GetCCTOutputReport();
			int size = basiclist.length;
			byte[] finalvalue = new byte[size+mErrors.length+1]; 
			System.arraycopy(basiclist, 0, finalvalue, 0, size);
			// Byte 5 normally holds the error; in the multi-error form it becomes the count of
			// error bytes that follow, which are the current error plus each entry of mErrors.
			finalvalue[5] = (byte) (mErrors.length+1);
			finalvalue[size] = getError();
			System.arraycopy(mErrors, 0, finalvalue, size+1, mErrors.length);
			return finalvalue;
		}else{
			return GetCCTOutputReport();
		}
	}

	private byte[] GetCCTOutputReport() {
		byte[] outputValue=new byte[7]; //extra byte for status (on)
		// The layout is tag 0x10, central, function, number high byte, number low byte, error and
		// target level.
		outputValue[0] = (byte) 0x10;
		outputValue[1] = adr.centrale;
		outputValue[2] = adr.fnc;
		outputValue[3] = (byte) ((adr.number & 0xFF00) >> 8);
		outputValue[4] = (byte) (adr.number & 0xFF);
		outputValue[5] = getError();
		outputValue[6] = GetPercTargetLvl();
		outputValue = addRampTimesToMessageIfNeeded(outputValue);
		return outputValue;
	}

	private byte[] addRampTimesToMessageIfNeeded(byte[] basiclist) {
		long TimeToGo = DimmingTimeToGo(); 
		// Only a running ramp adds data, so a device that is not ramping keeps the short form.
		if(TimeToGo <= 0){
			return basiclist;
		}
		int RampTime100Millisec = GetRampSpeed(); //2 bytes 0-65535
		int size = basiclist.length;
		byte[] finalvalue = new byte[size+3]; 
		System.arraycopy(basiclist, 0, finalvalue, 0, size);
		finalvalue[size] = (byte) CalcCurrentState();
		// The ramp speed goes into two bytes, high byte first, so 300 becomes 0x01, 0x2C.
		finalvalue[size+1] = (byte) (RampTime100Millisec>>8);
		finalvalue[size+2] = (byte) (RampTime100Millisec&0xFF);
		return finalvalue;
	}
}
