package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.StringTokenizer;

/**
 * Drives three fan speed outputs and a heating and a cooling valve. A worker thread delays the
 * speed change after the heat valve opens (warm up) or after the cool valve closes (cool down).
 */
public class FanCoilUnit extends TTDevice implements Runnable
{
    private byte mSpeedMode;// 1:1step; 2multistep, 3: step+auto
    private short mFanOnDelay;
    private short mFanOffDelay;
    public boolean mAllowHeating;
    public boolean mAllowCooling;
    public boolean mAllowVentilation;

	private boolean mFanHeatingAlwaysOn;
	private boolean mFanCoolingAlwaysOn;
    
    // OUTPUTS
    private TTDevice mLowSpeed; // Speed bit 0
    private TTDevice mMediumSpeed; // Speed bit 1
    private TTDevice mHighSpeed;

    private TTDevice mValveHeat;// see mCurrentMode
    private byte mCurrentMode=Actions.TEMPHEAT;// mode selected during last manual on (0x5F or 0x60)
    private TTDevice mValveCool;
    
    // THREAD
	private static final byte STATE_None = 0;
	private static final byte STATE_WARM_UP = 1;
	private static final byte STATE_COOL_DOWN = 2;
    private byte mState=STATE_None;
    private byte mSensorZoneState;
    private byte mActiveSpeed = 1;
    private short mSleepDelay;
	private byte mSpeedAfterDelay;
    private Thread mThread;

    ////////////////////////////////////////////////////////////////////////////
    //                           INIT
    ////////////////////////////////////////////////////////////////////////////
    public FanCoilUnit(String name, short nr, byte cen)
    {super(name, new TTAddress(cen, TTDevs.FANCOIL, nr));setError((byte)0);}

    ////////////////////////////////////////////////////////////////////////////
    //                          OPTIONS.
    ////////////////////////////////////////////////////////////////////////////
    public void setOptions(StringTokenizer tok)
    {
    	// Token order is fixed and the skipped tokens must still be present. The two always-on
    	// flags are optional and stay false when missing.
    	tok.nextToken();// skipped
    	mSpeedMode = Byte.parseByte(tok.nextToken());
    	mFanOnDelay = Short.parseShort(tok.nextToken());
    	mFanOffDelay = Short.parseShort(tok.nextToken());
    	tok.nextToken();// skipped
    	mAllowHeating = Boolean.parseBoolean(tok.nextToken());
    	mAllowCooling = Boolean.parseBoolean(tok.nextToken());
    	mAllowVentilation = Boolean.parseBoolean(tok.nextToken());

		if(tok.hasMoreTokens() == false)
			return;
			
		mFanHeatingAlwaysOn = Boolean.parseBoolean(tok.nextToken());
    	mFanCoolingAlwaysOn = Boolean.parseBoolean(tok.nextToken());
    }
    

    ////////////////////////////////////////////////////////////////////////////
    //                         FUNCTION SET.
    ////////////////////////////////////////////////////////////////////////////
    public boolean addFncSet(TTFncSet fs, char type)
    {
        switch(type) 
        {
            // Types are the characters '1' to '5' (0x30 is '0'); any other type is rejected.
            case 1 + 0x30:
                mLowSpeed = fs.mOutp;
                break;
            case 2 + 0x30:
                mMediumSpeed = fs.mOutp;
                break;
            case 3 + 0x30:
                mHighSpeed = fs.mOutp;
                break;
            case 4 + 0x30:
                mValveHeat = fs.mOutp;
                break;
            case 5 + 0x30:
                mValveCool = fs.mOutp;
                break;
            default:
                return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                            ACTION.
    ////////////////////////////////////////////////////////////////////////////
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
    {
    	if(transferDoToOtherCentralUnit(command, action, level, option, data))
    		return true;
		
		// Mode and speed are stored before the command is checked. A level of 128 to 255 is
		// negative as a byte and leaves mActiveSpeed unchanged.
		mCurrentMode = action;
		if(level>0)
			mActiveSpeed = level;
		
		switch (command) 
		{
		    case 0xff:
                deviceOn(command, action, level, option, data);
                break;
		    case 0:// this was NOT proces order, but real order for output!!! NOT bitmask!
                deviceOff(command, action, level, option, data);
                break;
		    default:			
                // invalid command
                TDSMain.cu.log.error("Device " + getName() + "Wrong command: " + command);
                return false;
		}
		return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                            ON.
    ////////////////////////////////////////////////////////////////////////////
    protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        // -1 means the zone is on. When data is given, it must hold at least one byte.
        byte sensorZonePower = -1; // default power on

		if(data != null)
			sensorZonePower = data[0];

		switch(act) 
		{
		    // The cool valve is closed first. If the heat valve was off, the speed waits
		    // mFanOnDelay seconds; if it was already on, the speed is set at once.
		    case Actions.TEMPHEAT:// heating
				doOnOutput(mValveCool, 0, (byte)0, (byte)0);//cool down
				if(!outputActive(mValveHeat)) // cool down pipes before switching
				{
					doOnOutput(mValveHeat, 255, (byte)-1, (byte)-1);
					startThread(lvl, STATE_WARM_UP, sensorZonePower);
				}
				else
				{
					doOnOutput(mValveHeat, 255, (byte)-1, (byte)-1);
					startThread(lvl, STATE_None, sensorZonePower);
				}
				break;
		    // Cooling has no fan delay.
		    case Actions.TEMPCOOL:// cooling
				doOnOutput(mValveHeat, 0, (byte)0, (byte)0);//warm down
				doOnOutput(mValveCool, 255, (byte)-1, (byte)-1);// switch on immediatly
				startThread(lvl, STATE_None, sensorZonePower);
				break;
	       default:// invalid action
                TDSMain.cu.log.error("Invalid action in FanCoilUnit.On");
	    }
    	
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                       SET SPEED.
    ////////////////////////////////////////////////////////////////////////////
	private void setSpeed(byte speedSet, byte tempZoneState)
	{
		// With the zone on, speed 0 becomes the last active speed when the fan must stay on for
		// the current mode.
		if(tempZoneState == -1 && speedSet==0)// TempZoneState set to ON and Min speed 
		{
			if(mCurrentMode==Actions.TEMPHEAT && mFanHeatingAlwaysOn)// heating
			{
				speedSet = mActiveSpeed;
			}
			if(mCurrentMode==Actions.TEMPCOOL && mFanCoolingAlwaysOn)// cooling
			{
				speedSet = mActiveSpeed;
			}
		}
		
		// The other outputs are switched off before the chosen one is switched on. A value outside
		// 0 to 3 leaves all outputs as they are.
		switch(speedSet) 
		{
		    case 0:// OFF
				doOnOutput(mLowSpeed, 0, (byte)0, (byte)0);// off
				doOnOutput(mMediumSpeed, 0, (byte)0, (byte)0);// off
				doOnOutput(mHighSpeed, 0, (byte)0, (byte)0);// off
                break;
		    case 1:// min speed
				doOnOutput(mMediumSpeed, 0, (byte)0, (byte)0);// off
				doOnOutput(mHighSpeed, 0, (byte)0, (byte)0);// off
				doOnOutput(mLowSpeed, 255, (byte)-1, (byte)-1);// min speed on
                break;
		    case 2:
				doOnOutput(mLowSpeed, 0, (byte)0, (byte)0);// off
				doOnOutput(mHighSpeed, 0, (byte)0, (byte)0);// off
				doOnOutput(mMediumSpeed, 255, (byte)-1, (byte)-1);// speed on
                break;
			case 3:// max speed
				doOnOutput(mLowSpeed, 0, (byte)0, (byte)0);// min speed off
				doOnOutput(mMediumSpeed, 0, (byte)0, (byte)0);// off
				doOnOutput(mHighSpeed, 255, (byte)-1, (byte)-1);// max speed on
    	}
	}

    ////////////////////////////////////////////////////////////////////////////
    //                            OFF.
    ////////////////////////////////////////////////////////////////////////////
    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        byte sensorZonePower = 0; // default power off

		if(data != null)
			sensorZonePower = data[0];
    	
		// With the cool valve open, both valves are switched off now and the fan keeps running
		// mFanOffDelay seconds before speed 0. With only the heat valve open, speed 0 follows
		// without delay.
		if(outputActive(mValveCool))// cool down
		{
			mValveCool.deviceDo(cmd, act, lvl, (byte)0, data);// basic IO device needs orders
			if(mValveHeat != null) mValveHeat.deviceDo(cmd, act, lvl, (byte)0, data);// to turn off immedeatly
			startThread((byte)0, STATE_COOL_DOWN, sensorZonePower);
		}
		else if(outputActive(mValveHeat))// warm down
		{
			if(mValveCool != null) mValveCool.deviceDo(cmd, act, lvl, (byte)0, data);// basic IO device needs orders
			mValveHeat.deviceDo(cmd, act, lvl, (byte)0, data);// to turn off immedeatly
			startThread((byte)0, STATE_None, sensorZonePower);
		}
		else
		{
			startThread((byte)0, STATE_None, sensorZonePower); // force speed level to 0
		}

        return false;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //                              DO.
    ////////////////////////////////////////////////////////////////////////////
    private void doOnOutput(TTDevice dev, int cmd, byte act, byte lvl)
    {
    	// Unassigned outputs are skipped.
    	if(dev != null)
    	{
        	TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + dev.adr.getLogString() + ";" + cmd + ";" + act + ";" + lvl);
       		dev.deviceDo(cmd, act, lvl);
    	}
    }

	public boolean coolingOutputActive()
	{
		return outputActive(mValveCool);
	}
	
	public boolean heatingOutputActive()
	{
		return outputActive(mValveHeat);
	}
	
	private boolean outputActive(TTDevice dev)
	{
    	if(dev==null) 
    		return false;
		if(dev.getState() != 0)
			return true;
		return false;
	}
	
	/**
	 * Returns 1, 2 or 4 for low, medium or high; the first active output wins.
	 */
	public byte getSpeedOutputState(boolean heat)
	{
		if(outputActive(mLowSpeed))
			return 1;
		if(outputActive(mMediumSpeed))
			return 2;
		if(outputActive(mHighSpeed))
			return 4;
		
		return 0;
	}
	
	public boolean isMultiSpeed()
	{
		if(mSpeedMode == 0x01)
			return false;
		return true;
	}
	
	/**
	 * 0x59 and 0x63 are always allowed, 0x62 only in mode 3, and 0x61 in any mode but 1.
	 */
	public boolean speedSupported(byte speed)
	{
		if(speed == 0x59)// level off
			return true;
		if(speed == 0x63)// level 1
			return true;
    	if(speed == 0x62 && mSpeedMode==0x03)// level 2 only for three speed units
    		return true;
    	if(speed == 0x61 && mSpeedMode != 0x01)// auto
    		return true;
    	
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
    //                       THREAD MANAGEMENT
    ////////////////////////////////////////////////////////////////////////////
	private synchronized void startThread(byte speedSet, byte state, byte tempZoneState)
	{
		switch(state) 
		{
		    case STATE_WARM_UP:
		    	if(mState == STATE_WARM_UP)
		    		mSpeedAfterDelay = speedSet; // wait for min speed before switching
		    	else
		    	{
					mState = STATE_WARM_UP;
					startThread(speedSet, tempZoneState, mFanOnDelay);
		    	}
		    	break;
		    case STATE_COOL_DOWN:
				mState = STATE_COOL_DOWN;
		    	startThread(speedSet, tempZoneState, mFanOffDelay);
		    	break;
		    default:
				// During cool down, a 0 is kept for the end of the delay; any other speed cancels
				// the delay and is applied at once.
				if(mState==STATE_COOL_DOWN)// if we wanted to cool down, we set all speet to min
				{
					if(speedSet==0)// but for valves outputs, we ask speed level 0
					{
						mSpeedAfterDelay = speedSet;// 0 should wait for valves to be switched off.
						return;
					}
					else// for the speed outputs, level 0 should set all speeds to off.
						stopThread();
				}
				else if(mState == STATE_WARM_UP)// if we wanted to warm up,
				{
					if(speedSet!=0)// we wait with the speel selection untill warm up is finished
					{
						mSpeedAfterDelay = speedSet;
						return;
					}
					else// level 0 should set all speeds to 0
						stopThread();
				}

				mState = STATE_None;
				 setSpeed(speedSet, tempZoneState);
				break;
		}
	}
		
	private synchronized void startThread(byte speedSet, byte sensorZoneState, short delay)
	{
		// Any running timer is interrupted and dropped first, so only one delay
		// thread applies a speed.
		stopThread();
		 
		mThread = new Thread(this, "Fan coil");
		mSleepDelay = delay;
		mSpeedAfterDelay = speedSet;
		mSensorZoneState = sensorZoneState;
		mThread.start();
	}
    
	private void stopThread()
	{
	    if(mThread != null && mThread.isAlive())
	    {
	    	mThread.interrupt();
	    	mThread = null;
	    }
	}
	
    public void run()
    {
    	
        try 
        {
        	// Delay is in seconds, e.g. 30 sleeps 30000 ms.
        	Thread.sleep(mSleepDelay*1000);
        }
        catch(InterruptedException e)
        {
        	// An interrupt ends the delay without setting a speed; the caller that interrupted
        	// sets the speed and the state.
        	return;
        }
		
		// Speed is set under the lock so it does not interleave with startThread.
		synchronized (this)
		{
			if(mThread != Thread.currentThread())
				return;
			setSpeed(mSpeedAfterDelay, mSensorZoneState);
        	mState=STATE_None;
		}
    }
}
