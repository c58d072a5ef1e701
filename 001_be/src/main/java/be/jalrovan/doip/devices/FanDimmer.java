/*
 * Drives a fan output either as an analog level (mDimSetting 1) or as a fixed number of speeds
 * between mMinimum and 100. Do forwards commands for other centrals, and otherwise works out the
 * new percent level under the object lock. It also records ramp direction and speed in LastFade
 * and the ramp end time in TargetTime. It then sends a bus message and, if the level changed,
 * queues a backup plus a parent or queue update. GetMsgData and GetCCTOutputReport turn the stored
 * level into status frames, estimating ramp progress from LastFade and TargetTime.
 */
package be.jalrovan.doip.devices;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;

public class FanDimmer extends Dimmer
{	
	private final byte ANALOG_CONTROL = 1;
	
	//absolute analog min if < 40 = 0 (off)
	//absolute analog max = 100%
	byte mDimSetting;	 	//1 = ANALOG_CONTROL, anders aantal snelheden
	/**
	 * Lowest running level: the constructor clears levels below it to 0, and the speed steps run
	 * from it up to 100.
	 */
	byte mMinimum = 40;
	
	public FanDimmer(byte cen,String dname,short dnbr,byte index,byte setting)
	{
		super(cen,dname,dnbr,index);
		mDimSetting = setting;
		if (toestand > 0 && toestand < 40)toestand=0;
	}
	
	public boolean Do(int cmd,byte act,byte lvl,byte option,byte[] data)
	{
		// An address on another central is handed to that Centrale and reported as done, with no
		// local state touched.
		if (adr.centrale != TDSMain.cu.cpu)
		{
			TDSMain.cu.log.Log(5, "C;" + adr.GetLogString() + ";" + adr.centrale);
			((Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd, act,lvl,option,data);
			return true;
		}
		
		byte oldstate,tempstate;
		// 20 is the default bus command; 21 sends mIndex instead of 0 and reports through
		// TDSUpdateQueue instead of UpdateParents.
		byte buscmd = 20;

		oldstate = toestand;

		//berekenen procentuele status
		synchronized (this) 
		{ 
			loops=0;
			SetInvalid(true);
			
			tempstate = toestand;
	
			switch(cmd)
			{
				case 0x00:
				case 0x06://helemaal uitschakelen
					Fnc = 16;
					tempstate = 0;
					break;
				case 0x05://helemaal inschakelen in x tijd
				case 0x07://helemaal inschakelen
				case 0xFF:
					Fnc = 16;
					if (lvl >= 0 && lvl <= 100)tempstate = lvl;
					else tempstate = 100;
					break;
				case 0x01: //aan uit geheugen. lvl = uit geheugen 
				case 0x02: //aan uit geheugen. lvl te negeren in sommige gevallen
					Fnc = 16;
					switch(act)
					{
					case 40:
						tempstate = lvl;
						break;
					case 41:
						if (toestand>0)tempstate = 0;
						else tempstate = lvl;
						break;
					case 42:
						tempstate = GetLastLevel();
						break;
					//stap methode event = of - laatstel -> 100 anders laatste
					case 43:
						if (toestand >= GetLastLevel())
						{
							tempstate = 100;
						}
						else tempstate = GetLastLevel();
						break;
					case 2:
					case 3:
						if (toestand>0) tempstate = 0;
						else tempstate = GetLastLevel();
						break;
					case 16:
						// In analog mode act 16 toggles the ramp: at 100, or while on with the
						// last fade rising (bit 7), it ramps down to mMinimum (Fnc 64); otherwise
						// it ramps up to 100 (Fnc 48).
						if (mDimSetting == 1)
						{
							// 4x sleep voor FF
							loops =5-1;
							// on bij 100% of bij aan-uit laatste stand bij kleiner dan 100%
							if (toestand == 100 || (((LastFade & 128) != 0) && toestand != 0))
							{
								Fnc = 64;
								tempstate = mMinimum;
								buscmd = 21;
							}
							else {
								Fnc = 48;
								tempstate = 100;
								buscmd = 21;
							}
						}
						else
							tempstate = getHigherSpeed();
						break;
					case 18:
						if (toestand == 100)return true;
						if (mDimSetting == 1)
						{
							Fnc = 48;
							tempstate = 100;
							buscmd = 21;
						}
						else
							tempstate = getHigherSpeed();
						break;
					case 19:
						if (toestand == 0) return true;
						if (mDimSetting == 1)
						{
							Fnc = 64;
							tempstate = mMinimum;
							buscmd = 21;
						}
						else
							tempstate = getLowerSpeed();
						break;
						}
					break;
				case 0x03:
					switch(act)
					{
					case 16:
					case 18:
					case 19:
						// Only the bus command changes here; tempstate stays equal to toestand, so
						// no backup or update is queued.
						Fnc = 80;
						buscmd = 21;
						break;
					default:
						return false;
					}
					break;
				case 0x09://toggle
					return false;
			}
			//bekijken of het wel mag
			if (toestand != 0)
			{
				if (!mTimed)
				{
					// While on and not timed, cmd 6 is refused and cmd 7 succeeds, both returning
					// before the level is stored or any message is sent.
					if (cmd == 6) return false;
					if (cmd == 7) return true;
				}
			}
			//bekijken welke functie er gebruikt zal worden in de backupfile
			if (cmd == 5 || cmd == 7) mTimed = true;
			else mTimed = false;
			
			//al zeker dat iets anders is want anders moet er geen updatequeue ofzo gedaan worden
			if (toestand != tempstate)
			{
				//in last fade bewaren
				// laatste fade stijgend = 1
				if (tempstate>toestand)LastFade = (byte) ((ANALOG_CONTROL << 6) | 0x80);
				else LastFade = ANALOG_CONTROL << 6;
				
				// LastFade holds direction in bit 7, 0x40 from ANALOG_CONTROL, and a ramp index in
				// the low 5 bits. With option 0x35, rising gives 0xC5 (low nibble) and falling
				// gives 0x43 (high nibble); with buscmd 21 the index is 0x10.
				if (buscmd != 20)LastFade |= 0x10;// met RampAndSave
				else {
					if (tempstate > 0) LastFade |= option & 0x0F;// laatste fade waarde overnemen
					else LastFade |= (option & 0xF0) >> 4;
				}
				long div;
				if (tempstate > toestand) div = tempstate-toestand;
				else div = toestand - tempstate;
				
				// The ramp ends after one table time per percent changed, so going from 40 to 100
				// takes 60 table steps.
				TargetTime=System.currentTimeMillis() + div * Globals.RampSpeeds100steps[LastFade & 0x1f];
			}
			toestand = tempstate;
			SetLastLevel(toestand);
		}
		if (buscmd == 20)SendMsg(buscmd, (byte) 0);
		else SendMsg(buscmd, mIndex);
				
		//in backup file bewaren
		if (toestand != oldstate)
		{
			TDSBackupQueue.push(this);
			if (buscmd != 21)UpdateParents((short) 1);
			else TDSUpdateQueue.push(this);
		}
		return true;
	}
	
	public byte GetTdsTargetLvl()
	{
		// The level is read unsigned; above 100 it is logged and -1 returned, otherwise it is
		// mapped to 0..255 through PercTo255.
		if (UByte.ByteToShort(toestand) > 100)
		{
			TDSMain.cu.log.Log(2, "Target Level dimmer >100, target = " + toestand);
			return (byte)-1;
		}
		return (byte) PercTo255[toestand];
	}
	
	public boolean IsState(TTFncSet fs,boolean FromButton)
	{
		if (mError == 3)return true;
		synchronized (this)
		{
			// By operator precedence, acts 16, 18 and 19 match any nonzero level whether or not
			// the call comes from a button; acts 2, 42 and 43 do so only from a button. Other acts
			// need the exact level.
			if ((fs.mAct == 2 || fs.mAct == 42 ||fs.mAct == 43) && FromButton || fs.mAct == 16 || fs.mAct == 19 || fs.mAct == 18)
			{
				if (toestand>0)return true;
				return false;
			}
			if (fs.mLvl == toestand)return true;
			return false;
		}
	}
	
	public void SetState(int Lvl)
	{
		synchronized (this)
		{
			// Converts 0..255 to a rounded percent: 255 gives 25628/255 = 100, and 128 gives
			// 12928/255 = 50. The mask below keeps only the direction bit, so no ramp is reported
			// afterwards.
			Lvl=(Lvl*100+128)/255;
			toestand = (byte)Lvl;
			SetLastLevel(toestand);
			LastFade &= 128;
		}
		TDSBackupQueue.push(this);
		UpdateParents((short) 1);
	
	}
	
	public byte[] GetMsgData(byte cmd,byte info)
	{
		byte mess[];
		
		// Bytes 1 and 2 pack the central into the high nibble, followed by the 12-bit number. An
		// out-of-range level is clamped in the field itself.
		if (cmd==(byte)0xF2)
		{
			if (UByte.ByteToShort(toestand) > 100)toestand=100;
			mess=new byte[5];
			mess[0] = adr.fnc;
			mess[1] = (byte)((adr.centrale<<4)|((adr.number&0xFF00)>>8));
			mess[2] = (byte)(adr.number&0xFF);
			mess[3] = mError;
			mess[4] = toestand;
			return mess;
		}
			
		if (cmd==(byte)0x87)
		{
			if (UByte.ByteToShort(toestand) > 100)toestand=100;
			long TimeToGo = 0;

			//bepaald dat er une ramp busy is in laatste lvl
			if ((LastFade  & 64) == 64)	TimeToGo=TargetTime - System.currentTimeMillis();
			
			//wanneer er nog tijd over is de huidige stand en ramptijd meesturen
			if (TimeToGo > 0)
			{
				int Current =0,PercChanged;
				float PercMilisec;
				int RampTime100Millisec;
				RampTime100Millisec = Globals.RampSpeeds100steps[LastFade & 0x1f];
				// Remaining time divided by ms per percent gives the percent still to go. Rising
				// to 100 at 50 ms per step with 1000 ms left gives 20, so the current level is 80.
				PercMilisec=1/((float)RampTime100Millisec);
				PercChanged = (int)(PercMilisec * TimeToGo);
	
				if (((LastFade  & 128) == 128))	Current=toestand-PercChanged;
				else Current=toestand+PercChanged;
				if (Current > 100)Current=100;
				if (Current < 0) Current = 0;
	
				mess=new byte[8];
				mess[0] = adr.fnc;
				mess[1] = (byte)((adr.centrale<<4)|((adr.number&0xFF00)>>8));
				mess[2] = (byte)(adr.number&0xFF);
				mess[3] = mError;
				mess[4] = toestand;
				mess[5] = (byte) Current;
				mess[6] = (byte) (RampTime100Millisec >>8);
				mess[7] = (byte) (RampTime100Millisec & 0xFF);
			}
			else
			{
			mess=new byte[5];
			mess[0] = adr.fnc;
			mess[1] = (byte)((adr.centrale<<4)|((adr.number&0xFF00)>>8));
			mess[2] = (byte)(adr.number&0xFF);
			mess[3] = mError;
			mess[4] = toestand;
			}
			return mess;
		}
		else {
			// Any other command gets a short frame with number-1 and the level scaled to 0..255.
			mess=new byte[3];
			mess[0] = adr.fnc;
			mess[1] = (byte)(adr.number-1);	
			if (UByte.ByteToShort(toestand) > 100)toestand=100;
			mess[2] = (byte) PercTo255[toestand];
			return mess;
		}
	}
	public byte[] GetCCTOutputReport(byte info)
	{
		byte[] mess = new byte[(7)];
		mess[0] = (byte) 0x10;
		mess[1] = adr.centrale;
		mess[2] = adr.fnc;
		mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
		mess[4] = (byte) (adr.number & 0xFF);
		mess[5] = mError;
		mess[6] = (byte) GetPercTargetLvl();
		return mess;
	}
	
	public byte getHigherSpeed()
	{
		if (GetLastLevel() == 100) return 0;
		if (GetLastLevel() == 0) return mMinimum;
		// With mDimSetting 4 the step is 60/3 = 20, so speeds cycle 0, 40, 60, 80, 100 and back to
		// 0. Do calls this only when the setting is not 1.
		int stap = (100 - mMinimum) / (mDimSetting-1);
		int retval = GetLastLevel() + stap;
		if (retval > 100) retval = 100;
		return (byte) retval;
	}
	
	public byte getLowerSpeed()
	{
		if (GetLastLevel() <= mMinimum) return 0;
		int stap = (100 - mMinimum) / (mDimSetting-1);
		int retval = GetLastLevel() - stap;
		// A step that lands below mMinimum switches the fan off, since lower levels are not
		// running speeds.
		if (retval < mMinimum)retval = 0;
		return (byte) retval;
	}
	
}
