/*
 * Keeps a dimmer's level as a percentage in the device state and turns numbered commands into a
 * target level, a fade record and a bus message. deviceDo sets the new level at once and encodes
 * the fade in LastFade: bit 0x80 means dimming up, 0x40 means a fade is active, 0x10 means a
 * manual move, and the low five bits index Globals.RampSpeeds100steps. TargetTime marks when the
 * fade ends, and CalcCurrentState works back from it to the level actually reached. Changes are
 * pushed to the backup and update queues and reported to the central units through updateParents.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;
import java.util.Enumeration;

public class Dimmer extends DimmableDevice 
{	
	public final byte NOTBUSY		= (byte)(0x00);	
	public final byte LEVEL			= (byte)(0x10);	
	public final byte MANUALGO		= (byte)(0x20);	
	public final byte MANUALUP		= (byte)(0x30);	
	public final byte MANUALDOWN	= (byte)(0x40);	
		public final byte MANUALSTOP	= (byte)(0x50);	
	public final byte MANUALRAMP	= (byte)0x10;
	
	/**
	 * True only while the last level command was 5 or 7; deviceDo reads it before resetting it.
	 */
	protected boolean mTimed = true;
	
	public byte LastFade = 0;
	
	public byte Fnc;
	public byte loops;
	/**
	 * Sent as the bus payload of manual up, down and stop messages instead of a level.
	 */
	public byte mIndex;
	private boolean isCoupledToRelay;
	 public boolean getIsCoupledToRelay() {
		return isCoupledToRelay;
	}
	public void setIsCoupledToRelay(boolean isCoupledToRelay) {
		this.isCoupledToRelay = isCoupledToRelay;
	}
public byte mMinimumDimLevel = 0;
	
	protected long TargetTime;
	
	public Dimmer(byte cen, String dname, short dnbr, byte index, byte minimumLevel)
	{
		super(dname, new TTAddress(cen,(byte)0x02,dnbr));
		
		mIndex = index; 
		mMinimumDimLevel = minimumLevel;
		
		// Only the central unit that owns this address restores the saved level from its backup
		// map.
		if (TDSMain.cu.cpu == adr.centrale)
		{
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			// restore states if possible
			if (temp != null)
			{
				setState(temp[0]);
			}
		}
		
		setError((byte)0);
		
		Fnc = LEVEL;
		setInvalid(true);
	}
	/**
	 * Works under the device lock to pick a target level (tempstate) and the level reached so far
	 * (curstate), then sends the bus message and queues updates outside the lock. Returns false
	 * for command 9, for command 3 with an action other than 16, 18 or 19, and for command 6
	 * during a timed level.
	 */
	public boolean deviceDo(int cmd, byte act, byte lvl, byte option, byte[] data)
	{
		if (transferDoToOtherCentralUnit(cmd, act, lvl, option, data))
			return true;
		
		byte buscmd = 0x14;
		byte curstate = getState();
		
		synchronized (this)
		{
			loops = 0;
			
			setInvalid(true);
			
			byte tempstate = getState();
			
			switch(cmd)
			{
				case 0:
				case 6:
				{
					Fnc = LEVEL;
					tempstate = 0;
				}
					break;
					
				case 1:
				case 2:
				{
					Fnc = LEVEL;
					switch(act)
					{
						// toggle between off and the last level
						case 2:
						case 3:
						{
							if (getState() > 0)
								tempstate = 0;
							else
								tempstate = GetLastLevel();
						}
							break;
							
						// Starts a manual move; loops is set to 4. The direction flips: it goes
						// down toward 1 if the last fade went up and the light is on, or if it is
						// at 100, and otherwise up toward 100.
						case 16:
						{
							if (cmd == 2)
							{
								loops = 4;

								// dim down when going up and not off, or when already at 100%
								if ((LastFade & 0x80) != 0 && getState() != 0 || getState() == 100)
								{
									Fnc = MANUALDOWN;
									tempstate = 1;
									buscmd = 0x15;
								}
								else
								{
									Fnc = MANUALUP;
									tempstate = 100;
									buscmd = 0x15;
								}
							}
						}
							break;
							
						case 18:
						{
							if (cmd == 2)
							{
								// Already at the end of the requested direction, so nothing is
								// sent and the call still counts as handled.
								if (getState() == 100)
									return true;// req aborted
								
								Fnc = MANUALUP;
								tempstate = 100;
								buscmd = 0x15;
							}
						}
							break;
							
						case 19:
						{
							if (cmd == 2)
							{
								if (getState() == 0)
									return true;// req aborted
								
								Fnc = MANUALDOWN;
								tempstate = 1;
								buscmd = 0x15;
							}
						}
							break;
							
						case 40:
							
							tempstate = lvl;
							break;
							
						case 41:
						{
							if (getState() > 0)
								tempstate = 0;
							else
								tempstate = lvl;
						}
							break;
							
						case 42:
							tempstate = GetLastLevel();
							break;
							
						case 43:
						{
							if (getState() >= GetLastLevel())
								tempstate = 100;
							else
								tempstate = GetLastLevel();
						}
							break;	
						default:
							break;
					}
				}
					break;
				
				case 3:
				{
					switch (act)
					{
						case 16:
						case 18:
						case 19:

							// Stops a running manual move without touching the stored level.
							Fnc = MANUALSTOP;
							buscmd = 0x15;
							
							sendMessage(buscmd, mIndex);
							return true;

						default:// given action is not valid for this command
							return false;
					}
				}
				
				case 5:
				{
					Fnc = LEVEL;
				}// fall through
					
				case 7:
				case 255:
				{
					Fnc = LEVEL;
					// new tempstate
					if (lvl >= 0 && lvl <= 100)
						tempstate = lvl;
					else
						tempstate = 100;
				}
					break;
				
				case 9:
					return false;
			}

			// if a timed dimming command is currently taking place...
			if (getState() != 0 && !mTimed)
			{
				if (cmd == 6)
					return false;
				else if (cmd == 7)
					return true;
			}
			
			// target level is set and curstate is calculated
			if (cmd == 5 || cmd == 7)
				mTimed = true;
			
			else
				mTimed = false;
			
			long TimeToGo = DimmingTimeToGo();
			// During a fade the stored state already holds the target, so curstate is rebuilt from
			// the time still to go.
			if (TimeToGo > 0)
			{
				int RampTime100Millisec = Globals.RampSpeeds100steps[LastFade & 0x1F];
				
				curstate = (byte)CalcCurrentState(RampTime100Millisec,TimeToGo);
			}
			
			if (getState() != tempstate || getState() != curstate)
			{
				// 0x80 = dimming up, 0x40 = fade active
				if (tempstate > curstate)
					LastFade = (byte)0xC0;
				else
					LastFade = (byte)0x40;

				// not a level cmd
				if (buscmd != 0x14)
					LastFade |= 0x10;
				
				// ramp speed going up: lower nibble of option
				else if (tempstate > 0)
					LastFade |= (option & 0xF);
				
				else// going down: upper nibble of option
					LastFade |= (option & 0xF0) >> 4;
				
				long div;
				
				if (tempstate > curstate)
					div = tempstate - curstate;
				else
					div = curstate - tempstate;

				// The ramp table value is milliseconds per percent, so going from 20 to 70 with a
				// ramp of 30 ms ends 50 * 30 = 1500 ms from now.
				TargetTime = System.currentTimeMillis() + (div * Globals.RampSpeeds100steps[LastFade & 0x1F]);
			}

			// local adjustment
			setState(tempstate);
			SetLastLevel(getState());
		}
	
		if (buscmd == 0x14)
			sendMessage(buscmd, (byte)0);	// send 0 as level
			
		else
			sendMessage(buscmd, mIndex);
		
		// Only a change from the level reached so far is saved and reported; manual moves skip the
		// parents update and go straight to the update queue.
		if (getState() != curstate)
		{
			TDSBackupQueue.push(this);
			
			if (buscmd != 0x15)
				updateParents((short)1);
			
			else
				TDSUpdateQueue.push(this);
		}
		
		return true;
	}
	public byte GetTdsTargetLvl()
	{
		// target level scaled to 0..255, or -1 when the state is above 100
		if (UByte.ByteToShort(getState()) > 100)
		{
			TDSMain.cu.log.error("Target Level dimmer >100, target = " + getState());
			return -1;
		}

		// PercTo255 maps the 0..100 percentage onto the 0..255 scale.
		return (byte)PercTo255[getState()];
	}
	public boolean isState(TTFncSet fs, boolean FromButton)
	{
		// With error code 3 any state check passes.
		if (getError() == 0x3)
			return true;
		
		synchronized (this)
		{
			// on/off style actions only compare whether the light is on
			if ((fs.mAct == 2 || fs.mAct == 42 || fs.mAct == 43 || fs.mAct == 41) && FromButton
					   || fs.mAct == 16 
					   || fs.mAct == 19
					   || fs.mAct == 18)
			{
				if (getState() > 0)
					return true;
				
				return false;
			}
			if (fs.mLvl == getState())
				return true;
			
			return false;			
		}
	}
	public boolean getCondition(TTFncSet fs)
	{
		synchronized (this)
		{
			// Both values are read unsigned, so byte levels above 127 compare as 128..255.
			short lvl = UByte.ByteToShort(fs.mLvl);
			short niv = UByte.ByteToShort(getState());
			
			// Conditions 0 to 4 test equal, greater, less, greater-or-equal and less-or-equal; any
			// other code yields false.
			switch (fs.GetCondition())
			{
				case 0:
					if (niv == lvl)
						return true;
					break;
					
				case 1:
					if (niv > lvl)
						return true;
					break;
					
				case 2:
					if (niv < lvl)
						return true;
					break;

				case 3:
					if (niv >= lvl)
						return true;
					break;
					
				case 4:
				{
					if (niv <= lvl)
						return true;
					
					break;
				}
			}
			
			return false;
		}
	}
	/**
	 * Converts a 0..255 bus level to a percentage with rounding, except 1, which is kept as 1: 255
	 * gives 100 and 128 gives 50.
	 */
	public void SetState(int Lvl)
	{
		synchronized (this)
		{
			if (Lvl != 1)
				Lvl = (Lvl * 100 + 128) / 255;
			
			setState((byte)Lvl);
			
			SetLastLevel(getState());
			// Clearing the fade-active bit makes DimmingTimeToGo return 0, so the reported level
			// is taken as final.
			LastFade &= 0x80;// keep only the direction flag
		}
		
		TDSBackupQueue.push(this);
		updateParents((short)1);
	}	
	public void initialize(boolean starting)
	{
		if (TDSMain.cu.cpu == adr.centrale)
		{
			sendMessage((byte)0x14, (byte)0);
			updateParents((short)1);
		}
	}
	/**
	 * Can be negative once TargetTime has passed while the fade bit is still set; callers treat
	 * any value not above 0 as no fade.
	 */
	public long DimmingTimeToGo()// out in msec
	{
		long TimeToGo = 0;

		if ((LastFade & (byte)0x40) == (byte)0x40)
			TimeToGo = TargetTime - System.currentTimeMillis();

		return TimeToGo;
	}
	public int GetRampSpeed()
	{
		return Globals.RampSpeeds100steps[LastFade & 0x1F];
	}
	public int CalcCurrentState()
	{
		return CalcCurrentState(GetRampSpeed(),DimmingTimeToGo());
	}
	private int CalcCurrentState(int ramp, long timeToGo)
	{
		float PercMilisec = 1 / (float)ramp;// percent per millisecond
		// At ramp 20 ms per percent with 400 ms left, 20 percent remain; dimming up to 100 gives a
		// current level of 80.
		int PercChanged = (int)(PercMilisec * timeToGo);// percentage still to go
		int Current;
		
		if ((LastFade & 0x80) == 0x80)// dimming up
			Current = getState() - PercChanged;// target minus the remaining change
		
		else
			Current = getState() + PercChanged;
		
		if (Current > 100)
			Current = 100;

		if (Current < 0)
			Current = 0;
			
		return Current;
	}
	public void updateParents(short Set)
	{
		boolean updateC = false;
		
		// Bit 0x0001 marks a level change and is logged; it and the error bits 0x0100 and 0x0200
		// also report to the central units. GUIs, touch screens and the update queue are told in
		// every case.
		if ((Set & 0x0001) == 0x0001)
		{
			TDSMain.cu.log.tds("S;" + adr.GetLogString() + ";" + getState() + ";" + LastFade);

			updateC = true;
		}
		if (
				(Set & 0x0100) == 0x0100
				|| (Set & 0x0200) == 0x0200
				)
			updateC = true;

		if (updateC)
			updateCentralUnits();
		
		updateGUIs();
		updateTouchScreens((short)Set);
		
		TDSUpdateQueue.push(this);
	}
	protected void updateCentralUnits()
	{
		// Only the owning central unit reports this address to the other centrals.
		if (adr.centrale == TDSMain.cu.cpu)
		{
			Enumeration e = TDSMain.cu.centrales.elements(); 

			while (e.hasMoreElements()) 
			{
				Centrale c = (Centrale)e.nextElement();	
			
				c.Report(adr);
			}
		}
	}
	public void setError(byte err)
	{
		if (getError() != err)
		{
			// A changed single error code drops the stored error array; setError(byte[]) sets it
			// again afterwards.
			mErrors = null;
			
			super.setError(err);
		}
	}
	public void setError(byte[] errors)
	{
		// A two-byte array whose second byte is 0 counts as no error; otherwise the code is taken
		// from index 1.
		if (errors != null && errors.length == 2 && errors[1] == 0)
			errors = null;
	
		boolean ErrorChanged = !Arrays.equals(mErrors, errors);
		
		byte err = getError();
		
		if (errors == null)
			setError((byte)0);
		
		else
			setError(errors[1]);
		
		if (err != getError())
			ErrorChanged = true;

		mErrors = errors;
		
		// Parents are told with the 0x0100 bit when the array contents or the error code changed.
		if (ErrorChanged)
			updateParents((short)0x0100);
	}
}
