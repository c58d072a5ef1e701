/*
 * Drives one valve output by pulse-width modulation, switching it on for a share of a fixed period
 * and off for the rest. recalculate either starts a worker thread or, if one is running, wakes it
 * through RecalNeeded and an interrupt, then runs CheckOutputOff. The worker loops on checkOutput
 * until that returns false, and DoPWM paces each cycle through Sleep. The fields and
 * mLastCoolHeatAct are shared between the worker and callers under the object's lock.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class PWMOutput extends HVACOutput implements Runnable
{
	/**
	 * Converts the second counts used by Sleep into the milliseconds Thread.sleep expects.
	 */
	private final int MILLISECONDS = 1000;
	
	TTDevice mValve;
	Thread timer;
	
	boolean RecalNeeded = false;
	boolean mStopTime = false;
	
	public PWMOutput( boolean Heating, boolean Cooling, TempSensor Parent )
	{
		super( Heating, Cooling, Parent );
	}

	/**
	 * When heating is present only a type 'h' set supplies the valve, so a 'c' set is used only
	 * when there is no heating.
	 */
	@Override
	void addFncSet( TTFncSet fs, char type )
	{
		if( hasHeating() )
		{
			if( type == 'h' )
				mValve = fs.mOutp;
		}
		else
			if( hasCooling() && type == 'c' )
				mValve = fs.mOutp;
	}

	@Override
	protected boolean coolingOutputActive()
	{
		return OutputActive();
	}

	@Override
	public boolean heatingOutputActive()
	{
		return OutputActive();
	}
	
	private boolean OutputActive() 
	{
		if( mValve == null )
		{
			return false;
		}
		
		if( mValve.getState() != 0 )
			return true;
		
		return false;
	}
	
	@Override
	public byte getSpeedOutputState( boolean heating )
	{
		if( OutputActive() )
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public boolean isControlled()
	{
		return mValve != null;
	}
	
	/**
	 * With CheckOction, a running worker is flagged and interrupted, and the method gives up if it
	 * has not ended within 500 ms.
	 */
	@Override
	protected void recalculate( boolean CheckOction )
	{
		if( CheckOction && timer != null && timer.isAlive() )
		{
			synchronized( this )
			{
				RecalNeeded = true;
			}
			
			try
			{
				timer.interrupt();
				timer.join( 500 );
				if( timer.isAlive() )
				{
					TDSMain.cu.log.error( "PWM output Can't stop: " + mParent.getName() );
					return;
				}
			}
			catch( Exception e )
			{
				TDSMain.cu.log.warn( "Problem PWM output Can't stop: " + mParent.getName() );
				return;
			}
		}

		if( timer != null && timer.isAlive() )
		{
			CheckOutputOff();
		}
		else
		{
			synchronized( this )
			{
	            timer = new Thread( this, "TempSensor thread" );
				timer.start();
			}
		}
	}
	
	/**
	 * Stops when checkOutput returns false, for example after Sleep reports a stop or
	 * recalculation request.
	 */
	@Override
	public void run()
	{
		try
		{
			boolean again = true;

			while( again )
			{
				again = checkOutput();
			}
		}
		catch( Exception e )
		{
			// An interrupt is expected when stopping and is not logged.
			if( e.getClass() != InterruptedException.class )
				TDSMain.cu.log.error( "An Exception occured in the run method of " + this.getClass().getName() + ": " + this.mParent.getName() );
		}

	}

	@Override
	public void stop()
	{
		if( timer != null && timer.isAlive() )
		{
			mStopTime = true;
			try
			{
				timer.interrupt();
				timer.join( 1500 );
				if( timer.isAlive() )
				{
					TDSMain.cu.log.error( "SENS Stop Can't stop: " + mParent.getName() );
				}
			}
			catch( Exception e )
			{
				TDSMain.cu.log.warn( "Problem SENS Stop Can't stop: " + mParent.getName() );
			}
		}
	}

	/**
	 * A zero difference activates only when the matching mode, which doubles as the PWM period in
	 * minutes, is non-zero.
	 */
	@Override
	protected boolean needToActivateOutput( boolean Heating, int Difference )
	{
		if( !canNeedToActivateOutput( Heating ) )
			return false;
		
		byte mode = mParent.getCoolingMode();
		if( Heating )
		{
			mode = mParent.getHeatingMode();
			if( !hasHeating() )
				return false;
		}

		if(  Difference > 0 || (Difference == 0 && mode != 0) )
			return true;
		
		return false;
	}
	
	/**
	 * Times are in seconds: Timer 10 gives a 600 s period, and if mDifference+5 is half of
	 * Globals.AnalogDelta, OnTime is 300 and OffTime 300. When OnTime is capped at the full
	 * period, OffTime stays 0.
	 */
	@Override
	protected boolean switchOutputOn( boolean Heating )
	{
		int Timer = 0 ;

		if( mDifference >= 0 && mValve != null )
		{
			Timer = mParent.getCoolingMode();
			if( Heating )
				Timer = mParent.getHeatingMode();
			
			if( Timer != 0 ) //must be a PWM interval of minutes
			{
				int OnTime = 0;
				int OffTime = 0;
				
				synchronized( this )
				{
					OnTime = ((mDifference + 5) * Timer * 60) / Globals.AnalogDelta;  //+5 to stay on a little longer

					if( OnTime > Timer * 60 )
						OnTime = Timer * 60;
					else
						OffTime = Timer * 60 - OnTime;
						
					switchOutputOn( mValve );
				}

				return DoPWM( OnTime, OffTime );
			}
			else
			{
				synchronized( this )
				{
					switchOutputOn( mValve );
				}
			}
		}

		return false;
	}
	
	/**
	 * The valve is switched off after the on phase only if mLastCoolHeatAct is unchanged, so
	 * another activation during the sleep is left alone. Returns true only when both phases ran to
	 * the end.
	 */
	public boolean DoPWM( int OnTime, int OffTime )
	{
		byte lastAct;
		
		synchronized( this )
		{
			lastAct =  mLastCoolHeatAct;
		}
			
		if( !Sleep( OnTime ) )
			return false;
		
		synchronized( this )
		{
			if( lastAct == mLastCoolHeatAct ) 
				switchOutputOFF( mValve );
		}
		
		if( !Sleep( OffTime ) )
			return false;
		
		return true;
	}	

	/**
	 * The flags are checked before and after sleeping, because an interrupt is swallowed and only
	 * cuts the sleep short. A consumed RecalNeeded is cleared.
	 */
	private boolean Sleep(int time)
	{
		try
		{
			if( mStopTime )
			{
				return false;
			}

			if( RecalNeeded )
			{
				RecalNeeded = false;
				return false;
			}
			
			Thread.sleep(time * MILLISECONDS );
		}
		catch( Exception e2 ){}
		
		if( mStopTime )
		{
			return false;
		}

		if( RecalNeeded )
		{
			RecalNeeded = false;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Both switchOutputOff calls act on the same mValve, since the heating flag is ignored there.
	 */
	protected void CheckOutputOff()  //only on recalculate
	{
		synchronized( this )
		{
			if( mError ) //then always turn off
			{
				mLastCoolHeatAct = 0;
				switchOutputOff( false );
				switchOutputOff( true );
			}
			
			if( mMode == 95 ) 
			{
				if( mLastCoolHeatAct == 96 )
				{
					switchOutputOff( false );
					mLastCoolHeatAct = 0;
				}
				
				if( !needToActivateOutput( true, mDifference ) )
				{
					switchOutputOff( true );
					mLastCoolHeatAct = 0;
				}
			}
			else if( mMode == 96 ) 
			{
				if( mLastCoolHeatAct == 95 )
				{
					switchOutputOff( true );
					mLastCoolHeatAct = 0;
				}

				if( !needToActivateOutput( false, mDifference ) )
				{
					mLastCoolHeatAct = 0;
					switchOutputOff( false );
				}
			}
		}
	}	
	
	@Override
	protected void switchOutputOff( boolean isHeatingOutput )
	{
		switchOutputOFF( mValve );
	}
}
