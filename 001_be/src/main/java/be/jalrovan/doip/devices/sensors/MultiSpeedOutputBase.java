/*
 * Translates the speed mode into a speed of 0 to 3: 97, 98 and 99 give 1, 2 and 3, 89 chooses a
 * speed from mDifference, and anything else gives 0.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;

public abstract class MultiSpeedOutputBase extends HVACOutput{

	public MultiSpeedOutputBase(boolean heat, boolean cool,boolean vent,TempSensor parent) {
		super(heat, cool, parent);
	}


	protected byte GetSpeedSet(){
		if(mSpeedMode==89)
			return GetSpeedSetAuto();
		if(mSpeedMode==99)
			return 3;
		if(mSpeedMode==98)
			return 2;
		if(mSpeedMode==97)
			return 1;
		return 0;
	}

	protected byte GetSpeedSetAuto(){
		// A small difference (up to half of AnalogDelta) gives speed 1, up to AnalogDelta gives 2
		// (or 1), and anything larger gives 3. Unsupported speeds fall through.
		if(mDifference<=Globals.AnalogDelta/2 && speedSupported((byte)97))
			return 1;
		if(mDifference<=Globals.AnalogDelta){
			if(speedSupported((byte)98))
				return 2;
			else if(speedSupported((byte)97))
				return 1;
		}
		if(speedSupported((byte)99))
			return 3;
		return 0;
	}

	@Override
	public boolean speedSupported(byte speed) {
		return true;
	}
}
