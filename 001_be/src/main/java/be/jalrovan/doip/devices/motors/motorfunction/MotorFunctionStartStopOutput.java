package be.jalrovan.doip.devices.motors.motorfunction;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorFunction;

public class MotorFunctionStartStopOutput extends MotorFunctionPulseControlledOutput
{
	TTFncSet mRelay;
	/**
	 * -1 means no target is pending. A target set through handleGoToPosition is used by the next
	 * startMotorForRuntime.
	 */
	private byte mGoToPositionTarget = -1;
	/**
	 * True when the last go-to-position attempt was cut short by a stop action.
	 */
	private boolean mGoToPositionInterrupted = false;

	public MotorFunctionStartStopOutput(MotorFunction motorFunction)
	{
		super(motorFunction, 0);
	}

	@Override
	public boolean addRelay(TTFncSet relay, int command)
	{
		// Only command 1 is stored, and the method returns false even then.
		if (command == 1)
		{
			mRelay = relay;
		}
		return false;
	}
	
	@Override
	public boolean startMotorForRuntime(boolean up, long theoreticalRuntimeInMilliSeconds)
	{
		// The direction is ignored, because one relay both starts and stops the motor.
		if (mGoToPositionTarget >= 0)
		{
			handleGoToPosition(theoreticalRuntimeInMilliSeconds);
			if (mGoToPositionInterrupted)
			{
				return false;
			}
		}
		else
		{
			// de startmotor-methode doet de puls
			startMotor(up);
			if (mMotor.sleepAndCheckStopCurrentAction(theoreticalRuntimeInMilliSeconds))
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void startMotor(boolean up)
	{
		// Start and stop send the same pulse on the same relay.
		ActivateRelay(mRelay);
	}

	@Override
	public void stopMotor()
	{
		ActivateRelay(mRelay);
	}

	@Override
	protected TTFncSet[] getAllRelays()
	{
		return new TTFncSet[]{ mRelay };
	}
	
	@Override
	public int getRelayTimeCorrection()
	{
		// de correctie is de duur van de puls
		return mPulseDurationInMillis;
	}
	
	@Override
	public void handleGoToPosition(byte targetPosition)
	{
		mGoToPositionTarget = targetPosition;
	}

	private void handleGoToPosition(long theoreticalRuntimeInMilliSeconds)
	{
		byte target = mGoToPositionTarget;
		// The target is cleared before trying, so a later start runs normally even when this
		// attempt is cut short.
		mGoToPositionTarget = -1;
		mGoToPositionInterrupted = false;
		// Each try sends one pulse and waits the full runtime; the loop stops as soon as the state
		// equals the target.
		for (int i = 0; i < 3; ++i)
		{	// we proberen maximum 3 keer ons target te bereiken
			if (targetReached(target))
			{	// als we al op het gevraagde niveau zitten, dan is er niets meer te doen
				return;
			}
			// de startmotor-methode doet de puls
			startMotor(true);
			if (mMotor.sleepAndCheckStopCurrentAction(theoreticalRuntimeInMilliSeconds))
			{
				mGoToPositionInterrupted = true;
				return;
			}
		}
	}

	private boolean targetReached(byte target)
	{
		boolean targetReached = false;
		if (mMotor.getState() == target)
		{
			targetReached = true;
		}
		return targetReached;
	}
	
	@Override
	public boolean allowSetState()
	{
		return false;
	}
}
