/*
 * Drives a group of dimmable outputs as one dimmer with a combined level from 0 to 100. deviceDo
 * decodes an instruction and either sends the same command to every output in mActions or, for a
 * level strictly between 0 and 100, shifts each output by a common amount so that their average
 * lands on the requested level. Outputs report back through childChanged, which recomputes the
 * group level and error from them and passes change flags to updateParents. mLastStates keeps each
 * output's level from the last non-zero group level so that a toggle can restore that mix.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Vector;

public class DimGroup extends DimmableDevice{
	/**
	 * Holds TTFncSet entries whose mOutp is the controlled output; the index order here matches
	 * mLastStates and the level arrays built in SetState.
	 */
	Vector mActions = new Vector(1);
	boolean mLastDirectionUp = true;
	//Used to recall last state
	byte[] mLastStates;

	public DimGroup(String DimGroupText, short dnbr) {
		//0D is dim group
		super(DimGroupText,new TTAddress((byte)0,(byte)0xD,dnbr));
		setError((byte) 0);
	}
	
	public boolean addFncSet(TTFncSet fs) {
		mActions.add(fs);
		return true;
	}
	
	/**
	 * Returns false only for unknown instructions; a handled instruction that changes the group
	 * level also calls updateParents with flag 1.
	 */
	public boolean deviceDo(int instr, byte what, byte info, byte error, byte data[]) {		
		byte tempstate = getState();
		boolean result = false;
		switch (instr) {
			case 0:
			case 6:
				result = deviceOff(instr,what,info,error,data);
				break;
			case 1:
				result = deviceToggle(what,info,error,data);
				break;
			case 2:
				switch(what) {
					// At level 100 this branch always picks 19 (down), and at level 0 it always
					// picks 18 (up), whatever mLastDirectionUp holds.
					case 16:
						//Reverse the last direction; at full level always go down
						if((mLastDirectionUp && getState() != 0) || getState() == 100){
							UpDown(instr, (byte) 19, info, error, data);
							mLastDirectionUp = false;
						}else{ 
							UpDown(instr, (byte) 18, info, error, data);
							mLastDirectionUp = true;
						}
						break;
					//Start Down
					case 19:if(getState() == 0) return true; 
						UpDown(instr, what, info, error, data);
						mLastDirectionUp = false;
						break;
					//Start Up
					case 18:if(getState() == 100) return true;
						UpDown(instr, what, info, error, data);
						mLastDirectionUp = true;
						break;
				}
				result = true;
				break;
			case 3: 
				//Stop
				stop();
				result = true;
				break;
			case 5: 
			case 7:
			case 255:
				// info is a signed byte, so raw levels above 127 also count as not above zero. Such
				// levels only switch the group off.
				if(info<=0){ 
					deviceOff(instr,what,info,error,data);
				}else if(info>=100){ 
					deviceOn(instr,what,info,error,data);
				}else{
					//Set specific device state
					SetState(info,error);
				}
				result = true;
				break;
			default: return false;
		}
		if(tempstate != getState()) updateParents((short) 1);
		return result;
	}
	
	protected boolean deviceOn(int instr, byte what, byte info, byte error, byte data[]) {
		//All outputs fully on
		SetFixedState((byte) 100, error);
		return true;
	}
	
	public boolean deviceOff(int instr, byte what, byte info, byte error, byte data[]) {
		SetFixedState((byte) 0, error);
		return true;
	}
	
	private void SetFixedState(byte info, byte error){
		//Send the same level to every output
		for(int i = 0; i<mActions.size();i++){
			TTFncSet fs = (TTFncSet) mActions.elementAt(i);
			fs.mOutp.deviceDo(255, (byte) 40 ,info , error);
		}
		setState(info);
		SetLastLevel(getState());

	}
	
	protected boolean deviceToggle(byte what, byte info, byte error, byte data[]) {
		// A lit group switches off; an off group restores the per-output levels saved by
		// SetLastLevel, or goes to full when none were ever saved.
		if(getState() != 0) {
			return deviceOff(0,what,info,error,data);
		}
		if(mLastStates == null) {
			return deviceOn(255,what,info,error,data);
		}
		for (int i = 0; i < mActions.size(); i++) {
			TTFncSet fs = (TTFncSet) mActions.elementAt(i);
			fs.mOutp.deviceDo(255, (byte) 40, mLastStates[i], error);
		}
		return true;
	}
		
	private void SetState(byte incomingState, byte error){
		if(incomingState == getState()){  
			return;
		}
		// The end points need no shifting, so every output gets the same level.
		if(incomingState == 0 || incomingState == 100){ 
			SetFixedState(incomingState,error);
			return;
		}
		synchronized (this) {
			//Shift all outputs by the difference, redistributing what clamped outputs could not take
			short diff = (short) (incomingState - getState());
			short[] states = GetCurrentDimStates();
	
			// Example: outputs at 20 and 90, group at 55, target 75. A diff of 20 gives 40 and
			// 110, clamped to 40 and 100, leaving one output free; the shortfall 75*2-140=10 over
			// that one output makes diff 10. The next pass gives 50 and 100, average 75, and the
			// free count stays 1, so the loop ends.
			int teller = 0;
			// Starting at the output count means a first pass that clamps nothing ends the loop at
			// once.
			short prevUncorrected = (short) states.length;
			while (teller <= 10){
				teller++;//Sure we can't get stuck in an loop
				states = AddDiffToStates(states, diff);
				short unCorrected = CheckDimStates(states);
				if ((unCorrected != 0)&&(unCorrected != prevUncorrected) ){ 
					prevUncorrected = unCorrected; 
					int sum = 0;
					for (int i = 0; i < states.length; i++) {
						sum += states[i];
					}
					int totaldiff = incomingState*states.length - sum;
					double rest = (double) totaldiff / unCorrected;
					if(rest > 0){ 
						// Rounds half away from zero, so a rest of -2.5 becomes -3.
						diff = (short) (rest+0.5);
					}else{
						diff = (short) (rest-0.5);
					}
				}else{
					break;
				}
			}
			// Each entry was clamped into 0..100 by the last CheckDimStates pass before it is cast
			// to byte here.
			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				fs.mOutp.deviceDo(255, (byte) 40 ,(byte) states[i],error);
			}
			setState(incomingState);
			SetLastLevel(getState());
		}
	}
	
	/**
	 * Besides the base record, this snapshots each output's level while the group is lit; the
	 * array is sized on first use from the output count at that time. A zero level leaves the
	 * earlier snapshot in place for a later toggle.
	 */
	protected void SetLastLevel(byte info){
		super.SetLastLevel(info);
		if(mLastStates == null){
			mLastStates = new byte[mActions.size()];
		}
		if(info > 0){
			for(int i = 0 ; i<mActions.size() ; i++ ){
				mLastStates[i] = ((DimmableDevice)((TTFncSet)(mActions.get(i))).mOutp).getState();
			}
		}
	};
	
	/**
	 * Clamps every entry into 0..100 in place and returns how many lie strictly between the limits
	 * and so can still take a shift.
	 */
	private short CheckDimStates(short states[]){
		short correct = 0;
		for (int i = 0; i < states.length; i++) {
			if (states[i] >= 100){
				states[i] = 100;
			}else if(states[i] <= 0){
				states[i] = 0;
			}else{
				correct += 1;
			}
		}
		return correct;
	}
	
	/**
	 * Changes the passed array in place and returns it; an output pinned at 0 moves only on a
	 * positive diff and one at 100 only on a negative diff.
	 */
	private short[] AddDiffToStates(short[] oldStates, short diff){
		if(diff == 0 ) return oldStates;
		short[] newStates = oldStates;
		//Clamped levels only move back towards the range
		for (int i = 0; i < newStates.length; i++) {
			if ((newStates[i] < 100 && newStates[i] > 0)||(newStates[i] <= 0 && diff > 0)||(newStates[i] >= 100 && diff < 0)){
				newStates[i]+=diff;
			}
		}
		return newStates;
	}
	
	/**
	 * Reads each output level through UByte.ByteToShort; a null entry keeps 0.
	 */
	private short[] GetCurrentDimStates(){
		short[] states = new short[mActions.size()];
		synchronized (this) {

			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				
				if (fs != null)
				{
					states[i] = UByte.ByteToShort(
							fs.mOutp.getState());
				}
				
			}
		}
		return states;
	}
	
	/**
	 * Forwards the ramp command unchanged to each output and logs the group and output addresses
	 * for each.
	 */
	protected void UpDown(int instr,byte what,byte info, byte error, byte data[]){
		synchronized (this) {

			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				if(fs != null){
					TDSMain.cu.log.tds("A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());
					fs.mOutp.deviceDo(instr, what,info);
				}
			}
		}

	}
	public void stop() {
		synchronized (this) {

			for (int i = 0; i < mActions.size(); i++) {
				TTFncSet fs = (TTFncSet) mActions.elementAt(i);
				if(fs != null){
					TDSMain.cu.log.tds("A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());
					fs.mOutp.deviceDo(3, (byte) 16,(byte)0 );
				}
			}
		}
	}
	
	
	/**
	 * The level is the rounded mean of the outputs' target levels. The error stays 0 if no output
	 * has one, takes the code when every non-zero output reports the same code, and becomes 2 once
	 * two different non-zero codes appear. A level change sets flag 512 and an error change sets
	 * flag 0x100 in the mask sent to updateParents.
	 */
	public void childChanged() {
		synchronized (this) {

			byte error = 0;
			double sum = 0;
			for(int i = 0 ; i<mActions.size() ; i++ ){
				TTFncSet temp = (TTFncSet) mActions.get(i);
				sum+=(double)((DimmableDevice)temp.mOutp).GetPercTargetLvl();
				byte deverr = temp.mOutp.getError();
				if (deverr != error){
					if(deverr != 0){ //Leave 0 out the equation
						if(error == 0){    //First error found
							error = deverr;
						}else{
							error = 2;//If other error recorded
						}
					}
				}
			}
			// With no outputs the mean is NaN, which casts to 0.
			sum=sum/(double)mActions.size()+0.5;
			byte tempst = (byte) sum;
			short toupdate = 0;
			if(tempst != getState()){
				setState(tempst);
				SetLastLevel(getState());
				toupdate = (short) (toupdate | 512);
			}
			if(error != getError()){
				setError(error);
				toupdate = (short) (toupdate | 0x100);
			}
			if(toupdate != 0){
				updateParents(toupdate);	
			}
		}	
	};
	/**
	 * The group ramps as long as its slowest output, so the largest remaining time is reported.
	 */
	public long DimmingTimeToGo() { //0 if no dimming started
		long TimeToGo=0;
		for(int i = 0 ; i<mActions.size() ; i++ ){
			TTFncSet fs = (TTFncSet) mActions.elementAt(i);
			if (fs != null){
				long temp = ((DimmableDevice)fs.mOutp).DimmingTimeToGo();
				if (temp > TimeToGo) {
					TimeToGo = temp;
				}
			}
		}
		return TimeToGo;
	}
	/**
	 * Reports the largest ramp speed among the outputs, or 0 when none is positive.
	 */
	public int GetRampSpeed() {
		int RampSpeed= 0;
		for(int i = 0 ; i<mActions.size() ; i++ ){
			TTFncSet fs = (TTFncSet) mActions.elementAt(i);
			if (fs != null){
				int temp = ((DimmableDevice)fs.mOutp).GetRampSpeed();
				if (temp > RampSpeed) {
					RampSpeed = temp;
				}
			}
		}
		return RampSpeed;
	}
	/**
	 * Null entries add nothing but still count in the divisor; an empty group yields 0 because NaN
	 * casts to 0.
	 */
	public int CalcCurrentState() {
		double sum = 0;
		for(int i = 0 ; i<mActions.size() ; i++ ){
			TTFncSet fs = (TTFncSet) mActions.elementAt(i);
			if (fs != null){
				sum += ((DimmableDevice)fs.mOutp).CalcCurrentState();
			}
		}

		sum=sum/(double)mActions.size()+0.5;
		return (int)sum;
	}
}
