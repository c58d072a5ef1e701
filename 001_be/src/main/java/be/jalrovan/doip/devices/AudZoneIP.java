/*
 * Turns audio commands for a zone into messages sent through SendMsg, with header values 14 and
 * 0x40 plus mParam, or into Do calls on the selected AudSource. Do maps each command through
 * CommandToAction, dispatches on the resulting action, and records it with SetAudioState in the
 * branches that break out of the switch. GetVolume reports -1 whenever toestand is 37.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

public class AudZoneIP extends AudZone
{
	private String mRealZoneName;
	private String mMediaState;
	
	
	public AudZoneIP(byte cen, String dname, short dnbr, byte kind,  byte param) {
		super(cen, dname, dnbr, kind, param);
	}
	
	public void SetRealZoneName(String name)
	{
		mRealZoneName = name;
	}
	
	public String GetRealZoneName()
	{
		return mRealZoneName;
	}
	
	public void SetMediaState(String state)
	{
		mMediaState = state;
	}
	/**
	 * Returns an empty string instead of null when no media state has been set.
	 */
	public String GetMediaState()
	{
		if(mMediaState!=null)
		{
			return mMediaState;
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public boolean Do(int cmnd, byte act, byte level, byte opt, byte[] data)
	{
		byte[] temp = new byte[2];
		temp = CommandToAction(cmnd,act,level);
		// A null mapping means the command has no action here, but the call still reports success.
		if (temp == null)
		{
			return true;
		}
		byte keyPar;
		act = temp[0];
		keyPar = temp[1];
		switch (act)
		{
			// The key parameter picks the code that is sent: 2 or 3 select another code (32 with
			// key 2 sends 54, with key 3 sends 55), and any other key sends the action itself.
			case 32: 
                switch (keyPar)
                {
                    case 2: 
                        SendIPAudioMsg((byte)54);
                        break;
                    case 3: 
                        SendIPAudioMsg((byte)55);
                        break;
                    default: 
                        SendIPAudioMsg((byte)32);
                        break;
                }
                break;
			case 33: 
                switch (keyPar)
                {
                    case 2: 
                        SendIPAudioMsg((byte)56);
                        break;
                    case 3: 
                        SendIPAudioMsg((byte)57);
                        break;
                    default: 
                        SendIPAudioMsg((byte)33);
                        break;
                }
                break;
			case 71: 
			case 72: 
			case 73: 
			case 38: 
			case 39: 
			case 40: 
			case 41: 
			case 42: 
                AudSource Src = GetSourceForState(act);
                if (Src != null)
                {
                    // Before the switch, a zone-controlled source gets action -7 with this zone's
                    // address bytes.
                    if (Src.mZoneControlled)
                    {
                        Src.Do(255, (byte)-7, (byte)-1, (byte)0, adr.GetAddresBytes());
                    }
                    // Choosing the source already in toestand sends 0x58, or 89 when the key
                    // parameter is 2. It then returns before SetAudioState, so the state is left
                    // unchanged.
                    if (act == toestand)						// Activate current source 
                    {
                        byte newAct = 0x58;			
                        if (keyPar == 2)
                        {
                        	newAct = 89;
                        }
                        SendSourceAction(newAct, Src);
                        return true;
                    }
                    else									// Activate new source 
                    {
                        // When toestand is 37, code 36 is sent before the new source action.
                        if (toestand == 37)
                        {
                            SendIPAudioMsg((byte)36);
                        }
                        SendIPAudioMsg(act);
                        SendSourceAction((byte)53, Src);
                    }
                    
                }
                break;
            case 77: 
                SendIPAudioMsg(act);
                break;
            case 59: 
                SendIPAudioMsg(act, level);
                break;
            case 37: 
                SetVolume((byte)-1);
                SendIPAudioMsg(act);
                break;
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
			case 88: 
			case 89: 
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
                // These actions go to the source of the current toestand and return without
                // updating the audio state.
                SendSourceAction(act, GetSourceForState(toestand));
                return true;
            default: 
                // Unknown actions are only logged, and Do still returns true.
                TDSMain.cu.log.Log(1, "AudZoneIP: No audio action available: " + act);
                return true;
		}
		SetAudioState(act);
		return true;
	}
	
	@Override
	public void SetVolume(byte vol, boolean allowUpdate, Boolean mute)
	{
		try
        {
            int oldvol = GetVolume();
            // Any value outside 0..100 is stored as -1, so 120 becomes -1.
            if (vol >= 0 && vol <= 100)
            {
                mVolume = vol;
            }
            else
            {
                mVolume = -1;
            }
            if (mute != mMute)
            {
                mMute = mute;
            }
            // Parents are notified with code 1 only when the reported volume changes and
            // allowUpdate is set. A mute change alone notifies nobody, and while toestand is 37
            // both readings are -1.
            if (oldvol != GetVolume())
            {
                if (allowUpdate) 
                {
                    UpdateParents((short)1);
                }
            }
        }
        catch (Exception e)
        {
        }
	}
	
	@Override
	protected byte GetVolume()
	{
		if(toestand == 37)
		{	
			return -1;
		}
		else
		{
			return mVolume;
		}
	}
	
	public Boolean GetMute()
	{
		return mMute;
	}
	
	@Override
	protected byte GetToestandForInvalidInputNumber()
	{
		return 36;
	}
	
	/**
	 * A source that is not zone-controlled gets its own Do call with this zone's address. A
	 * zone-controlled source gets an IP audio message instead, and a null source is only logged.
	 */
	private void SendSourceAction(byte act, AudSource src)
	{
		if (src != null)
        { 
            if(!src.mZoneControlled)
            { 
                src.Do(255, act, (byte)-1, (byte)0, adr.GetAddresBytes());
            }
            else
            {
                SendIPAudioMsg(act);
            }
        }
        else
        {
            TDSMain.cu.log.Log(2, "Unable to send source action (source = null): " + act);
        }
	}
	private void SendIPAudioMsg(byte audAct)
    {
        // The message body is 0x40, mParam and the action code. The overload below passes info
        // where this one passes 0.
        SendMsg( (byte)14, (byte)0, new byte[]{(byte)0x40, mParam, audAct});
    }
    private void SendIPAudioMsg(byte audAct, byte info)
    {
    	SendMsg( (byte)14, info, new byte[]{(byte)0x40, mParam, audAct});
    }
    public void SetPresetForState( int preset, byte state)
	{
		try 
		{
			// Any failure while looking up the source is ignored.
			AudSource as = GetSourceForState(state);
			//If source isn't null and source is IP (AudSourceIP), store last preset
			if (as!=null && as instanceof AudSourceIP)
			{
				((AudSourceIP)as).SetLastPreset(preset);
			}
		} 
		catch (Exception e) { }
    }
}
