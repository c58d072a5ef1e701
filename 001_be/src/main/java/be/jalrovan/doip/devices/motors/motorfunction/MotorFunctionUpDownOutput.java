/*
 * Drives a motor with two held relays, one per direction, and reads a relay as running when its
 * output state is -1. Before starting in the opposite direction, it keeps switching both relays
 * off and waiting the 1000 ms relay delay until neither runs. It gives up if a stop is requested.
 */
package be.jalrovan.doip.devices.motors.motorfunction;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorFunction;

public class MotorFunctionUpDownOutput extends MotorFunctionOutput
{
	TTFncSet mUp;
	TTFncSet mDown;

	public MotorFunctionUpDownOutput(MotorFunction motorFunction)
	{
		super(motorFunction, 1000);
	}
	
	@Override
	public boolean addRelay(TTFncSet relay, int command)
	{	
		// Command 1 sets the up relay and 2 the down relay; any other command is rejected with
		// false.
		if (command == 1)
		{
			mUp = relay;
		}
		else if (command == 2)
		{
			mDown = relay;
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
		// A motor already running in the requested direction is not stopped; its relay is simply
		// activated again.
		if (getMotorIsRunning())
		{
			if (up != getMotorIsRunningUp())
			{
				while (true)
				{
					if (!getMotorIsRunning())
					{	// als er geen toestel meer loopt, dan kunnen we verder gaan
						break;
					}
					stopMotor();
					if (mMotor.sleepAndCheckStopCurrentAction(getRelayDelay()))
					{	// stopActuatePressed
						return;
					}
				}
			}
		}
		if (up)
		{
			ActivateRelay(mUp, 0xFF);
		}
		else
		{
			ActivateRelay(mDown, 0xFF);
		}
	}

	@Override
	public void stopMotor()
	{
		ActivateRelay(mUp, 0);
		ActivateRelay(mDown, 0);		
	}
	
	@Override
	public boolean getMotorIsRunning()
	{
		if (getMotorIsRunningUp() || getMotorIsRunningDown())
		{
			return true;
		}
		return false;
	}

	private boolean getMotorIsRunningUp()
	{
		if (mUp.mOutp.getState() == -1)
		{
			return true;
		}
		return false;
	}

	private boolean getMotorIsRunningDown()
	{
		if (mDown.mOutp.getState() == -1)
		{
			return true;
		}
		return false;
	}

	@Override
	protected TTFncSet[] getAllRelays()
	{
		return new TTFncSet[]{ mUp, mDown };
	}

	@Override
	public int getRelayTimeCorrection()
	{
		if (mMotor.mUp)
		{
			// naar boven wordt de relaisvertraging als correctie gebruikt
			return mRelayDelay;
		}
		else
		{	// als we naar beneden lopen gebeurt er niets.
			return 0;			
		}
	}

}
