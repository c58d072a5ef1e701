package be.jalrovan.doip.devices.tunablewhite;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.dimmers.DimmableDevice;
import be.jalrovan.doip.devices.functionset.ExtFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;

public abstract class TcBaseFnc extends DimmableDevice{
	private static final byte[] skipMessage = {0x00,(byte) 0xFE,(byte) 0xFE, (byte) 0xFE};
	protected boolean autoResetManualOverrideOfColor = false;
	protected boolean isColorTemperatureManuallyOverruled = false;
	protected boolean isBrightnessManuallyOverruled = false;
	protected byte[] lastAutomaticColorTemperature = new byte[] { ((byte) 0xFE), ((byte)0xFE) };

	private byte lastActiveBrightness;
	private short minimumKelvinValue;
	private short maximumKelvinValue;
	private final byte[] lastTemperatureColor= new byte[2];
	

	public TcBaseFnc(String dname,short dnbr,byte cen){
		super(dname,new TTAddress(cen,TTDevs.TC,dnbr));

		// This is set before restoreState, so a backup with brightness 0 leaves the last active
		// brightness at 100.
		setLastActiveBrightness((byte)100);
		setError(Errors.ERROR_NO_OUTPUT_DEV);

		restoreState(TDSMain.cu.mBackUp.get(adr));
	}
	
	@Override
	public boolean addFncSet(TTFncSet fs,char type){
		return super.addFncSet(fs,type);
	}
	
	protected byte[] coerceMessageData(byte[] data){
        if (data == null || data.length != 3){
            return data;
        }
        
        //We have a kelvin value encoded in a 3 byte array, we recoerce it to an array that is 4 long
        byte[] newData = new byte[4];
        // Example: a 3-byte value of 0A 8C 32 becomes 00 0A 8C 32, with mode byte 0 and brightness
        // 0x32.
        newData[0] = 0;
        newData[1] = data[0];
        newData[2] = data[1];
        newData[3] = data[2];

        TDSMain.cu.log.debug("Coerced data for device " + this.getName() + " because length indicates that the color component is a kelvin value. Brightness = " + (UByte.ByteToShort(newData[newData.length - 1])));
        return newData;
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean clearManualOverride() 
	{
		return deviceDo(11, Actions.SET_MANUALL_OVERRIDE, (byte) 0x00);
	}
	
	protected boolean deviceControllerDo(int cmd, byte act, byte lvl,byte opt, byte[] data){
		//abstraction for when we can control multiple devices at once, like drivers.  Take the received device data (with the new values) and the level bud nothing else.
		byte[] newMessage = new byte[4];
		// With no data, only the level is applied and the colour is sent as don't-care.
		if (data == null){
			newMessage[0] = 0;
			newMessage[1] = (byte)0xFE;
			newMessage[2] = (byte)0xFE;
			newMessage[3] = lvl;
		}
		else{
			// The last automatic colour is recorded before the override check, so it stays current
			// even while the colour is manually overruled.
			if (hasColorTemperature(data)){
				lastAutomaticColorTemperature = new byte[2];
				lastAutomaticColorTemperature[0] = data[data.length - 3];
				lastAutomaticColorTemperature[1] = data[data.length - 2];
			}
			if (isColorTemperatureManuallyOverruled){
				newMessage[newMessage.length - 3] = (byte)0xFE;
				newMessage[newMessage.length - 2] = (byte)0xFE;
				TDSMain.cu.log.info("Removing color component because tc color is not in automatic");
			}
			else{
				newMessage[newMessage.length - 3] = data[data.length - 3];
				newMessage[newMessage.length - 2] = data[data.length - 2];
				// The mode byte is copied only from 4-byte data. For shorter data it stays 0,
				// which means not marked for CTC.
				if(data.length == 4){
					newMessage[newMessage.length - 4] = data[data.length - 4];
				}
			}
			if (isBrightnessManuallyOverruled){
				newMessage[newMessage.length - 1] = (byte)0xFE; 
			}
			else{
				newMessage[newMessage.length - 1] = data[data.length - 1];
			}
		}
		// The 4-byte 00 FE FE FE means no CTC mode, a don't-care colour and a don't-care
		// brightness, so there is nothing to send. Returning false here means neither deviceOn nor
		// deviceOff is called.
		if (Arrays.equals(newMessage, skipMessage)){
			//We want to prevent certain commands from access. E.g. set kelvin to off and whitelevel to x means that the previous kelvin value best be used. When we turn on without specifying a kelvin value, we expect the recorded kelvom value to be used
			return false;
		}
		
		//By coercing the message to turn off if brightness is 0 from within deviceDo, we make sure that we always update the last automatic color temperature, regardless of whether we turn ONUPDATED or OFF.
		//At the same time, we are sure that manual overrides supporting devices don't turn off by seting the brightness to 0
		if (newMessage[newMessage.length -1] == (byte)0xFE){
			//We have a don't care value

			if(getCurrentBrightness() > 0){
				// A don't-care brightness keeps the current on/off state: stay on if the current
				// brightness is above 0, otherwise go through deviceOff with the same message.
				deviceOn(cmd, act, lvl, opt, newMessage);
			}
			else{
				deviceOff(cmd, act, lvl, opt, newMessage);
			}
		}
		else if (newMessage[newMessage.length - 1] == (byte)0x00){
			deviceOff(cmd, act, lvl, opt, newMessage);
		}
		else{
			deviceOn(cmd, act, lvl, opt, newMessage);
		}
		return true;
	}

	@Override
	protected boolean deviceToggle(byte act,byte lvl,byte opt, byte[] data){
		synchronized(this){
			if(this.getState()==(byte)0x00)
				return deviceOn(255,act,lvl,opt, data);
			else
				return deviceOff(0,act,lvl,opt, data);
		}
	}
	
	protected byte[] coerceMessageDataDeviceOff(int cmd, byte act,byte lvl,byte opt, byte[] data){
		// Turning off always clears the brightness override. The colour override is cleared only
		// when autoResetManualOverrideOfColor is set.
		isBrightnessManuallyOverruled = false;
		if(autoResetManualOverrideOfColor){//e.g. this is the case for tc strips
			isColorTemperatureManuallyOverruled = false;
		}
		// The data is left as it is unless it is marked for CTC or the colour override
		// auto-resets, and a last automatic colour exists.
		if (!(isMarkedForCtc(data) || autoResetManualOverrideOfColor) || lastAutomaticColorTemperature == null){
			return data;
		}
		// The result is mode 1 with the last automatic colour. Byte 3 stays 0 in both branches, so
		// the off message always carries brightness 0.
		byte[] newData = new byte[4];
		if (data == null){
			newData = new byte[]{1,  lastAutomaticColorTemperature[0], lastAutomaticColorTemperature[1], 0};
		}
		else{
			newData[0] = 1;
			newData[1] =  lastAutomaticColorTemperature[0];
			newData[2] =  lastAutomaticColorTemperature[1];
		}
		return newData;
	}
	
	protected byte[] coerceMessageDataDeviceOn(byte lvl, byte[] data){
		if (!isMarkedForCtc(data)){
			return data;
		}
		// The colour override is cleared only for CTC-marked data, before the null check on the
		// stored colour.
		isColorTemperatureManuallyOverruled = false;

		if (lastAutomaticColorTemperature == null){
			return data;
		}
		byte[] newData = new byte[4];
		if (data == null){
			newData = new byte[]{0,  lastAutomaticColorTemperature[0], lastAutomaticColorTemperature[1], lvl};
		}
		else{
			// This branch reads data[3], so non-null data here must be at least 4 bytes long.
			newData[0] = data[0];
			newData[1] =  lastAutomaticColorTemperature[0];
			newData[2] =  lastAutomaticColorTemperature[1];
			newData[3] = data[3];
		}
		return newData;
	}
	

	protected abstract byte getCurrentBrightness();
		
	protected abstract byte[] getCurrentTemperatureColor();
	
	@Override
	public byte[] getCCTOutputReport(byte info) {
		// Layout: bytes 10-11 are the colour, byte 12 the brightness (0 while the state is 0), and
		// byte 13 the overrides. Byte 13 is 0xF0 for brightness, with 0x0F or-ed in for colour, so
		// both give 0xFF. While the error is 0xef, bytes 10-13 stay 0.
		byte[] mess = new byte[14];
		mess[0] = (byte) 0x10;
		mess[1] = adr.centrale;
		mess[2] = adr.function;
		mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
		mess[4] = (byte) (adr.number & 0x00FF);
		mess[5] = this.getError();
		// Kelvin is big-endian. For example, 2700 = 0x0A8C gives 0A 8C.
		mess[6] = (byte)(minimumKelvinValue >> 8);
		mess[7] = (byte)(minimumKelvinValue & 0xff);
		mess[8] = (byte)(maximumKelvinValue >> 8);
		mess[9] = (byte)(maximumKelvinValue & 0xff);
		if(this.getError() != Errors.ERROR_NO_OUTPUT_DEV){
			if (hasColorTemperature(this.getCurrentTemperatureColor())){
				System.arraycopy(this.getCurrentTemperatureColor(), 0, mess, 10, 2);
			}
			else{
				System.arraycopy(this.getLastTemperatureColor(), 0, mess, 10, 2);
			}
			if (this.getState() == (byte)0x00){
				mess[12] = 0;
			}
			else{
				mess[12] = this.getCurrentBrightness();
			}
			if(this.isBrightnessManuallyOverruled){
				mess[13] = (byte) 0xF0;
			}
			if(this.isColorTemperatureManuallyOverruled){
				mess[13] |= 0x0F;
			}
		}
		return mess;
	}
	
	protected short getMinimumKelvinValue() {
		return minimumKelvinValue;
	}
	
	protected short getMaximumKelvinValue() {
		return maximumKelvinValue;
	}

	protected byte getLastActiveBrightness() {
		return lastActiveBrightness;
	}
	
	protected byte[] getLastTemperatureColor() {
		return lastTemperatureColor;
	}


	@Override
	public byte[] getMessageData(byte cmd,byte info){
		if(cmd==(byte)0xF2){
			byte[] mess=new byte[11];

			mess[0]=adr.function;
			// The centrale goes in the high nibble next to the top bits of the number. For
			// example, centrale 2 and number 0x0105 give 0x21, 0x05. This layout fits only a
			// centrale below 16 and a number below 0x1000.
			mess[1]=(byte)(((adr.centrale)<<4)|((adr.number&0xff00)>>8));
			mess[2]=(byte)(adr.number&0xff);
			mess[3]=this.getError();
			mess[4]=(byte) (minimumKelvinValue >> 8);
			mess[5]=(byte)(minimumKelvinValue & 0xff);
			mess[6]=(byte) (maximumKelvinValue >> 8);
			mess[7]=(byte)(maximumKelvinValue & 0xff);
			if (hasColorTemperature(this.getCurrentTemperatureColor())){
				System.arraycopy(this.getCurrentTemperatureColor(), 0, mess, 8, 2);
			}
			else{
				System.arraycopy(this.getLastTemperatureColor(), 0, mess, 8, 2);
			}
			if (this.getState() == (byte)0x00){
				mess[10] = 0;
			}
			else{
				mess[10]=this.getCurrentBrightness();
			}
			return mess;
		}
		else{
			return super.getMessageData(cmd,info);
		}
	}
	
	@Override
	public boolean isManualOverruled(){
		return isBrightnessManuallyOverruled;
	}
	

	@Override
	public boolean isState(TTFncSet fs,boolean FromButton){

		// Devices reporting error 0x03 always count as matching.
		if(this.getError() == 0x03){ //we don't support unitstate
			return true;
		}
		
		synchronized(this)
		{
			try{

				// Acts 0x10, 0x12 and 0x13 and non-extended sets are judged only by on/off state.
				// For the others, mData must hold at least 3 bytes, or the exception path returns
				// false.
				if((fs instanceof ExtFncSet) && fs.mAct != Actions.DIMDOWN && fs.mAct != Actions.DIMUP &&  fs.mAct != Actions.DIMUPDOWN){
					ExtFncSet dataFnc=(ExtFncSet)fs;
					boolean checkTc = dataFnc.mData[1] != (byte) 0xFE || dataFnc.mData[2] != (byte) 0xFE;
					// Acts 0x02, 0x2A and 0x2B never compare brightness. They are valid only while
					// the current brightness is non-zero, which the check at the end handles.
					boolean checkBrightness = dataFnc.mData[dataFnc.mData.length - 1] != (byte)0xFE && fs.mAct != Actions.DIM && fs.mAct != Actions.DIMLVLLAST && fs.mAct != Actions.DIMLVLLAST100;
					
					boolean isColorValid = true;
					
					if (checkTc){
						if (isMarkedForCtc(dataFnc.mData)){
							//Device has the color mode CTC so the color is stored seperately and we can not perform validation
							//However, the color may be manually overruled, in which case we will return always return true if that is the case
							isColorValid = !isColorTemperatureManuallyOverruled;
						}
						else{
							// Both colour bytes must match the current colour exactly.
							isColorValid = this.getCurrentTemperatureColor()[0] == dataFnc.mData[1] && this.getCurrentTemperatureColor()[1] == dataFnc.mData[2];
						}
					}
					
					if(!isColorValid){
						return false;
					}
					else if (checkBrightness){
						if (this.getCurrentBrightness() != dataFnc.mData[dataFnc.mData.length - 1]){
							return false;
						}
						return true;
					}
					else if (!(fs.mAct == Actions.DIM || fs.mAct == Actions.DIMLVLLAST || fs.mAct == Actions.DIMLVLLAST100) || this.getCurrentBrightness() != 0){
                        return true;
					}
                    return false;
				}
				else{
					if(getState()!=0){
						return true;
					}
					else{
						return false;
					}
				}
				
			}
			catch(Exception ex){
				if(FromButton)
					TDSMain.cu.log.error("Unable to update the led status",ex);
				if(FromButton)
					TDSMain.cu.log.error("Unable to update the state from function",ex);

				return false;
			}
		}
	}
	
	protected boolean isMarkedForCtc(byte[] message){
        if (message == null){
            //TODO: We don't have a null contract for this method, maybe we should but nevertheless im gonna handle it here
            return false;
        }
        // Any non-zero first byte marks the message for CTC.
        return !(message[0] == (byte)0x00);
    }
	
	protected boolean hasColorTemperature(byte[] message ){
        if (message == null){
            return false;
        }
        // A 2-byte array is a bare kelvin pair. Longer arrays also need mode byte 0 or 1 before
        // the pair.
        if (message.length == 2){
            return message[0] != (byte)0xFE && message[1] != (byte)0xFE;
        }
        if (message.length < 3){
            return false;
        }
        //Yes, we only should check for the high and low byte if the length is higher than 2. Otherwise, we will identify the byte array as a kelvin value not as a unit state
        return (message[0] == (byte)0x00 || message[0] == (byte)0x01) && message[1] != (byte)0xFE && message[2] != (byte)0xFE;
    }
	
	protected boolean hasAutomaticColorTemperature(){
        // An all-zero pair counts as having no automatic colour.
        return lastAutomaticColorTemperature[0] != 0 || lastAutomaticColorTemperature[1] != 0; 
    }
	

	@Override
	public void setState(byte lvl){
		toestand=lvl;
	}
	@Override
	public byte getPercentageTargetLevel(){
		return getCurrentBrightness();
	}
	
	private void restoreState(byte[] backupedRamMessage){
		if (backupedRamMessage == null){
			//When nothing was prevously interacted with this device
			return;
		}
		if (backupedRamMessage.length != 4){
			//Something went wrong when storing this state, all bets are off
			return;
		}
		// Layout is brightness, kelvin high, kelvin low, flags. Only bit 0x80 is read back, so the
		// override flags are not restored. A stored brightness of 0 is ignored by
		// setLastActiveBrightness.
		setLastActiveBrightness(backupedRamMessage[0]);
		byte[] kelvin = new byte[2];
		System.arraycopy(backupedRamMessage, 1, kelvin, 0, 2);
		setLastTemperatureColor(kelvin); 
		if ((backupedRamMessage[3] & 0x80) > 0){
			toestand = -1;
		}
		else{
			toestand = 0;
		}
	}
	
	protected void setLastActiveBrightness(byte brightness){
		if (brightness == 0){
			//TODO: Throw exception here?
			return;
		}
		lastActiveBrightness = brightness;
	}
	
	protected void setLastTemperatureColor(byte[] tcColor){
		System.arraycopy(tcColor,0,lastTemperatureColor,0,2);
	}
	
	protected void setMinimumKelvinValue(short minimumKelvinValue){
		this.minimumKelvinValue = minimumKelvinValue;
	}
	
	protected void setMaximumKelvinValue(short maximumKelvinValue){
		this.maximumKelvinValue = maximumKelvinValue;
	}

								  
	@Override
	public byte[] getBackupBytes(){
		byte[] message = new byte[4];
		message[0] = getCurrentBrightness();
		if (toestand == -1){
			// Flag byte: 0x80 marks state -1, 0x70 a brightness override and 0x0F a colour
			// override.
			message[3] = (byte)0x80;
		}
		if(isBrightnessManuallyOverruled){
			message[3] |= 0x70;
		}
		if(isColorTemperatureManuallyOverruled){
			message[3] |= 0x0F;
		}
		System.arraycopy(getCurrentTemperatureColor(), 0, message, 1, 2);
		return message;
	}

	//TODO: We should probably move this to DimmableDevice, but for this I will first need to implement my saving as allow/deny mechanism. But that's for when I have some spare time :)
	protected boolean doDimAction(byte[] data, byte option, byte level){
		boolean result = true;
		if(data!=null && data.length == 4){
			// The byte is signed, so only 0x01-0x7F count as a level here. 0xFE and other high
			// values fall through to the toggle branch.
			if(data[data.length - 1]>0  && data[data.length - 1] != (byte)0XFE){
				//the device is mainly used as the command it send itself, or it sends a dontcare (0xfe) for the value. Only aphase knx controll needs this to toggle the device have a overruling command.
				result = this.deviceOn(255, Actions.SET_TC_COLOR, (byte) 0XFE, option, data);
			}
			else if(data[data.length - 1] == 0x00){
				//the device requests a hard off, aphase knx control uses this to set value of the devices
				result = this.deviceOff(0, Actions.SET_TC_COLOR,(byte) 0XFE, option, data);
			}
			else {
				//knx wandschakelaar control uses the http protocol or the doip protocol to send ONUPDATED commands with lvl 00, this means only toggle the device
				byte[] newData = new byte[data.length];
				System.arraycopy(data, 0, newData, 0 , 4);
				// Toggling uses the last active brightness with a floor of 10. For example, a last
				// brightness of 5 gives 10.
				if(this.getLastActiveBrightness() < 10){
					newData[data.length -1] = 10;
				}
				else{
					newData[data.length -1] = this.getLastActiveBrightness();
				}
				result = this.deviceToggle((byte) 2, level, option, newData);
			}
		}
		return result;
	}
	
	protected boolean doDimLevelLast(byte[] data, byte option){
		boolean result;
		data = orNoColor(data, (byte) 0xFE);
		if(this.getLastActiveBrightness() < 10){
			data[data.length -1] = 10;
			result = this.deviceOn(255, Actions.SET_TC_COLOR, (byte) 0XFE, option, data);
		}
		else{
			data[data.length -1] = this.getLastActiveBrightness();
			result = this.deviceOn(255, Actions.SET_TC_COLOR, (byte) 0XFE, option, data);
		}
		return result;
	}
	protected boolean doDimLevel100(byte[] data, byte option){
		boolean result;
		data = orNoColor(data, (byte) 0xFE);
		// The first call restores the last active brightness. Repeating it while already at that
		// level goes to 100.
		if (this.getCurrentBrightness() == this.getLastActiveBrightness()){
			data[data.length -1] = 100;
			result = this.deviceOn(255, Actions.SET_TC_COLOR, (byte) 0XFE, option, data);
		}
		else{
			data[data.length -1] = this.getLastActiveBrightness();
			result = this.deviceOn(255, Actions.SET_TC_COLOR, this.getLastActiveBrightness(), option, data);
		}
		return result;
	}
	
	protected boolean doSetTemperatureColor(byte[] data, byte level, byte options){
		boolean result;
		data = orNoColor(data, level);
		// Turn off for brightness 0, or for a don't-care brightness while the device is already
		// off.
		if(data[data.length - 1] != 0x00 && !(data[data.length - 1] == (byte)0xFE && this.getCurrentBrightness() == 0x00)){
			result = this.deviceOn(255, Actions.SET_TC_COLOR,  level, options, data);
		}
		else{
			result = this.deviceOff(0, Actions.SET_TC_COLOR,  level, options, data);
		}
		return result;
	}
	
	/** Without data, the form deviceControllerDo uses for "no colour given": colour kept, brightness lvl. */
	private static byte[] orNoColor(byte[] data, byte lvl){
		return data != null ? data : new byte[]{0, (byte)0xFE, (byte)0xFE, lvl};
	}

	protected boolean doToggle(byte[] data, byte option){
		boolean result;
		if(this.getLastActiveBrightness() < 10){
			result=this.deviceToggle(Actions.SET_TC_COLOR, (byte) 10, option, data);
		}
		else{
			result=this.deviceToggle(Actions.SET_TC_COLOR, this.getLastActiveBrightness(), option, data);
		}
		return result;
	}
	
	@Override
	public String getFormattedState(){
		byte[] currentColor = this.getCurrentTemperatureColor();
		// Format is state;brightness;brightness override;colour;colour override.
		return Byte.toString(toestand) + ";" + this.getCurrentBrightness() + ";" + (isBrightnessManuallyOverruled ? "1" : "0") + ";" + UByte.BytesToShort(currentColor[0], currentColor[1]) + ";" +  (isColorTemperatureManuallyOverruled ? "1" : "0");
	}
	
	@Override
	public void initialize(boolean starting){
		// Parents are updated only on the central unit that owns this device.
		if(TDSMain.cu.getCpu()==adr.centrale){
			updateParents((short)1);
		}
	}
}
