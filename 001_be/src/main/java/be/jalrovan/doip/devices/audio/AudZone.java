/*
 * Models an audio zone whose state byte is off (37), the on request 36, or one of eight source
 * states (38–42, 71–73) that select input slots 1–8 of mInputs. Commands enter through deviceDo,
 * which first normalises them with CommandToAction (forwarding them to the owning central unit
 * when the zone is remote). It then forwards extra, preset or impulse codes to the selected
 * AudSource, switches the zone or its AudGroup to a source, or sends a 4-byte message to the
 * interface. SetAudioState, SetPowerState and SetActiveSource send -6 to the source being left and
 * -7 to the new one, then report through updateParents and the backup queue. mActiveSource keeps
 * the last source while the zone is off, so an on request can restore it.
 */
package be.jalrovan.doip.devices.audio;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;

public class AudZone extends TTDevice
{
	//Group System
	protected AudGroup mGroup = null; //If the zone is linked with other zones then there is a group.
	
	boolean mTimed = true;
	
	byte mKind;
	
	/**
	 * Sent as the second byte of every zone message to the interface; ALL OFF skips other zones
	 * that share this value.
	 */
	public byte mParam;
	
	/**
	 * Slot i holds the source for input i+1, so state 38 uses mInputs[0] and state 73 uses
	 * mInputs[7]; a null slot means that input has no configured source.
	 */
	public AudSource[] mInputs = new AudSource[8];
	
	/**
	 * The last source state selected; it is left unchanged when the zone switches off so that
	 * request 36 can return to it.
	 */
	protected byte mActiveSource;
	
	boolean mPowerState;
	
	/**
	 * -1 means the level is unknown; PrepareForZoneOff and ALL OFF handling reset it to that.
	 */
	protected byte mVolume = -1;
	protected Boolean mMute = null;

	public AudZone(byte cen, String dname, short dnbr, byte kind, byte param) 
	{		
		super(dname, new TTAddress(cen, (byte) 0x1F, dnbr));

		mKind = kind;
		mParam = param;
		// Starts off; a local zone then overwrites this with the first byte of its stored backup,
		// and that restored byte also becomes the remembered source.
		setState((byte) 37);
		if(adr.centrale == TDSMain.cu.cpu)
		{
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if(temp!=null)
			{
				setState(temp[0]);
				mActiveSource = getState();	
			}
		}
	}

	@Override
	public byte[] getBackupBytes()
	{
		// Only byte 0 carries data; the constructor reads back just that byte.
		byte[] bytes = new byte[10];
		bytes[0] = getState();
		return bytes;
	}

	/** This function returns the input number for a given zone state constant
	 * 
	 * @param toest Zone state constant
	 * @return returns the input number for the given state, 0 if the state is no input
	 */
	public byte ToestandToInput(byte toest)
	{
		// Maps source states to 1-based input numbers: 38–42 give 1–5 and 71–73 give 6–8. Any
		// other state, including off, gives 0, which callers test before indexing mInputs.
		switch (toest)
		{
			case 38:	return 1;
			case 39:	return 2;
			case 40:	return 3;
			case 41:	return 4;
			case 42:	return 5;
			case 71:	return 6;
			case 72:	return 7;
			case 73:	return 8;
			default: return 0;
		}
	}
	
	/** This function returns the zone state constant for a given input number
	 * 
	 * @param inputNumber Input number
	 * @return returns the zone state for the given input number
	 */
	public byte InputToToestand(byte inputNumber)
	{
		switch (inputNumber)
		{
			case 1:	return 38;
			case 2:	return 39;
			case 3:	return 40;
			case 4:	return 41;
			case 5:	return 42;
			case 6:	return 71;
			case 7:	return 72;
			case 8:	return 73;
			// Subclasses can override the fallback; here an invalid input number selects state 38,
			// so the cycling in CommandToAction never produces an off or unknown state.
			default: return GetToestandForInvalidInputNumber();
		}
	}

	/** This function returns the zone state that needs to be returned for an invalid input number.
	 * 
	 * @return returns zone state
	 */
	protected byte GetToestandForInvalidInputNumber()
	{
		return 38;
	}
	
	@Override
	public boolean deviceDo(int cmnd, byte act, byte level, byte opt, byte[] data)
	{
		byte[] temp = new byte[2];
		// A null result means the command was forwarded to another central unit or is not valid
		// for this cmnd, and it is then silently accepted.
		temp = CommandToAction(cmnd, act, level, opt);
		if(temp==null)
		{
			return true;
		}
		byte presetNr = 0;
		act = temp[0];
		byte keyPar = temp[1];		
		
		// Impulses repeat the current source state, so the source branch below sees act ==
		// getState() and passes 88 (keyPar 1) or 89 (keyPar 2) to the source; with the zone off or
		// at 36 nothing happens.
		if (act == 0x58) //Impulse
		{
			switch(getState())
			{	
				case 36:
				case 37:
				{
					//do nothing
					return true;
				}
				default: 
					act = getState();
			}
		}
		else if (act == 0x59) //Impulse Long
		{
			switch(getState())
			{	
				case 36:
				case 37:
				{
					//do nothing
					return true;
				}
				default: 
					act = getState();
					keyPar = 0x02;
			}
		}
		
		else if (act >= 0x4E && act <= 0x57) {
			presetNr = (byte) (act-0x4E);
			act = 0x2C; //audio preset
			
		} 

		// 0x2E is not a state SetAudioState accepts, so after this branch the zone state itself
		// stays as it was.
		if (act == 0x2E) 
		{
			// ALL OFF
			byte[] bs = new byte[4];
			bs[0] = 37;
			bs[1] = mParam;
			bs[2] = 0x02;
			sendMessage((byte) 0x0E, (byte) 0, bs);
			// Other zones that share this mParam are skipped; each remaining zone is logged and
			// switched to 37.
			Iterator e = TDSMain.cu.AudZones.iterator();
			AudZone az;
			while (e.hasNext()) {
				az = (AudZone) e.next();
				if (az.mParam != mParam) {
					TDSMain.cu.log.Log(5,new StringBuilder("A;").append(adr.GetLogString()).append(";").append( az.adr.GetLogString()).toString());
					az.deviceDo(255, (byte) 37, (byte) -1);
				}
			}
		}
		else 
		{
			switch (act)
			{
				// Extra codes 0x12–0x1B go straight to the current source together with this
				// zone's address; the zone state and the interface are left alone.
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
				case 0x17:
				case 0x18:
				case 0x19:
				case 0x1A:
				case 0x1B:
				{
					byte Input = ToestandToInput(getState());
					if(Input >0 && mInputs[Input-1]!=null)
					{
						AudSource Src = mInputs[Input-1];
						Src.deviceDo(255, act, (byte) -1, (byte) 0, adr.GetAddresBytes());
					}
					else
					{
						TDSMain.cu.log.Log(2,"AudioZone, trying to send EXTRA code to none existing source");
					}
					return true;
				}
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
					if(Input >0 && mInputs[Input-1]!=null)
					{
						AudSource Src = mInputs[Input-1];
						// A zone-controlled source is only told to start (-7); the code then falls
						// through to the generic message and SetAudioState below.
						if(Src.mZoneControlled)
						{
							Src.deviceDo(255,(byte) -7, (byte) -1, (byte) 0, adr.GetAddresBytes());
						}
						else
						{
							// Reselecting the current source is treated as a key press on that
							// source rather than as a switch.
							if (act == getState()) //Don't send commands if it's already in that state
							{
								if(keyPar == 0x02)
								{
									Src.deviceDo(255,(byte) 89, (byte) -1, (byte) 0, adr.GetAddresBytes());
								}
								else if(keyPar == 0x01)
								{
									Src.deviceDo(255,(byte) 88, (byte) -1, (byte) 0, adr.GetAddresBytes());
								}
								return true;
							}
							if(mGroup == null)
							{
								SwitchToSource(act,keyPar);
							}
							else
							{
								// With a group, the group switches every member; SwitchToSource
								// here is only for a lone zone. Either way 53 is then sent to the
								// source, and the generic message below is skipped.
								mGroup.SwitchToSource(act);
							}
							DoOnSource((byte) 53, Src);
							return true;
						}					
					}
					break;
				}
				case 0x2C:
					// PRESET
				{
					// Presets go to the current source unless it is zone-controlled; in that case,
					// or when there is no source, the preset travels to the interface in the
					// generic message.
					byte Input = ToestandToInput(getState());				
					if(Input >0 && mInputs[Input -1]!=null)
					{
						AudSource Src = mInputs[Input-1];
						if(!Src.mZoneControlled)
						{
							Src.deviceDo(255, (byte)(0x4E + presetNr), (byte) -1, (byte) 0, adr.GetAddresBytes());
							return true;
						}
					}
					break;
				}
				case 60:
				{				
					// opt is used as the other zone's central unit and level as its number.
					LinkToZone(opt, level);
					return true;
				}
			}
			
			if(act==37)
			{
				// Turning off resets the volume to unknown and leaves any group before the off
				// message goes out.
				PrepareForZoneOff();
			}
						
			// On style-14 interfaces, a zone going from off to a source first gets a separate on
			// message (36, keyPar 1) ahead of the source message.
			if (((Interface) parents.get(0)).style == 14)
			{
				// switching on from the off state: send a zone on message first
				if(getState() == 37)
				{
					switch (act)
					{
						case 38:
						case 39:
						case 40:
						case 41:
						case 42:
						case 71:
						case 72:
						case 73:
						{			
							byte[] bs = new byte[4];
							bs[0] = 36;
							bs[1] = mParam;
							bs[2] = 1;
							sendMessage((byte) 0x0E, (byte) 0, bs);
							break;
						}
					}					
				}
			}
			// Generic interface message: action, mParam, key parameter and preset number.
			sendMessage((byte) 0x0E, (byte) 0, new byte[] { act, mParam, keyPar, presetNr });
		}
		SetAudioState(act);
		return true;
	}

	/**
	 * Returns {action, keyPar}, where keyPar is 1 for a normal press, 2 for a long or direct
	 * selection and 3 from cmd 3; null means the command was not handled here.
	 */
	byte[] CommandToAction(int cmd, byte act, byte lvl, byte opt)
	{
		// device belongs to another central unit: forward the command
		if(adr.centrale != TDSMain.cu.cpu)
		{
			TDSMain.cu.log.Log(5,new StringBuilder("C;").append(adr.GetLogString()).append(";").append(adr.centrale).toString());
			((Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd, act, lvl, opt, null);
			return null;
		}

		// command 3 is only valid for the direct up/down actions
		if ((cmd == 3) && (act != 33) && (act != 32))
		{
			return null;
		}

		// With cmd 0 only off/on, source and link actions pass, and each of them is mapped to 37
		// below; for act 34 the cmd != 0 test forces this.
		if (cmd == 0)
		{
			switch (act)
			{
				case 34:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 60:
				case 71:
				case 72:
				case 73:
					break;
				default:
					return null;
			}
		}
		byte keyPar = 1;
		switch (act)
		{
			// Next configured input, wrapping 8 to 1. Example: on input 3 with only slot 1 filled,
			// the loop tries 4,5,6,7,8,1 and returns 38. With no slots filled it stops after nine
			// steps on whatever input it reached.
			case 12:
			{
				byte curInput = ToestandToInput(getState());
				
				if(curInput==0)
				{
					curInput = ToestandToInput(mActiveSource);
				}
				
				for(int i = 0;i<9;i++)
				{
					curInput++;
					if(curInput > 8)
					{
						curInput = 1;
					}
					if(mInputs[curInput-1] != null)
					{
						break;
					}
				}
				
				act = InputToToestand(curInput);
				break;
			}
			case 13:
			{
				// Previous configured input; starting from 0 (nothing remembered) the first step
				// wraps to 8.
				byte curInput = ToestandToInput(getState());
				
				if(curInput==0)
				{
					curInput = ToestandToInput(mActiveSource);
				}
				
				for(int i = 0;i<9;i++)
				{
					curInput--;
					if(curInput < 1)
					{
						curInput = 8;
					}
					if(mInputs[curInput-1] != null)
					{
						break;
					}
				}			
				act = InputToToestand(curInput);
				break;
			}
			case 32:
			case 33:
			{
				switch(cmd)
				{
					case 2: keyPar=2;break;
					case 3: keyPar=3;break;
				}
				break;
			}
			case 34:
			{
				// Toggle: from off with a non-zero cmd it becomes the on request 36; otherwise it
				// becomes off.
				if (getState() == 37 && cmd != 0)
				{
					act =(byte) 36;
					break;
				}
				act=(byte) 37;
				break;
			}
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 71:
			case 72:
			case 73:
			{
				switch(cmd)
				{
					case 0:
					case 6:
						act=(byte) 37;
						break;
				}
				break;
			}

			case 35:
			{
				act=(byte) 42;
				keyPar = 2;
				break;
			}
			case 43:
			{
				act=(byte) 41;
				keyPar = 2;
				break;
			}
			case 47:
			{
				act=(byte) 38;
				keyPar = 2;
				break;
			}
			case 48:
			{
				act=(byte) 39;
				keyPar = 2;
				break;
			}
			case 44:
			{
				// Selects a preset by level, e.g. lvl 2 gives 0x50, which deviceDo turns into
				// preset 2.
				act = (byte) (0x4E + lvl);
				break;							
			}
			case 60:
			{
				switch(cmd)
				{
					case 0:
					case 6:
						act=(byte) 37;
						break;						
					case 1: //Set source to off if the source is already linked.
						// A link request for a zone that is already linked switches this zone off
						// instead.
						if(IsLinkedWithZone(opt, lvl))
						{
							act=(byte) 37;
						} 
						break;
				}
				break;							
			}
			case 49:
			{
				act=(byte) 40;
				keyPar = 2;
				break;
			}
			case 74:
			{
				act=(byte) 71;
				keyPar = 2;
				break;
			}
			case 75:
			{
				act=(byte) 72;
				keyPar = 2;
				break;
			}
			case 76:
			{
				keyPar = 2;
				act=(byte) 73;
				break;
			}
		}
		// The on request is resolved here into a real source: the current one if the zone is on,
		// else the remembered one, else input 1 (38). An on request from cmd 3 is dropped.
		if(act==36)
		{
			if(keyPar == 3)
			{
				return null;
			}
			if(getState()!=37)
			{
				mActiveSource = getState();
			}
			if(ToestandToInput(mActiveSource)>0)
			{
				act=mActiveSource;
			}
			else
			{
				act = (byte) 38;
			}
			keyPar = 1;
		}
		byte[] rbytes = new byte[2];
		rbytes[0] = act;
		rbytes[1] = keyPar;
		return rbytes;
	}

	public byte GetLastSource()
	{
		return mActiveSource;
	}
	
	protected void PrepareForZoneOff()
	{
		// RESET VOLUME
		SetVolume((byte) 255);		
		// Clear Group
		ClearGroup();
	}

	protected void SwitchToSource(byte act, byte keyPar)
	{
		// Only SwitchToSource skips an unchanged source; the interface message and the state
		// update happen together.
		if(act==getState()){return;}//if source is already selected don't send command.
		//send output
		byte[] bs = new byte[4];
		bs[0] = act;
		bs[1] = mParam;
		bs[2] = keyPar;
		sendMessage((byte) 0x0E, (byte) 0, bs);
		SetAudioState(act);
	}

	public void SetPowerState(boolean state)
	{
		if(mPowerState == state)
		{
			return;
		}
		
		mPowerState = state;		
		
		// The state follows the power flag, so powering on shows mActiveSource and powering off
		// shows 37.
		UpdateToestand();
		
		if(mPowerState)
		{			
			DoOnActiveSource((byte) -7);
		}
		else
		{
			DoOnActiveSource((byte) -6);
			ClearGroup();
		}
	}

	public void SetActiveSource(byte source)
	{
		switch (source)
		{
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 71:
			case 72:
			case 73:
			{
				// Only source states are accepted; anything else is ignored. The new source gets
				// -7 even while the zone is off, but the state changes only if it is powered.
				if(mActiveSource == source)
				{
					return;
				}
				//Perform off command for the previous source
				DoOnActiveSource((byte) -6);
				// Set the new source
				mActiveSource = source;
				//program toestand to the new state
				UpdateToestand();
				//Do Command for the new source
				DoOnActiveSource((byte) -7);
				
				if(mGroup!=null)
				{
					mGroup.SwitchToSource(mActiveSource);
				}
				return;
			}
		}
	}

	private void UpdateToestand()
	{
		byte oldstate = getState();
		if(mPowerState)
		{
			setState(mActiveSource);			
		}
		else
		{
			setState((byte) 37);			
		}
		//only report a real state change
		if(oldstate != getState())
		{
			updateParents((short) 1);
			TDSBackupQueue.push(this);
		}
	}
	
	private void DoOnActiveSource(byte action)
	{
		AudSource src = GetSourceForState(mActiveSource);
		DoOnSource(action, src);
	}

	protected void DoOnSource(byte action, AudSource src)
	{
		if(src!=null)
		{
			src.deviceDo(255, action, (byte) -1, (byte) 0, adr.GetAddresBytes());
		}
	}
	
	public void SetAudioState(byte act)
	{
		switch (act)
		{
			case 36					:
			case 37					:
			case 38					:
			case 39					:
			case 40					:
			case 41					:
			case 42					:
			case 71					:
			case 72					:
			case 73					:
			{
				// On a change, the old active source is stopped first. A source state then becomes
				// the remembered source and sets the power flag, 37 clears it, and 36 leaves both
				// untouched.
				if(getState()!=act)//Update source if it's different from last one.
				{
					DoOnActiveSource((byte) -6);
					setState(act);
					if(ToestandToInput(getState())>0)
					{
						mActiveSource = getState();
						mPowerState = true;
						DoOnActiveSource((byte) -7);
					}
					else if(act==37)
					{
						mPowerState = false;
					}
					updateParents((short) 1);
					TDSBackupQueue.push(this);
				}
				return;
			}
		}
	}
	
	public AudSource GetSourceForState(byte act)
	{
		// Any exception during the lookup is reported as no source.
		try 
		{
			byte Input = ToestandToInput(act);
			if(Input >0 && mInputs[Input-1]!=null)
			{
				return mInputs[Input-1];
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}		
	}

	public AudSource GetActiveSource()
	{
		// Uses the current state, so an off zone has no active source even when one is remembered.
		return GetSourceForState(getState());
	}

	public final void SetVolume(byte vol)
	{
		SetVolume(vol, true, null);
	}

	public final void SetVolume(byte vol, boolean allowUpdate)
	{
		SetVolume(vol, allowUpdate, null);
	}
	
	public final void SetVolume(byte vol, Boolean mute)
	{
		SetVolume(vol, true, mute);		
	}
	
	public void SetVolume(byte vol, boolean allowUpdate, Boolean mute)
	{
		try {
			int oldvol = mVolume;
			// byte is signed, so (byte)255 arrives as -1 and is kept as unknown; only 101..127
			// fall into the else branch.
			if (vol <= 100)
			{
				mVolume = vol;
			}
			else
			{
				mVolume = -1;
			}		
			// allowUpdate false lets callers such as procesEthernetMessage do their own reporting.
			if(oldvol!=mVolume && allowUpdate)
			{
				updateParents((short) 1);
			}
		}
		catch (Exception e) {
			
		}
		
	}

	protected byte GetVolume()
	{
		return mVolume;
	}

	@Override
	public boolean isState(TTFncSet fs,boolean fb)
	{
		// With error 3 every check passes.
		if(getError() == 3) //Interface that the device is connected to is not connected
		{
			return true;
		}
		switch (fs.mAct)
		{
			// Extra codes, direct selections, presets and impulses are momentary: they count as
			// true for non-feedback checks and false for feedback.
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

			case 32:
			case 33:
			case 35:
			case 43:
			case 47:
			case 48:
			case 49:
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
				if (fb)
				{
					return false;
				}
				else
				{
					return true;
				}

			case 46:
				// ALL OFF counts as met whenever the zone is off.
				if(getState() == 37 || getState() == 46)
				{
					return true;
				}
				return false;
			case 59:
			{
				if (fb)
				{
					return false;
				}
				else
				{
					// An unknown volume passes non-feedback checks; otherwise it has to equal the
					// condition level exactly.
					if (GetVolume() == -1)
					{
						return true;
					}
					else if (GetVolume() == getConditionLvl(fs))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
			case 60:
			{				
				return IsLinkedWithZone(fs);
			}
			default:
			{
				if (fs.mAct == getState())
				{
					return true;
				}
				else if (((fs.mAct == 34)||(fs.mAct == 36)) && getState() != 37)
				{
					return true;
				}
				return false;
			}
		}
	}

	@Override
	public byte[] getCCTOutputReport(byte info) 
	{
		byte[] text1,text2,text3;
		try {
			// Any failure while building the texts results in three empty lines rather than an
			// aborted report.
			text1 = getSourceName8Fix().getBytes("UTF-8");
			text2 = getSourceLineUni100(1).getBytes("UTF-8");
			text3 = getSourceLineUni100(2).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			text1 = new byte[0];
			text2 = new byte[0];
			text3 = new byte[0];
		} 
		catch (Exception e) {
			text1 = new byte[0];
			text2 = new byte[0];
			text3 = new byte[0];
		}
		//16 + Centrale + FNC + Number(2) + Error + Toestand + Volume + LineCount + (Length + Text) for each of the 3 lines
		byte linecount = 3;
		// Nine fixed header bytes plus one length byte for each of the three lines, plus the
		// texts: e.g. lengths 8, 5 and 0 give 12 + 13 = 25 bytes.
		byte[] mess = new byte[8+linecount+1+text1.length+text2.length+text3.length];
		mess[0] = 16;
		mess[1] =  (byte)(adr.centrale);
		mess[2] = (byte) adr.fnc;
		mess[3] =  (byte)((adr.number&0xff00)>>8);
		mess[4] =  (byte)(adr.number&0xff);
		mess[5] = getError();              			 
		mess[6] = getState();				
		mess[7] = GetVolume();
		mess[8] = linecount;			
		mess[9] = (byte) text1.length;
		System.arraycopy(text1, 0, mess, 10, text1.length);
		int ptr = 10+text1.length;		
		
		mess[ptr] = (byte) text2.length;			
		System.arraycopy(text2, 0, mess, ptr+1, text2.length);
		ptr += 1+text2.length;
		
		mess[ptr] = (byte) text3.length;			
		System.arraycopy(text3, 0, mess, ptr+1, text3.length);
		
		return mess;
	}

	@Override
	public byte[] getEthernetReport() {
		// Three bytes in the same order that procesEthernetMessage reads them back.
		return new byte[]{getError(),getState(),GetVolume()};
	}

	@Override
	public int procesEthernetMessage(byte[] buff,int start, byte report){
		short toupdate = 0;
		// A state or volume change sets flag 128, which refreshes GUIs and queues but does not log
		// or report to central units; an error change adds 256, which does report to them.
		if(getState()!=buff[start+1] || GetVolume()!=buff[start+2]){
			setState(buff[start+1]);
			SetVolume(buff[start+2], false);
			toupdate = 128;
		}
		if(getError()!=buff[start])
		{
			setError(buff[start]);
			toupdate |= 256;
		}
		if(toupdate!=0)
		{
			updateParents(toupdate);
		}
		// Returns the offset just past the three bytes that were consumed, so the caller can
		// continue parsing.
		return start+3;
	}
	
	@Override
	public byte[] getMessageData(byte cmd, byte info)
	{
		byte[] mess = null;
		String text = "";
		if (cmd == (byte) 0x87)
		{
			if (info == (byte) 0x24)
			{
				//message: 0x24 + centrale/number + number + 0 + zone name
				text = getZoneNameUni16();
				mess = new byte[1 + 1 + 1 + 1 + text.length()*2];
				mess[0] = (byte) 0x24;
				// The centrale goes in the high nibble and the high byte of the number in the low
				// nibble, e.g. centrale 2 and number 0x0105 give 0x21 then 0x05.
				mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8)); 
				mess[2] = (byte) (adr.number & 0xFF);
				mess[3] = 0;
								
				for (int i = 0; i < text.length(); i++) 
				{
					char tempc = text.charAt(i);
					// Each char is written as two bytes, low byte first.
					mess[4+(2*i)] = (byte)(tempc&0xFF);
					mess[4+((2*i)+1)] = (byte)((tempc&0xFF00)>>8);					
				}
				return mess;
			}
			String text1 = getSourceName8Fix();
			String text2 = getSourceLineUni100(1);
			String text3 = getSourceLineUni100(2);						
			mess = new byte[1+1+1+1+1+1+(text1.length()+text2.length()+text3.length())*2+2];
			mess[0] = (byte) adr.fnc;  //message: function + (central + higher number) + lowernumber + text
			mess[1] = (byte) ((byte) adr.centrale<< (byte) 4 | (adr.number & 0xFF00) >> 8);
			mess[2] = (byte) (adr.number & 0xFF);
			mess[3] = getError();
			mess[4] = getState();			
			mess[5] = GetVolume();
			for(int i=0;i<8;i++) 
			{
				// Exactly eight chars are read, which getSourceName8Fix always pads or trims to.
				char tempc = text1.charAt(i);
				mess[6+(2*i)] = (byte)(tempc&0xFF);
				mess[6+((2*i)+1)] = (byte)((tempc&0xFF00)>>8);					
			}
			for(int i=0;i<text2.length();i++) 
			{
				char tempc = text2.charAt(i);
				mess[22+(2*i)] = (byte)(tempc&0xFF);
				mess[22+((2*i)+1)] = (byte)((tempc&0xFF00)>>8);					
			}
			int len = 22+text2.length()*2;
			mess[len] = 0;
			mess[len+1] = 0;
			len += 2;
			for(int i=0;i<text3.length();i++) 
			{
				char tempc = text3.charAt(i);
				mess[len+(2*i)] = (byte)(tempc&0xFF);
				mess[len+((2*i)+1)] = (byte)((tempc&0xFF00)>>8);					
			}
			return mess;
		}
		else if (cmd == (byte) 0xF2) {//Send only information about the source output line
			try 
			{
				String text2 = getSourceLineUni100(1);
				String text3 = getSourceLineUni100(2);
				mess = new byte[1+1+1+1+1+1+(text2.length()+text3.length())*2+2];
				mess[0] = (byte) adr.fnc;  //message: function + (central + higher number) + lowernumber + text
				mess[1] = (byte) ((byte) adr.centrale<< (byte) 4 | (adr.number & 0xFF00) >> 8);
				mess[2] = (byte) (adr.number & 0xFF);
				mess[3] = getError();
				mess[4] = getState();			
				mess[5] = GetVolume();
							
				for(int i=0;i<text2.length();i++) 
				{
					char tempc = text2.charAt(i);
					mess[6+(2*i)] = (byte)(tempc&0xFF);
					mess[6+((2*i)+1)] = (byte)((tempc&0xFF00)>>8);					
				}
				int len = 6+text2.length()*2;
				mess[len] = 0;
				mess[len+1] = 0;
				len += 2;
				for(int i=0;i<text3.length();i++) 
				{
					char tempc = text3.charAt(i);
					mess[len+(2*i)] = (byte)(tempc&0xFF);
					mess[len+((2*i)+1)] = (byte)((tempc&0xFF00)>>8);					
				}
				return mess;
			}
			catch (Exception e) {
				// If building fails, whatever was allocated so far is returned, or null if nothing
				// was.
				return mess;
			}
		}
		
		else if (cmd == (byte) 0x00)
		{	
			mess = new byte[1+1+1];
			mess[0] = (byte) adr.fnc;
			// This short form carries the device number minus one.
			mess[1] = (byte) (adr.number-1);
			mess[2] = getState();
			return mess;
		}
		else
		{
			TDSMain.cu.log.Log(1,new StringBuilder("No data available Command ").append((int)cmd).append("in AudZone").toString());
			return null;
		}
	}
	@Override
	protected void updateCentralUnits()
	{
		// Only the owning central unit reports the zone, and it reports to every known central
		// unit.
		if(adr.centrale == TDSMain.cu.cpu)
		{			
			for(Enumeration e = TDSMain.cu.centrales.elements(); e.hasMoreElements();) 
			{
				Centrale c = (Centrale) e.nextElement();
				c.Report(this.adr);
			}
		}
	}
	
	@Override
	public void updateParents(short Set)
	{
		boolean updateC = false;
		// Bit 1 logs the state and volume and reports to central units, as do bits 0x100 and
		// 0x200; GUIs, touch screens and the update queue are refreshed for every flag value.
		if((Set & 1) == 1) 
		{
			TDSMain.cu.log.Log(5,new StringBuilder("S;").append(adr.GetLogString()).append(";").append(getState()).append(" ; ").append(mVolume).toString()); 
			updateC = true;
		}
		if((Set & 0x100) == 0x100) updateC = true;
		if((Set & 0x200) == 0x200 ) updateC = true;
		if(updateC) updateCentralUnits();
		
		updateGUIs();
		
		updateTouchScreens(Set);
		
		TDSUpdateQueue.push(this);
	}
	
	@Override
	public void initialize(boolean starting)
	{
		// Only the owning unit publishes its initial state.
		if(TDSMain.cu.cpu==adr.centrale) updateParents((short) 1);
	}
	
	@Override
	public boolean getCondition(TTFncSet fs)
	{		
		if(fs.mAct == 60)
		{
			return IsLinkedWithZone(fs);
		}
		if(fs.mAct == 59)
		{
			return getVolumeCondition(fs);
		}
		boolean fsLvl = false;
		// For plain actions the level selects the sense: non-zero means the state must equal the
		// action, zero means it must differ. E.g. act 38 with level 0 holds whenever input 1 is
		// not playing.
		if (fs.mLvl != 0) {
			fsLvl = true;
		}

		boolean ActCheck = false;
		if (getState() == fs.mAct) {
			ActCheck = true;
		}
		synchronized(this)
		{
			if (fsLvl)
			{
				return ActCheck;
			}
			else
			{
				return !ActCheck;
			}
		}
	}
	
	private boolean getVolumeCondition(TTFncSet fs) 
	{
		// An unknown volume never satisfies a volume condition, and it is logged.
		if(mVolume==-1){
			TDSMain.cu.log.Log(1,"Condition set to false because volume level for audio zone " +name +" is unknown");
			return false;
		}
		return getCondition(UByte.ByteToShort(mVolume),fs);
	}

	public String getZoneNameUni16()
	{
		String line = name;
		if (line.length()>16)
		{
			line = line.substring(0, 16);
		}
		return line;
	}

	/**
	 * Uses the current input, or the remembered one when off; the name of a configured source
	 * wins, and otherwise a built-in label by input number is used. The result is always 8 chars,
	 * e.g. "CD" becomes "CD" plus six spaces.
	 */
	public String getSourceName8Fix()
	{
		String line = "";
		byte Input = ToestandToInput(getState());
		if(Input == 0)
		{
			Input = ToestandToInput(mActiveSource);
		}
		if(Input>0 && mInputs[Input-1]!=null)
		{
			AudSource Scr = mInputs[Input-1];
			line = Scr.name;
		}
		else if(Input == 0){
			line = "OFF";
		}
		else if(Input == 1){
			line = "TUNER";
		}
		else if(Input == 2){
			line = "CD";
		}
		else if(Input == 3){
			line = "HDD";
		}
		else if(Input == 4){
			line = "MP3";
		}
		else if(Input == 5){
			line = "DVD";
		}
		else if(Input == 6){
			line = "VIDEO";
		}
		else if(Input == 7){
			line = "SAT";
		}
		else {
			line = "AUX";
		}
		if(line.length()>8){
			line = line.substring(0,8);
		}
		while(line.length()<8){
			line += " ";
		}
		return line;
	}
	public String getSourceLineUni100(int linenr)
	{		
		String line = "";
		byte Input = ToestandToInput(getState());
		// Empty when the zone has no current source; the remembered source is not used here.
		if(Input>0 && mInputs[Input-1]!=null)
		{
			AudSource Scr = mInputs[Input-1];
			line = Scr.getLineUni100(linenr);
		}

		return line;
	}

	//Grouping 
	protected void LinkToZone(byte cen, byte nr){
		AudZone zn;
		try {
			// Zones are looked up under function 0x1F; a missing device or one that is not an
			// AudZone is only logged.
			zn = (AudZone) TDSMain.cu.GetDevice(cen, (byte) 0x1F, nr);
			if(zn == null){
				throw new Exception();
			}
			LinkToZone(zn);
		} catch (Exception e) {
			TDSMain.cu.log.Log(2,"Failed to link zone "+name+ " to zone: " + cen +", "+nr);
		}			
	}
	
	protected void LinkToZone(AudZone zone){
		if(zone == null){
			return;
		}
		// Joins the other zone's group, which is created there with that zone as its first member
		// if needed, then starts group playback.
		AudGroup g = zone.GetGroup();
		if(g == mGroup){ //If already in the same group do nothing
			return;
		}
		SetGroup(g);
		g.StartGroupAudio();
	}
	
	protected AudGroup GetGroup(){
		synchronized (this) {
			if(mGroup ==null){
				mGroup  = new AudGroup(this);
			}
			return mGroup;
		}
	}
	
	public void SetGroup(AudGroup group){
		synchronized (this) {
			// A zone belongs to at most one group; it leaves the old one before joining, and null
			// only leaves.
			if(mGroup != null && mGroup != group){
				mGroup.RemoveZone(this);
			}
			mGroup = group;
			if(mGroup != null){
				mGroup.AddZone(this);
			}
		}
	}
	
	protected void ClearGroup(){
		SetGroup(null);
	}
	
	protected boolean IsLinkedWithZone(byte cen, byte nr){
		synchronized (this) {
			if(mGroup == null) return false;
			AudZone zn;
			zn = (AudZone) TDSMain.cu.GetDevice(cen, (byte) 0x1F, nr);
			if(zn == null){
				return false;
			}
			return mGroup.ContainsZone(zn);
		}
	}
	
	protected boolean IsLinkedWithZone(TTFncSet fs){
		// Only OptFncSet carries a zone reference: mOpt is the central unit and mLvl the zone
		// number.
		if(!(fs instanceof OptFncSet)) return false;
		OptFncSet ofs = (OptFncSet) fs;
		return IsLinkedWithZone(ofs.mOpt, ofs.mLvl);
	}
}
