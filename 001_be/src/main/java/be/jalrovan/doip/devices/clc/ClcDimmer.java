/*
 * Drives several dimmers as one light, each with its own correction byte. Build it with a fixed
 * capacity, then call addDimmer followed by addDimmerCorrection for each dimmer, because a
 * correction applies to the dimmer added last. The dimmer with the smallest absolute correction
 * becomes the reference, and its target level is reported as the group percentage. dimTo corrects
 * the percentage per dimmer using a shared conversion point.
 */
package be.jalrovan.doip.devices.clc;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.Errorable;
import be.jalrovan.doip.devices.clc.ClcTimeoutSkip.LastDimmerChangeTimeInterface;
import be.jalrovan.doip.devices.dimmers.DimmableDevice;

/*package*/ class ClcDimmer implements Errorable, LastDimmerChangeTimeInterface {


	private DimmableDevice[] dimmers;
	private byte size;
	private String parentAdres;
	private DimmableDevice referenceDimmer;
	private byte[] dimmerCorrections;
	private long lastDimmerChangeTime;
	private byte conversionPoint;

	public byte getLastLevel() {
		return lastLevel;
	}

	public void setLastLevel(byte lastLevel) {
		this.lastLevel = lastLevel;
	}

	public void resetLastLevel() {
		this.lastLevel = -1;
	}

	/**
	 * -1 means no level is recorded; otherwise it holds the last percentage actually sent to a
	 * dimmer.
	 */
	private byte lastLevel = -1;
	public long getLastDimmerChangeTime(){
		return lastDimmerChangeTime;
	}

	/*package*/ClcDimmer(byte numberOfDimmers, String parentAdres){
		dimmers = new DimmableDevice[numberOfDimmers];
		dimmerCorrections = new byte[numberOfDimmers];
		size = 0;
		this.parentAdres = parentAdres;
	}

	/*package*/void addDimmer(DimmableDevice dimmer){
		dimmers[size] = dimmer;
		size++;
	}

	/*package*/ void addDimmerCorrection(byte correction){
		dimmerCorrections[size-1] = correction;
		boolean isMimimum = true;
		for (int i = 0; i < size - 1; i++) {
			// Equal magnitudes keep isMimimum true, so with corrections 5 then -5 the second
			// dimmer becomes the reference.
			if(Math.abs(dimmerCorrections[i]) < Math.abs(correction)){
				isMimimum = false;
			}
		}
		if(isMimimum){
			referenceDimmer = dimmers[size-1];
		}
	}

	/*package*/ byte getPercentage(){
		// referenceDimmer stays null until the first addDimmerCorrection call.
		return referenceDimmer.getPercentageTargetLevel();
	}

	/*package*/void dimTo(byte percentage, byte rampSpeed, byte command){
		// Loops over the whole array, not size, so every slot must be filled before dimming.
		for (int i = 0; i < dimmers.length; i++) {
			dimTo(dimmers[i], command, DimmerCorrection.kiteCorrection(dimmerCorrections[i],percentage,conversionPoint), rampSpeed);
		}
	}

	/*package*/void allOff(byte rampSpeed, byte command){
		// Only allOff updates the change time; dimTo leaves it untouched.
		lastDimmerChangeTime = System.currentTimeMillis();
		for (DimmableDevice dimmer : dimmers) {
			dimTo(dimmer, command, (byte)0, rampSpeed);
		}
	}

	/*package*/boolean isManualOverride(){
		if(dimmers == null){
			return false;
		}
		for (DimmableDevice dimmable : dimmers) {
			if(dimmable != null && dimmable.isManualOverruled()){
				return true;
			}	
		}
		return false;
	}

	/*package*/boolean isTurnedOff(){
		if(dimmers == null){
			return false;
		}
		for (DimmableDevice dimmable : dimmers) {
			// True as soon as any one dimmer is at 0, not only when all of them are.
			if(dimmable.getState()==0){
				return true;
			}	
		}
		return false;
	}

	private void dimTo(DimmableDevice dimmer, byte command, byte percentage, byte rampSpeed){
		// Dimmers already at the target are skipped without updating lastLevel.
		if (dimmer.getState() == percentage)
			return;
		lastLevel = percentage;
		TDSMain.cu.log.tds("A;" + parentAdres + ";" + dimmer.adr.getLogString() + ";" + command + ";" + 40 + ";" + percentage + ";" + rampSpeed);
		dimmer.deviceDo(command, Actions.DIMLVL,percentage,rampSpeed,null); 
	}

	public void clearManualOverrule(){
		for (DimmableDevice dimmer : dimmers) {
			dimmer.clearManualOverride();
		}
	}

	/*package*/void setConversionPoint(byte conversionPoint){
		this.conversionPoint = conversionPoint;
	}

	public byte size(){
		return size;
	}

	public DimmableDevice[] getDimmers(){
		return dimmers;
	}

	/**
	 * Returns 0 when no dimmer reports an error, that dimmer's code when exactly one does, and
	 * ERROR_MULTIPLE when two or more do.
	 */
	public byte getError() {
		byte error = 0;
		for (DimmableDevice dimmer : this.dimmers) {
			byte dimmerError = dimmer.getError(); 
			if(dimmerError!=0){
				if(error!=0){
					error = Errors.ERROR_MULTIPLE;
					break;
				}else{
					error = dimmerError;
				}
			}
		}
		return error;
	}

}
