/*
 * Controls a light function set together with a fan function set. Turning on activates the light
 * and, when the setting is 1, also activates the fan with 7. Turning off activates the light with
 * 0, activates the fan with 7 and starts a timer thread. After mDla seconds that thread activates
 * the fan with 6, unless another FanFnc on the same fan output is still busy. mFanBusy marks the
 * running fan period; it is reported to other central units and exchanged as a one-byte ethernet
 * report. The mReset, mCancel and mStopTime flags are set before the timer thread is interrupted,
 * and they decide what it does when it wakes.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;

public class FanFnc extends TTDevice implements Runnable
{
	/**
	 * mSetting equal to this value makes the fan start whenever the light is turned on.
	 */
	private static byte ON_AT_ON = 1;
		
	Thread mTimerThread;
	
	TTFncSet mLight,mFan;

	boolean mReset = false;
	boolean mStopTime = false;
	boolean mCancel = false;
	
	byte mSetting;// 1: fan also turns on when the light turns on
	int mDla; // # seconds
	
	boolean mFanBusy = false; // For context menu

	public FanFnc(String dname, short dnbr)
	{
		super(dname, new TTAddress((byte) 0, TTDevs.FAN, dnbr));
		setError((byte)0);
	}

	public boolean addFncSet(TTFncSet fs, char type)
	{
		// Only 'l' selects the light; any other type character replaces the fan function set.
		if(type == 'l')
			mLight = fs;
		else
			mFan = fs;
		return true;
	}
	   
	public void SetSetting(int set)
	{
		mSetting = (byte)set;
	}
	
	public void SetDla(int dla)
	{
		mDla = dla;
	}
	
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized (this)
		{
			if(mLight == null)
			{
				TDSMain.cu.log.warn("Fanfnc '" + getName() + "' has no output!");
				return false;
			}
			
			TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mLight.mOutp.adr.getLogString() +";" + 255 +";" + mLight.getFunctionSetActionLogString());
			// State follows the light's Activate result, and the fan is touched only when the
			// light switched.
			boolean result = mLight.Activate(255);
			setState(result);
			if(result)
			{
				if(mFan == null)
				{
					TDSMain.cu.log.warn("Fanfnc '" + getName() + "' has no fan!");
					return false;
				}
				if(mSetting == ON_AT_ON)
				{
					if(mFanBusy == false)
					{
						mFanBusy = true;
						updateCentralUnits();
					}
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mFan.mOutp.adr.getLogString() +";" + 7 +";" + mFan.getFunctionSetActionLogString());
					mFan.Activate(7);
					// A timer that is already running is cancelled, so the fan stays as activated
					// with 7 and is not switched with 6.
					resetTimerFanFunction();
				}// if mSetting == ON_AT_ON
			}
	
			return result;
		}
	}
	
	public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized (this)
		{
			if(mLight == null)
			{
				TDSMain.cu.log.warn("Fanfnc '" + getName() + "' has no output!");
				return false;
			}
			
			TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mLight.mOutp.adr.getLogString() +";" + 0 +";" + mLight.getFunctionSetActionLogString());
			boolean result = mLight.Activate(0);
			if(result)
			{
				setState((byte)0);
				if(mFan == null)
				{
					TDSMain.cu.log.warn("Fanfnc '" + getName() + "' has no fan!");
					return false;
				}
				if(mFanBusy == false)
				{
					mFanBusy = true;
					updateCentralUnits();
				}
				TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mFan.mOutp.adr.getLogString() +";" + 7 +";" + mFan.getFunctionSetActionLogString());
				mFan.Activate(7);
				StartTimer();
			}// if result
			else
			{
				setState((byte)-1);// failed turn off, light stays on
			}
			return result;
		}
	}
	
	private void resetTimerFanFunction()
	{
		if(mTimerThread != null && mTimerThread.isAlive())
		{
			mCancel = true;
	        mReset = true;
	    	mTimerThread.interrupt();
		}
	}
	
	protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized (this)
		{
			// State -1 means the light output is on, as set in childChanged, so toggle turns off;
			// any other state turns on.
			if(this.getState() == -1)
				return deviceOff(0, act, lvl, opt, data);
			else
				return deviceOn(255, act, lvl, opt, data);
		}
	}

	private void StartTimer()
	{
		lockThis();
		// A running timer is restarted: mReset makes the loop sleep a full mDla again; with mDla
		// 60 and a second off after 40 s, the fan gets 6 about 60 s after the second off.
		if(mTimerThread != null && mTimerThread.isAlive()) 
		{
			mReset = true;
			mCancel = false;
        	mTimerThread.interrupt();
    	}
	    else 
	    {
	    	mTimerThread = null;// be sure there is NO running fanfnc!!
	        mReset = false;
	        mStopTime = false;
	        mTimerThread = new Thread(this, "FanFnc");
	        mTimerThread.start();
	    }
	}

	public void run()
	{
		try
		{
			while(true)
			{
				try 
				{
					// Interrupts are swallowed here so that they only end the sleep early; the
					// flags below then decide the outcome.
					Thread.sleep(mDla * 1000);// wait timer
				} 
				catch(Exception e) {}
				
				// The checks run in this order: stop, then cancel, then expiry when no reset is
				// pending. Each of these exits calls lockThis((byte) 0).
				if(mStopTime)
				{
					mStopTime = false;
					lockThis((byte) 0);
					break;
				}
				
				if(mCancel)
				{
					mCancel = false;
					lockThis((byte) 0);
					break;
				}
				
				if(!mReset)
				{
					mFanBusy = false;
					updateCentralUnits();
					// Check parent list of Fan
					boolean inControlByOtherFanFnc = false;
					// This instance has just cleared mFanBusy, so only another FanFnc that still
					// holds the fan can block the switch to 6.
					for(int i = 0; i < mFan.mOutp.parents.size(); i++)
					{
						if(mFan.mOutp.parents.get(i) instanceof FanFnc)
						{
							FanFnc TestFan = (FanFnc)mFan.mOutp.parents.get(i);
							if(TestFan.FanInControl())
							{
								inControlByOtherFanFnc = true;
								break;
							}
						}
					}
					if(inControlByOtherFanFnc)
					{
						lockThis((byte) 0);
						break;
					}

					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mFan.mOutp.adr.getLogString() +";" + 6 +";" + mFan.getFunctionSetActionLogString());
					mFan.Activate(6);
					lockThis((byte) 0);
					break;
				}

				// The reset is consumed and the loop sleeps for another full mDla.
				mReset = false;
			}
		}// try
		catch(Exception e)
		{
			TDSMain.cu.log.error("An Exception occurred in the FanFnc run method", e);
		}		
	}
	
	public void stop()
	{
		if(mTimerThread != null && mTimerThread.isAlive())
		{
			mStopTime = true;
			try
			{
				mTimerThread.interrupt();
				// Waits at most 1.5 s for the timer thread to end before logging that it is still
				// alive.
				mTimerThread.join(1500);
				if(mTimerThread.isAlive())
					TDSMain.cu.log.error("FAN Stop Can't stop: "+ getName());
			}
			catch(Exception e)
			{
				TDSMain.cu.log.warn("Problem FAN Stop Can't stop: "+ getName());
			}
		}
	}

	public void childChanged()
	{
		boolean stopTimer = false;
		synchronized (this)
		{
			// A busy fan whose output now reads 0 has finished, so the timer is stopped; stop is
			// called outside the monitor so its join does not hold this object.
			if(mFanBusy && mFan.mOutp.getState() == 0)// Time expired
			{
				mFanBusy = false;
				stopTimer = true;
			}
		}
		if(stopTimer)
			this.stop();// stop timer
		synchronized (this)
		{
			if(mLight == null)
			{
				TDSMain.cu.log.warn("Fanfnc '" + getName() + "' has no output!");
				return;
			}
			byte newtoestand;
			if(mLight.mOutp.isState(mLight, false))
				newtoestand = -1;
			else
				newtoestand = 0;
			
			if(newtoestand != getState())
			{
				// A light that goes off outside this function ends the busy fan period.
				if(newtoestand == 0)// if fan function disturbed while running
					mFanBusy = false;
				setState(newtoestand);
				updateParents((short)0x200);
			}
		}
	}

	public boolean FanInControl()
	{
		synchronized (this)
		{
			return mFanBusy;
		}
	}
	
	protected void forceReleaseLock(byte lockID)
	{
		this.stop();
		super.forceReleaseLock(lockID);
	}
	
	 protected void updateCentralUnits()
	 {
		// Other central units are told about the new busy flag only when this device's lock equals
		// the cpu.
		if(mLock == TDSMain.cu.getCpu())// Only update other central units when we are cpu!
		{
		 	for(Centrale centralUnit : TDSMain.cu.getCentralUnits())
		 	{
		 		centralUnit.report(adr);
		    }
		}
	 }
	 
	 // For context menu
  	public byte[] getEthernetReport()
	{
  		byte busy=0;
  		
  		if(mFanBusy)
  			busy = 1;
  		return new byte[] { busy };
	}

	public int procesEthernetMessage(byte[] buff, int start, byte report)
	{
		synchronized (this)
		{
	        // Reads one byte: 0 clears mFanBusy and any other value sets it; the return value is
	        // the index after that byte.
	        if(buff[start]==0)
	        	mFanBusy = false;
	        else
	        	mFanBusy = true;
		}
		
		return start+1;
	}
}
