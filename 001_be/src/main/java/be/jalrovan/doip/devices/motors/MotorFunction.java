/*
 * Drives a motor through a MotorFunctionOutput chosen by an option token. deviceDo checks that the
 * command is addressed here, that the output is valid and that protection allows the action, then
 * stops any running timer. Under the object's lock it computes the new state and, for every action
 * except 14, starts a fresh timer thread that executes run(). run() snapshots the on/up state
 * under the lock, then either stops the motor or runs it for the computed runtime, and fires the
 * state change. stop() sets mStop, then interrupts and joins the timer, while output code polls
 * checkStopCurrentAction to notice cancellation. setOptions must run before addFncSet, stop or
 * getRelayTimeCorrection, because these dereference mOutput without a null check.
 */
package be.jalrovan.doip.devices.motors;

import Main.TDSMain;

import be.jalrovan.doip.devices.functionset.FunctionSetAction;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.motors.motorfunction.MotorFunctionOutput;
import be.jalrovan.doip.queue.TDSBackupQueue;

import java.util.StringTokenizer;

public class MotorFunction extends MotorBase implements Runnable
{
	boolean mTimed = false;
	Thread mTimer = null;		
	public boolean mStop = false;
	/**
	 * Set only on threads executing run(), so checkStopCurrentAction can tell a timer thread from
	 * any other caller.
	 */
	private final ThreadLocal<Boolean> mInTimer = new ThreadLocal<Boolean>();
	/**
	 * Stays null until the first checkMotorOutputValid call, then keeps that answer, so a later
	 * change to mOutput is not re-checked.
	 */
	private Boolean mOutputValid = null;
	private MotorFunctionOutput mOutput;
	
	public MotorFunction(String dname, short dnbr, byte cen)	{	
		super(dname, dnbr, cen, (byte) 6);
		setError((byte) 0);
	}		
	
	@Override
	public boolean addFncSet(TTFncSet fs, char type) {		
		// The output gets the first claim on a function set, with the type digit passed as its
		// numeric value ('2' gives 2); the base class handles only what the output rejects.
		if (mOutput.addRelay(fs, Character.getNumericValue(type)))
			return true;
		return super.addFncSet(fs, type);		
	}
	
	@Override
	public void setOptions( StringTokenizer tok ){		
		super.setOptions(tok);		
		// The token after the base options selects the output kind; nextToken throws if no token
		// remains and parseByte throws on a non-numeric one.
		mOutput = MotorFunctionOutput.createMotorFunctionOutput(Byte.parseByte(tok.nextToken()), this);
	}		
	@Override
	public boolean deviceDo( int command, byte action, byte level, byte option, byte[] data) {					
		if( !commandIsAddressedToMe( command, action, level, option, data) )
			return true;
		
		if (!checkMotorOutputValid())
			return false;		
		
		if (!mProtection.CanExectueAction(action))
			return false;
		
		// Action 14, the config-mode branch below, leaves a running timer alone; every other
		// action stops it first, so at most one timer drives the relays.
		if (action!=14)
			stop();		
	
		boolean prvOn;
		boolean prvUp;	
		byte oldWindProtectionState;
		byte oldSunProtectionState;
		// The old on, up, protection and position values are captured under the same lock as the
		// update, so fireStateChanged compares a consistent before and after.
		synchronized (this) 
		{
			prvOn = isOn();
			prvUp = mUp;									
			oldWindProtectionState = mProtection.getWindProtectionState();
			oldSunProtectionState = mProtection.getSunProtectionState();
			mPreviousTarget = getState();
			mStop = false;
			
			TDSMain.cu.log.Log(5,"MotorFnc-Do "+ name + ": calc state");			
			calculateAndSetCurrentState();
			
			
			TDSMain.cu.log.Log(5,"MotorFnc-Do "+ name + ": create fsAction");
			FunctionSetAction fsAction = new FunctionSetAction(command, action, level, option, data);
			boolean result = MotorDo(fsAction);
			//if error is set do not continue			
			if(result == false)
				return false;

			if (fsAction.getAction()!=14)
			{
				if (isOn())
				{
					mPreviousPosition = getState();
					setState((byte) (calculateRuntimesAndFunction(fsAction.getCommand(), fsAction.getAction(), fsAction.getLevel())));
					if (getState() != mPreviousPosition)
						this.mProtection.VerifyOverrule();
				}
			
				//setup timer and start timer	    	
				mTimer = new Thread(this, "MotFnc Timer");			
				mTimer.start();
			}
			else
			{
				//config mode
				mPreviousPosition = getState();
				// Calls the base setState directly, skipping the allowSetState check in this
				// class's override.
				super.setState(goToPositionTarget);																
			}
			
			//Fire the state changed, to ensure events to the CU
			fireStateChanged(prvOn, prvUp, mPreviousPosition, (byte) 0, oldSunProtectionState, oldWindProtectionState);
			return true;
		}
	}
			
	@Override
	public void run(){		
		mInTimer.set(Boolean.TRUE);
		try
		{			
			boolean prvOn;			
			boolean prvUp;	
			byte oldWindProtectionState;
			byte oldSunProtectionState;						
			synchronized(this)
			{
				prvOn = isOn();
				prvUp = mUp;			
				oldWindProtectionState = mProtection.getWindProtectionState();
				oldSunProtectionState = mProtection.getSunProtectionState();
			}				
			if (!prvOn)
			{
				// The snapshot, not the live state, decides: off means stop the relays; on means
				// run in the captured direction for the runtime, switching off when the output
				// returns true.
				mOutput.stopMotor();
			}
			else
			{
				if (mOutput.startMotorForRuntime(prvUp, runtimeForMotorInterface.getIntervalAsMillis()))
					setOn(false);					
			}		
			fireStateChanged(prvOn, prvUp, mPreviousPosition, (byte) 0, oldSunProtectionState, oldWindProtectionState);	
		}
		catch(Exception e)
		{
			TDSMain.cu.log.Log(2,"An Exception occured in the run method of " + this.getClass().getName() + ": " + name);
			e.printStackTrace();
		}				
	}		
	//Sleeps for the given time, returning early when interrupted
	public void sleep(long sleepTimeInMillis){		
		try 						
		{			
			Thread.sleep(sleepTimeInMillis);					
		}
		catch ( Exception e )
		{
			return;
		}	
	}	
	
	public boolean sleepAndCheckStopCurrentAction(long sleepTimeInMillis)
	{		
		// The sleep ends early when stop() interrupts the timer; the check then reports the
		// cancellation.
		sleep(sleepTimeInMillis);			
		return checkStopCurrentAction();	
	}	
																		
	@Override
	public void stop()	{
		if (mTimer!=null && mTimer.isAlive() )		{
			mStop= true;
			try
			{
				mTimer.interrupt();
				// Waits at most the output's join time; a timer still alive afterwards is only
				// logged, and mStop stays true for it to consume.
				mTimer.join(mOutput.getJoinTimeInMillis());
				if (mTimer.isAlive() )
					TDSMain.cu.log.Log(2, "MOTFNC Stop Can't stop: " + name );
	        }
			catch ( Exception e )
			{																
				TDSMain.cu.log.Log( 1, "Problem MOTFNC Stop Can't stop: " + name );
	        }
		}
	}	
		
	@Override	
	public void childChanged()	
	{
		if (!checkMotorOutputValid())
			return;
		
		super.childChanged();
		
		//verify error state of motor			
		synchronized(this)
		{
			byte error = mOutput.getErrorState();
			if (error != getError())
			{
				
				setError(error);
				// Flag 256 propagates the new error; an unchanged error triggers no update.
				this.updateParents((short) 256);
			}	
		}
		
	}
	
	@Override
	public void updateParents(short b)
	{
		// Bit 0 requests a log entry: 257 logs, 256 does not.
		if ((b & 1)==1 )			
			logUpdateParents();
	
		updateCentralUnits();
		super.basicUpdateParents(b);
	}
	@Override
	protected boolean goToPosition(byte position)     {    	
		if (	super.goToPosition(position))
			return true;
		else {
			mOutput.handleGoToPosition(position);
			return true;
		}
	}	
	
	@Override
	public void setState(byte state)	{
		// Without position feedback the output refuses state changes; a null output, before
		// setOptions, lets them through.
		if( mOutput == null || mOutput.allowSetState())		
			super.setState(state);
	}
	
	@Override
	protected void prepareStartStopToggle(FunctionSetAction fsAction) 	{	       							
		
		if( mOutput != null && !mOutput.allowSetState() )
		{
			//in this case, we don't have position feedback, so the current logic should (and will in the motor output)
			//directly take effect
			 if (isOn())
				 setOn(false);
			 else
			 {
				 // Off plus toggle reverses direction before starting, so successive toggles
				 // alternate between running up and running down.
				 mUp = !mUp;
				 setOn(true);
			 }
		}
		else		
				super.prepareStartStopToggle(fsAction);		
	}	
	@Override
	protected void prepareStartStopOnWithLimitCheck(FunctionSetAction fsAction)
	{
		// Without feedback the position is unknown, so the limit check is skipped and the motor
		// simply starts.
		if( mOutput != null && !mOutput.allowSetState() )			
			super.prepareStartStopOn(fsAction);
									
		else
			super.prepareStartStopOnWithLimitCheck(fsAction);		
	}
	@Override
	protected int getRelayTimeCorrection(){
		return mOutput.getRelayTimeCorrection();
	}
	
	@Override
	protected void pulsingHasStopped(){	
		
	}
	
	@Override
	protected void goToSlatPosition(byte position){	
		
	}	
	
	@Override
	public void fireStateChanged(boolean oldOn, boolean oldUp, byte oldPostition, byte oldSlatPosition, byte oldSunProtectionState, byte oldWindProtectionState)		
	{
		TDSBackupQueue.push(this);
		updateCentralUnits();	
		updateParentsIfNecessary(oldOn, oldUp, oldPostition,oldSlatPosition, oldSunProtectionState, oldWindProtectionState);		
	}		
	
	
	@Override
	protected void sendCalibrationMessage(){		
	}	
	
	@Override
	public void forceFireStateChanged()
	{
		TDSBackupQueue.push(this);	
		updateCentralUnits();
		updateParents((short) 1);		
	}	

	private boolean checkMotorOutputValid()
	{
		if (mOutputValid == null)
		{
			if (mOutput !=null && mOutput.CheckMotorOutputValid())
				mOutputValid = new Boolean(true);
			else			
				mOutputValid = new Boolean(false);			
		}
		// An invalid output logs again on every call, since only the result is cached.
		if (mOutputValid)
			return true;
		else
		{
			TDSMain.cu.log.Log(3, "Motor function " + this.name + " is not valid, check PROSOFT configuration for this motor function");
			return false;
		}
	}
	
	public boolean checkStopCurrentAction(){
		// A timer thread that has been replaced by a newer one always stops.
		if (Boolean.TRUE.equals(mInTimer.get()))
			synchronized (this)
			{
				// A replaced timer reports stop without clearing mStop, leaving the flag for the
				// current timer.
				if (Thread.currentThread() != mTimer)
					return true;
			}
		if( mStop ){
			// The flag is consumed, so only the first check after stop() returns true.
			mStop=false;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isOn(){		
		return getOnState();
	}
	
	//public for use in motor output
	public boolean getOnState()
	{
		return super.isOn();
	}
}
