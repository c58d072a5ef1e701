package be.jalrovan.doip.devices.motors.motorfunction;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorFunction;

public class MotorFuntionPowerAndDirectionOutput extends MotorFunctionOutput
{
	TTFncSet mDirection;
	TTFncSet mPower;
	
	public MotorFuntionPowerAndDirectionOutput(MotorFunction motorFunction)
	{
		super(motorFunction, 1000);
	}

	@Override
	public boolean addRelay(TTFncSet relay, int command)
	{	
		if (command == 1)
		{
			mDirection = relay;
		}
		else if (command == 2)
		{
			mPower = relay;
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
		// Direction relay on means up; it is only switched while the power is off.
		if (up != getDirectionRelayOn()) 
		{
			// Power is switched off and the relay delay waited, repeatedly, until the power relay
			// no longer reports on.
			while (true)
			{
				if (!getMotorIsRunning())
				{	// als de power-uitgang uit is, kunnen we naar de volgende stap
					break;
				}
				SwitchPowerOff();
				if (mMotor.sleepAndCheckStopCurrentAction(getRelayDelay()))
				{	//stopActuatePressed
					return;
				}
			}
			if (up)
			{
				ActivateRelay(mDirection, 0xFF);
			}
			else
			{
				ActivateRelay(mDirection, 0);
			}
			// The direction relay is given the relay delay to settle before power is applied.
			if (mMotor.sleepAndCheckStopCurrentAction(mRelayDelay))
			{	//stopActuatePressed
				return;
			}
		}
		// als de richtingrelay reeds op de gewenste positie ligt, dan hoeven 
		// we niets te doen dan enkel de powerrelay te zetten
		ActivateRelay(mPower, 0xFF);
	}

	@Override
	public void stopMotor()
	{
		SwitchPowerOff();
		// The direction relay is released after the delay so everything ends off. An interrupted
		// wait leaves the direction relay on.
		if (getDirectionRelayOn())
		{
			if (mMotor.sleepAndCheckStopCurrentAction(mRelayDelay))
			{	//stopActuatePressed
				return;
			}
			// nadien moet alles uit staan, ook de richtingrelay
			ActivateRelay(mDirection, 0);
		}
	}

	private void SwitchPowerOff()
	{
		ActivateRelay(mPower, 0);
	}
	
	@Override
	public boolean getMotorIsRunning()
	{
		// A power relay state of -1 counts as running.
		if (mPower.mOutp.getState() == -1)
		{
			return true;
		}
		return false;
	}

	private boolean getDirectionRelayOn()
	{
		if (mDirection.mOutp.getState() == -1)
		{
			return true;
		}
		return false;
	}

	@Override
	protected TTFncSet[] getAllRelays()
	{
		return new TTFncSet[]{ mDirection, mPower };
	}

	@Override
	public int getRelayTimeCorrection()
	{
		if (mMotor.mUp)
		{
			// naar boven wordt de power-relay pas na de relaisvertraging
			// van de richtingrelay actief
			return mRelayDelay;
		}
		else
		{	// als we naar beneden lopen gebeurt er niets.
			return 0;			
		}
	}
}
