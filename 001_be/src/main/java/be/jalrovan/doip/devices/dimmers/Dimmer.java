/*
 * Implements a dimmer output: deviceDo turns a command code and action into a target percentage,
 * records the fade in LastFade and TargetTime, and sends a level or manual-dimming bus message.
 * DimmingTimeToGo and CalcCurrentState derive the in-progress level from that record. Changes go
 * to the backup and update queues and, through updateParents, to central units, GUIs and touch
 * screens. The level and fade fields are read and written inside blocks synchronized on the
 * dimmer.
 */
package be.jalrovan.doip.devices.dimmers;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Arrays;

public class Dimmer extends DimmableDevice {

	
	/**
	 * Fnc values occupy the high nibble and record which operation deviceDo last set up.
	 */
	public static byte NOTBUSY = 0;
	public static byte LEVEL = 1 << 4;
	public static byte MANUALGO = 2 << 4;
	public static byte MANUALUP = 3 << 4;
	public static byte MANUALDOWN = 4 << 4;
	public static byte MANUALSTOP = 5 << 4;

	public final byte MANUALRAMP = 1 << 4;

    private boolean manualOverruled = false;


	/**
	 * Bit 7 marks an upward fade, bit 6 a recorded fade, and the low five bits (0x10 for manual
	 * dimming, else an option nibble) index Globals.RAMP_SPEEDS_100_STEPS.
	 */
	public byte LastFade = 0;
	public byte Fnc,loops,mIndex;
	
	private boolean isCoupledToRelay;
	public byte mMinimumDimLevel = 0;
    /**
     * Wall-clock milliseconds at which the current fade reaches its target; only read while bit 6
     * of LastFade is set.
     */
    protected long TargetTime;

	public boolean getIsCoupledToRelay() {
		return isCoupledToRelay;
	}

	public void setIsCoupledToRelay(boolean isCoupledToRelay) {
		this.isCoupledToRelay = isCoupledToRelay;
	}
	
	/**
	 * Only a dimmer on this central unit restores its level from the backup map, and it starts
	 * marked invalid.
	 */
	public Dimmer(byte cen, String dname, short dnbr, byte index, byte minimumLevel) {
		super(dname, new TTAddress(cen, TTDevs.DIM, dnbr));
		mIndex = index;
		mMinimumDimLevel = minimumLevel;
        if(adr.centrale == TDSMain.cu.getCpu()){
            byte[] temp = TDSMain.cu.mBackUp.get(adr);
            if(temp != null) setStateFromBackup(temp[0]);
        }
		setError((byte) 0);
		Fnc = LEVEL;
		setInvalid(true);
	}

    protected void setStateFromBackup(byte lvl){
        // Addresses from 500 upward always restore as off.
        if(adr.number >= 500) lvl = 0;
        setState(lvl);
    }

    @Override
    public boolean clearManualOverride() {
       // Command 11 with level 0 clears the flag and notifies parents without a bus message.
       return deviceDo(11, Actions.SET_MANUALL_OVERRIDE, (byte)0x00);
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // When transferDoToOtherCentralUnit returns true nothing more is done here.
        if(transferDoToOtherCentralUnit(command,action,level,option,data)) return true;

        byte busCommand = BusCommands.DimmerSet;	// 20: level, 21: manual dimming
        // These snapshots let the end of the method tell whether level or override changed.
        byte previousState = getState();
        boolean previousTimed = manualOverruled;
        synchronized (this) {
            loops = 0;
            setInvalid(true);
            byte tempstate = getState();
            switch (command) {
                case 0:
                case 6:
                    Fnc = LEVEL;
                    tempstate = 0;
                    break;
                case 1:
                case 2:
                    Fnc = LEVEL;
                    switch (action) {
                        case Actions.DIM:
                        case Actions.TOGGLE:
                            // Toggles: off when lit, otherwise back to the remembered last level.
                            tempstate = getState() > 0 ? (byte) 0 : GetLastLevel();
                            break;
                        case Actions.DIMUPDOWN:
                            // Only command 2 starts manual dimming; command 1 leaves the target
                            // unchanged for these actions.
                            if (command == 2) {
                                loops = 4;
                                // Reverses direction: goes down if the last fade was upward and
                                // the light is on, or if it is at 100; otherwise up, storing 1 or
                                // 99 as target.
                                if (((LastFade & 0x80) != 0 && getState() != 0) || getState() == 100) {
                                    Fnc = MANUALDOWN;
                                    tempstate = 1;
                                    busCommand = BusCommands.DimManual;
                                } else {
                                    Fnc = MANUALUP;
                                    tempstate = 99;
                                    busCommand = BusCommands.DimManual;
                                }
                            }
                            break;
                        case Actions.DIMUP:
                            if (command == 2) {
                                // Already at the end of the range, so nothing is sent but the call
                                // counts as handled.
                                if (this.getState() == 100) {
                                    return true;
                                }
                                Fnc = MANUALUP;
                                tempstate = 99;
                                busCommand = BusCommands.DimManual;
                            }
                            break;
                        case Actions.DIMDOWN:
                            if (command == 2) {
                                if (getState() == 0) {
                                    return true;
                                }
                                Fnc = MANUALDOWN;
                                tempstate = 1;
                                busCommand = BusCommands.DimManual;
                            }
                            break;
                        case Actions.DIMLVL:
                            tempstate = level;
                            break;
                        case Actions.DIMLVLOFF:
                            tempstate = getState() > 0 ? (byte) 0 : level;
                            break;
                        case Actions.DIMLVLLAST:
                            tempstate = GetLastLevel();
                            break;
                        case Actions.DIMLVLLAST100:
                            // e.g. last level 60: state 60 gives 100, state 30 gives 60.
                            tempstate = getState() >= GetLastLevel() ? (byte) 100 : GetLastLevel();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Stop sends DimManual at once and returns without touching state, backup or
                    // parents.
                    switch (action) {
                        case Actions.DIMUPDOWN:
                        case Actions.DIMUP:
                        case Actions.DIMDOWN:
                            Fnc = MANUALSTOP;
                            busCommand = BusCommands.DimManual;
                            sendMessage(busCommand, mIndex);
                            return true;
                        default:
                            return false;
                    }
                case 5:
                case 255:
                    Fnc = LEVEL;
                    // Bytes are signed, so raw values above 127 are negative and, like 101..127,
                    // fall back to 100.
                    if (level < 0 || level > 100) {
                        tempstate = (byte) 100;
                    } else {
                        tempstate = level;
                    }
                    break;
                //Deze 2 worden enkel uitgevoerd als er niet manueel overruled is.
                case 7:
                    // Unlike commands 5 and 255, a non-zero level set by command 7 leaves the
                    // override flag untouched at the end.
                    if (manualOverruled) return false;
                    Fnc = LEVEL;
                    if (level < 0 || level > 100) {
                        tempstate = (byte) 100;
                    } else {
                        tempstate = level;
                    }
                    break;
                case 8:
                    if (manualOverruled) return false;
                    Fnc = LEVEL;
                    tempstate = (byte) 0;
                    break;
                case 9:
                    return false;
                case 11:
                    if (action == Actions.SET_MANUALL_OVERRIDE) {
                        // Any non-zero level turns the override on; parents get mask 1 and no bus
                        // message is sent.
                        if (level == 0) { manualOverruled = false; } else { manualOverruled = true; }
                        this.updateParents((short) 1);
                        return true;
                    }
                    return false;
                default:
                    break;
            }

            long TimeToGo = DimmingTimeToGo();
            if (TimeToGo > 0) {        //still dimming: start from the current intermediate level
                // The ramp of the previous fade applies, so previousState becomes the level
                // reached now rather than the old target.
                int RampTime100Millisec = Globals.RAMP_SPEEDS_100_STEPS[LastFade & 0x1F];
                previousState = CalcCurrentState(RampTime100Millisec, TimeToGo);
            }
            // A fade is recorded only when the target changes or one was running; repeating the
            // level while idle keeps LastFade and TargetTime.
            if (getState() != tempstate || getState() != previousState) {
                // Upward stores 0xC0, anything else 0x40; bit 6 is what DimmingTimeToGo checks.
                if (tempstate > previousState) {
                    LastFade = (byte) (-0x40);
                } //opgaande richting
                else {
                    LastFade = (byte) (0x40);
                }//dalende of gelijkblijvende richting
                // Manual dimming uses ramp index 0x10; a level command uses the low option nibble
                // when switching on and the high one when off, e.g. option 0x52 gives 2 on and 5
                // off.
                if (busCommand != BusCommands.DimmerSet) {
                    LastFade |= (byte) 0x10;
                } else {
                    if (tempstate > 0) {
                        LastFade |= (byte) (option & 0xf);
                    }
                    else {
                        LastFade |= (byte) ((option & 0xf0) >> 4);
                    }
                }
                //uitsplitsing up en down hoeft niet, zit gecodeerd in LastFade.

                long div = tempstate > previousState ? (tempstate - previousState) : (previousState - tempstate);
                // Duration is the level distance times the per-percent ramp time: 20 to 70 at 30
                // ms gives now + 1500 ms.
                TargetTime = System.currentTimeMillis() + (div * Globals.RAMP_SPEEDS_100_STEPS[LastFade & 0x1f]);
            }
            setState(tempstate);
            // SetLastLevel ignores 0, so switching off keeps the level a later toggle restores.
            SetLastLevel(getState());
        }
        // The bus message goes out after the synchronized block ends.
        if(busCommand == BusCommands.DimmerSet){
            sendMessage(busCommand, (byte)0);
        }
        else sendMessage(busCommand, mIndex);

        // Off always clears the override; a non-zero result sets it unless the command was 7 or 8.
        if (getState() == 0) {
            this.setManualOverruled(false);
        } else {
            if (command != 7 && command != 8) {
                this.setManualOverruled(true);
            }
        }
        // Only real changes are backed up; manual dimming skips updateParents, so no S; log line
        // or central-unit report is produced.
        if (getState() != previousState || previousTimed != manualOverruled) {
            TDSBackupQueue.push(this);
            if(busCommand != BusCommands.DimManual)this.updateParents((short) 1);
            else TDSUpdateQueue.push(this);
        }
        return true;
    }

    protected void setManualOverruled(boolean manualOverruled) {
        this.manualOverruled = manualOverruled;
    }

    /**
     * Returns the target on the 0..255 scale, or -1 with an error logged when above 100.
     */
    public byte GetTdsTargetLvl(){
        if(UByte.ByteToShort(getState()) > 100){
            TDSMain.cu.log.error("Target Level dimmer >100, target = " + getState());
            return (byte) -1;
        }
        return (byte)PercTo255[getState()];
    }
	
	@Override
	public boolean isState(TTFncSet fs,boolean FromButton)
	{
		// With error Errors.ERROR_DEV_CENTRAL the check always succeeds.
		if(this.getError() == Errors.ERROR_DEV_CENTRAL) return true;
		synchronized(this){
			// Toggle-like actions from a button and all manual-dimming actions only ask whether
			// the light is on; everything else needs the exact level fs.mLvl.
			if(((fs.mAct == Actions.DIM || fs.mAct == Actions.DIMLVLLAST || fs.mAct == Actions.DIMLVLLAST100 || fs.mAct == Actions.DIMLVLOFF) && FromButton)
					|| fs.mAct == Actions.DIMUPDOWN || fs.mAct == Actions.DIMDOWN || fs.mAct == Actions.DIMUP){
				if(getState() >0) return true;
				return false;
			}
			if(fs.mLvl == getState()){ return true;}
			return false;
		}
	}

	@Override
	public boolean getCondition(TTFncSet fs) {
		synchronized(this){ 
        // Codes 0..4 mean equal, greater, less, greater-or-equal and less-or-equal, dimmer level
        // on the left; unknown codes give false.
        short lvl = UByte.ByteToShort(fs.mLvl);
        short niv = UByte.ByteToShort(getState());	   
        switch (fs.GetCondition()) {
            case 0:
                if (niv == lvl) {
                    return true;
                }
                break;
            case 1:
                if (niv > lvl) {
                    return true;
                }
                break;
            case 2:
                if (niv < lvl) {
                    return true;
                }
                break;
            case 3:
                if (niv >= lvl) {
                    return true;
                }
                break;
            case 4:
                if (niv <= lvl) {
                    return true;
                }
                break;
            default:
                break;

        }
        return false;
		}
	}

	public void SetState(int Lvl)
	{
		synchronized(this)
		{
			// Rounds 0..255 to a percentage, e.g. 128 gives (12800+128)/255 = 50 and 255 gives
			// 100; 1 stays 1 instead of rounding to 0.
			if(Lvl!=1)Lvl = (Lvl *100+128)/255;	
			// An unchanged level returns early with no log, backup or parent update.
			if (Lvl == UByte.ByteToShort(getState())) return;
			TDSMain.cu.log.info ("Resetting dimmer from interface " + getName() + " to " +  Lvl);
			setState((byte) Lvl);
			SetLastLevel(getState());
			// Keeps only the direction bit, so DimmingTimeToGo returns 0 and reports show no
			// running fade.
			LastFade &= 0x80;
		}
		TDSBackupQueue.push(this);
		updateParents((short) 1);
	}

	
	@Override
	public void initialize(boolean starting) {
		// Only the owning central unit sends its level to the bus and announces it.
		if(TDSMain.cu.getCpu() == adr.centrale){
            sendMessage(BusCommands.DimmerSet, (byte)0);
            updateParents((short) 1);
        }
	}

	@Override
	public long DimmingTimeToGo()
	{
		long TimeToGo = 0;
		// Goes negative once TargetTime has passed, which callers treat like 0.
		if((LastFade & 0x40)==0x40) TimeToGo = TargetTime - System.currentTimeMillis();
		return TimeToGo;
	}

    @Override
    public int GetRampSpeed(){
        return Globals.RAMP_SPEEDS_100_STEPS[LastFade & 0x1F];
    }

    @Override
    public byte CalcCurrentState()
	{
        return CalcCurrentState(GetRampSpeed(),DimmingTimeToGo());
	}

    //ramp = ms per 1%
    private byte CalcCurrentState(int ramp, long timeToGo)
    {
        float PercMilisec = 1/((float)ramp);	//% per ms
        int PercChanged = (int)(PercMilisec * timeToGo);	//in % bereikt.
        int Current;
        if((LastFade & 0x80)==0x80) Current = getState() - PercChanged;
        else Current = getState() + PercChanged;
        if(Current>100) Current = 100;
        if(Current<0) Current = 0;
        return (byte)Current;
    }
	
	@Override
	public void updateParents(short Set)
	{
		// Bits 0, 8 and 9 each trigger a central-unit report, bit 0 also a log line; GUIs, touch
		// screens and the update queue are told for any mask.
		boolean updateC = false;
		if((Set & 1) == 1){
            TDSMain.cu.log.tds("S;" + adr.getLogString() + ";" + getState() + ";" + LastFade);
			updateC = true;
						
		}
		if((Set & 0x100) == 0x100) {
			updateC = true;
		}
		if((Set & 0x200) == 0x200){
			updateC = true;
		}
		
		if(updateC){
			this.updateCentralUnits();
		}
		this.updateGUIs();			
		this.updateTouchScreens(Set);
		TDSUpdateQueue.push(this);
	}

	@Override
	protected void updateCentralUnits(){
		// Only the owning central unit reports this dimmer to each known central unit.
		if(adr.centrale == TDSMain.cu.getCpu()){			
			for(Centrale centralUnit : TDSMain.cu.getCentralUnits()){
                centralUnit.report(this.adr);
			}
		}
	}

	@Override
	public void setError(byte err){
		// A different single error code drops the stored extended error list.
		if(this.getError() != err){
			mErrors = null;
			super.setError(err);
		}
	}
	
	@Override
	public void setError(byte[] errors){
		// A two-byte list whose second byte is 0 counts as no error; otherwise the second byte
		// becomes the error code.
		if(errors != null && errors.length == 2 && errors[1] == 0) errors = null;
		boolean ErrorChanged = ! Arrays.equals(mErrors, errors);
		byte err = this.getError();
		if(errors == null) this.setError((byte) 0);
		else this.setError(errors[1]);
		if(err != this.getError()) ErrorChanged = true;
		// Assigned after setError(byte), which would otherwise have cleared it; parents get mask
		// 256 when list or code changed.
		mErrors = errors;
		if(ErrorChanged) this.updateParents((short) 256);
	}

	@Override
	public boolean isManualOverruled() {
		return manualOverruled;
	}

	@Override
	public void setManualOverrule(boolean manualOverrule) {
        this.manualOverruled = manualOverrule;
	}

}
