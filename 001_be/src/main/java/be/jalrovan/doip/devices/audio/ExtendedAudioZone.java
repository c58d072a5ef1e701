/*
 * Audio zone that turns incoming commands into bus audio messages and actions on its sources.
 * deviceDo converts each command through CommandToAction into an action and a key parameter. Key,
 * extra, next and prev actions go to the source for the current state. Source-select actions go
 * through handleDoForSourcAction, and the rest become frames from sendAudioMessage. Most paths
 * that break out of the switch store the action as the zone state. Every frame is built in
 * sendAudioMessage(byte, byte), so a subclass overrides that one method to change the payload
 * layout.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.javahelperclasses.UByte;

public class ExtendedAudioZone extends AudioZone {
	
	private String mRealZoneName;
	private String mMediaState;

	public ExtendedAudioZone(byte cen, String dname, short dnbr, byte kind,	byte param) {
		super(cen, dname, dnbr, kind, param);
	}	
	
	public void SetRealZoneName(String name) {
		mRealZoneName = name;
	}
	
	public String GetRealZoneName() {
		return mRealZoneName; 
	}
	
	public void setMediaState(String play) {
		mMediaState = play;
	}
	
	public String GetMediaState() {
		
		// Returns an empty string while no media state is set, so callers never get null.
		if (mMediaState != null) {
			return mMediaState;
		} else {
			return "";
		}

	}
	
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {	
		
		byte[] temp = new byte[2];
		
		// temp[0] holds the action and temp[1] the key parameter; a null result means nothing to
		// do, and the command still counts as handled.
		temp = CommandToAction(command, action, level, option, data);
		
		if (temp == null) return true;
		
		action = temp[0];
		byte keyPar = temp[1];
	
		switch (action) {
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
				
			// Extra actions fall through to the key actions. Both are forwarded to the source
			// matching the current state and return early, so the zone state is left unchanged.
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
	        	SendSourceAction(action, GetSourceForState(getState()));
	        	return true;
	        	

			// keyPar picks the message that is sent, but the state stored afterwards is still 32;
			// for example, keyPar 3 sends 55 and then SetAudioState(32) runs.
			case 32:
				switch (keyPar) {
				case 2:
					sendAudioMessage((byte) 54);
					break;
				case 3:
					sendAudioMessage((byte) 55);
					break;
				default:
					sendAudioMessage((byte) 32);
					break;
				}
				break;
				
			case 33:
				switch (keyPar) {
				case 2:
					sendAudioMessage((byte) 56);
					break;
				case 3:
					sendAudioMessage((byte) 57);
					break;
				default:
					sendAudioMessage((byte) 33);
					break;
				}
				break;
				
			case Actions.AUDIOOFF: {
				PrepareForZoneOff(); 
				break;
			}
			
			case Actions.AUDIOSRC1_FM:
		 	case Actions.AUDIOSRC2_CD:
			case Actions.AUDIOSRC3_HDD:
			case Actions.AUDIOSRC4_MP3:
			case Actions.AUDIOSRC5_DVD:
			case Actions.AUDIOSRC6_VID:
			case Actions.AUDIOSRC7_SAT:
			case Actions.AUDIOSRC8_AUX:	{
				// When no source matches, the break falls through to SetAudioState with the select
				// action.
				if (handleDoForSourcAction(action, true, keyPar)) return true; 
				break;
			}
			
			case 59: {
				// The level travels in the info byte of the frame.
				sendAudioMessage(action, level);
				break;
			}
			
			case 60: {
				// data holds the central followed by the load number of the zone to link to
				byte cen = data[0];
				
				// Needs data of at least three bytes; the load number is built from data[2] and
				// data[1] in that argument order.
				short loadNr = UByte.BytesToShort(data[2], data[1]);
				
				linkToZone(cen, loadNr);
				
				return true;
			}
			
			case 77: {
				sendAudioMessage(action);
				break;
			}	
			 
			case Actions.AUDIOSRC1_FM_PLAY:
			case Actions.AUDIOSRC2_CD_PLAY:
			case Actions.AUDIOSRC3_HDD_PLAY:
			case Actions.AUDIOSRC4_MP3_PLAY:
			case Actions.AUDIOSRC5_DVD_PLAY:
			case Actions.AUDIOSRC6_VID_PLAY:
			case Actions.AUDIOSRC7_SAT_PLAY:
			case Actions.AUDIOSRC8_AUX_PLAY: {
				
				// The play action is mapped back to its source action with playNext false, so
				// picking the active source starts play again instead of skipping a track.
				if (handleDoForSourcAction(getSourceFromPlayAction(action), false, keyPar)) return true;
			
				break;
			}
			
			default: {
				// Unknown actions are only logged and never change the state.
				TDSMain.cu.log.warn("AudZoneIP: No audio action available: " + action);
				return true;
			}		
		}	
		
		SetAudioState(action);
		
		return true;
	}
	
	/**
	 * Returns false only when no source maps to act. Zone-controlled sources first get
	 * AUDIOSRC_ADD_ZONE with this zone's address. Reselecting the active source sends NEXT, or
	 * PREV when keyPar is 2. Otherwise the zone, or its whole group, switches before AUDIOPLAY is
	 * sent.
	 */
	protected boolean handleDoForSourcAction(byte act, boolean playNext, byte keyPar) {
		
		AudSource Src = GetSourceForState(act);
		
		if (Src != null) {
			if (Src.mZoneControlled) Src.deviceDo(255, Actions.AUDIOSRC_ADD_ZONE, (byte) -1, (byte)0, adr.getAddresBytes());
			
			if (act == getState() && playNext) {
				
				byte newAct = Actions.AUDIONEXT;
				
				if (keyPar == 2)	newAct = Actions.AUDIOPREV;	

				SendSourceAction(newAct, Src);
				
				return true;

			} else {
				
				if (group == null) {
					SwitchToSource(act, keyPar);
				} else {
					group.SwitchToSource(act);
				}
			
				SendSourceAction(Actions.AUDIOPLAY, Src);
				
				return true;
				
			}
		} else {
			return false;
		}
	}
	
	protected void SwitchToSource(byte act, byte keyPar) {
		
		// Already on this source: no messages are sent.
		if (act == getState()) return;
		
		// A zone that is off is powered on first, so ON always precedes the source select.
		if (getState() == Actions.AUDIOOFF) sendAudioMessage(Actions.AUDIOON);
		
		sendAudioMessage(act);
		
		SetAudioState(act);
		
	}
	
	protected void PrepareForZoneOff() {
		
		super.PrepareForZoneOff();
				
		// The base preparation runs before the OFF frame is put on the bus.
		sendAudioMessage(Actions.AUDIOOFF);
	}
	
	public void SetVolume(byte vol, boolean forceZoneUpdate, Boolean mute) {
		try{
			int oldvol = GetVolume();
			// Values outside 0..100 are stored as -1.
			if (vol >=0  && vol <= 100)
				mVolume = vol;
			else mVolume = -1;
			if (mute != mMute)
				mMute = mute;
			// GetVolume reports -1 while the zone is off, so volume changes made then never notify
			// the parents.
			if (oldvol != GetVolume() && forceZoneUpdate) { // only notify when the volume actually changed
				updateParents((short) 1);
			}
		}
		catch (Exception e) {}
	}
	
	public byte GetVolume() {
		
		// While the zone is off, -1 is reported whatever volume is stored.
		if (getState() == Actions.AUDIOOFF) return -1;
		else return mVolume; 

	}
	
	public Boolean GetMute() {
		
		return mMute; 

	}
	
	protected byte GetToestandForInvalidInputNumber() {
		return Actions.AUDIOON;
	}
	
	// Utilities
	
	private void SendSourceAction(byte act, AudSource src) {
		
		// Zone-controlled sources receive the action through this zone's own audio frame; the
		// others are driven directly by DoOnSource.
		if (src != null) {	
			
			TDSMain.cu.log.debug("Sending sourc action = " + src.getName() + ", act =" + act);
			
			if (!src.mZoneControlled) {
				DoOnSource(act, src); 
			} else {
				TDSMain.cu.log.debug("Sending source action through amp = " + src.getName() + ", act =" + act);
				sendAudioMessage(act);
			}
		} else {
			TDSMain.cu.log.error("Unable to send source action (source = null): " + act);
		}
		
	}
	
	protected void sendAudioMessage(byte audAct) {
		
		sendAudioMessage(audAct, (byte)0);
		
	}
	
	protected void sendAudioMessage(byte audAct, byte info) {
		
		// Payload is 64, mParam, then the action; IrCookieAudioZone overrides this without the
		// leading 64.
		sendMessage(BusCommands.AudioFunction, info, new byte[] {64, mParam, audAct });
		
	}
	
	
	public void SetPresetForState(int preset, byte state) {
		
		try {
			AudSource as = GetSourceForState(state);
			
			if (as != null) {
				// Only ExtendedAudioSource records a preset; other sources and missing sources
				// ignore the call.
				if (as instanceof ExtendedAudioSource) {
					((ExtendedAudioSource)as).SetLastPreset(preset);
				}
			}
		} catch (Exception ex) {}
	}
	
	
}
