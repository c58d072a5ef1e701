/*
 * Models one audio zone as a device whose state byte, toestand, is 37 when off or one of eight
 * input codes (38 to 42 and 71 to 73) naming its active source. Do first runs a command through
 * CommandToAction, which forwards commands for zones on another centrale and resolves toggles,
 * cycling and presets into a concrete action. Do then either forwards the action to the AudSource
 * in mInputs, sends a message, or changes zone state through SetAudioState. Every state change
 * ends in UpdateParents, which reports to centrales, server connections, touch screens and the
 * update queue, while the backup queue saves toestand so the constructor can restore it.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Its address always uses function byte 31. Its power state, active source and toestand are kept
 * in step by UpdateToestand and SetAudioState.
 */
public class AudZone extends TTDevice {

	boolean mTimed = true;
	
	byte mKind;
	/**
	 * Identifies this zone in outgoing messages, and tells it apart from the other zones when
	 * action 46 switches them off.
	 */
	public byte mParam;
	
	/**
	 * Starts in state 37 (off) unless the zone belongs to the local centrale and a backup exists,
	 * whose first byte then becomes both toestand and the remembered source.
	 */
	public AudZone(byte cen, String dname, short dnbr,byte kind, byte param)
	{
		super(dname,new TTAddress(cen,(byte)31,dnbr));
		mKind = kind;
		mParam = param;

		toestand = 37;

		if(adr.centrale == TDSMain.cu.cpu )
		{
			
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if(temp!=null)
			{
				toestand = temp[0];
				mActiveSource = toestand;
			}
		}
	}

	/**
	 * Slot i holds the source for input i+1; null slots are skipped by cycling and treated as
	 * missing sources elsewhere.
	 */
	public AudSource[] mInputs = new AudSource[8];
	/**
	 * Last input code the zone was on, kept while the zone is off so that switching on can return
	 * to it.
	 */
	byte mActiveSource;
	boolean mPowerState;
	/**
	 * -1 stands for an unknown volume; SetVolume stores any value above 100 as -1.
	 */
	protected byte mVolume = -1;
	protected Boolean mMute = null;

	/**
	 * Maps an input state code to its input number 1 to 8, e.g. 71 gives 6; every other code,
	 * including 37, gives 0.
	 */
	public byte ToestandToInput(byte toest)
	{
		switch(toest)
		{
		case 38:
			return 1;
		case 39:
			return 2;
		case 40:
			return 3;
		case 41:
			return 4;
		case 42:
			return 5;
		case 71:
			return 6;
		case 72:
			return 7;
		case 73:
			return 8;
		default:
			return 0;
		}
	}
	

	/**
	 * Reverse of ToestandToInput for inputs 1 to 8; any other number takes its code from the
	 * overridable GetToestandForInvalidInputNumber.
	 */
	public byte InputToToestand(byte inputNumber)
	{
		switch(inputNumber)
		{
		case 1:
			return 38;
		case 2:
			return 39;
			
		case 3:
			return 40;
		case 4:
			return 41;
		case 5:
			return 42;
		case 6:
			return 71;
		case 7:
			return 72;
		case 8:
			return 73;

		default:
			return GetToestandForInvalidInputNumber();
		}
	}
	
	/**
	 * To be overridden in subclass
	 * @return The toestand for an invalid inputnumber
	 */
	protected byte GetToestandForInvalidInputNumber()
	{
		return 38;
	}

	/**
	 * Returns true in every path, even when the command is dropped or forwarded. CommandToAction
	 * returns null for commands to skip, and for those nothing is sent and no state changes.
	 */
	@Override
	public boolean Do(int cmnd, byte act, byte level, byte opt, byte[] data) {
		byte[] temp = new byte[2];
		temp = CommandToAction(cmnd,act,level);
		
		if(temp==null)
			return true;
		
		byte presetNr = 0;
		// temp holds the resolved action and key parameter; keyPar 2 marks the alternate key
		// variant.
		act = temp[0];
		byte keyPar = temp[1];
		
		//resolve the flip power and preset actions
		if(act==88)
		{
			switch(toestand)
			{
			case 36:
			case 37:
				return true;
			default:
				act = toestand;
			}

		}
		else if(act==89)
		{
			switch(toestand)
			{
			case 36:
			case 37:
				return true;
			default:
				act = toestand;
				keyPar = 2;
			}
		}
		else if(act>=78 && act<=87)
		{
			// A preset action from 78 to 87 becomes action 44 with its index kept, e.g. 81 gives
			// presetNr 3.
			presetNr = (byte) (act - 78);
			act = 44;
		}




		// Action 46 sends the off message for this zone, then calls Do with action 37 on every
		// other registered zone whose mParam differs.
		if(act == 46)
		{
			SendMsg((byte)14,(byte)0,new byte[]{37,mParam,2,0});
			
			//also set all other audiozones off
			Iterator e = TDSMain.cu.AudZones.iterator();
			while(e.hasNext())
			{
				AudZone az = (AudZone)e.next();
				if(az.mParam!=mParam)
				{
					TDSMain.cu.log.Log(5,"A;"+adr.GetLogString()+";"+az.adr.GetLogString());
					az.Do(255, (byte)37, (byte)-1);	
				}
			}

		}
		else
		{
			
			switch(act)
			{
			
			// Actions 18 to 27 go to the source of the current state only; when the zone is off
			// ToestandToInput gives 0 and only a log line is written.
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				{
					byte Input = ToestandToInput(toestand);
					if(Input>0&&mInputs[Input-1]!=null)
					{
						AudSource Src = mInputs[Input-1];
						Src.Do(255, act, (byte)-1,(byte)0,adr.GetAddresBytes());
					}
					else
					{
						TDSMain.cu.log.Log(2,"AudioZone, trying to send EXTRA code to none existing source");
					}

					return true;
				}
								
			// Selecting an input whose source slot is empty breaks out of the switch and reaches
			// the generic message path below.
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 71:
			case 72:
			case 73:
				{
					byte Input = ToestandToInput(act);
					if(Input>0&&mInputs[Input-1]!=null)
					{
						AudSource Src = mInputs[Input-1];
						if(Src.mZoneControlled)
						{
							// A zone-controlled source only receives -7 here; the break still
							// leads on to the generic message and SetAudioState below.
							Src.Do(255, (byte)-7, 
									(byte)-1,(byte)0,adr.GetAddresBytes());
							break;
						}
						// Reselecting the input already active passes key parameter 1 or 2 to the
						// source as action 88 or 89 and changes no state.
						if(act==toestand)
						{
							if(keyPar==2)
								Src.Do(255, (byte)89, (byte)-1,(byte)0,adr.GetAddresBytes());
							else if(keyPar==1)
								Src.Do(255, (byte)88, (byte)-1,(byte)0,adr.GetAddresBytes());
						
							return true;
						}
						// Switching to a new source sends the zone message, then action 53 to the
						// source, then updates state before returning.
						SendMsg((byte)14,(byte)0,new byte[]{act,mParam,keyPar,presetNr});
						Src.Do(255, (byte)53, (byte)-1,(byte)0,adr.GetAddresBytes());
						SetAudioState(act);
						return true;
					}
					break;
				}
			// A preset goes straight to the current source unless that source is zone-controlled,
			// in which case it falls through to the zone message with action 44.
			case 44:
			{
				byte Input = ToestandToInput(toestand);
				if(Input>0&&mInputs[Input-1]!=null)
				{
					AudSource Src = mInputs[Input-1];
					if(!Src.mZoneControlled)
					{
						Src.Do(255, (byte)(78 + presetNr), (byte)-1,(byte)0,adr.GetAddresBytes());
						return true;
					}
				}
				break;
			}
			}
			
			
			
			// Switching off forgets the volume, setting it to -1 and notifying parents.
			if(act==37)
				SetVolume((byte)-1);
        
			// When the first parent interface has style 14 and the zone is off, selecting a source
			// first sends an extra message with action 36 ahead of the source message.
			if((((Interface)parents.get(0)).style==14)&&toestand==37)
			{
				switch(act)
				{
				
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 71:
				case 72:
				case 73:
					SendMsg((byte)14,(byte)0,new byte[]{36,mParam,1,0});
				break;
				}

			}
			// Message bytes are the action, zone parameter, key parameter and preset index, in
			// that order.
			SendMsg((byte)14,(byte)0,new byte[]{act,mParam,keyPar,presetNr});
		}
		SetAudioState(act);
		return true;
	}
    
	
	
	
/**
 * Translates a command and its action into the action and key parameter to execute.
 * Commands for a zone on another centrale are forwarded to that centrale.
 * @param cmd
 * @param act
 * @param lvl
 * @return the action and key parameter, or null when nothing has to be executed
 */
	byte [] CommandToAction(int cmd,byte act,byte lvl)
	{
		// Zones on another centrale are only forwarded there, so the local state is never touched
		// for them.
		if(adr.centrale != TDSMain.cu.cpu)
		{
			TDSMain.cu.log.Log(5,"C;"+adr.GetLogString()+";"+adr.centrale);
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr,cmd,act,lvl,(byte)0,null);
			return null;
		}
		
		// Command 3 only passes actions 32 and 33, and command 0 only passes action 34 and the
		// input codes; everything else is ignored.
		if(cmd==3 && act!=33 && act!=32)
			return null;
	
		if(cmd==0)
		{
			switch(act)
			{
			case 34:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 71:
			case 72:
			case 73:
				break;
			default:
				return null;
			}
		}

		// keyPar defaults to 1, and the alternate-source actions below set it to 2.
		byte keyPar = 1;
		
		switch(act)
		{
		case 12:
		{
			// Cycling starts from the current input, or from the remembered source when the zone
			// is off; nine steps cover all eight slots. Example: only slots 1 and 3 filled and
			// state 38, next lands on 3 and gives 40.
			byte curInput = ToestandToInput(toestand);
			if(curInput==0)
				curInput = ToestandToInput(mActiveSource);
				
			
			// go to the next input that is available
			for(int i = 0;i<9;i++)
			{
				curInput ++;
				if(curInput>8)
					curInput = 1;
	
				if(mInputs[curInput-1]!=null)
					break;
			}
			act = InputToToestand(curInput);
			break;
		}
		case 13:
		{
			byte curInput = ToestandToInput(toestand);
			if(curInput==0)
				curInput = ToestandToInput(mActiveSource);
				
			
			// go to the previous input that is available
			for(int i = 0;i<9;i++)
			{
				// Backward cycling wraps from 1 to 8; with no filled slot at all it ends back on
				// the starting input.
				curInput --;
				if(curInput<1)
					curInput = 8;
	
				if(mInputs[curInput-1]!=null)
					break;
			}
			act = InputToToestand(curInput);
			break;
		}
		case 32:
		case 33:
			// For actions 32 and 33, commands 2 and 3 set keyPar to 2 and 3; command 3 reaches
			// here only with these two actions.
			switch(cmd)
			{
			case 2:
				keyPar = 2;
				break;
			case 3:
				keyPar = 3;
				break;
			}
			break;
		
		// Action 34 toggles: an off zone goes to 36 (switch on), an on zone goes to 37; command 0
		// always switches off.
		case 34:
			if(toestand==37 && cmd!=0)
			{
				act = 36;
				break;
			}
			act = 37;
			break;
		case 35:
			act = 42;
			keyPar = 2;
			break;
			
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 71:
		case 72:
		case 73:
			// With commands 0 and 6, an input code turns the zone off instead of selecting that
			// input.
			switch(cmd)
			{
			case 0:
			case 6:
				act = 37;
				break;
			}
			break;
			
		case 43:
			act = 41;
			keyPar = 2;
			break;
			
		case 44:
			// The level picks the preset, e.g. level 2 gives 80, which Do turns back into preset
			// index 2.
			act = (byte)(78 + lvl);
			break;
			
		case 47:
			act = 38;
			keyPar = 2;
			break;
			
		case 48:
			act = 39;
			keyPar = 2;
			break;
			
		case 49:
			act = 40;
			keyPar = 2;
			break;
			
		case 74:
			act = 71;
			keyPar = 2;
			break;
			
		case 75:
			act = 72;
			keyPar = 2;
			break;
			
		case 76:
			keyPar = 2;
			act = 73;
			break;
		}
		
		// Action 36 resolves to a concrete source: the current state if on, else the remembered
		// source, falling back to 38 when that is not a valid input.
		if(act==36)
		{
			if(keyPar==3)
				return null;
			
			if(toestand!=37)
				mActiveSource = toestand;
			
			if(ToestandToInput(mActiveSource)>0)
				act = mActiveSource;
			else
				act = 38;
			
			keyPar =1;

		}

		byte [] rbytes = new byte[2];
		rbytes[0] = act;
		rbytes[1] = keyPar;
		return rbytes;

	}
	public byte GetLastSource() {
		return mActiveSource;
	}

	
	/**
	 * Does nothing when the state is unchanged; otherwise recomputes toestand and sends -7 on
	 * power-on or -6 on power-off to the active source.
	 */
	public void SetPowerState(boolean state)
	{
		if(mPowerState==state)
			return;
		mPowerState = state;
		UpdateToestand();
		
		if(mPowerState)
			DoOnActiveSource((byte)-7);
		else
			DoOnActiveSource((byte)-6);

		
	}
	
	/**
	 * Shift the audiozone to an other active source 
	 * @param source This should be the value for toestand of the input, e.g. 38 for the first input
	 */
	public void SetActiveSource(byte source)
	{
		switch(source)
		{
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 71:
		case 72:
		case 73:
			break;
		default:
			return;
		}
		
		// Codes that are not input codes, and the source already active, are ignored. Otherwise
		// the old source receives -6 before the switch and the new one -7 after it.
		if(mActiveSource==source)
			return;
		
       DoOnActiveSource((byte)-6);

       mActiveSource = source;
       UpdateToestand();

       DoOnActiveSource((byte)-7);

	}
	
	/**
	 * Only a real change of toestand notifies parents and queues a backup, so repeated calls with
	 * the same result are cheap.
	 */
	private void UpdateToestand()
	{
		byte oldstate = toestand;
		
		if(mPowerState)
			toestand = mActiveSource;
		else
			toestand = 37;
		
		if(oldstate!=toestand)
		{
			UpdateParents((short)1);
			TDSBackupQueue.push(this);
		}
	}
	
	
    /**
     * Without a source configured for mActiveSource, the action is silently dropped.
     */
    private void DoOnActiveSource(byte action)
    {
		AudSource src = GetSourceForState(mActiveSource);
		if(src!=null)
			src.Do(255, action, (byte)-1,(byte)0,adr.GetAddresBytes());

    }
 
	/**
	 * Accepts only 36, 37 and the input codes; any other action, and the state already held, leave
	 * everything unchanged.
	 */
	public void SetAudioState(byte act)
	{
		switch(act)
		{
		case 36:
		case 37:
		case 38:		//If a source on the audio zone is turned on we also set the zone on.
		case 39:
		case 40:
		case 41:
		case 42:
		case 71:
		case 72:
		case 73:
			
			if(toestand!=act)
			{
				// The previous source is released with -6 before toestand changes; the new one
				// gets -7 only if the new state is an input.
				DoOnActiveSource((byte)-6);				
				
				toestand = act;

				// State 36 stores 36 as toestand but leaves the power flag and remembered source
				// as they were.
				if(ToestandToInput(toestand)>0)
				{
					mActiveSource = toestand;
					mPowerState = true;
					DoOnActiveSource((byte)-7);
				}
				else if(act==37)
				{
					mPowerState = false;
				}


				UpdateParents((short)1);
				TDSBackupQueue.push(this);
			}
			break;
		}
	}

	
	/**
	 * Returns null for a non-input code or an empty slot.
	 */
	public AudSource GetSourceForState(byte act)
	{
		try
		{
			byte Input = ToestandToInput(act);
			if(Input>0&&mInputs[Input-1]!=null)
			{
				return mInputs[Input-1];
			}
		}
		catch(Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Uses toestand rather than the remembered source, so an off zone yields null.
	 */
	public AudSource GetActiveSource()
	{
		return GetSourceForState(toestand);
	}
	
	public final void SetVolume(byte vol)
	{
		SetVolume(vol,true,null);
	}
	
	/**
	 * 
	 * @param vol	Gives the volume (0 (0%) -100(100%))
	 * @param allowUpdate 
	 */
	public final void SetVolume(byte vol,boolean allowUpdate)
	{
		SetVolume(vol,allowUpdate,null);
	}
	public final void SetVolume(byte vol,Boolean mute)
	{
		SetVolume(vol,true,mute);
	}
	
	/**
	 * Give a volume and mute opt
	 * @param vol 0-100
	 * @param allowUpdate
	 * @param mute true or false
	 */
	public void SetVolume(byte vol,boolean allowUpdate,Boolean mute)
	{
		try{
			int oldvol = mVolume;
			// Because vol is a byte, negative values are stored unchanged and only 101 to 127
			// become -1.
			if(vol<=100)
			{
				mVolume = vol;
			}
			else
				mVolume = -1;
			if(oldvol!=mVolume )
			{
				// allowUpdate false stores the volume without notifying; ProcesEthernetMessage
				// uses this and notifies once itself.
				if(allowUpdate)
				{
					UpdateParents((short)1);
				}
			}
		}
		catch(Exception e)
		{}
	}
	
	protected byte GetVolume()
		{
			return mVolume;
		}
	

	/**
	 * Error code 3 makes every state check succeed.
	 */
	@Override
	public boolean IsState(TTFncSet fs,boolean excecute)
	{
		if(mError==3)
			return true;
		switch(fs.mAct)
		{
		case 32:
		case 33:
		case 35:
		case 43:
		case 47:
		case 48:
		case 49:
		case 59:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 88:
		case 89:
				// These actions are momentary with no stored state to compare: a check reports
				// them as met, but with excecute set the caller is told to carry them out.
				if(excecute)
					return false;
				else
					return true;
		// Action 46 counts as met while the zone is off or already in state 46.
		case 46:
			if(toestand!=37 && toestand!=46)
				return false;
			else
				return true;
	
		default:
			// Besides an exact match, 34 and 36 count as met whenever the zone is not in 37,
			// whichever input is on.
			if(fs.mAct==toestand)
				return true;
			else if((fs.mAct==36||fs.mAct==34) && toestand!=37)
			{	//the zone counts as on whatever input is active
					return true;				   
			}
			else
				return false;
		}
	
	}
	/**
	* Report with the volume, the source name, the title line and the artist line.
	* @return The report
	*/
	@Override
	public byte[] GetCCTOutputReport(byte info)
	{
		byte[] text1, text2,text3;
		try
		{
			 // Any encoding failure sends three empty strings rather than failing the report.
			 text1 = getSourceName8Fix().getBytes("UTF-8");
			 text2 = getSourceLineUni100(1).getBytes("UTF-8");
			 text3 = getSourceLineUni100(2).getBytes("UTF-8");
		}
		catch(Exception e)
		{
			text1 = new byte[0];
			text2 = new byte[0];
			text3 = new byte[0];
		}


		byte linecount = 3;
		// Length is 9 fixed bytes, 3 length bytes and the UTF-8 texts; each text follows its own
		// length byte.
		byte[] mess = new byte[8 + linecount + 1 + text1.length+text2.length+text3.length]; 
		mess[0] = 16;
		mess[1] = adr.centrale;
		mess[2] = adr.fnc;
		// The 16-bit zone number is sent big-endian across two bytes.
		mess[3] = (byte)((adr.number&0x0FF00)>>8);
		mess[4] = (byte)(adr.number&0x0FF);
		mess[5] = (byte)mError;
		mess[6] = toestand;
		mess[7] = GetVolume();
		mess[8] = linecount; 	//lines
		
		mess[9] = (byte)text1.length; //source active
		System.arraycopy(text1, 0, mess, 10, text1.length);
		int ptr = 10+text1.length;
		
		mess[ptr] = (byte)text2.length; //titel line
		System.arraycopy(text2, 0, mess, ptr+1, text2.length);
		ptr += 1 + text2.length;
		
		mess[ptr] = (byte)text3.length;//artist line
		System.arraycopy(text3, 0, mess, ptr+1, text3.length);
		return mess;

	}
	
	/**
	 * Three-byte layout of error, state and volume, read back by ProcesEthernetMessage.
	 */
	@Override
	public byte[] GetEthernetReport() {

		return new byte[]{mError,toestand,GetVolume()};
	}
	/**
	 * Reads the three bytes at start in GetEthernetReport order and returns the index just past
	 * them.
	 */
	@Override
	public int ProcesEthernetMessage(byte[] buff, int start, byte report) {
		short toupdate = 0;
		// The state is copied directly from the peer without the source or power side effects of
		// SetAudioState.
		if(toestand!=buff[start+1]|| GetVolume()!=buff[start+2])
		{
			toestand = buff[start+1];
			SetVolume(buff[start+2],false);
			// Flag 128 alone does not trigger a centrale report in UpdateParents, while the error
			// flag 0x100 does.
			toupdate |= 128;
		}
		
		if(mError!=buff[start])
		{
			mError = buff[start];
			toupdate |= 0x100;
		}
		
		if(toupdate!=0)
		{
			UpdateParents(toupdate);
		}
		return start+3;
	}
	
	
	
    
    
    

	/**
	 * Returns null when cmd is not handled, after logging it.
	 */
	@Override
	public byte[] GetMsgData(byte cmd, byte info) {
		byte[] mess=null;
		
		if(cmd==-121)
		{
			if(info==36)
			{
	        	String text = "";
				
	        	text = getZoneNameUni16();
				
				
				// Zone name as UTF-16 little-endian after a 4-byte header; byte 1 packs the
				// centrale into the high nibble. Example: centrale 2, number 0x0105 gives 0x21
				// then 0x05.
				mess = new byte[4+text.length()*2];
				mess[0] = 36;
				mess[1] = (byte) ((adr.centrale << 4) | ( (adr.number & 0x0FF00) >> 8 ) );
				mess[2] = (byte) (adr.number & 0x0FF );
				mess[3] = 0;
				for(int i = 0; i < text.length();i++)
				{
					char tempc = text.charAt(i);
					mess[4+i*2] = (byte) (tempc &0x0FF);
					mess[4+i*2+1] = (byte) ((tempc &0x0FF00)>>8);
				}
				return mess;
			}

			else
			{
				String text1 = getSourceName8Fix();
				String text2 = getSourceLineUni100(1);
				String text3 = getSourceLineUni100(2);
						
				// Size is a 6-byte header, 16 bytes for the fixed 8-character source name, both
				// lines at two bytes a character, and a 2-byte zero separator between the lines.
				mess = new byte[8+(text1.length()+text2.length()+text3.length())*2];
				mess[0] = adr.fnc;
				mess[1] = (byte) ((adr.centrale << 4) | ( (adr.number & 0x0FF00) >> 8 ) );
				mess[2] = (byte) (adr.number & 0x0FF );
				mess[3] = mError;
				mess[4] = toestand;
				mess[5] = GetVolume();
				// Exactly eight characters are read, relying on getSourceName8Fix always padding
				// to eight.
				for(int i = 0; i < 8;i++)
				{
					char tempc = text1.charAt(i);
					mess[6+i*2] = (byte) (tempc &0x0FF);
					mess[6+i*2+1] = (byte) ((tempc &0x0FF00)>>8);
				}
			
				for(int i = 0; i < text2.length();i++)
				{
					char tempc = text2.charAt(i);
					mess[22+i*2] = (byte) (tempc &0x0FF);
					mess[22+i*2+1] = (byte) ((tempc &0x0FF00)>>8);
				}
				int len = 22+text2.length()*2;
				mess[len  ] = 0;
				mess[len+1] = 0;
				len +=2;
				for(int i = 0; i < text3.length();i++)
				{
					char tempc = text3.charAt(i);
					mess[len+i*2] = (byte) (tempc &0x0FF);
					mess[len+i*2+1] = (byte) ((tempc &0x0FF00)>>8);
				}
				
				return mess;
			}
		}
		// Same layout without the source name; the lines start at offset 6.
		if(cmd==-14 )
		{

	        	
	        	try
				{
					String text2 = getSourceLineUni100(1);
				String text3 = getSourceLineUni100(2);
						
				mess = new byte[8+(text2.length()+text3.length())*2];
				mess[0] = adr.fnc;
				mess[1] = (byte) ((adr.centrale << 4) | ( (adr.number & 0x0FF00) >> 8 ) );
				mess[2] = (byte) (adr.number & 0x0FF );
				mess[3] = mError;
				mess[4] = toestand;
				mess[5] = GetVolume();

			
				for(int i = 0; i < text2.length();i++)
				{
					char tempc = text2.charAt(i);
					mess[6+i*2] = (byte) (tempc &0x0FF);
					mess[6+i*2+1] = (byte) ((tempc &0x0FF00)>>8);
				}
				int len = 6+text2.length()*2;
				mess[len  ] = 0;
				mess[len+1] = 0;
				len +=2;
				for(int i = 0; i < text3.length();i++)
				{
					char tempc = text3.charAt(i);
					mess[len+i*2] = (byte) (tempc &0x0FF);
					mess[len+i*2+1] = (byte) ((tempc &0x0FF00)>>8);
				}
				
				}
				catch(Exception e)
				{
					
				}

			
		}
		
		else if(cmd==0)
		{
			mess = new byte[3];
			mess[0] = adr.fnc;
			// Sends the zone number less one, truncated to a byte.
			mess[1] = (byte)(adr.number-1);
			mess[2] = toestand;
				
		}
		else
		{
			TDSMain.cu.log.Log(1,"No data available Command " + cmd+ "in AudZone" );
			
		}
		return mess;
	}
	/**
	 * Only zones of the local centrale report to the other centrales.
	 */
	@Override
	protected void UpdateCentralUnits()
	{
			if(adr.centrale == TDSMain.cu.cpu )
			{
				
				Enumeration e = TDSMain.cu.centrales.elements();
				while(e.hasMoreElements())
				{
					Centrale c = (Centrale)e.nextElement();
					c.Report(adr);
						
				}
	       
			}
	}
	
	
	
	/**
	 * 
	 * @param Set The parts you want to be updated, as bit flags
	 */
	@Override
	public void UpdateParents(short Set)
    {			
        // Bits 1, 0x100 and 0x200 all lead to a centrale report; other bits only reach the server,
        // touch screens and update queue.
        boolean updateC = false;
        
        if ((Set&1)==1)
        {
        	TDSMain.cu.log.Log(5,"S;"+adr.GetLogString()+";"+toestand + " ; " + mVolume);
        	updateC = true;
        }
        if((Set&0x100) == 0x100)
        {
        	updateC = true;
        	
        }
        if((Set&0x200) == 0x200)
        {
        	updateC = true;
        	
        }
        
        if(updateC)
        	UpdateCentralUnits();
        
        // The server message is queued only while at least one connection is open.
        if(TDSMain.cu.mServerMan!=null&&TDSMain.cu.mServerMan.mConnections.size()>0)
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte)-15,this,(byte)0));
        
        UpdateTouchScreens(Set);
        TDSUpdateQueue.push(this);
    }
	
	
	/**
	 * Only local zones publish their restored state at start-up.
	 */
	@Override
	public void Initialize()
	{
		if(TDSMain.cu.cpu ==adr.centrale)
		{
			UpdateParents((short)1);
		}
	}

	/**
	 * Checks if the toestand equals fs.mAct; the result is inverted when fs.mLvl is 0.
	 */
	@Override
	public boolean getCondition(TTFncSet fs) 
	{
		boolean fsLvl = false;
		if(fs.mLvl!=0)
			fsLvl = true;
	
	
		boolean ActCheck = false;
		if(toestand==fs.mAct)
			ActCheck = true;
	
	
		synchronized(this)
		{

			if(fsLvl)
				return ActCheck;
			else
				return !(ActCheck);

		}

	}
	/**
	 * The zone name, shortened when longer than 16 characters.
	 * @return
	 */
	public String getZoneNameUni16()
	{

		String line = name;
		if(line.length()>16)
			line = line.substring(0, 16);


		return line;
	}
	
	/**
	 * The name of the active source, padded to 8 characters.
	 * Gives OFF or a generic name when no source is configured.
	 * @return
	 */
    public String getSourceName8Fix()
    {

    	String line="";
    	// When off, falls back to the remembered source, so the name shows the last input; a valid
    	// input with an empty slot gets a generic name.
    	byte Input = ToestandToInput(toestand);
    	if(Input==0)
    		Input = ToestandToInput(mActiveSource);
    	
    	if(Input>0&&mInputs[Input-1]!=null)
    	{
    		AudSource Scr = mInputs[Input-1];
    		line = Scr.name;
    	}
    	else if(Input==0)
    		line = "OFF";
    	else if(Input==1)
    		line = "TUNER";
    	else if(Input==2)
    		line = "CD";
    	else if(Input==3)
    		line = "HDD";
    	else if(Input==4)
    		line = "MP3";
    	else if(Input==5)
    		line = "DVD";
    	else if(Input==6)
    		line = "VIDEO";
    	else if(Input==7)
    		line = "SAT";
    	else 
    		line = "AUX";
    	
    	
    	// Longer names are cut and the padding loop brings the result back to exactly eight
    	// characters, e.g. a 9-character name becomes 7 characters and a space.
    	if(line.length()>8)
    		line = line.substring(0, 7);
    	
    	while(line.length()<8)
    		line = line+" ";
    	
    	return line;
    }
	
	/**
	 * The given line of the active source, empty when no source is active.
	 * @return
	 */
    public String getSourceLineUni100(int linenr)
    {

    	String line="";
    	// Only toestand is used, so an off zone gives empty lines even though its name still shows
    	// the last source.
    	byte Input = ToestandToInput(toestand);
    	
    	if(Input>0&&mInputs[Input-1]!=null)
    	{
    		AudSource Scr = mInputs[Input-1];
    		line = Scr.getLineUni100(linenr);
    	}
    	
    	return line;
    }


}
