/*
 * Drives relays by pulses: each activation closes the relay, blocks for mPulseDurationInMillis and
 * releases it, so running state comes from the motor's stored on-state.
 */
package be.jalrovan.doip.devices.motors.motorfunction;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorFunction;

public abstract class MotorFunctionPulseControlledOutput extends MotorFunctionOutput
{
	protected int mPulseDurationInMillis = 1500;

	public MotorFunctionPulseControlledOutput(MotorFunction motorFunction, int relayDelay)
	{
		super(motorFunction, relayDelay);
	}
	
	@Override
	public boolean getMotorIsRunning()
	{
		// deze output types kunnen niet aan
		// terugmelding doen op de status
		return mMotor.getOnState();
	}

	protected void ActivateRelay(TTFncSet relay)
	{
		ActivateRelay(relay, 0xFF);
		mMotor.sleep(mPulseDurationInMillis);
		ActivateRelay(relay, 0);
	}
	
	@Override
	public long getJoinTimeInMillis()
	{
		// With defaults this is 1500 + 1500 = 3000 ms.
		return super.getJoinTimeInMillis() + mPulseDurationInMillis;
	}
}
