/*
 * Drives up to three relays as fan speeds 1 to 3. addFncSet fills the slots from type characters
 * '1' to '3' when the output heats, or '4' to '6' when it only cools. switchOutputOn asks the base
 * class for the speed through GetSpeedSet and switches the relays either exclusively or
 * cumulatively, depending on the function code.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public  class MultiSpeedOutput extends MultiSpeedOutputBase{

	/**
	 * Slot i holds the relay for speed i+1. A null slot means that speed is not assigned.
	 */
	TTDevice mRelays[]=new TTDevice[3];
	private byte mFnc;


	public MultiSpeedOutput(byte fnc,boolean heat,boolean cool,TempSensor parent) {
		super(heat, cool, false, parent);
		mFnc=fnc;
	}

	@Override
	void addFncSet(TTFncSet fs,char type) {
		if(hasHeating()){
			if(type=='1'){
				mRelays[0]=fs.mOutp;
			}
			if(type=='2'){
				mRelays[1]=fs.mOutp;
			}
			if(type=='3'){
				mRelays[2]=fs.mOutp;
			}
		}else if(hasCooling()){
			if(type=='4'){
				mRelays[0]=fs.mOutp;
			}
			if(type=='5'){
				mRelays[1]=fs.mOutp;
			}
			if(type=='6'){
				mRelays[2]=fs.mOutp;
			}
		}

	}

	@Override
	protected boolean coolingOutputActive() {
		return OutputActive();
	}

	@Override
	public boolean heatingOutputActive() {
		return OutputActive();
	}

	private boolean OutputActive(){
		if(null == mRelays)
			return false;
		for(int i =0;i< mRelays.length;i++){
			if(null != mRelays[i] && mRelays[i].getState()!=0)
				return true;
		}
		return false;
	}


	@Override
	public byte getSpeedOutputState(boolean isHeatOutput){
		int b=0;
		for(int i =0;i< mRelays.length;i++)
			if(null != mRelays[i] && mRelays[i].getState()!=0){
				b+=1<<i;
			}
		return (byte)b;
	}

	@Override
	public boolean isControlled() {
		for(int i =0;i< mRelays.length;i++)
			if(null != mRelays[i])
				return true;
		return false;
	}

	@Override
	public boolean isMultiSpeed() {
		return true;
	}

	@Override
	protected boolean switchOutputOn(boolean heat) {
		byte speedSet=GetSpeedSet();
		synchronized (this) {
			// function 57: only the relay of the selected speed is on
			if(mFnc==57){
				for(int i=0;i<3;i++){
					if(speedSet!=(i+1)){
						switchOutputOFF(mRelays[i]);
					}
				}
				if(speedSet!=0){
					// The speed is 1-based, so speed 2 uses slot 1.
					switchOutputOn(mRelays[speedSet-1]);
				}
			}else{
				// Otherwise speeds add up: speedSet 2 turns relay 2 off and relays 0 and 1 on. The
				// relays are switched off before others are switched on, and the method always
				// returns false.
				for(int i=speedSet;i<3;i++){
					switchOutputOFF(mRelays[i]);
				}
				for(int i=0;i<speedSet;i++){
					switchOutputOn(mRelays[i]);
				}
			}
		}
		return false;
	}

	@Override
	protected void switchOutputOff(boolean heat) {
		for(int i=0;i<3;i++){
			switchOutputOFF(mRelays[i]);
		}
	}


}
