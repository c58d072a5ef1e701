/*
 * Models one audio zone: commands from the bus or from other central units become a zone state,
 * which is the off action, the on action or one of eight source actions. Alongside the state it
 * tracks the last chosen source, a power flag and a volume, and forwards play, key and extra codes
 * to the AudSource wired on the matching input. deviceDo first calls CommandToAction to forward or
 * filter the command and to work out the action plus a key parameter, then dispatches, messages
 * the interface and ends in SetAudioState. Each state change tells the old source to drop this
 * zone and the new one to add it, then notifies parents and queues a backup. Zones can share an
 * AudGroup so that a source switch is handed to every member.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.ExtFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

public class AudioZone extends TTDevice
{	
	/**
	 * Created on demand by getGroup. Null means the zone is not linked, and SetGroup keeps the
	 * group's member list in step with this field.
	 */
	protected AudGroup group = null; // group of gekoppelde zones
	
	byte mKind;
	/**
	 * Sent as the zone byte in every interface message, and compared in the all-zones-off loop of
	 * deviceDo to skip this zone.
	 */
	public byte mParam;
	/**
	 * Slot i holds the source for input number i+1, as returned by ToestandToInput. Null slots are
	 * skipped by next/previous cycling and make source actions fall through to the generic path.
	 */
	public AudSource[]mInputs = new AudSource[8];
	
	/**
	 * Last source action chosen. It is kept while the zone is off so that switching on can resume
	 * it, and updateInternalState refreshes it whenever the state is a source.
	 */
	protected byte activeSource;
	protected boolean mPowerState;
	/**
	 * -1 marks an unknown volume. SetVolume stores values up to 100 and turns anything above into
	 * -1.
	 */
	protected byte mVolume = -1;
	
	protected Boolean mMute = null;
	
	/**
	 * Starts off. A zone owned by this CPU's central unit then restores its state from the backup
	 * store, keyed by address. updateInternalState derives activeSource and power from whichever
	 * state is set in the end.
	 */
	public AudioZone(byte ce,String name,short nr,byte kind,byte param)
	{
		super(name,new TTAddress(ce,TTDevs.AUDZONE,nr));
		mKind = kind;
		mParam = param;
		setState(Actions.AUDIOOFF);
		
		if(adr.centrale == TDSMain.cu.getCpu()){
			byte[] temp = TDSMain.cu.mBackUp.get(adr);
			if(temp!=null){
				setState(temp[0]);
				// If the backup held the off state, activeSource also gets that value, because
				// updateInternalState overwrites it only for a source state.
				activeSource = getState();
			}
		}
		updateInternalState();
	}
	
	@Override
	public byte [] getBackupBytes()
	{
		// Only byte 0 is used, holding the state that the constructor reads back; the other nine
		// bytes stay zero.
		byte [] bytes = new byte[10];
		bytes[0] = getState();
		return bytes;
	}
	
	/**
	 * Gives a 1-based input number for each source action. Every other state, including on and
	 * off, yields 0, which callers treat as no source.
	 */
	public byte ToestandToInput(byte toest)
    {
    	switch(toest)
    	{
    		case Actions.AUDIOSRC1_FM: return 1;
    		case Actions.AUDIOSRC2_CD: return 2;
    		case Actions.AUDIOSRC3_HDD: return 3;
    		case Actions.AUDIOSRC4_MP3: return 4;
    		case Actions.AUDIOSRC5_DVD: return 5;
    		case Actions.AUDIOSRC6_VID: return 6;
    		case Actions.AUDIOSRC7_SAT: return 7;
    		case Actions.AUDIOSRC8_AUX: return 8;
    		default: return 0;
    	}
    }
    /**
     * Inverse of ToestandToInput. Numbers outside 1..8 go to the overridable
     * GetToestandForInvalidInputNumber.
     */
    public byte InputToToestand(byte inputNumber)
    {
    	switch(inputNumber)
    	{
    		case 1: return Actions.AUDIOSRC1_FM;
    		case 2: return Actions.AUDIOSRC2_CD;
    		case 3: return Actions.AUDIOSRC3_HDD;
    		case 4: return Actions.AUDIOSRC4_MP3;
    		case 5: return Actions.AUDIOSRC5_DVD;
    		case 6: return Actions.AUDIOSRC6_VID;
    		case 7: return Actions.AUDIOSRC7_SAT;
    		case 8: return Actions.AUDIOSRC8_AUX;
    		default: return GetToestandForInvalidInputNumber();
    	}
    }

    protected byte GetToestandForInvalidInputNumber()
    {
    	return Actions.AUDIOSRC1_FM;
    } // als de inputnummer niet gekend is

	/**
	 * Every path returns true. A null from CommandToAction means the command was forwarded to
	 * another central unit or filtered out. temp[1] is the key parameter, and a value of 2 later
	 * turns a repeat of the active source into a previous-track request.
	 */
	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
	{
		byte[] temp = CommandToAction(command, action, level, option, data);
		if(temp==null)return true;
		action = temp[0];
		byte keyPar = temp[1];

		// handmatig doen (via action codes)
		if(action==Actions.AUDIONEXT)
		{
			switch(getState())
			{
				case Actions.AUDIOON:
				case Actions.AUDIOOFF:
					return true;
				default:
					action = getState();
					break;
			}
		}
		else if(action==Actions.AUDIOPREV)
		{
			switch(getState())
			{
				case Actions.AUDIOON:
				case Actions.AUDIOOFF:
					return true;
				default:
					action = getState();
					keyPar=2;
					break;
			}
		}
		
		// Action 46 tells the interface to go off and sends off to every other zone in the central
		// unit's list. The final SetAudioState(46) changes nothing unless 46 is one of the
		// accepted states.
		if(action==46)
		{
			sendMessageToInterface(Actions.AUDIOOFF,(byte) 2);
			for(@SuppressWarnings("unused")
			Iterator e = TDSMain.cu.AudZones.iterator();e.hasNext();)
			{
				AudioZone az = (AudioZone) e.next();
				// niet zijn eigen zone! (of infinite loop)
				if(az.mParam!=mParam)
				{
					TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + az.adr.getLogString()+";"+255+";"+37+";"+-1);
					az.deviceDo(255, Actions.AUDIOOFF, (byte) -1);
				}
			}
		}
		else
		{
			switch(action)
			{
				case Actions.AUDIOEXTRA1:
				case Actions.AUDIOEXTRA2:
				case Actions.AUDIOEXTRA3:
				case Actions.AUDIOEXTRA4:
				case Actions.AUDIOEXTRA5:
				case Actions.AUDIOEXTRA6:
				case Actions.AUDIOEXTRA7:
				case Actions.AUDIOEXTRA8:
				case Actions.AUDIOEXTRA9:
				case Actions.AUDIOEXTRA10:
				{
					// Extra codes go to the source on the current input, with this zone's address
					// as data. Returning here skips the interface message and the state change.
					byte Input = ToestandToInput(getState());
					if(Input>0 && mInputs[Input-1]!=null)
					{
						AudSource Src = mInputs[Input-1];
						Src.deviceDo(255, action, (byte) -1, (byte) 0, adr.getAddresBytes());
					}
					else
						TDSMain.cu.log.error("AudioZone, trying to send EXTRA code to none existing source");
					return true; // security: zo geen "doe ook naar pendant" !
				}
				case Actions.AUDIOSRC1_FM:
				case Actions.AUDIOSRC2_CD:
				case Actions.AUDIOSRC3_HDD:
				case Actions.AUDIOSRC4_MP3:
				case Actions.AUDIOSRC5_DVD:
				case Actions.AUDIOSRC6_VID:
				case Actions.AUDIOSRC7_SAT:
				case Actions.AUDIOSRC8_AUX:
				{
					// If no source is wired on that input, or the source is zone-controlled,
					// handling falls through to the interface message and SetAudioState below.
					if(handleDoForSourcAction(action,true,keyPar)) return true;
					break;
				}
				case 60:
				{
					// The data carries the target zone: byte 0 is the central, and bytes 2 and 1
					// are combined by BytesToShort into the number.
					byte cen = data[0];
					short  loadNr = UByte.BytesToShort(data[2],data[1]);
					linkToZone(cen, loadNr);
					return true; // security: zo geen "doe ook naar pendant" !
				}
				case Actions.AUDIOKEY0:
				case Actions.AUDIOKEY1:
				case Actions.AUDIOKEY2:
				case Actions.AUDIOKEY3:
				case Actions.AUDIOKEY4:
				case Actions.AUDIOKEY5:
				case Actions.AUDIOKEY6:
				case Actions.AUDIOKEY7:
				case Actions.AUDIOKEY8:
				case Actions.AUDIOKEY9:
				{
					// Preset keys go straight to a source that is not zone-controlled. Otherwise
					// they fall through and reach the interface as AUDIOKEY with a preset number.
					byte Input = ToestandToInput(getState());
					if(Input>0 && mInputs[Input-1]!=null)
					{
						AudSource Src = mInputs[Input-1];
						if(Src.mZoneControlled==false)
						{
							Src.deviceDo(255, action, (byte) -1, (byte) 0, adr.getAddresBytes());
							return true;// security: zo geen "doe ook naar pendant" !
						}
					}
					break;
				}
				case Actions.AUDIOSRC1_FM_PLAY:
	            case Actions.AUDIOSRC2_CD_PLAY:
	            case Actions.AUDIOSRC3_HDD_PLAY:
	            case Actions.AUDIOSRC4_MP3_PLAY:
	            case Actions.AUDIOSRC5_DVD_PLAY:
	            case Actions.AUDIOSRC6_VID_PLAY:
	            case Actions.AUDIOSRC7_SAT_PLAY:
	            case Actions.AUDIOSRC8_AUX_PLAY:
	            {
	            	// Play actions are mapped to their plain source with playNext false. A repeat
	            	// of the active source then sends play instead of skipping a track.
	            	if(handleDoForSourcAction(getSourceFromPlayAction(action),false,keyPar)) return true;
	            	break;
	            }
			}
			//stand off en gebruiker duwt op play
			if(action==Actions.AUDIOOFF)
			{
				PrepareForZoneOff();
			}
			// Checked before SetAudioState changes the state, so PrepareForZoneOn only runs when
			// this action is switching an off zone on.
			if(getState()==Actions.AUDIOOFF)
			{
				PrepareForZoneOn(action);
			}
			// interface message 14 (= Audio / Video) met action & zone kenmerk & keydepress
			sendMessageToInterface(action, keyPar);
		}
		
		SetAudioState(action);
		return true;
	}

	/**
	 * Unknown actions fall back to the first source.
	 */
	protected byte getSourceFromPlayAction(byte act)
    {
    	switch (act)
    	{
    		case Actions.AUDIOSRC1_FM_PLAY: return Actions.AUDIOSRC1_FM;
    		case Actions.AUDIOSRC2_CD_PLAY: return Actions.AUDIOSRC2_CD;
    		case Actions.AUDIOSRC3_HDD_PLAY: return Actions.AUDIOSRC3_HDD;
    		case Actions.AUDIOSRC4_MP3_PLAY: return Actions.AUDIOSRC4_MP3;
    		case Actions.AUDIOSRC5_DVD_PLAY: return Actions.AUDIOSRC5_DVD;
    		case Actions.AUDIOSRC6_VID_PLAY: return Actions.AUDIOSRC6_VID;
    		case Actions.AUDIOSRC7_SAT_PLAY: return Actions.AUDIOSRC7_SAT;
    		case Actions.AUDIOSRC8_AUX_PLAY: return Actions.AUDIOSRC8_AUX;
    		default: return Actions.AUDIOSRC1_FM;
    	}
    }
	/**
	 * Returns false in two cases: no source is wired for act, or the source is zone-controlled, in
	 * which case it is first asked to add this zone. Otherwise it selects or skips on the source
	 * and returns true.
	 */
	protected boolean handleDoForSourcAction(byte act,boolean playNext,byte keyPar)
	{
		byte Input = ToestandToInput(act);
		if(Input>0 && mInputs[Input-1]!=null)
		{
			AudSource Src = mInputs[Input-1];
			if(Src.mZoneControlled)
			{
				Src.deviceDo(255, Actions.AUDIOSRC_ADD_ZONE, (byte) -1, (byte) 0, adr.getAddresBytes());
			}
			else
			{
				// Re-selecting the active source with playNext acts as a skip: keyPar 2 sends
				// PREV, 1 sends NEXT. Any other keyPar sends nothing but still reports the action
				// as handled.
				if(act==getState() && playNext)
				{
					if(keyPar==2)
					{
						Src.deviceDo(255, Actions.AUDIOPREV, (byte) -1, (byte) 0, adr.getAddresBytes());
					}
					else if(keyPar==1)
					{
						Src.deviceDo(255, Actions.AUDIONEXT, (byte) -1, (byte) 0, adr.getAddresBytes());
					}
					return true;
				}
				// A grouped zone lets its group perform the switch. Play is sent to the source in
				// both cases.
				if(group==null)
				{
					SwitchToSource(act,keyPar);
				}
				else
				{
					group.SwitchToSource(act);
				}
				DoOnSource(Actions.AUDIOPLAY, Src);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The key check assumes AUDIOKEY0..AUDIOKEY9 are consecutive: AUDIOKEY3, for example, is sent
	 * as AUDIOKEY with preset 3. The payload is action, mParam, buttonOption, preset.
	 */
	protected void sendMessageToInterface(byte action,byte buttonOption)
	{
		byte presetNumber = 0;
		if((action>=Actions.AUDIOKEY0) && (action<=Actions.AUDIOKEY9))
		{
			presetNumber=(byte)(action-Actions.AUDIOKEY0);
			action=Actions.AUDIOKEY;
		}
		sendMessage(BusCommands.AudioFunction, (byte) 0, new byte[]{action, mParam, buttonOption,presetNumber});
	}
	
	/**
	 * Returns {action, keyPar}, or null when the command is forwarded or must be ignored.
	 */
	byte[]CommandToAction(int cmd,byte act,byte lvl,byte opt,byte[]data)
	{
		// Command aanpassingen voor Ethernet (centrale verschillend)
		if(adr.centrale!=TDSMain.cu.getCpu()){
			
			TDSMain.cu.log.tds("C;" + adr.getLogString()+";"+adr.centrale);
			
			TDSMain.cu.getCentralUnit(adr.centrale).Do(adr, cmd, act, lvl, (byte)0, data);
			return null;
		}
		
		// Command 3 is dropped unless the action is 32 or 33.
		if(cmd==3 && act!=33 && act!=32)return null;
		
		// With command 0, only action 34, action 60 and the source and play actions get through,
		// and the switch below turns each of them into off.
		if(cmd==0)
		{
			switch(act)
			{
				case 34:
				case Actions.AUDIOSRC1_FM:
				case Actions.AUDIOSRC2_CD:
				case Actions.AUDIOSRC3_HDD:
				case Actions.AUDIOSRC4_MP3:
				case Actions.AUDIOSRC5_DVD:
				case Actions.AUDIOSRC6_VID:
				case Actions.AUDIOSRC7_SAT:
				case Actions.AUDIOSRC8_AUX:
				case 60:
				case Actions.AUDIOSRC1_FM_PLAY:
				case Actions.AUDIOSRC2_CD_PLAY:
				case Actions.AUDIOSRC3_HDD_PLAY:
	            case Actions.AUDIOSRC4_MP3_PLAY:
	            case Actions.AUDIOSRC5_DVD_PLAY:
	            case Actions.AUDIOSRC6_VID_PLAY:
	            case Actions.AUDIOSRC7_SAT_PLAY:
	            case Actions.AUDIOSRC8_AUX_PLAY:
					break;
				default:
					return null;
			}
		}
		
		// standaard: wanneer key naar beneden blijft = 2 , wanneer niet = 1
		byte keyPar = 1;
			
		switch(act)
		{
			case Actions.AUDIOSRC1_FM:
	        case Actions.AUDIOSRC2_CD:
	        case Actions.AUDIOSRC3_HDD:
	        case Actions.AUDIOSRC4_MP3:
	        case Actions.AUDIOSRC5_DVD:
	        case Actions.AUDIOSRC6_VID:
	        case Actions.AUDIOSRC7_SAT:
	        case Actions.AUDIOSRC8_AUX:
			case Actions.AUDIOSRC1_FM_PLAY:
	        case Actions.AUDIOSRC2_CD_PLAY:
            case Actions.AUDIOSRC3_HDD_PLAY:
            case Actions.AUDIOSRC4_MP3_PLAY:
            case Actions.AUDIOSRC5_DVD_PLAY:
            case Actions.AUDIOSRC6_VID_PLAY:
            case Actions.AUDIOSRC7_SAT_PLAY:
            case Actions.AUDIOSRC8_AUX_PLAY:
			{
				switch(cmd)
				{
					case 0:
					case 6:
					case 8:
						act = Actions.AUDIOOFF;
						break;
				}
				break;
			}
			case 12:
			{
				{
					// Steps forward from the current input, or from the last source when off,
					// wrapping 8 to 1, and stops at the first wired slot. Example: from input 3
					// with only slot 1 wired, it tries 4 to 8 and stops at 1. With every slot
					// empty, the nine steps end one input past the start.
					byte curInput = ToestandToInput(getState());
					if(curInput==0) curInput = ToestandToInput(activeSource);
		    		for(int i=0; i<9; i++)
		    		{
		    			curInput++;
		    			if(curInput>8)curInput = 1;
		    			if(mInputs[curInput-1]!=null) break;
		    		}
		    		act = InputToToestand(curInput);
	    		}
				break;
			}
			case 13:
			{
	    		// Same walk backwards, wrapping 1 to 8.
	    		byte curInput = ToestandToInput(getState());
	    		if(curInput==0) curInput = ToestandToInput(activeSource);
	    		for(int i=0; i<9; i++)
	    		{
	    			curInput--;
	    			if(curInput<1)curInput = 8;
	    			if(mInputs[curInput-1]!=null) break;
	    		}
	    		act = InputToToestand(curInput);
				break;
			}
			case 32:
			case 33:
			{
				switch(cmd)
				{
					case 2:keyPar=2;
						break;
					case 3:keyPar=3;
						break;
				}
				break;
			}
			case 34:
			{
				// Toggles: off whenever the zone is not off or the command is 0, otherwise on,
				// which is resolved to a source further down.
				if((getState()!=Actions.AUDIOOFF) || (cmd==0))
					act = Actions.AUDIOOFF;
				else
					act = Actions.AUDIOON;
				break;
			}
			// Actions 35, 43, 47 to 49 and 74 to 76 pick a fixed source with keyPar 2. If that
			// source is already active, the skip goes to the previous track.
			case 35:
			{
				act = Actions.AUDIOSRC5_DVD;
				keyPar = 2;
				break;
			}
			case 43:
			{
				act = Actions.AUDIOSRC4_MP3;
				keyPar = 2;
				break;
			}
			case Actions.AUDIOKEY:
			{
				// Level n selects AUDIOKEY0+n.
				act = (byte)(Actions.AUDIOKEY0+lvl);
				break;
			}
			case 47:
			{
				act = Actions.AUDIOSRC1_FM;
				keyPar = 2;
				break;
			}
			case 48:
			{
				act = Actions.AUDIOSRC2_CD;
				keyPar = 2;
				break;
			}
			case 49:
			{
				act = Actions.AUDIOSRC3_HDD;
				keyPar = 2;
				break;
			}
			// Actions 54 to 57 remap to 32 or 33 with keyPar 2 or 3.
			case 54:
			{
				act = 32;
				keyPar = 2;
				break;
			}
			case 55:
			{
				act = 32;
				keyPar = 3;
				break;
			}
			case 56:
			{
				act = 33;
				keyPar = 2;
				break;
			}
			case 57:
			{
				act = 33;
				keyPar = 3;
				break;
			}
			case 74:
			{
    			act = Actions.AUDIOSRC6_VID;
    			keyPar=2;
				break;
			}
			case 75:
			{
    			act = Actions.AUDIOSRC7_SAT;
    			keyPar=2;
				break;
			}
			case 76:
			{
				keyPar=2;
				act = Actions.AUDIOSRC8_AUX;
				break;
			}
			case 60:
			{
				switch(cmd)
				{
					case 0:
					case 6:
					case 8:
						act = Actions.AUDIOOFF;
						break;
						
					// If the zone is already linked to the zone in the data, command 1 switches it
					// off. Otherwise action 60 is kept and deviceDo links the zones.
					case 1:
					{// linked to zone
						byte cen = data[0];
						short loadNr = UByte.BytesToShort(data[2],data[1]);
						if(isLinkedWithZone(cen,loadNr))
							act = Actions.AUDIOOFF;
						break;
					}
				}
				break;
			}
		}

		// On is turned into a concrete source, and keyPar 3 drops it. A zone that is already on
		// first records its state as activeSource. Example: off with activeSource CD becomes CD
		// with keyPar 1, and a non-source activeSource gives the first source.
		if(act==Actions.AUDIOON)
		{
			if(keyPar==3)return null;
			if(getState()!=Actions.AUDIOOFF)
				activeSource = getState();
			if(ToestandToInput(activeSource)>0)
				act = activeSource;
			else
				act = Actions.AUDIOSRC1_FM;
			keyPar = 1;
		}
	
		byte[]rbytes = new byte[2];
		rbytes[0] = act;
		rbytes[1] = keyPar;
		return rbytes;
	}
	
	public byte getLastSource()
	{
		return activeSource;
	}
	/**
	 * Volume becomes unknown and the zone leaves its group.
	 */
	protected void PrepareForZoneOff()
	{
		SetVolume((byte) -1);
		ClearGroup();
	}
	/**
	 * Only when the first parent interface has style 14 and a source action switches an off zone
	 * on, an extra on message goes out before deviceDo sends the source message.
	 */
	private void PrepareForZoneOn(byte act)
	{
		if(((Interface)parents.get(0)).style==14)
		{
			if(getState()==Actions.AUDIOOFF)
			{
				switch (act)
				{
					case Actions.AUDIOSRC1_FM:
			        case Actions.AUDIOSRC2_CD:
		            case Actions.AUDIOSRC3_HDD:
		            case Actions.AUDIOSRC4_MP3:
		            case Actions.AUDIOSRC5_DVD:
		            case Actions.AUDIOSRC6_VID:
		            case Actions.AUDIOSRC7_SAT:
		            case Actions.AUDIOSRC8_AUX:
		            {
						sendMessageToInterface(Actions.AUDIOON, (byte)1);
						break;
		            }
				}
			}
		}
	}
	/**
	 * A repeat of the current state returns without any message, so a track skip cannot also
	 * re-select the source.
	 */
	protected void SwitchToSource(byte act,byte keyPar)
	{
		if(act==getState())
			return; // = next / prev => security !
		sendMessageToInterface(act, keyPar);
		SetAudioState(act);
	}
	/**
	 * Does nothing when unchanged. UpdateToestand recomputes the state; power on adds the zone to
	 * the last source, and power off removes it and leaves the group.
	 */
	public void SetPowerState(boolean state)
	{
		if(mPowerState==state)return;
		mPowerState=state;
		UpdateToestand();
		if(mPowerState)
		{
			DoOnActiveSource(Actions.AUDIOSRC_ADD_ZONE);
		}
		else
		{
			DoOnActiveSource(Actions.AUDIOSRC_REMOVE_ZONE);
			ClearGroup();
		}
	}
	
	public boolean getPowerState()
	{
		return mPowerState;
	}
	/**
	 * Ignores non-source values and repeats. The zone is removed from the old source before
	 * activeSource changes and added to the new one after; the state itself follows only while
	 * powered.
	 */
	public void SetActiveSource(byte source)
	{
		switch(source)
		{
			case Actions.AUDIOSRC1_FM:
	        case Actions.AUDIOSRC2_CD:
	        case Actions.AUDIOSRC3_HDD:
	        case Actions.AUDIOSRC4_MP3:
	        case Actions.AUDIOSRC5_DVD:
	        case Actions.AUDIOSRC6_VID:
	        case Actions.AUDIOSRC7_SAT:
	        case Actions.AUDIOSRC8_AUX:
				break;
			default:
				return;
		}
		if(activeSource==source)
			return;
		DoOnActiveSource(Actions.AUDIOSRC_REMOVE_ZONE);
		activeSource = source;
		UpdateToestand();
		DoOnActiveSource(Actions.AUDIOSRC_ADD_ZONE);
		if(group!=null)
			group.SwitchToSource(activeSource);
	}
	/**
	 * Unlike SetActiveSource, it still runs UpdateToestand and the group switch when the source is
	 * unchanged, and only skips the remove/add pair.
	 */
	public void ForceActiveSource(byte source)
	{
		switch(source)
		{
			case Actions.AUDIOSRC1_FM:
	        case Actions.AUDIOSRC2_CD:
	        case Actions.AUDIOSRC3_HDD:
	        case Actions.AUDIOSRC4_MP3:
	        case Actions.AUDIOSRC5_DVD:
	        case Actions.AUDIOSRC6_VID:
	        case Actions.AUDIOSRC7_SAT:
	        case Actions.AUDIOSRC8_AUX:
				break;
			default:
				return;
		}
		boolean diffrentsource = (activeSource!=source);
		if(diffrentsource)
			DoOnActiveSource(Actions.AUDIOSRC_REMOVE_ZONE);
		activeSource = source;
		UpdateToestand();
		if(diffrentsource)
			DoOnActiveSource(Actions.AUDIOSRC_ADD_ZONE);
		if(group!=null)
			group.SwitchToSource(activeSource);
	}

	/**
	 * The state becomes activeSource when powered, otherwise off. Parents are notified and a
	 * backup is queued only on a real change.
	 */
	protected void UpdateToestand()
	{
		byte oldstate = getState();
		if(mPowerState)setState(activeSource);
		else setState(Actions.AUDIOOFF);
		if(oldstate!=getState())
		{
			updateParents((short) 1);
			TDSBackupQueue.push(this);
		}
	}

	protected void DoOnActiveSource(byte action)
	{
		AudSource src = GetSourceForState(activeSource);
		DoOnSource(action,src);
	}
	protected void DoOnSource(byte action,AudSource src)
	{
		if(src!=null)
		{
			src.deviceDo(255, action, (byte) -1, (byte) 0,adr.getAddresBytes());
		}
	}
	/**
	 * Only on, off and source actions are accepted. The remove must run before setState, because
	 * DoOnActiveSource reads activeSource, which updateInternalState then replaces. The add runs
	 * only when the new state is a source, so setting on sends a remove but no add.
	 */
	public void SetAudioState(byte act)
	{
		switch(act)
		{
			case Actions.AUDIOON:
			case Actions.AUDIOOFF:
			case Actions.AUDIOSRC1_FM:
	        case Actions.AUDIOSRC2_CD:
	        case Actions.AUDIOSRC3_HDD:
	        case Actions.AUDIOSRC4_MP3:
	        case Actions.AUDIOSRC5_DVD:
	        case Actions.AUDIOSRC6_VID:
	        case Actions.AUDIOSRC7_SAT:
	        case Actions.AUDIOSRC8_AUX:
				break;
			default:return;
		}
		if(getState()!=act)
		{	
			DoOnActiveSource(Actions.AUDIOSRC_REMOVE_ZONE);
			
			setState(act);
			updateInternalState();
			
			if(ToestandToInput(getState())>0)
				DoOnActiveSource(Actions.AUDIOSRC_ADD_ZONE);
			updateParents((short)1);
			TDSBackupQueue.push(this);
		}
	}
	
	/**
	 * A source state sets activeSource and power on, and off sets power off. Any other state, such
	 * as on, leaves both untouched.
	 */
	private void updateInternalState(){
		
		byte state = getState();
		
		if(ToestandToInput(state) > 0){
			activeSource = state;
			mPowerState = true;
		}else if (state == Actions.AUDIOOFF){
			mPowerState = false;
		}
	}
	/**
	 * Returns null for a non-source state or an empty slot. Any exception also yields null.
	 */
	public AudSource GetSourceForState(byte act)
	{
		try
		{
			byte Input = ToestandToInput(act);
			if(Input>0 && mInputs[Input-1]!=null)
				return mInputs[Input-1];
			return null;
		}
		catch(Exception e)
		{
		}
		return null;
	}
	public AudSource GetActiveSource()
	{
		return GetSourceForState(getState());
	}
	public final void SetVolume(byte vol)
	{
		SetVolume(vol,true,null);
	}
	
	public final void SetVolume(byte vol,boolean allowUpdate)
	{
		SetVolume(vol,allowUpdate, null);
	}
	
	public final void SetVolume(byte vol, Boolean mute)
	{
		SetVolume(vol,true,mute);
	}
	
	/**
	 * Parents are notified only when the stored value changed and allowUpdate is true.
	 * procesEthernetMessage passes false because it notifies on its own.
	 */
	public void SetVolume(byte vol,boolean allowUpdate,Boolean mute)
	{
		try
		{
			int oldvol = mVolume;
			if(vol<=100)
				mVolume = vol;
			else
				mVolume = -1;
			
			if(oldvol!=mVolume && allowUpdate)
				updateParents((short)1);
		}
		catch(Exception e)
		{
		}
	}

	public byte GetVolume()
	{
		return mVolume;
	}
	
	/**
	 * A zone flagged with the central error matches every condition. Momentary actions never match
	 * when fb is true and always match otherwise. Action 46 matches off or 46, and 59 compares
	 * volume with the condition level, where an unknown volume counts as a match. Play actions
	 * compare as their source, and on or 34 matches any state other than off.
	 */
	@Override
	public boolean isState(TTFncSet fs, boolean fb)
	{
		if(getError()==Errors.ERROR_DEV_CENTRAL) return true;

		byte act = fs.mAct;
		switch(fs.mAct)
		{
			case Actions.AUDIOEXTRA1:
	        case Actions.AUDIOEXTRA2:
			case Actions.AUDIOEXTRA3:
			case Actions.AUDIOEXTRA4:
			case Actions.AUDIOEXTRA5:
			case Actions.AUDIOEXTRA6:
			case Actions.AUDIOEXTRA7:
			case Actions.AUDIOEXTRA8:
			case Actions.AUDIOEXTRA9:
			case Actions.AUDIOEXTRA10:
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
			case Actions.AUDIOKEY0:
			case Actions.AUDIOKEY1:
			case Actions.AUDIOKEY2:
			case Actions.AUDIOKEY3:
	        case Actions.AUDIOKEY4:
	        case Actions.AUDIOKEY5:
	        case Actions.AUDIOKEY6:
            case Actions.AUDIOKEY7:
            case Actions.AUDIOKEY8:
            case Actions.AUDIOKEY9:
            case Actions.AUDIONEXT:
            case Actions.AUDIOPREV:
				if(fb) return false;
				return true;
			case 46:
				if((getState()==Actions.AUDIOOFF) || (getState()==46))
					return true;
				return false;
			case 59:
			{
				if(fb)return false;
				if(GetVolume()==-1)
					return true;
				if(GetVolume()==getConditionLvl(fs))
					return true;
				return false;
			}
			case 60:
			{
				return isLinkedWithZone(fs);
			}
			case Actions.AUDIOSRC1_FM_PLAY:
			{act = Actions.AUDIOSRC1_FM;break;}
            case Actions.AUDIOSRC2_CD_PLAY:
            {act = Actions.AUDIOSRC2_CD;break;}
            case Actions.AUDIOSRC3_HDD_PLAY:
            {act = Actions.AUDIOSRC3_HDD;break;}
            case Actions.AUDIOSRC4_MP3_PLAY:
            {act = Actions.AUDIOSRC4_MP3;break;}
            case Actions.AUDIOSRC5_DVD_PLAY:
            {act = Actions.AUDIOSRC5_DVD;break;}
            case Actions.AUDIOSRC6_VID_PLAY:
            {act = Actions.AUDIOSRC6_VID;break;}
            case Actions.AUDIOSRC7_SAT_PLAY:
            {act = Actions.AUDIOSRC7_SAT;break;}
            case Actions.AUDIOSRC8_AUX_PLAY:
            {act = Actions.AUDIOSRC8_AUX;break;}
		}
		if(act==getState())return true;
		if((act==Actions.AUDIOON || act==34) &&
		   (getState()!=Actions.AUDIOOFF))
		{
			return true;
		}
		return false;
	}

	/**
	 * Layout: 16, central, function, number high byte, number low byte, error, state, volume, line
	 * count 3, then three length-prefixed UTF-8 texts. The size is 12 plus the text lengths;
	 * example: texts of 8, 10 and 0 bytes give 30 bytes.
	 */
	@Override
	public byte[] getCCTOutputReport(byte info)
	{
		byte[] mess=null;
		
		byte[]text1,text2,text3;

		try
		{
			text1 = getSourceName8Fix().getBytes("UTF-8");
			text2 = AudSource.utf8Max255(getSourceLineUni100(1,100));
			text3 = AudSource.utf8Max255(getSourceLineUni100(2,100));
		}
		catch (UnsupportedEncodingException e)
		{
			// Any failure empties all three texts, so the report still carries state and volume.
			text1 = new byte[0];
			text2 = new byte[0];
			text3 = new byte[0];
		}
		catch(Exception e)
		{
			text1 = new byte[0];
			text2 = new byte[0];
			text3 = new byte[0];
		}
		
		byte linecount = 3;
		mess = new byte[8+linecount+1+text1.length+text2.length+text3.length];

		mess[0]=16;
		mess[1]=adr.centrale;
		mess[2]=adr.function;
		mess[3]=(byte)((adr.number&0xFF00)>>8);
		mess[4]=(byte)((adr.number&0xFF));
		mess[5]=getError();
		mess[6]=getState();
		mess[7]=GetVolume();
		mess[8]=linecount;

		int ptr = 9;
		mess[ptr] = (byte)text1.length;
		System.arraycopy(text1,0,mess,ptr+1,text1.length);
		ptr+=text1.length+1;
		mess[ptr] = (byte)text2.length;
		System.arraycopy(text2,0,mess,ptr+1,text2.length);
		ptr+=text2.length+1;
		mess[ptr] = (byte)text3.length;
		System.arraycopy(text3,0,mess,ptr+1,text3.length);

		return mess;
	}

	/**
	 * Byte order error, state, volume, the same order procesEthernetMessage reads.
	 */
	@Override
	public byte[] getEthernetReport()
	{
		byte [] bytes = new byte[3];
		bytes[0] = getError();
		bytes[1] = getState();
		bytes[2] = GetVolume();
		return bytes;
	}
	
	/**
	 * A state or volume change sets bit 128 and an error change sets bit 256. updateParents
	 * re-reports to central units only for bit 256, since it tests bits 1, 256 and 512. Returns
	 * the offset just past the three bytes.
	 */
	@Override
	public int procesEthernetMessage(byte[] buff,int start,byte report)
	{
		short toupdate = 0;
		if(getState() != buff[start+1] || GetVolume() != buff[start+2])
		{
			setState(buff[start+1]);
			SetVolume(buff[start+2],false);
			toupdate |= 128;
		}
		if(getError() != buff[start])
		{
			setError(buff[start]);
			toupdate |= 256;
		}
		if(toupdate!=0)
			updateParents(toupdate);
		
		return start+3;
	}
	
	@Override
	public byte[] getMessageData(byte cmd,byte info)
	{
		byte[] mess=null;
		if(cmd==BusCommands.DispReport)
		{
			// Zone name, up to 16 chars, as little-endian UTF-16 after a 4-byte header. Byte 1
			// packs the central into the high nibble with the high bits of the number; example:
			// central 2, number 0x0105 gives 0x21 then 0x05.
			if(info == 36)
			{
				String text = "";
				text = getZoneNameUni16();
				mess = new byte[4+text.length()*2];
				mess[0]=36;
				mess[1]=(byte)((adr.centrale<<4)|((adr.number&0xFF00)>>8));
				mess[2]=(byte)((adr.number&0xFF));
				mess[3]=0;
				for(int i=0;i<text.length();i++)
				{
					char tempc = text.charAt(i);
					mess[4+2*i] = (byte) (tempc&0xFF);
					mess[4+2*i+1] = (byte) ((tempc&0xFF00)>>8);
				}
			}
			else
			{
				String text1 = getSourceName8Fix();
				String text2 = getSourceLineUni100(1,50);
				String text3 = getSourceLineUni100(2,50);
				
				mess = new byte[8+(text1.length()+text2.length()+text3.length())*2];
				
				mess[0]=adr.function;
				mess[1]=(byte)((adr.centrale<<4)|((adr.number&0xFF00)>>8));
				mess[2]=(byte)((adr.number&0xFF));
				mess[3]=getError();
				mess[4]=getState();
				mess[5]=GetVolume();
				
				for(int i=0;i<8;i++)
				{
					char tempc = text1.charAt(i);
					mess[6+2*i] = (byte) (tempc&0xFF);
					mess[6+2*i+1] = (byte) ((tempc&0xFF00)>>8);
				}
				for(int i=0;i<text2.length();i++)
				{
					char tempc = text2.charAt(i);
					mess[22+2*i] = (byte) (tempc&0xFF);
					mess[22+2*i+1] = (byte) ((tempc&0xFF00)>>8);
				}
				int len = 22+2*text2.length();
				mess[len] = 0;
				mess[len+1]=0;
				len+=2;
				for(int i=0;i<text3.length();i++)
				{
					char tempc = text3.charAt(i);
					mess[len+2*i] = (byte) (tempc&0xFF);
					mess[len+2*i+1] = (byte) ((tempc&0xFF00)>>8);
				}
			}
		}
		else if(cmd==BusCommands.ExtReport)
		{
			try
			{
				String text2 = getSourceLineUni100(1,50);
				String text3 = getSourceLineUni100(2,50);
				
				mess = new byte[8+(text2.length()+text3.length())*2];
				
				mess[0]=adr.function;
				mess[1]=(byte)((adr.centrale<<4)|((adr.number&0xFF00)>>8));
				mess[2]=(byte)((adr.number&0xFF));
				mess[3]=getError();
				mess[4]=getState();
				mess[5]=GetVolume();
				
				for(int i=0;i<text2.length();i++)
				{
					char tempc = text2.charAt(i);
					mess[6+2*i] = (byte) (tempc&0xFF);
					mess[6+2*i+1] = (byte) ((tempc&0xFF00)>>8);
				}
				int len = 6+2*text2.length();
				mess[len] = 0;
				mess[len+1]=0;
				len+=2;
				for(int i=0;i<text3.length();i++)
				{
					char tempc = text3.charAt(i);
					mess[len+2*i] = (byte) (tempc&0xFF);
					mess[len+2*i+1] = (byte) ((tempc&0xFF00)>>8);
				}
			}
			catch(Exception e)
			{
			}
		}
		else if(cmd==0)
		{
			// Function, zero-based zone number, state.
			mess = new byte[3];
			mess[0]=adr.function;
			mess[1]=(byte)(adr.number-1);
			mess[2]=getState();
		}
		else
			TDSMain.cu.log.warn("No data available Command "+cmd+ "in AudioZone");
		return mess;
	}
	
	/**
	 * Only a zone owned by this CPU reports its address to every known central unit.
	 */
	@Override
	protected void updateCentralUnits()
	{
		// als dit een centrale is dan ook updaten
		if(adr.centrale == TDSMain.cu.getCpu())
			for(Centrale centralUnit : TDSMain.cu.getCentralUnits())
				centralUnit.report(adr);
	}
	
	/**
	 * Bit 1 logs state and volume. Bits 1, 256 or 512 trigger the central-unit report, while GUIs,
	 * touch screens and the update queue are notified on every call.
	 */
	@Override
	public void updateParents(short Set)
	{
		boolean updateC = false;
		if ((Set & 1) == 1) 
		{
			TDSMain.cu.log.tds("S;" + adr.getLogString()+";"+getState()+";"+mVolume);
			updateC = true;
		}
		
		if ((Set & 256) == 256) 
			updateC = true;
		
		if ((Set & 512) == 512) 
			updateC = true;
		
		if(updateC)
			updateCentralUnits();

		updateGUIs();
		
		updateTouchScreens(Set);
		
		TDSUpdateQueue.push(this);
	}
	
	@Override
	public void initialize(boolean starting)
	{
		// Only zones owned by this CPU publish their state at start-up.
		if(TDSMain.cu.getCpu()==adr.centrale)
			updateParents((short)(1));
	}
	
	/**
	 * Other actions compare the state with fs.mAct, and a level of 0 inverts the result. Example:
	 * mAct CD with mLvl 0 is true while the zone is not on CD.
	 */
	@Override
	public boolean getCondition(TTFncSet fs)
	{
		if(fs.mAct == 60)
			return isLinkedWithZone(fs);
		
		if(fs.mAct == 59)
			return getVolumeCondition(fs);
		boolean fsLvl = false;
		if(fs.mLvl!=0)
			fsLvl = true;
		
		boolean ActCheck = false;
		if(getState()==fs.mAct)
			ActCheck = true;

		synchronized(this)
		{
			if(fsLvl)
				return ActCheck;
			else
				return !ActCheck;
		}
	}
	
	/**
	 * Unknown volume makes the condition false, unlike isState, where it counts as a match.
	 */
	private boolean getVolumeCondition(TTFncSet fs)
	{
		if(mVolume == -1)
		{
			TDSMain.cu.log.warn("Condition set to false because volume level for audio zone " +getName()+" is ugtnknown");
			return false;
		}
		return getCondition(UByte.ByteToShort(mVolume), fs);
	}
	
	public String getZoneNameUni16()
	{
		String line = getName();
		if(line.length()>16)
			line = line.substring(0,16);
		return line;
	}
	
	/**
	 * While off it still names the last source; "OFF" appears only when neither state nor
	 * activeSource is a source. Empty slots use a fixed name, and the result is cut or padded to
	 * exactly 8 chars, so "TUNER" becomes "TUNER" plus three spaces.
	 */
	public String getSourceName8Fix()
    {
		String line = "";
		byte Input = ToestandToInput(getState());
		if(Input==0)Input = ToestandToInput(activeSource);
		if(Input>0 && mInputs[Input-1]!=null)
		{
			AudSource Scr = mInputs[Input-1];
			line+=Scr.getName();
		}
		else if(Input==0)line+="OFF";
		else if(Input==1)line+="TUNER";
		else if(Input==2)line+="CD";
		else if(Input==3)line+="HDD";
		else if(Input==4)line+="MP3";
		else if(Input==5)line+="DVD";
		else if(Input==6)line+="VIDEO";
		else if(Input==7)line+="SAT";
		else line+="AUX";
		if(line.length()>8)
			line = line.substring(0,8);
		while(line.length()<8)
			line += " ";
		return line;
     }
	
	/**
	 * Uses only the current state, so an off zone or an empty slot gives an empty line.
	 */
	public String getSourceLineUni100(int linenr,int maxLineLength)
    {
		String line = "";
		byte Input = ToestandToInput(getState());
		if(Input>0 && mInputs[Input-1]!=null)
		{
			AudSource Scr = mInputs[Input-1];
			line = Scr.getLineUni100(linenr,maxLineLength);
		}
		return line;
     }
    
	// in group
	protected void linkToZone(byte cen,short nr)
	{
		// Failures are logged rather than thrown, including a device that is not an AudioZone,
		// which fails the cast.
		try
		{
			// zonen in dezelfde groep plaatsen
			AudioZone zn = (AudioZone) TDSMain.cu.getDevice(cen,TTDevs.AUDZONE,nr);
			if(zn==null)throw new Exception();
			linkToZone(zn);
		}
		catch(Exception e)
		{
			TDSMain.cu.log.error("Failed to link zone " + this.getName() + " to zone: " + cen + ", " + nr);
		}
	}
	/**
	 * Joins the other zone's group, creating it there if needed, then starts group audio. Nothing
	 * happens if both zones already share a group.
	 */
	protected void linkToZone(AudioZone zone)
	{
		if(zone==null)return;
		AudGroup g = zone.getGroup();
		if(g==group)return;//already
		SetGroup(g);
		g.StartGroupAudio();
	}
	/**
	 * Creates a group on first use, passing this zone to the AudGroup constructor.
	 */
	protected AudGroup getGroup()
	{
		synchronized(this)
		{
			if(group==null)
				group = new AudGroup(this);
			return group;
		}
	}
	/**
	 * Leaves the old group before joining the new one; null only leaves.
	 */
	public void SetGroup(AudGroup group)
	{
		synchronized(this)
		{
			if(this.group!=null && this.group!=group)
				this.group.RemoveZone(this);
			this.group = group;
			if(this.group!=null)
				this.group.AddZone(this);
		}
	}
	protected void ClearGroup()
	{
		SetGroup(null);
	}
	
	/**
	 * A zone without a group is never linked, and no device lookup is done.
	 */
	protected boolean isLinkedWithZone(byte cen, short nr)
	{
		synchronized(this)
		{
			if(group==null)
				return false; // no group => not linked
			AudioZone zn = (AudioZone) TDSMain.cu.getDevice(cen,TTDevs.AUDZONE,nr);
			return isLinkedWithZone(zn);
		}
	}
	/**
	 * Only ExtFncSet carries the target zone, in mData with the same byte layout as deviceDo's
	 * data.
	 */
	protected boolean isLinkedWithZone(TTFncSet fs)
	{
		if(!(fs instanceof ExtFncSet))
			return false;
		ExtFncSet ofs = (ExtFncSet)fs;
		
		byte cen = ((ExtFncSet)fs).mData[0];
		short loadNr = UByte.BytesToShort(((ExtFncSet)fs).mData[2],((ExtFncSet)fs).mData[1]);
	
		return isLinkedWithZone(cen, loadNr);
	}
	/**
	 * Membership is judged by this zone's own group.
	 */
	protected boolean isLinkedWithZone(AudioZone audioZone)
	{
		if(audioZone==null)
			return false; // security
		return group.ContainsZone(audioZone);
	}
}
