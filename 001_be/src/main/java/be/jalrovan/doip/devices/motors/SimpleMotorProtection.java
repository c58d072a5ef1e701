/*
 * A state machine guards a Motor with an optional wind condition and an optional sun condition,
 * each a TTFncSet whose output reports whether the condition holds. CheckProtectionStatus
 * evaluates wind first, then sun, and moves status into an active, delay or hold state. startWait
 * runs one background thread that sleeps a number of seconds and then calls
 * ProcessActionAfterSleep, which may move the motor and go on to a hold time. Moves made by the
 * protection go through the motor's deviceDo with the calling thread marked, so CanExectueAction
 * and VerifyOverrule let them through. status is shared by the caller's thread and the wait
 * thread.
 */
package be.jalrovan.doip.devices.motors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class SimpleMotorProtection implements Runnable
{
	/**
	 * Codes returned by getSunProtectionState and getWindProtectionState; PROTECTION_ON_PASSIVE is
	 * only reported for wind.
	 */
	public static final byte PROTECTION_NOT_APPLICABLE = 0; // no condition set
	public static final byte PROTECTION_ON_ACTIVE = 1;
	public static final byte PROTECTION_ON_PASSIVE = 2;
	public static final byte PROTECTION_OFF = 4;
	// True while the protection itself moves the motor
	private boolean mInterMediateState;
	// Thread that sets mInterMediateState, so only its own moves are let through
	private volatile Thread mInterMediateThread;
	
	/**
	 * getState reports the ordinal of these constants, so reordering them changes the byte seen by
	 * callers, e.g. SunProtectionActive is 5.
	 */
	private enum ProtectionStatus
	{
		NoAction,
		WindProtectionActive,
		WindProtectionHoldTime,
		SunProtectionActionDelayOn,
		SunProtectionActionDelayOff,
		SunProtectionActive,
		SunProtectionHoldTimeOn,
		SunProtectionHoldTimeOff
	}
	
	private TTFncSet mWindCondition = null;
	private TTFncSet mSunCondition = null;
	public byte mSunProtectionPosition;
	public short mActionDelay;
	public short mSunHoldTime;
	public byte mWindProtectionPosition;
	public short mWindHoldTime;
	private Motor mMotor;
	/**
	 * volatile because the wait thread and the callers of CheckProtectionStatus both read and
	 * write it.
	 */
	private volatile ProtectionStatus status = ProtectionStatus.NoAction;
	/**
	 * In seconds; run multiplies by 1000 before sleeping.
	 */
	private long mCurrentWaitTime;
	/**
	 * Target applied by ProcessActionAfterSleep when a sun delay ends.
	 */
	private byte mFuturePosition;
	private Thread mThread;
	// If an action overrules the operation of protections, then this variable is set to false.
	private boolean mSunProtectionEnabled;
	// True while the sun protection is being re-enabled
	private boolean mReactivationSunProtection = false;
	
	
	public SimpleMotorProtection(Motor motor)
	{
		mMotor = motor;
	}
	
	public void SetWindCondition(TTFncSet fs)
	{
		mWindCondition = fs;
	}
	
	public void SetSunCondition(TTFncSet fs)
	{
		mSunCondition = fs;
	}
	
	public boolean hasSunProtectionCondition()
	{
		return mSunCondition != null;
	}
	
	public void setSunProtectionEnabled(boolean enabled)
	{
		mSunProtectionEnabled = enabled;
		
		// While wind protection is engaged only the flag is stored; sun handling resumes after the
		// wind hold ends and CheckProtectionStatus runs again.
		if (IsWindProtectionEngaged())
		{
			return;
		}
		
		if (enabled)
		{			
			// The delay is zeroed only for this synchronous check, because startWait takes the
			// delay as an argument. Example: enabled with the sun condition false and status
			// NoAction, the reactivation flag makes StopSunProtection start a zero-second
			// delay-off wait that moves the motor to mPositionUp.
			short settingsActionDelail = mActionDelay;
			mActionDelay = 0;
			mReactivationSunProtection = true;
			CheckProtectionStatus();
			mReactivationSunProtection = false;
			mActionDelay = settingsActionDelail;
		}
		else
		{
			stopWait();
			status = ProtectionStatus.NoAction;
			TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
		}
	}

	boolean getSunProtectionEnabled()
	{
		return mSunProtectionEnabled;
	}
	
	// An action that changes the position overrules the sun protection, which is then disabled.
	public void VerifyOverrule()
	{
		if (mSunCondition == null)
		{
			return;
		}
		// Moves issued by the protection itself must not count as a user overrule.
		if (mInterMediateState && mInterMediateThread == Thread.currentThread())
		{
			return;
		}
		if (!getSunProtectionEnabled())
		{
			return;
		}
		// Every status except the two wind states leads here, so a position change during wind
		// protection leaves sun protection enabled.
		if (status == ProtectionStatus.SunProtectionActive
				|| status == ProtectionStatus.SunProtectionActionDelayOn
				|| status == ProtectionStatus.SunProtectionHoldTimeOn
				|| status == ProtectionStatus.SunProtectionActionDelayOff
				|| status == ProtectionStatus.SunProtectionHoldTimeOff
				|| status == ProtectionStatus.NoAction)
		{
			setSunProtectionEnabled(false);
			stopWait();
			status = ProtectionStatus.NoAction;
			TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
		}		
	}

	public void CheckProtectionStatus()
	{
		CheckWind();
		CheckSun();
	}
	
	private void CheckWind()
	{
		if (mWindCondition == null)
		{
			return;
		}
		// During the hold time the wind condition is not re-read; the wait thread resets status to
		// NoAction and re-checks when the hold ends.
		if (status == ProtectionStatus.WindProtectionHoldTime)
		{
			return;
		}
		if (mWindCondition.mOutp.getCondition(mWindCondition))
		{
			StartWindProtection();
		}
		else
		{
			StopWindProtection();
		}
	}
	
	private void StartWindProtection()
	{
		// Repeated checks while the wind still blows must not reissue the move.
		if (status == ProtectionStatus.WindProtectionActive)
		{
			return; 
		}
		status = ProtectionStatus.WindProtectionActive;
		TDSMain.cu.log.debug("Setted protection state to wind protection active for device" + mMotor.getName());
		goToPosition(mWindProtectionPosition);
		// Any running sun delay or hold wait is cancelled so it cannot move the motor away from
		// the wind position.
		stopWait();
	}
	
	private void StopWindProtection()
	{		
		// Only an active wind protection starts a hold; after mWindHoldTime the wait thread sets
		// NoAction, re-checks both conditions and updates the parents with 512.
		if (status == ProtectionStatus.WindProtectionActive)
		{
			status = ProtectionStatus.WindProtectionHoldTime;
			TDSMain.cu.log.debug("Setted protection state to hold wind protection for device" + mMotor.getName());
			startWait(mWindHoldTime, mMotor.mPositionUp);
		}		
	}
	
	private void CheckSun()
	{	
		if (mSunCondition == null)
		{
			return;
		}
		if (!IsSunProtectionActive())
		{
			return;
		}
		if (IsWindProtectionEngaged())
		{
			return;
		}
		// Hold times run to their end; the sun condition is re-read only after the wait thread
		// finishes them.
		if (status == ProtectionStatus.SunProtectionHoldTimeOn 
				|| status == ProtectionStatus.SunProtectionHoldTimeOff)
		{
			return;
		}
		if (mSunCondition.mOutp.getCondition(mSunCondition))
		{			
			StartSunProtection();
		}
		else
		{
			StopSunProtection();
		}
	}
	
	private void StartSunProtection()
	{
		// From NoAction the move waits mActionDelay seconds; from DelayOff the condition returned
		// in time, so the pending opening is cancelled.
		if (status == ProtectionStatus.NoAction)
		{
			status = ProtectionStatus.SunProtectionActionDelayOn;
			TDSMain.cu.log.debug("Setted protection state to sun protection delay on for device" + mMotor.getName());
			startWait(mActionDelay, mSunProtectionPosition);
		}
		else if (status == ProtectionStatus.SunProtectionActionDelayOff)
		{
			status = ProtectionStatus.SunProtectionActive;
			TDSMain.cu.log.debug("Setted protection state to sun protection active for device" + mMotor.getName());
			stopWait();
		}
	}
	
	private void StopSunProtection()
	{
		// A condition that ends during the on-delay cancels it without moving; an active
		// protection waits mActionDelay before moving to mPositionUp.
		if (status == ProtectionStatus.SunProtectionActionDelayOn)
		{
			status = ProtectionStatus.NoAction;
			TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
			stopWait();
		}
		else if (status == ProtectionStatus.SunProtectionActive)
		{
			status = ProtectionStatus.SunProtectionActionDelayOff;
			TDSMain.cu.log.debug("Setted protection state to sun protection delay off for device" + mMotor.getName());
			startWait(mActionDelay, mMotor.mPositionUp);	
		}
		else if (status == ProtectionStatus.NoAction && mReactivationSunProtection) {
			status = ProtectionStatus.SunProtectionActionDelayOff;
			TDSMain.cu.log.debug("Setted protection state to hold sun protection delay off for device" + mMotor.getName());
			startWait(mActionDelay, mMotor.mPositionUp);
		}
	}
	
	private void startWait(long waitTime, byte positionAfterWait)
	{
		// Only one wait thread exists at a time; the previous one is interrupted first.
		stopWait();
		mCurrentWaitTime = waitTime;
		mFuturePosition = positionAfterWait;
		mThread = new Thread(this, "Motor protection");
		mThread.start();
	}

	private void stopWait()
	{
		if (mThread != null && mThread.isAlive())
		{
			mThread.interrupt();
			try
			{
				// Waits at most one second for the interrupted thread to end.
				mThread.join(1000);
			} catch (InterruptedException e){} finally
			{
				if (mThread.isAlive())
				{
					TDSMain.cu.log.warn("Motor protection did not stop in a timely fashion");
				}				
			}
		}		
	}
	
	@Override
	public void run()
	{
		try
		{
			// The loop repeats only when a delay has ended and a hold time begins. Example:
			// mActionDelay 30 and mSunHoldTime 600 give a 30 s sleep, a move, then a 600 s sleep
			// before SunProtectionActive.
			do
			{
				TDSMain.cu.log.debug("Start sleep for " + mCurrentWaitTime + " because of status status : " + status);
				Thread.sleep(mCurrentWaitTime * 1000);
			} while (ProcessActionAfterSleep());
		} catch (InterruptedException ignored)
		{
		}
	}
	
	private boolean ProcessActionAfterSleep()
	{
		if (status == ProtectionStatus.WindProtectionHoldTime)
		{
			status = ProtectionStatus.NoAction;
			TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
			CheckProtectionStatus();
			mMotor.updateParents((short) 512);
			return false;
		}
		else if (status == ProtectionStatus.SunProtectionHoldTimeOn)
		{
			if (!IsSunProtectionActive())
			{
				status = ProtectionStatus.NoAction;
				TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
				CheckProtectionStatus();
				return false;
			}
			status = ProtectionStatus.SunProtectionActive;
			TDSMain.cu.log.debug("Setted protection state to sun protection active for device" + mMotor.getName());
			CheckProtectionStatus();
			return false;
		}
		else if (status == ProtectionStatus.SunProtectionHoldTimeOff)
		{
			status = ProtectionStatus.NoAction;
			TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
			CheckProtectionStatus();
			return false;
		}
		else if (status == ProtectionStatus.SunProtectionActionDelayOn)
		{
			if (!IsSunProtectionActive())
			{
				status = ProtectionStatus.NoAction;
				TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
				CheckProtectionStatus();
				return false;
			}
			// The condition is re-read after the delay, so a short sun peak shorter than
			// mActionDelay never moves the motor.
			if (mSunCondition.mOutp.getCondition(mSunCondition))
			{
				status = ProtectionStatus.SunProtectionHoldTimeOn;
				TDSMain.cu.log.debug("Setted protection state to hold time on for device" + mMotor.getName());
				// The hold time is loaded into mCurrentWaitTime and true makes run sleep again.
				goToPositionIfClosing(mFuturePosition);
				mCurrentWaitTime = mSunHoldTime;
				return true;
			}
			status = ProtectionStatus.NoAction;
			TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
			CheckProtectionStatus();
			return false;	
		}
		else if (status == ProtectionStatus.SunProtectionActionDelayOff)
		{
			if (!IsSunProtectionActive())
			{		
				status = ProtectionStatus.NoAction;
				TDSMain.cu.log.debug("Setted protection state to no action for device" + mMotor.getName());
				CheckProtectionStatus();
				return false;
			}	
			// Only a condition still false after the delay opens the motor; otherwise status
			// returns to SunProtectionActive.
			if (!mSunCondition.mOutp.getCondition(mSunCondition))
			{
				status = ProtectionStatus.SunProtectionHoldTimeOff;
				TDSMain.cu.log.debug("Setted protection state to hold time off for device" + mMotor.getName());
				goToPosition(mFuturePosition);
				mCurrentWaitTime = mSunHoldTime;
				return true;
			}
			status = ProtectionStatus.SunProtectionActive;
			TDSMain.cu.log.debug("Setted protection state to sun protection active for device" + mMotor.getName());
			CheckProtectionStatus();
			return false;
		}
		else
		{
			return false;
		}
	}
	
	private void goToPositionIfClosing(byte position)
	{
		// Moves only when the target is numerically above the motor's current state. Example:
		// state 20 and target 80 moves; state 90 stays.
		if (position > mMotor.getState())
		{
			goToPosition(position);
		}
	}
	
	private void goToPosition(byte position)
	{
		// The thread is recorded before the flag, so checks from another thread never see the flag
		// with this thread's identity missing.
		mInterMediateThread = Thread.currentThread();
		mInterMediateState = true;
		mMotor.deviceDo(0xFF, Actions.MOTOR_GO_TO_POSITION, position);
		mInterMediateState = false;
		mInterMediateThread = null;
	}

	public boolean CanExectueAction(byte action)
	{	
		// The protection's own moves pass even while wind protection is engaged.
		if (mInterMediateState && mInterMediateThread == Thread.currentThread())
		{
			return true;
		}
		// Limit switch and sun protection actions always pass; any other action is refused while
		// wind protection is active or holding.
		if (action == Actions.MOTOR_LIMIT_SWITCH
				|| action == Actions.MOTOR_SUN_PROTECTION)
		{
			return true;
		}
		return !IsWindProtectionEngaged();
	}
	
	private boolean IsWindProtectionEngaged()
	{
		if (status == ProtectionStatus.WindProtectionActive
				|| status == ProtectionStatus.WindProtectionHoldTime)
		{
				return true;
		}
		return false;
	}
	
	/**
	 * True only for SunProtectionActive and SunProtectionHoldTimeOn.
	 */
	private boolean IsSunProtectionEngaged()
	{
		if (mSunCondition == null)
		{
			return false;
		}
		else if (status == ProtectionStatus.SunProtectionActive
				|| status == ProtectionStatus.SunProtectionHoldTimeOn)
		{
			return true;
		}
		return false;
	}
	
	public boolean IsSunProtectionActive()
	{
		return (mSunCondition != null) && getSunProtectionEnabled();
	}
	
	public byte getSunProtectionState()
	{
		if (mSunCondition == null)
		{
			return PROTECTION_NOT_APPLICABLE;
		}
		else if (!getSunProtectionEnabled())
		{
			return PROTECTION_OFF;
		} else return PROTECTION_ON_ACTIVE;
	}
	
	public byte getWindProtectionState()
	{
		if (mWindCondition == null)
		{
			return PROTECTION_NOT_APPLICABLE;
		}
		else if (IsWindProtectionEngaged())
		{
			return PROTECTION_ON_ACTIVE;
		}
		return PROTECTION_ON_PASSIVE;
	}

	public byte getState()
	{
		return (byte)status.ordinal();
	}
	
}
