/*
 * Runs a no-action timer that activates an output function set when no reset has come within a
 * configured delay. deviceDo either resets the timer or switches the timer on and off. Switching
 * on starts a background thread whose run loop sleeps in steps of at most 15 minutes and fires the
 * output when the delay has passed. The state and the last reset time are backed up as nine bytes,
 * so the countdown continues across restarts.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Date;

public class ServiceDev extends TTDevice implements Runnable
{
	public  long mLastReset;
	public  TTFncSet mOutp;
	 
	private long mDelay;
	boolean mNeedToStop = false;
	private Thread mThread;
	/**
	 * Time unit for the delay, 900,000 ms.
	 */
	private long KWARTIER = 15*60*1000; // 15 minutes

    public ServiceDev()
	{
		super("Service device", new TTAddress(TDSMain.cu.getCpu(), TTDevs.SERVICE, (short)2));

		byte[] temp = TDSMain.cu.mBackUp.get(adr);
		setError((byte)0);
		
		if (temp != null)
		{
			setState(temp[0]);

			// Restores mLastReset from bytes 1 to 8, most significant byte first, the reverse of
			// getBackupBytes.
			mLastReset = UByte.ByteToLong(temp[1]) << 56
				| UByte.ByteToLong(temp[2]) << 48
				| UByte.ByteToLong(temp[3]) << 40
				| UByte.ByteToLong(temp[4]) << 32
				| UByte.ByteToLong(temp[5]) << 24
				| UByte.ByteToLong(temp[6]) << 16
				| UByte.ByteToLong(temp[7]) << 8
				| UByte.ByteToLong(temp[8]);

			TDSMain.cu.log.info("Service device from backup toestand = " + getState() + ", lastreset = " + mLastReset + ", time = " + new Date(mLastReset).toString());
		}
		else 
		{
			setState((byte)0);
			mLastReset = System.currentTimeMillis();
		}
	}

	//BACKUP
	@Override
	public byte[] getBackupBytes()
	{
		byte [] bytes = new byte[9];

		bytes[0] = getState();

		long l = mLastReset;
		
		// Stores the long big-endian: byte 1 holds bits 63-56, byte 8 bits 7-0.
		bytes[1] = (byte)((l & 0xFF00000000000000L) >> 56);
		bytes[2] = (byte)((l & 0x00FF000000000000L) >> 48);
		bytes[3] = (byte)((l & 0x0000FF0000000000L) >> 40);
		bytes[4] = (byte)((l & 0x000000FF00000000L) >> 32);
		bytes[5] = (byte)((l & 0x00000000FF000000L) >> 24);
		bytes[6] = (byte)((l & 0x0000000000FF0000L) >> 16);
		bytes[7] = (byte)((l & 0x000000000000FF00L) >> 8);
		bytes[8] = (byte)( l & 0x00000000000000FFL);
		
		return bytes;
	}
	
    public void	SetDelay(int kwartieren)
	{
		// Example: SetDelay(4) gives 3,600,000 ms, one hour.
		mDelay = kwartieren*KWARTIER; 
	}

    public void	Start()
    {
        // The thread starts only when an output set exists, the state is -1 and a positive delay
        // is set.
        if ((mOutp == null) || (getState() != -1))
            return;
        if (mDelay > 0)
        {
            mThread = new Thread(this, "No action timer");
            mThread.start();
        }
    }

    @Override
    public void stop()
    {
        // Sets the stop flag, interrupts any sleep and waits up to 5 seconds for the thread to
        // end.
        if ((mThread != null) && (mThread.isAlive() == true))
        {
	        try
	        {
	            mNeedToStop = true;
	        	mThread.interrupt();
		        mThread.join(5000);
	        }
	        catch (Exception ex) {
	        }
        }
    }
	
	@Override
	public void run ()
	{
		TDSMain.cu.log.info("SERVICE 'No Action Timer' running");
		
        mNeedToStop = false;
		long now;
		while (mNeedToStop == false)
		{   
			now = System.currentTimeMillis();
			// The delay has passed since the last reset.
			if (now - mLastReset >= mDelay)
			{
				// A gap of 2400 quarters (600 hours) or more is taken as a wrong backup time, so
				// the timer is only reset and the output is not activated.
				if ((now - mLastReset) < (2400*KWARTIER ))
				{
	            	TDSMain.cu.log.debug("SERVICE Activating alarm");
	            	
	        		TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutp.mOutp.adr.getLogString() + ";" + 255 + ";" + mOutp.getFunctionSetActionLogString());
	        		
	            	mOutp.Activate(255);
				}
				else {
	            	TDSMain.cu.log.debug("SERVICE reset in backup wrong");
				}
				
				// Restarting from now makes the alarm repeat after each full delay; the 5 second
				// sleep keeps the loop from spinning.
				mLastReset = now;
                TDSBackupQueue.push(this);
                
		    	try {
                    Thread.sleep(5000);
                }
                catch(Exception ex) {}
			}
			else
			if ((now - mLastReset + KWARTIER) < mDelay)
			{	
            	TDSMain.cu.log.debug("SERVICE Sleeping 15 minutes");
            	
		    	try {
                    Thread.sleep(KWARTIER);
                }
                catch(Exception ex) {}
			}
			else
			{	
            	TDSMain.cu.log.debug("SERVICE Sleeping only " + (mDelay - (now - mLastReset)) + " minutes");
		    	
		    	try {
                    Thread.sleep(mDelay - (now - mLastReset));
                }
                catch(Exception ex) {}
			}
		}	    	
	} 
	
	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
	{
		//For main info (0), any command except 6 only resets the timer
		// memorize
		byte tempstate = getState();
		
		// Command 6 leaves the timer untouched; any other command resets it, and the reset is
		// backed up only while the timer is on.
		if (action == Actions.SERVICE_RESET_TIMER)
		{
			switch (command) 
			{
				case 6:
					return true;
					
				default:
					mLastReset = System.currentTimeMillis();
					if (getState() == -1)
	                    TDSBackupQueue.push(this);
					return true;
			}
		}
		else if (action == Actions.SERVICE_TIMER_ON_OFF)
		{
			switch (command) 
			{
				case 0:
				case 6:
					setState((byte)0);
					break;
					
				case 1:
				case 2:
					// Toggle passes whether the state was 0 to setState.
					setState((getState() == 0));
					break;
					
				case 3:
				case 9:
					return false;
					
				case 5:
				case 7:    	
				case 255:
					setState(level != 0);
					break;
					
				default:
					TDSMain.cu.log.error("Device " + getName() + "Wrong command: " + command);
					return false;			
			}
		}
		
		// On a state change, switching off stops the thread and switching on restarts the
		// countdown from now before Start.
		if (tempstate != getState())
		{
			if (getState() == 0)
				stop();
			else
			{
				// restart/startup alarm cycle if switching it on
				mLastReset = System.currentTimeMillis();
				Start();
			}
			
            TDSBackupQueue.push(this);
			updateParents((short)1);
		}
		return true;
	}
	
	@Override
	public void	updateParents(short Set)
	{
		// Bit 1 logs the formatted state; otherwise the raw state is logged unless flag 0x80 or
		// 0x100 is set. The device is queued for update in every case.
		if ((Set & 1) == 1)
		{
			TDSMain.cu.log.tds("S;" + adr.getLogString() + ";" + getFormattedState());
		}
		else if ((Set & 0x80) != 0x80 && (Set & 0x100) != 0x100)
		{
			TDSMain.cu.log.tds("S;" + adr.getLogString() + ";" + getState());
		}
		TDSUpdateQueue.push(this);
	}
	
    @Override
    public boolean isState(TTFncSet fs, boolean FromButton)
	{
		// Reset-timer sets always match, whatever the state.
		if (fs.mAct == Actions.SERVICE_RESET_TIMER)
			return true;
		
		if (fs.mLvl == getState())
			return true;
		else
			return false;
	}
	

}
