/*
 * Defines how a motor is driven through its relays. Subclasses store relays via addRelay and
 * implement starting, stopping and running detection. This base adds timed runs, relay-error
 * aggregation and a factory that picks the subclass by function type. Runs block the calling
 * thread through the motor's sleep helper, which also reports a pending stop request.
 */
package be.jalrovan.doip.devices.motors.motorfunction;

import Main.TDSMain;

import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.MotorFunction;

public abstract class MotorFunctionOutput
{
	private static final byte POWER_AND_DIRECTION = 1;
	private static final byte UP_DOWN = 2;
	private static final byte UP_DOWN_STOP = 3;
	private static final byte START_STOP = 4;
	
	protected MotorFunction mMotor;
	protected int mRelayDelay;
	
	public MotorFunctionOutput(MotorFunction motorFunction, int relayDelay)
	{
		mMotor = motorFunction;
		mRelayDelay = relayDelay;
	}
	
	public abstract boolean addRelay(TTFncSet relay, int command);
	public boolean startMotorForRuntime(boolean up, long millis)
	{
		startMotor(up);
		// If a stop is requested during the run, this returns false without calling stopMotor;
		// otherwise it switches off and returns true.
		if (mMotor.sleepAndCheckStopCurrentAction(millis))
		{
			return false;
		}
		stopMotor();
		return true;
	}
	
	protected abstract void startMotor(boolean up);
	public abstract void stopMotor();
	public abstract boolean getMotorIsRunning();
	public abstract int getRelayTimeCorrection();
	protected abstract TTFncSet[] getAllRelays();
	
	public int getRelayDelay()
	{
		return mRelayDelay;
	}
	
	public void handleGoToPosition(byte targetPosition)
	{
		// default doet niks
	}

	protected final void ActivateRelay(TTFncSet relay, int command)
	{
		TDSMain.cu.log.Log(5, "A;" + mMotor.adr.GetLogString() + ";" + relay.mOutp.adr.GetLogString());
		relay.Activate(command);
	}
	
	public byte getErrorState()
	{
		byte error = 0;
		TTFncSet[] relays = getAllRelays();
		// Returns 0 when no relay reports an error, that relay's code when exactly one does, and 2
		// when two or more do.
		for (int i = 0; i < relays.length; ++i)
		{
			// we kijken of er een relais foute is, daar trekken we de conclusie uit dat er iets 
			// mis zit met de motor
			if (relays[i] != null && relays[i].mOutp.getError() != 0)
			{
				if (error != 0)
				{
					// als er meer dan 1 fout is, dan geven we de generieke fout terug
					return 2;
				}
				error = relays[i].mOutp.getError();
			}
		}
		return error;
	}
	
	public boolean CheckMotorOutputValid()
	{
		TTFncSet[] relays = getAllRelays();
		for (int i = 0; i < relays.length; ++i)
		{
			// A null slot means addRelay has not yet supplied that relay.
			if (relays[i] == null)
			{
				return false;
			}
		}
		return true;
	}

	public long getJoinTimeInMillis()
	{
		return 1500L;
	}
	
	public boolean allowSetState()
	{
		return true;
	}

	public static MotorFunctionOutput createMotorFunctionOutput(byte functionType, MotorFunction motorFunction)
	{
		switch (functionType)
		{
		case POWER_AND_DIRECTION :
			return new MotorFuntionPowerAndDirectionOutput(motorFunction);
		case UP_DOWN : 
			return new MotorFunctionUpDownOutput(motorFunction);
		case UP_DOWN_STOP :
			return new MotorFunctionUpDownStopOutput(motorFunction);
		case START_STOP :
			return new MotorFunctionStartStopOutput(motorFunction);
		// Types other than 1 to 4 are logged and give null.
		default :
			TDSMain.cu.log.Log(3, "Unsupported motor function type");
			return null;
		}
	}
}
