/*
 * Base class for a sensor device. It holds a measured level (niveau), day and night setpoints, an
 * active preset and an override target, and it turns bus commands into changes to those values.
 * Commands arrive through Do and new readings through UpdateValueShort. Both paths recompute the
 * effective target with getTarget, let the subclass drive outputs in CheckOutput, then pass a
 * bitmask of causes to UpdateParents. UpdateParents logs the change and fans it out to central
 * units, connected clients, touch screens and the update queue. The GetMsgData, GetCCTOutputReport
 * and Ethernet methods pack the same state into fixed byte layouts, and ProcesEthernetMessage
 * reads the 24-byte Ethernet block back. Most state changes lock on this.
 */
package be.jalrovan.doip.devices;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.charts.ChartBackUpData;
import be.jalrovan.doip.charts.LineSensorData;
import be.jalrovan.doip.exceptions.SensorValueErrorException;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.doip.timezone.GregorianCalendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Sensor extends TTDevice {
        /**
         * Size of the fixed part of the CCT output report; in extended mode the error byte and the
         * mErrors bytes are appended after it.
         */
        private final int CCT_REPORT_LENGTH = 24;

    /**
     * Packed into the program byte for command 20 as timing*32 | calc*8 | type. With the defaults
     * 4 and 0 this sets bit 7 of the result.
     */
    public byte mInterfTiming = 4;
    public byte mInterfCalc = 0;
    public byte mIndex;
    /**
     * Measured level. Values above 32512 are treated as error codes by UpdateValueShort and
     * getCondition; it starts at 32767.
     */
    public short niveau = 32767;
    public short mDay;
    public short mNight;
    public short mNightCool;
    public byte mStandby;
    public byte mType;
    public byte mCompensation;
    public byte mHAction;
    public byte mCAction;
    public short mORTarget;
    public byte mSystem;
    public byte mZone;
    protected boolean mTimed = true;
    public byte mDirection = 0;
    public byte mSpeedCount = 0;
    public boolean mExternalAutoSpeed = false;
    public boolean mExternalAutoMode = false;
    public boolean AllowHeating = false;
    public boolean AllowCooling = false;
    public boolean AllowVentilation = false;
    public boolean AllowDry = false;
    public byte mChartNr = 0;
    /**
     * Copy of the last 24-byte Ethernet block that was applied. It starts as a one-byte array, so
     * the first real block never compares equal.
     */
    protected byte[] OldEthernetbuff = new byte[1];
    public byte mActPreset;
    public byte mMode;
    public byte mSpeedMode = 0;
    public boolean mPower;
    public boolean mProtection = false;
    public boolean mWindowOpen = false;
    protected Vector mWindowButtons = new Vector();
    public boolean mCooling;
    public short mDisplayTarget;
    /**
     * Effective target from the last getTarget call, forced to 0 while power is off;
     * mDisplayTarget holds the same value before that power check.
     */
    public short mPrevTarget;
    /**
     * Cached by getAction and compared by Do and UpdateValueShort to detect a change of action.
     */
    protected byte mPrevAction;

    protected byte mLastAct = 0;
    protected byte mLastCoolHeatAct;

    protected byte mSpeedSet = 0;
    protected boolean ForceRecal;
    /**
     * Function sets added through AddFncSet: type 'c' goes to mCool, any other type to mHeat.
     * OutputActive, IsGestuurd, hasHeating, hasCooling and getAction inspect their outputs.
     */
    protected Vector mHeat = new Vector();
    protected Vector mCool = new Vector();

    public Sensor(String name, TTAddress address) {
        super(name, address);
        mError = 0;
    }

    public void AddWindow(Button bb) {
        mWindowButtons.add(bb);
    }

    /**
     * A chart number of 0 disables charts. Stored backup data is restored with the range 0..32512
     * when present; otherwise an empty chart is created only for a positive number, since the byte
     * can be negative. The clock is told about the device only when a chart exists.
     */
    public void ReadChartDataFromBackupRam() {
        if (mChartNr==0) return;
        ChartBackUpData data = TDSMain.cu.mBackUp.getChart( adr, mChartNr );
        if ( data!=null ) mChartData = new LineSensorData(this, data, 0, 32512 );
        else {
        	if ( mChartNr>0 ) mChartData = new LineSensorData(this);
        }
        if ( mChartData!=null ) TDSMain.cu.mClock.AddChartDevice(this);
    }

    public abstract String getChartUnit();

   @Override
   public boolean AddFncSet( TTFncSet fs, char type ) {
        if ( type=='c' ) mCool.add( fs );
        else mHeat.add( fs );
        return true;
    }
    
    /**
     * The sensor type must fit in 3 bits, so types above 7 are logged and give 0. For command 20
     * with timing 4, calc 0 and type 3 the value is 128|0|3 = 131, stored as byte -125. Any other
     * command uses compensation*8 | type: compensation 2 with type 1 gives 17.
     */
    public byte getProgramByte( byte progCommand ) {
        byte prgByte = 0;
        byte type = GetSensorProgramType();
        if ( type>7 ) {
            TDSMain.cu.log.Log( 2, "Sensor type higher then 7 can not be programmed: "+name );
            return 0;
        }
        if (progCommand==20) {
            prgByte = ( byte ) (mInterfTiming *32 | mInterfCalc *8 | ( ( type ) & 7 ));
            return prgByte;
        }
        prgByte = ( byte ) (mCompensation *8 | ( ( type ) & 7 ));
        return prgByte;
    }
    
    public void UpdateValueShort(short val ) {
        // The target and action are captured before CheckOutput so that the changes it causes can
        // be detected afterwards. Bit 1 (value) is always reported.
        int toUpdate = 0;
        short oldTarget = mPrevTarget;
        byte oldAct = mPrevAction;
        niveau=val;
        ForceRecal=false;
        CheckOutput();
        toUpdate |= 1;
        // Values above 32512 are error codes and are also stored in mError, truncated to a byte;
        // 32766 is 0x7FFE, so mError becomes -2. A valid value clears a pending error, and both
        // cases set cause 0x100.
        if ( val>32512  ) {
            mError=(byte)val;
            toUpdate |= 0x100;
        } else {
            if ( mError!=0 ) {
                mError=0;
                toUpdate |= 0x100;
            }
        }
        if ( oldTarget!=mPrevTarget ) toUpdate |= 4;
        if ( oldAct!=getAction() ) toUpdate |= 8;
        UpdateParents((short)toUpdate);
    }

    /**
     * Maps a one-byte reading into the short range: 0..240 pass through unchanged, 255 becomes
     * 32767, 254 becomes 32766, and 241..253 become 32765. For example, 250 becomes 32765, which
     * ErrorString renders as "prog?".
     */
    public void UpdateValueTDSByte(short val ) {
        if ( val>240 ) {
            if ( val==255 ) {
                val=32767;
            } else if ( val==254 ) {
                val=32766;
            } else {
                val=32765;
            }
        }
        UpdateValueShort( val );
    }
    
    /**
     * Turns the error levels into five-character display labels; any code not listed here gives
     * "error".
     */
    protected String ErrorString( int val ) {
        if ( val==32767 ) return "data?";
        else if ( val==32766 ) return "sens?";             
        else if ( val==32764 ) return "pow? ";
        else if ( val==32763 ) return "wait.";
        else if ( val==32762 ) return "loop?";
        else if ( val==32765 ) return "prog?";
        else if ( val==32752 ) return "vers?";
        else return "error"; 
    }
    
    /**
     * Identity here. getNextValue and getPrevValue step until this value changes, so a subclass
     * with a coarser display can override it to make one step equal one visible unit.
     */
    public int getIntDspVal( int value ) {
        return value;
    }

    /**
     * Builds a 16-character display line: the name fitted into 14 columns, then the clock regime
     * character, then a preset marker. A character with a non-zero high byte counts 2 columns. Two
     * consecutive single-byte characters count 1 each, a single-byte character before a wide one
     * counts 2, and a trailing lone one counts 1. For "Kitchen" the pairs Ki, tc and he give 6
     * columns and the final n gives 7, so 7 spaces are added.
     */
    public String getSensName16() {
        String line=name;
        int bytecount=0;
        int charcount=0;
        int lastchar=0;
        int[] int_array = new int[line.length()*2];
        for (int i=0;i<line.length();i++){
            char tempc=line.charAt(i);
            int_array[2*i]=(tempc & 0xFF00)>>8;
            int_array[2*i+1]=tempc&0x00FF;
        }
        for (int i=0;i<int_array.length;i+=2){
            if (int_array[i]!=0){
                bytecount+=2;
                charcount++;
            }else{
                if (i+2<int_array.length){
                    if (int_array[i+2]==0){
                        i+=2;
                        bytecount+=2;
                        charcount+=2;
                        }
                    else{
                        bytecount+=2;
                        charcount++;
                       
                        }
                }else{
                    bytecount++;
                    charcount++;
                     
                }
            }
            // lastchar records how many characters still fit in 14 columns; it is the cut point
            // used when the name is too long.
            if (bytecount<=14){
                lastchar=charcount;
            }
        }
        if (bytecount>14){
            line=line.substring(0,lastchar);
        }else{
            // Pads one space per missing column, so the name part is exactly 14 columns before the
            // two marker characters are added.
            if (bytecount<14){
                while (bytecount<14){
                bytecount++;
                line+=" ";
                }
            }
        }
        line+=TDSMain.cu.mClock.getRegimeChar();
        // The preset marker is shown only when no override target is active. Presets 24, 25, 26
        // and 93 map to the characters below; every other case uses a space.
        if (mORTarget==0){
        switch (mActPreset)
                {
                    case 24:
                        line+='*';
                        break;
                    case 25:
                        line+='\t';
                        break;
                    case 26:
                        line+='\b';
                        break;
                    case 93:
                        line+='#';
                        break;
                    default:
                        line+=' ';
                        break;
                }
        }else{
                line+=' ';
        }
        return line;
   }
    
    /**
     * Names longer than 16 characters are cut to their first 15. Names of 16 characters or fewer
     * are returned unchanged. GetMsgData info 28 uses this name.
     */
    public String getSensNameUni16(){
        String line=name;
        if (line.length()>16) line=line.substring(0,15);
        return line;
    }
    
    public short getTarget() {
        synchronized( this ) {
            short target = 0;
            // Reset on every call, so any cooling flag set elsewhere lasts only until the next
            // target computation.
            mCooling = false;
            // preset 26 uses the day setpoint, any other non-zero preset falls back to night (25)
            if (mActPreset==26)
                target = mDay;
            else if (mActPreset!=0){
                // Side effect: presets such as 24 or 93 are rewritten to 25 here. With preset 24,
                // night 180, no override and power on, the preset becomes 25 and the target 180.
                // Preset 0 with no override gives target 0.
                target = mNight;
                mActPreset=25;
            }
            // An override target wins over any preset and clears the preset to 0.
            if (mORTarget!=0) {
                mActPreset=0;
                target = mORTarget;
            }
            mDisplayTarget= target;
            // mDisplayTarget keeps the setpoint for display, while mPrevTarget and the return
            // value become 0 when power is off.
            if (!mPower) target = 0;
            mPrevTarget = target;
            return target;
        }
    }
  
    @Override
    public boolean Do( int cmd, byte act, byte lvl, byte opt, byte[] data ) {
        // Commands for devices owned by another central unit are forwarded and treated as handled
        // without any local change.
        if (TransferDoToOtherCentralUnit(cmd, act, lvl, opt, data )) return true;
        int toUpdate = 0;
        byte OldAct;
        synchronized( this ) {
            // command 2 turns up/down into a day/night preset selection
            if (cmd==2 && act==21){
               act=26;
            }
            else if (cmd==2 && act==22){
               act=25;
            }
            
            // Setting, preset, target and action are snapshotted before the switch; they are
            // compared after getTarget to build the cause mask.
            byte OldSetting = getSetting();
            byte OldPres = mActPreset;
            short OldTarg = mPrevTarget;
            OldAct = mPrevAction;
            // In this group, only acts 23 (preset) and 104 (power) change state. The command
            // family chooses the behaviour: 0 and 6 force night or off, 1 and 2 toggle, and 5, 7
            // and 255 set day or set power from lvl. The other listed acts do nothing here, but
            // they still reach the recompute and reporting steps.
            switch (act) {
                case 23:
                case 89:
                case 90:
                case 91:
                case 94:
                case 95:
                case 96:
                case 97:
                case 98:
                case 99:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                    switch (cmd) {
                        case 0:
                        case 6:
                            switch( act ) {
                                case 23:
                                    mORTarget=0;
                                    mActPreset = 25;
                                    break;
                                case 104:
                                    mPower=false;
                                    break;
                            }
                            break;
                        
                        case 1:
                        case 2:
                            switch( act ) {
                                case 23:
                                    // An active override or any non-day preset goes to day. Day
                                    // without an override goes to night; for example, preset 26
                                    // with override 0 becomes 25.
                                    if (mORTarget!=0 || mActPreset!=26) mActPreset = 26;
                                    else mActPreset = 25;
                                    mORTarget=0;
                                    break;
                                case 104:
                                    mPower=!mPower;
                                    break;
                            }
                            break;
                        case 5:
                        case 7:
                        case 255:
                            switch( act ) {
                                case 23:
                                    mORTarget=0;
                                    mActPreset = 26;
                                    break;
                                case 104:
                                    if (lvl==0) mPower=false;
                                    else mPower=true;
                                    break;
                            }
                            break;
                    }
                    break;
                case 51:
                    // Act 51 returns at once, so it causes no backup push, no CheckOutput and no
                    // report.
                    return true; 
                default:
                    switch (cmd) {
                        case 1:
                        case 2:
                        case 5:
                        case 7:
                        case 255:
                            switch (act) {
                                case 21:
                                case 22:
                                    // Stepping is refused while power is off, and false is
                                    // returned to the caller.
                                    if (!mPower) return false;
                                    // getTarget also rewrites presets other than 0 and 26 to 25,
                                    // so the seeding below can start from mNight for them.
                                    short CurTarg=getTarget();
                                    // Down steps need a target above 0; up steps need a target
                                    // below getSensMax. Without an override, the override is first
                                    // seeded from the active day or night setpoint and then moved
                                    // one display step within 0..32512. With preset 26, day 200
                                    // and the identity display, act 21 gives override 201.
                                    if (
                                            (CurTarg>0 && act==22) ||
                                            (CurTarg<getSensMax() && act==21)
                                            ) {
                                        if (mORTarget==0) {
                                            if (mActPreset==26) mORTarget=mDay;
                                            else if (mActPreset==25) mORTarget=mNight;
                                        }
                                        if (act==21) mORTarget=getNextValue(mORTarget,(short)0,(short)32512);
                                        else mORTarget=getPrevValue(mORTarget,(short)0,(short)32512);
                                    }
                                    break;
                                case 24:
                                case 25:
                                case 26:
                                    mORTarget=0;
                                    mActPreset = act;
                                    break;
                                // Absolute setpoint writes from lvl set cause 0x10 for day and
                                // 0x20 for night. Unlike acts 71 and 72, they do not raise
                                // Clock.mSaveSensors.
                                case 29:
                                    toUpdate |= 0x10;
                                    mDay = UByte.ByteToShort(lvl);
                                    break;
                                case 27:
                                    toUpdate |= 0x20;
                                    mNight = UByte.ByteToShort(lvl);
                                    break;
                                // Toggles between day and night; any preset other than 26 counts
                                // as night and goes to day.
                                case 50:
                                case 64:
                                    mORTarget=0;
                                    if (mActPreset==26) mActPreset=25;
                                    else mActPreset=26;
                                    break;
                                // A non-zero lvl moves the day setpoint up one display step and
                                // zero moves it down; the clock save flag is raised too.
                                case 71:
                                    toUpdate |= 0x10;
                                    if (lvl!=0) mDay=getNextValue(mDay,(short)0,(short)32512);
                                    else mDay=getPrevValue(mDay,(short)0,(short)32512);
                                    Clock.mSaveSensors=true;
                                    break;
                                case 72:
                                    toUpdate |= 0x20;
                                    if (lvl!=0) mNight=getNextValue(mNight,(short)0,(short)32512);
                                    else mNight=getPrevValue(mNight,(short)0,(short)32512);
                                    Clock.mSaveSensors=true;
                                    break;
                            }
                        break;
                    }
                break;        
            }
            // Recomputed after every branch so the comparisons below see the new preset, override
            // and power state.
            getTarget();
            if (mPrevTarget!=OldTarg) toUpdate |= 4;
            if (OldSetting!=getSetting() || OldPres!=mActPreset) {
                toUpdate |= 2;
            }
        }
        // The backup push, CheckOutput and reporting run outside the lock; the action bit is taken
        // after CheckOutput so it reflects the outputs it may have switched.
        TDSBackupQueue.push( this );
        CheckOutput();
        if (OldAct!=getAction()) toUpdate |= 8;
        UpdateParents((byte)toUpdate);
        return true;
    }

    
    /**
     * Copies text into line starting at start. There is no bounds check, so text longer than the
     * remaining room throws ArrayIndexOutOfBoundsException.
     */
    public void addString(char[] line,String text,int start){
        for (int i=0;i<text.length();i++) {
            line[i+start]=text.charAt(i);
        }
    }    
    @Override
    public boolean IsState( TTFncSet fs, boolean FromButton ) {
        // Error 3 makes every state test true, before any act is checked.
        if (mError==3) return true;
        synchronized( this ) {
            switch (fs.mAct) {
                case 21:
                case 22:
                    // Only button callers get the real heating or cooling output state for acts 21
                    // and 22; other callers always get true.
                    if (!FromButton) return true;
                    if (fs.mAct == 21 ) return HeatingOutputActive();
                    else return CoolingOutputActive();
                case 23:
                case 26:
                case 90:
                    if (mActPreset == 26) return true;
                    else return false;
                case 24:
                    if (mActPreset == 24) return true;
                    else return false;
                case 25:
                    if (mActPreset == 25) return true;
                    else return false;
                case 89:
                case 97:
                case 98:
                case 99:
                    if ( mSpeedMode==fs.mAct ) return true;
                    else return false;
                case 87:
                    // True only for an OptFncSet whose opt and lvl bytes, combined as a 16-bit
                    // value, equal the current effective target.
                    if ( fs instanceof OptFncSet && mPrevTarget==UByte.BytesToShort( (( OptFncSet )fs).mOpt,fs.mLvl ) ) return true;
                    else return false;
                case 91:
                case 93:
                    if (mActPreset == 93) return true;
                    else return false;  
                case 51:
                    return false;
                case 94:
                case 95:
                case 96:
                case 105:
                case 106:
                case 107:
                case 108:
                    if (mMode==fs.mAct) return true;
                    else return false;
                case 104:
                    // lvl 0 asks whether power is off; any other lvl asks whether it is on. Acts
                    // not listed give false.
                    if (fs.mLvl==0) {
                        if (mPower) return false;
                        else return true;
                    } else return mPower;
        }
        }
        return false;
    }
    
    public boolean CoolingOutputActive() {
        return OutputActive( mCAction,mCool );
    }

    public boolean HeatingOutputActive() {
        return OutputActive( mHAction,mHeat );
    }

    /**
     * An empty list is never active. Act codes 1, 8, 15, 56 and 57 need any one output on, while
     * code 2 needs every output on; sets without an output are skipped. With code 2 and outputs in
     * states 1 and 0 the result is false. Other codes give false.
     */
    private boolean OutputActive( byte act, Vector acts ) {
        if (acts.size()==0) return false;
        switch (act) {
            case 1:
            case 8:
            case 15:
            case 56:
            case 57:
                for ( int i=0;i<acts.size();i++ ) {
                    TTFncSet spfs = ( TTFncSet )acts.get( i );
                    if (spfs != null && spfs.mOutp != null && spfs.mOutp.toestand!=0 ) return true;
                }
                return false;
            case 2:
                for ( int i=0;i<acts.size();i++ ) {
                    TTFncSet spfs = ( TTFncSet )acts.get( i );
                    if (spfs != null && spfs.mOutp != null && spfs.mOutp.toestand==0 ) return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Types 101, 6 and 104 always count as controlled. Otherwise the sensor is controlled when any
     * heating or cooling set has an output. getSensVal16 and getOptions use this.
     */
    public boolean IsGestuurd() {
        if ( mType==101 || mType==6 || mType==104 ) return true;
        for ( int i=0;i<mHeat.size();i++ )
            if ( ( ( TTFncSet )mHeat.get( i ) ).mOutp!=null ) return true;
            for ( int i=0;i<mCool.size();i++ )
                if ( ( ( TTFncSet )mCool.get( i ) ).mOutp!=null ) return true;
        return false;
    }
    /**
     * Type 6 always reports heating, types 101 and 104 follow AllowHeating, and other types need a
     * heating set with an output; hasCooling follows the same pattern.
     */
    public boolean hasHeating() {
        if ( mType==6 ) return true;
        if ( mType==101|| mType==104 ) return AllowHeating; 

        for ( int i=0;i<mHeat.size();i++ )
            if ( ( ( TTFncSet )mHeat.get( i ) ).mOutp!=null ) return true;
        return false;
    }
    public boolean hasCooling() {
        if ( mType==6 ) return true;
        if ( mType==101 || mType==104 ) return AllowCooling;
        for ( int i=0;i<mCool.size();i++ )
            if ( ( ( TTFncSet )mCool.get( i ) ).mOutp!=null ) return true;
        return false;
    }
    
    
    public boolean isKnownByOLED(){
        // Types 7 and 8 are not known to the display, so GetMsgData adds level strings for them to
        // the info 64 and 20 frames.
        if (mType==7 || mType==8) return false;
        else return true;
    }
    
    
    /**
     * 16-character value line. Columns 0..8 hold the target part for controlled sensors, either "
     * OFF " or '~' plus the target text. Column 7 is set to 0x7f after the target text, so it
     * overwrites a seventh target character. The level text starts at column 10, and an
     * uncontrolled sensor shows blanks before it.
     */
    public String getSensVal16() {
            synchronized( this ) {
            char[] line = new char[16];
            for (int i=0;i<16;i++) line[i]=' ';

            if (IsGestuurd() ) { 
                if (!mPower) {
                    line[0]=' ';
                    line[1]='O';
                    line[2]='F';
                    line[3]='F';
                    line[4]=' ';
                } else { 
                    addString( line, getLvlString(mPrevTarget),1);
                    line[0]='~';
                    line[7]='\u007f';
                }
            }
            addString( line, getLvlString( getDisplayNiveau() ),10 );
            return new String(line);
            }
        }
    
    /**
     * Level used for display and messages; subclasses may override it to show something other than
     * the raw niveau.
     */
    public int getDisplayNiveau(){
        return niveau;
    }
    
   
    public  abstract String getLvlString( int lvl, boolean ErrorContext );
    
    public String getLvlString( int lvl ) {
        return getLvlString( lvl, false );
    }

    public abstract int getSensMax();

    public String getSettingString() {
        // The address is encoded as number | centrale*4096: centrale 2 with number 5 gives 8197,
        // followed by ";day;night".
        return ( adr.number | ( adr.centrale*4096 ) ) + ";" + mDay + ";" + mNight;
    }

    /**
     * 10-byte backup record: type, preset, mode, speed mode, power flag, override target high and
     * low, direction, then two zero bytes.
     */
    public byte[] getBackUpBytes() {
        byte[] result = new byte[10];
        result[0] = ( byte )mType;
        result[1] = mActPreset;
        result[2] = mMode;
        result[3] = mSpeedMode;
        if ( mPower ) result[4] = ( byte )1;
        else result[4] = 0;
        result[5] = ( byte ) ( ( mORTarget & 0xff00 ) / 256 );
        result[6] = ( byte ) ( mORTarget & 0xff );
        result[7] = mDirection;
        result[8] = 0; // spare
        result[9] = 0; // spare
        return result;
    }

    @Override
    public void Initialize() {
        // Only the central unit that owns the address initializes the device. -1 sets every cause
        // bit, so every report is sent once.
        if ( TDSMain.cu.cpu==adr.centrale ) {
            CheckOutput();
            UpdateParents((short)-1);
        }
    }
    
    protected abstract boolean CheckOutput();

    @Override
    public byte[] GetMsgData( byte cmd, byte info ) {
        byte[] mess;
        if ( cmd == -14 || cmd == -121) {
            String text = "";//blank
            mess = null;    
            if (info == 28) {
            	text = getSensNameUni16();

                mess = new byte[ 4 + ( text.length()*2 ) ];
                mess[0] = 28;
                // Address byte: the centrale sits in the high nibble, OR'ed with the high byte of
                // the number. For centrale 1 and number 0x0105 this gives 0x11, followed by 0x05.
                mess[1] = (byte)( adr.centrale << 4 | ( ( adr.number & 0xff00 ) >> 8 )); //adres hoger
                mess[2] = (byte)( adr.number & 0xff );
                
                if ( this instanceof TempSensor ) mess[3]= Globals.TempScale;                    
                else mess[3]=mType;
                // Each name character is written as two bytes, low byte first.
                for ( int i = 0; i < text.length(); i++ ) {
                    char tempc = text.charAt( i );
                    mess[ 4 + ( 2 * i ) ] = ( byte )( tempc & 255 );
                    mess[ 4 + ( 2 * i ) + 1] = ( byte )( ( tempc & 65280 ) >> 8 );
                }
            } else if ( info == 64 ) {
                if (!isKnownByOLED()){
                    // Frames for types the display does not know carry two 12-byte level strings
                    // after the 12 fixed bytes, at offsets 12 and 24.
                    mess = new byte[ 36 ];
                }
                else mess=new byte[12];
                mess[0] = 64;
                mess[1] = (byte)( adr.centrale << 4 | ( ( adr.number & 0xff00 ) >> 8 ));
                mess[2] = (byte)( adr.number & 0xff );
                mess[3] = mError;
                mess[4] = ( byte )( ( mDay & 0xff00 ) >> 8 );
                mess[5] = ( byte )( mDay & 0xff );
                mess[6] = ( byte )( ( mNight & 0xff00 ) >> 8 );
                mess[7] = ( byte )( mNight & 0xff );
                mess[8] = mStandby;
                mess[9] = ( byte )( GetDeltaHeatCool() );
                mess[10] = ( byte )( ( mNightCool & 0xff00 ) >> 8 );
                mess[11] = ( byte )( mNightCool & 0xff );
                if (!isKnownByOLED()) {
                                        
                    AddLevelStringToMessage( mDay, mess, 12 );
                    AddLevelStringToMessage( mNight, mess, 24 );
                }
                
                
            } else if ( info == 20 || info == 0 ) {
                if (!isKnownByOLED()){
                    // Same layout idea: 13 fixed bytes plus level and target strings at 13 and 25,
                    // giving 37 bytes.
                    mess = new byte[ 37 ];
                }
                else mess=new byte[13];
                mess[0] = 20;
                mess[1] = (byte)( adr.centrale << 4 | ( ( adr.number & 0xff00 ) >> 8 ));
                mess[2] = (byte)( adr.number & 0xff );
                mess[3] = mError;
                mess[4] = ( byte )( ( niveau & 0xff00 ) >> 8 );
                mess[5] = ( byte )( niveau & 0xff );
                mess[6] = ( byte )( ( mPrevTarget & 0xff00 ) >> 8 );
                mess[7] = ( byte )( mPrevTarget & 0xff );
                mess[8] = mActPreset;
                mess[9] = getSetting();
                mess[10] = mPrevAction;
                mess[11] = mDirection;
                mess[12] = getOptions();
                if(!isKnownByOLED()) {
                AddLevelStringToMessage(getDisplayNiveau(),mess,13);
                AddLevelStringToMessage(mDisplayTarget,mess,25);
                }
                
            } else {
                TDSMain.cu.log.Log( 1, "No info data available info " + info + "in Sensor" );
                return null;
            }
        } else if ( cmd == 0 ) {
            // Short frames carry the address number minus one, and values truncated to a single
            // byte. Info 64 is 5 bytes and every other info is 3; an info not listed leaves byte 2
            // at 0.
            if ( info == 64 ) mess = new byte[ 5 ];
            else mess = new byte[ 3 ];
            mess[0] = info;
            mess[1] = ( byte )( adr.number - 1 );
            if ( info == 20 ) mess[2] = ( byte )( niveau );
            else if ( info == 21 ) mess[2] = ( byte ) ( mPrevTarget );
            else if ( info == 64 ) {
                mess[2] = mActPreset;
                mess[3] = getSetting();
                mess[4] = mPrevAction;
            } else if ( info == 29 ) mess[2] = ( byte )mDay;
            else if ( info == 27 ) mess[2] = ( byte )mNight;
            else if ( info == 88 ) mess[2] = mStandby;

        } else {
            TDSMain.cu.log.Log( 1, "No data available Command " + cmd + "in Sensor" );
            return null;
        }
        return mess;
    }

    /**
     * Writes exactly 6 characters as 12 bytes, low byte first. Shorter strings are padded with
     * zero bytes and longer ones are cut to 6 characters.
     */
    private void AddLevelStringToMessage(int val,byte[] mess, int index){
        String StrLvl=getLvlString(val);
        for (int i=0; i<6; i++){
            if (i>=StrLvl.length()){
                mess[index+2*i+1]=0;
                mess[index+2*i]=0;
            }
            else{
                char tempc=StrLvl.charAt(i);
                mess[index+2*i+1]=(byte)((tempc & 0xFF00)>>8);
                mess[index+2*i]=(byte)(tempc&0x00FF);
            }
        }
    }
    
    @Override
    public byte[] GetCCTOutputReport( byte info, boolean ExtendedErrors ) {
        byte[] mess = null;
        // Without stored errors the parent report is used. Otherwise byte 5, normally mError, is
        // overwritten with the number of appended bytes, and the error itself moves to byte 24.
        // With 3 stored errors the report is 28 bytes and byte 5 is 4.
        if ( ExtendedErrors ) {
            if ( mErrors==null ) return super.GetCCTOutputReport( info, ExtendedErrors );
            else {
                mess = new byte[ CCT_REPORT_LENGTH + mErrors.length + 1 ];
                mess = GetCCTOutputReport( mess );
                mess[5] = ( byte )( mErrors.length + 1 );
                mess[CCT_REPORT_LENGTH] = mError;
                System.arraycopy( mErrors, 0, mess, CCT_REPORT_LENGTH + 1, mErrors.length );
            }
        } else {
            mess = new byte[ CCT_REPORT_LENGTH ];
            mess = GetCCTOutputReport( mess );
        }
        return mess;
    }

    /**
     * Fills the fixed 24-byte layout in place. Power and window-open are encoded as -1 or 0, and
     * 16-bit values are written high byte first.
     */
    private byte[] GetCCTOutputReport( byte[] mess ) {
        mess[0] = 16;
        mess[1] = adr.centrale;
        mess[2] = 20; //0x14
        mess[3] = ( byte )( ( adr.number & 0xff00 ) >> 8 );
        mess[4] = ( byte )( adr.number & 0xff );
        mess[5] = mError;
        mess[6] = ( byte )( ( niveau & 0xff00 ) >> 8 );
        mess[7] = ( byte )( niveau & 0xff );
        mess[8] = ( byte )( ( mPrevTarget & 0xff00 ) >> 8 );
        mess[9] = ( byte )( mPrevTarget & 0xff );
        mess[10] = ( byte )( ( mDay & 0xff00 ) >> 8 );
        mess[11] = ( byte )( mDay & 0xff );
        mess[12] = ( byte )( ( mNight & 0xff00 ) >> 8 );
        mess[13] = ( byte )( mNight & 0xff );
        mess[14] = mStandby;
        mess[15] = mActPreset;
        mess[16] = mMode;
        mess[17] = mSpeedMode;
        if ( mPower ) mess[18] = -1;
        else mess[18] = 0;
        if ( mWindowOpen ) mess[19] = -1;
        else mess[19] = 0;
        mess[20] = mPrevAction;
        mess[21] = mDirection;
        mess[22] = ( byte )( ( mNightCool & 0xff00 ) >> 8 );
        mess[23] = ( byte )( mNightCool & 0xff );
        return mess;
    }


    
    /**
     * Looks only at the first heating set: 1 when its output is on, otherwise 0, and cooling is
     * not considered. The result is cached in mPrevAction.
     */
    public byte getAction() {
        int b = 0;

        if (mHeat.size()>0) 
            if (((TTFncSet)mHeat.get(0)).mOutp != null && ((TTFncSet)mHeat.get(0)).mOutp.toestand != 0) b=1;
        mPrevAction=(byte)b;
        return (byte)b;
        
    }

    /**
     * Bits 1 and 2 are set only for uncontrolled sensors; bits 8 and 16 are always set. A
     * controlled sensor gives 24 and an uncontrolled one 27.
     */
    public byte getOptions() {
        int b = 0;
        synchronized( this ) {
            if ( !IsGestuurd() ) {
                b |= 1;
                b |= 2;
            }
            b |= 8;
            b |= 16;
            return ( byte )b;
        }
    }

    /**
     * Only bit 128 is used, and it means power off.
     */
    public byte getSetting() {
        int b = 0;
        if ( !mPower ) b |= 128;
        return ( byte )b;
    }

    @Override
    public void UpdateParents( short oorzaak ) {
        // Cause bits: 1 value, 2 setting or preset, 4 target, 8 action, 0x10 day, 0x20 night, 0x40
        // standby, 0x100 error and 0x1000 night-cool; each is logged at level 5. A value-only
        // update of a type 8 sensor is not logged.
        if ((oorzaak&2)==2 || (oorzaak&4)==4) TDSMain.cu.log.Log(5,"S;"+adr.GetLogString()+";"+mPrevTarget+";"+mActPreset+";"+getSetting()+";"+mPrevAction);
        if ((oorzaak&1)==1 && (mType!=8 || oorzaak!=1)) TDSMain.cu.log.Log(5,"V;"+adr.GetLogString()+";"+niveau);   
        if ((oorzaak&0x10)==0x10) TDSMain.cu.log.Log(5,"P;"+adr.GetLogString()+";"+29+";"+mDay);   
        if ((oorzaak&0x20)==0x20) TDSMain.cu.log.Log(5,"P;"+adr.GetLogString()+";"+27+";"+mNight);
        if ((oorzaak&0x1000)==0x1000) TDSMain.cu.log.Log(5,"P;"+adr.GetLogString()+";"+56+";"+mNightCool);
        if ((oorzaak&0x40)==0x40) TDSMain.cu.log.Log(5,"P;"+adr.GetLogString()+";"+88+";"+mStandby);          
        // Cause 0x80 is widened to all bits only after logging, so the screens refresh everything
        // while the log shows only the original causes.
        if ( ( oorzaak&0x80 )==0x80 ) oorzaak = -1; 
        UpdateCentralUnits();
        //raw data voor clients
        if ( TDSMain.cu.mServerMan!=null && TDSMain.cu.mServerMan.mConnections.size()>0  ) {
            TDSMain.cu.mServerMan.push( new TDSOutputMessage( ( byte )-15, this,( byte )0 ) );
        }
        UpdateTouchScreens( oorzaak );
        // The update queue gets the device only when some cause bit is set.
        if ( oorzaak!=0 ) TDSUpdateQueue.push( this );

    }

    /**
     * Screens are grouped per bus number. Screens on the first check get info 64 when any of 0x10,
     * 0x20, 0x40 or 0x1000 is set, and info 20 for any other bit, since mask 0xef8f excludes those
     * four. Cause 0x10 alone sends only info 64; cause -1 sends both. Screens on the second check
     * get one short frame for each relevant bit.
     */
    @Override
    protected void UpdateTouchScreens( short oorzaak ) {
        Hashtable screens = GetTouchScreensToUpdate();
        for ( Enumeration e = screens.keys(); e.hasMoreElements(); ) {
            Integer key = ( Integer )e.nextElement(); //key=busnummer
            ArrayList busScreens = ( ArrayList )screens.get( key );
            if ( NeedReportForScreens( busScreens, true ) ) {
                if ( ( oorzaak&0x1070 )!=0 ) { 
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )-14, this, ( byte )64, busScreens );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }
                if ( ( oorzaak&0xef8f )!=0 ) {
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )-14, this, ( byte )20, busScreens );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }
            }
            if ( NeedReportForScreens( busScreens,false ) ) {
                if ( ( oorzaak&1 )==1 ) {
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )0, this, ( byte )20 );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }
                if ( ( oorzaak&4 )==4 ) {
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )0, this, ( byte )21 );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }
                if ( ( oorzaak&2 )==2 || ( oorzaak&8 )==8 ) {
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )0, this, ( byte )64 );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }
                if ( ( oorzaak&0x10 )==0x10) {
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )0, this, ( byte )29 );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }
                if ( ( oorzaak&0x40)==0x40) {
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )0, this, ( byte )88 );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }if ( ( oorzaak&0x20 )==0x20) {
                    TDSOutputMessage omsg = new TDSOutputMessage( ( byte )0, this, ( byte )27 );
                    TDSMain.cu.busses[key.intValue()].send( omsg );
                }
            }
        }
    }

    @Override
    public boolean getCondition( TTFncSet fs ) {
        short vlvl;
        short tlvl;
        boolean blvl=false;       
        if (fs.mLvl!=0) blvl=true;
        synchronized( this ) {
            switch (fs.mAct) {
                case 28:
                    // An unknown level makes the condition false; it is logged unless the level is
                    // exactly 32767.
                    if ( niveau>32512  ) {
                        if ( niveau!=32767  ) TDSMain.cu.log.Log( 1, "Condition set to false because Sensor level for SENSOR "+ name+ " is unknown ("+getLvlString(niveau)+")" );
                        return false;
                    } else {
                        vlvl = GetConditionLvl( fs );
                        return getCondition( niveau, vlvl, fs.GetCondition() );
                    }
                case 87:
                    tlvl = GetConditionLvl( fs );
                    return getCondition( mPrevTarget, tlvl, fs.GetCondition() );
                // Other acts compare IsState, as a non-button caller, with the set's lvl taken as
                // a boolean.
                default: if (IsState( fs, false )==blvl) return true; 
            }
           
        return false;
        }
    }

    /**
     * Condition codes 0..4 mean ==, >, <, >= and <=; any other code is false. With niveau 210,
     * code 3 and level 200 the result is true.
     */
    private boolean getCondition( short senslvl, short conlevel, byte con ) {
        switch ( con ) {
            case 0:
                if ( senslvl==conlevel ) return true;
                break;
            case 1:
                if ( senslvl>conlevel ) return true;
                break;
            case 2:
                if ( senslvl<conlevel ) return true;
                break;
            case 3:
                if ( senslvl>=conlevel ) return true;
                break;
            case 4:
                if ( senslvl<=conlevel ) return true;
                break;
            default:
                break;
            }
        return false;
    }

    /**
     * Hook for subclasses that need a wider or scaled comparison level than the single lvl byte.
     */
    protected short GetConditionLvl( TTFncSet fs ) {
        return UByte.ByteToShort(fs.mLvl);
    }

    @Override
    protected void UpdateCentralUnits() {
        // Only the owning central unit reports the address, and it reports to every registered
        // centrale.
        if ( adr.centrale == TDSMain.cu.cpu ) {
            for ( Enumeration e = TDSMain.cu.centrales.elements(); e.hasMoreElements(); ) {
                Centrale c = ( Centrale )e.nextElement();
                c.Report( adr );
            }
        }
    }


    @Override
    public byte[] GetEthernetReport() {
        // 24-byte block in which bytes 20..23 stay 0; ProcesEthernetMessage reads this same
        // layout.
        byte[] data = new byte[24];
        data[0] = mError;
        data[1] = ( byte )( ( niveau & 0xff00 ) >> 8 );
        data[2] = ( byte )( niveau & 0xff );
        data[3] = ( byte )( ( mDay & 0xff00 ) >> 8 );
        data[4] = ( byte )( mDay & 0xff );
        data[5] = ( byte )( ( mNight & 0xff00 ) >> 8 );
        data[6] = ( byte )( mNight & 0xff );
        data[7] = ( byte )( ( mORTarget & 0xff00 ) >> 8 );
        data[8] = ( byte )( mORTarget & 0xff );
        data[9] = mStandby;
        data[10] = mActPreset;
        data[11] = mMode;
        data[12] = mSpeedMode;
        if ( mPower ) data[13] = 1;
        else data[13] = 0;
        if ( mWindowOpen ) data[14] = 1;
        else data[14] = 0;
        data[15] = ( byte )( ( mPrevTarget & 0xff00 ) >> 8 );
        data[16] = ( byte )( mPrevTarget & 0xff );
        data[17] = mPrevAction;
        data[18] = mDirection;
        if ( mCooling ) data[19] = 1;
        else data[19] = 0;
        return data;
    }

    @Override
    public int ProcesEthernetMessage( byte[] buff, int start, byte report ) {
        byte[] b = new byte[24];
        System.arraycopy( buff, start, b, 0, 24 );
        // The block is applied only when it differs from the last one, or while mError is -128.
        // Base cause 128 makes UpdateParents refresh everything.
        if ( !Arrays.equals( b, OldEthernetbuff ) || mError==-128 ) {
            short toupdate = 128;
            if ( mError!=buff[start] ) {
                mError=buff[start];
                toupdate |= 0x100;
            }
            // Each 16-bit field is rebuilt from a high and a low byte, each converted by
            // UByte.ByteToShort.
            niveau=( short )( ( UByte.ByteToShort( buff[start+1] )<<8 )+ UByte.ByteToShort( buff[start+2] ) );
            mDay=( short )( ( UByte.ByteToShort( buff[start+3] )<<8 )+UByte.ByteToShort( buff[start+4] ) );
            mNight=( short )( ( UByte.ByteToShort( buff[start+5] )<<8 )+UByte.ByteToShort( buff[start+6] ) );
            mORTarget=( short )( ( UByte.ByteToShort( buff[start+7] )<<8 )+UByte.ByteToShort( buff[start+8] ) );
            mStandby=buff[start+9];
            mActPreset=buff[start+10];
            mMode=buff[start+11];
            mSpeedMode=buff[start+12];
            if ( buff[start+13]==0 ) mPower=false;
            else mPower=true;
            if ( buff[start+14]==0 ) mWindowOpen=false;
            else mWindowOpen=true;
            mPrevTarget=( short )( ( UByte.ByteToShort( buff[start+15] )<<8 )+ UByte.ByteToShort( buff[start+16] ) );
            mPrevAction=buff[start+17];
            mDirection=buff[start+18];
            if ( buff[start+19]==0 ) mCooling=false;
            else mCooling=true;
            UpdateParents( toupdate );
            // The stored copy is replaced only after the update, so an unchanged block is skipped
            // next time.
            OldEthernetbuff=b;
        }
        // The offset just past this block is returned so the caller can walk through consecutive
        // blocks. Fewer than 24 bytes from start makes arraycopy throw.
        return start+24;
    }
    @Override
    public void SetError( byte err ) {
        // Reports only on a change. A non-zero error also forces the level to 32767 and uses cause
        // 256, the error bit.
        if ( mError!=err ) {
            mError=err;
            if ( mError!=0 ) niveau=32767;
            UpdateParents( ( short )256 );
        }
    }

    /**
     * Steps by 1, at most 100 times, until getIntDspVal changes, so one call moves one displayed
     * unit. It returns the value unchanged when the next value would exceed getSensMax or maxVal,
     * and minVal when it would fall below minVal. With the identity display, 200 becomes 201.
     */
    protected short getNextValue( short Val, short minVal, short maxVal ) {
        short newVal;
        int OrgDispVal = getIntDspVal( Val );
        for ( byte i = 0;i < 100;i++ ) {
            newVal = ( short )( Val+1 );
            if ( newVal > getSensMax() || newVal>maxVal ) return Val;
            if ( newVal < minVal )
                return minVal;
            else Val = newVal;
            if ( OrgDispVal != getIntDspVal( Val ) ) break;
        }
        return Val;
    }

    /**
     * Mirror of getNextValue going down. From Val 0 with minVal 0 the next value is -1, so minVal
     * 0 is returned.
     */
    protected short getPrevValue( short Val, short minVal, short maxVal ) {
        short newVal;
        int OrgDispVal = getIntDspVal( Val );
        for ( byte i = 0;i < 100;i++ ) {
            newVal = ( short )( Val-1 );
            if ( newVal > getSensMax() || newVal>maxVal ) return Val;
            if ( newVal < minVal )
                return minVal;
            else Val = newVal;
            if ( OrgDispVal != getIntDspVal( Val ) ) break;
        }
        return Val;
    }

    @Override
    public byte GetChartType( byte periode ) {
        // Type 1 is reported when a chart exists or in demo mode; otherwise 0.
        if ( mChartData==null && !TDSMain.cu.DEMO ) return 0;
        return 1;
    }

    public void LogChartData( GregorianCalendar timestamp ) {
        // Records the current raw level, not the display level, and does nothing when no chart
        // exists.
        if ( mChartData!=null ) mChartData.AddData( timestamp, new Short( niveau ) );
    }

    public abstract double GetDisplayValue( int value ) throws SensorValueErrorException;

    @Override
    public byte getChartNr() {
        return mChartNr;
    }

    public byte GetSensorBaseType() {
        return mType;
    }
    /**
     * Hook for getProgramByte; by default the programmed type is the base type.
     */
    protected byte GetSensorProgramType() {
        return GetSensorBaseType();
    }

    /**
     * Empty here; subclasses may add periodic chart logic.
     */
    public void CheckLogChartData( GregorianCalendar timestamp ) {
    }

    /**
     * External auto mode reports no delta. The value is sent truncated to one byte in info 64
     * frames.
     */
    public short GetDeltaHeatCool() {
        if (mExternalAutoMode) return 0;
        else return Globals.DeltaHeatCool;
    }

    @Override
    public String GetLine( byte index ) {
        // Index 1 gives the name line; every other index gives the value line.
        if ( index==1 ) {
            return getSensName16();
        } else {
            return getSensVal16();
        }
    }

    /**
     * Both type checks return false here; subclasses return true for their own type.
     */
    public boolean IsJalrovanTempSensor() {
        return false;
    }
    public boolean IsTempSensor() {
        return false;
    }
    
}
