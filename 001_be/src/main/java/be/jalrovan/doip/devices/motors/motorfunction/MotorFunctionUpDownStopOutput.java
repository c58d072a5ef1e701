/*
 * Drives a motor with three pulsed relays, registered as commands 1 up, 2 down and 3 stop.
 * Starting always pulses stop, waits the 1000 ms relay delay and then pulses the chosen direction,
 * aborting if a stop is requested during the wait.
 */
package be.jalrovan.doip.devices.motors.motorfunction;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorFunction;

public class MotorFunctionUpDownStopOutput extends MotorFunctionPulseControlledOutput
{
	TTFncSet mUp;
	TTFncSet mDown;
	TTFncSet mStop;

	public MotorFunctionUpDownStopOutput(MotorFunction motorFunction)
	{
		super(motorFunction, 1000);
	}

	@Override
	public boolean addRelay(TTFncSet relay, int command)
	{
		if (command == 1)
		{
			mUp = relay;
		}
		else if (command == 2)
		{
			mDown = relay;
		}
		else if (command == 3)
		{
			mStop = relay;
		}
		else
		{
			return false;
		}
		return true;
	}
	
	@Override
	protected void startMotor(boolean up)
	{
		// in principe hoeven we bij definitie geen relais uit te schakelen,
		// dit gebeurt automatisch door de stop
		stopMotor();
		if (mMotor.sleepAndCheckStopCurrentAction(getRelayDelay()))
		{	//stopActuatePressed
			return;
		}
		if (up)
		{
			ActivateRelay(mUp);
		}
		else
		{
			ActivateRelay(mDown);
		}
	}

	@Override
	public void stopMotor()
	{
		ActivateRelay(mStop);
	}

	@Override
	protected TTFncSet[] getAllRelays()
	{
		return new TTFncSet[]{ mUp, mDown, mStop };
	}

	@Override
	public int getRelayTimeCorrection()
	{
		// Covers both pulses and the delay: 2 × 1500 + 1000 = 4000 ms with defaults.
		return 2 * mPulseDurationInMillis + mRelayDelay;
	}
}
