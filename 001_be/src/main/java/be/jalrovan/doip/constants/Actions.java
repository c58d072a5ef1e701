/*
 * Gathers the byte action codes, grouped by kind: dimming, motors, thermostat and sensor, audio,
 * menus, remote keys, service and GUI triggers. ClockSetHandler, for example, passes
 * CLOCKLINE_UPDATE to deviceDo. Two switch lookups tell whether a code counts as a sensor or an
 * audio action. Many values repeat across groups, so a code only has meaning together with where
 * it is sent, and one byte can satisfy both lookups. Values above 127 are cast and stored as
 * negative bytes.
 */
package be.jalrovan.doip.constants;

public class Actions
{
    /**
     * 0 is shared with TEMPDIR0, TEMPNO, SERVICE_RESET_TIMER and GUI_UPDATESTATE, so
     * isSensorAction(OFF) is true through TEMPNO.
     */
    public static final byte OFF = 0x00;
    /**
     * 0x03 is also ACTIONS_TOGGLE_LAST_OFF, TEMPDIR3, MENU_SENS_MENU, SERVICE_CARDSOFT_LOG and
     * GUI_SwitchReleased.
     */
    public static final byte TOGGLE = 0x03;              //DIMABLE
    public static final byte TOGGLEOLD = 0x67;              //  if (2+1) Dimable  else <> 0
    /**
     * (byte)0xFF is -1, the same as TEMPDIRSWING, GUI_UPDATESTATEGET and TEXT_DISPLAY. Comparing
     * it with the int 255 is false, because the byte widens to -1.
     */
    public static final byte ON = (byte) 0xFF;
    public static final byte DIM = 2; 
    /**
     * 0x10 and 0x11 are reused by MOTOR_CALIBRATE and MOTOR_CONTINUOUS_START_STOP, and by
     * AUDIOZONE_UP and AUDIOZONE_DOWN. As a result isAudioAction is true for DIMUPDOWN and
     * DIMSTEP.
     */
    public static final byte DIMUPDOWN = 0x10;
    public static final byte DIMUP = 0x12;
    public static final byte DIMDOWN = 0x13;
    public static final byte DIMSTEP = 0x11; // data=level
    /**
     * 0x28 to 0x2B are 40 to 43, the same values as AUDIOSRC3_HDD, AUDIOSRC4_MP3, AUDIOSRC5_DVD
     * and AUDIOLSRC4.
     */
    public static final byte DIMLVL = 0x28;
    public static final byte DIMLVLOFF = 0x29;
    public static final byte DIMLVLLAST = 0x2A;
    public static final byte DIMLVLLAST100 = 0x2B;
    /**
     * 0x37 is 55, which is also TEMPSPEED_PREV and AUDIOVOL_UPSTOP, so
     * isSensorAction(MOTOR_UP_DOWN) is true.
     */
    public static final byte MOTOR_UP_DOWN = 0x37;
    /**
     * Apart from MOTOR_UP_DOWN, the motor codes cover 6 to 17. Codes 10 to 13 are shared with
     * ACTIONS_SPEED_UP to ACTIONS_SPEED_SET.
     */
    public static final byte MOTOR_START_STOP = 6;
    public static final byte MOTOR_UP_STOP = 7;
    public static final byte MOTOR_DOWN_STOP = 8;
    public static final byte MOTOR_CONTINUOUS_START_STOP = 0x11;
    public static final byte MOTOR_CONTINUOUS_UP_STOP = 9;
    public static final byte MOTOR_CONTINUOUS_DOWN_STOP = 10;
    public static final byte MOTOR_GO_TO_POSITION = (byte)0x0B;
    public static final byte MOTOR_SET_SLAT_POSITION = (byte)0x0C;
    public static final byte MOTOR_OLD_SLAT_CONTROL = 0x0D;
    public static final byte MOTOR_LIMIT_SWITCH = 0x0E;
    public static final byte MOTOR_SUN_PROTECTION = 0x0F;
    public static final byte MOTOR_CALIBRATE = 0x10;
    /**
     * 12 and 13 are also AUDIOSRC_UP and AUDIOSRC_DOWN, so isAudioAction is true for
     * ACTIONS_SPEED_NEXT and ACTIONS_SPEED_SET.
     */
    public static final byte ACTIONS_SPEED_UP = 0x0A;
    public static final byte ACTIONS_SPEED_DOWN = 0x0B;
    public static final byte ACTIONS_SPEED_NEXT = 0x0C;
    public static final byte ACTIONS_SPEED_SET = 0x0D;
    public static final byte ACTIONS_TOGGLE_LAST_OFF = 0x03;
    /**
     * 0x0F is 15, shared with MOTOR_SUN_PROTECTION.
     */
    public static final byte ACTIONS_TOGGLE_LAST_LVL = 0x0F;

    public static final byte TS_POWER = 102;
    public static final byte TS_SCREENSAVER = 103;
    
    /**
     * 124 is also CLOCKLINE_UPDATE and REMOTEUP; 125 and 126 are also REMOTELEFT and REMOTEENTER.
     */
    public static final byte PAGE_PREV = 124; // void
    public static final byte PAGE_MAIN_SET = 125; // pagina nummer
    public static final byte PAGE_NEXT = 126;

    /**
     * The casts store 230 to 233 as -26 to -23. The names are not in numeric order: 230 is
     * SET_TC_COLOR.
     */
    public static final byte SET_RGB_COLOR = (byte)231;
    public static final byte SET_TC_COLOR = (byte)230;
    public static final byte SET_TC_COLOR_OFF = (byte)232;
    public static final byte SET_RGB_COLOR_OFF = (byte)233;

    /**
     * 234 is stored as -22.
     */
    public static final byte SET_MANUALL_OVERRIDE = (byte)234; // geen variabelen
    /**
     * TEMPDIR0 to TEMPDIR6 equal 0 to 6. TEMPDIRSWING is -1, the same byte as ON.
     */
    public static final byte TEMPDIR0 = 0;
    public static final byte TEMPDIR1 = 1;
    public static final byte TEMPDIR2 = 2;
    public static final byte TEMPDIR3 = 3;
    public static final byte TEMPDIR4 = 4;
    public static final byte TEMPDIR5 = 5;
    public static final byte TEMPDIR6 = 6;
    public static final byte TEMPDIRSWING = (byte)255;

    /**
     * 01 to 07 are Java octal literals with the same values as decimal. 8 and 9 are written
     * plainly because 08 and 09 are not valid octal literals.
     */
    public static final byte MENU_SENS_UP = (byte)01;
    public static final byte MENU_SENS_DOWN = (byte)02;
    public static final byte MENU_SENS_MENU = (byte)03;
    public static final byte MENU_SENS_ONOFF = (byte)04;
    public static final byte MENU_SENS_MODE = (byte)05;
    public static final byte MENU_SENS_SPEED = (byte)06;
    public static final byte MENU_SENS_DAY = (byte)07;
    public static final byte MENU_SENS_NIGHT = (byte)8;
    public static final byte MENU_SENS_STANDBY = (byte)9;
    public static final byte MENU_SENS_RESET = (byte)10;
    /**
     * MENU_SENS_struct (11) is the only MENU_SENS code listed in isSensorAction.
     */
    public static final byte MENU_SENS_struct = (byte)11; // struct
    /**
     * 110 to 120 overlap other groups: 110 is GUI_UNKNOWN_DEVICE, 111 is GUI_CHARTREPORT and
     * SENSLVLKELVIN, and 120 is REMOTEESC.
     */
    public static final byte MENU_CLEAR = (byte)110;
    public static final byte MENU_SNOOZE = (byte)111;
    public static final byte MENU_DOWN = (byte)112;
    public static final byte MENU_UP = (byte)113;
    public static final byte MENU_DOWN2 = (byte)114;
    public static final byte MENU_UP2 = (byte)115;
    public static final byte MENU_DOWN3 = (byte)116;
    public static final byte MENU_UP3 = (byte)117;
    public static final byte MENU_LEFT = (byte)118;
    public static final byte MENU_RIGHT = (byte)119;
    public static final byte MENU_SETTINGSENS = (byte)120;

    /**
     * 121 and 122 are also REMOTEPTV and REMOTEF1. 123 is REMOTEF2 and is listed in
     * isSensorAction, so isSensorAction(REMOTEF2) is true.
     */
    public static final byte REGIME_NEXT = (byte)121;
    public static final byte REGIME_PREV = (byte)122;
    public static final byte TEMPSETPRESETNIGHTCOOL_UPDOWN = (byte)123;
    /**
     * ClockSetHandler passes this to ClockLine.deviceDo to update an existing clock line.
     */
    public static final byte CLOCKLINE_UPDATE = (byte)124; // wijzig clockline
    
    
    /**
     * 20 to 33 here collide with the audio block. SENSTARGET, TEMPUP and TEMPDOWN equal
     * AUDIOEXTRA3 to AUDIOEXTRA5, and TEMPSPEED equals AUDIOZONE.
     */
    public static final byte SENSTARGET = 20;
    public static final byte TEMPUP = 21; // tijdelijk dag bij (thermostaat+sens)
    public static final byte TEMPDOWN = 22; // tijdelijk nacht
    public static final byte TEMPDAYNIGHT = 23; // tijdelijk nacht <> dag
    public static final byte TEMPFROST = 24; // aan <> uit (thermostaat)
    public static final byte TEMPNACHT = 25;
    public static final byte TEMPDAG = 26;
    public static final byte TEMPSETNACHT = 27; // val
    public static final byte SENSLVL = 28; // val
    /**
     * 0x6F is 111. Unlike SENSLVL, it is not listed in isSensorAction.
     */
    public static final byte SENSLVLKELVIN = 0x6F; // val
    public static final byte TEMPSETDAG = 29;
    public static final byte TEMPMODE = 30;
    public static final byte SENS_MODE_DOWN = 52;
    public static final byte SENS_ZONE_UP = 53;
    public static final byte SENS_ZONE_DOWN = 54;
    public static final byte TEMPSPEED = 31;
    public static final byte TEMP_HEAT_REQUESTED = 32;
    public static final byte TEMP_COOL_REQUESTED = 33;
    public static final byte TEMPSPEED_PREV = 55;
    public static final byte TEMPSETNIGHTCOOL = 56;
    /**
     * TEMPPRESET and SENS_PRESET_UP are both 64. isSensorAction lists only SENS_PRESET_UP, since a
     * repeated case value would not compile, and still returns true for TEMPPRESET.
     */
    public static final byte TEMPPRESET = 64;
    public static final byte SENS_PRESET_UP = 64;
    public static final byte SENS_PRESET_DOWN = 50;
    public static final byte SENS_DETAILS = 51;
    public static final byte SENSLVLTARGET = 65;
    public static final byte TEMPSETPRESET1_UPDOWN = 71;
    public static final byte TEMPSETPRESET2_UPDOWN = 72;
    public static final byte TEMPSETPRESET3_UPDOWN = 73;
    /**
     * 87 to 108 fit in a signed byte, so these casts leave the values unchanged.
     */
    public static final byte TEMPMANUAL_TARGET = (byte)87;
    public static final byte TEMPSETSTANDBY = (byte)88;
    public static final byte TEMPSPAUTO = (byte)89;
    
    /**
     * Same value as OFF.
     */
    public static final byte TEMPNO = 0; //geen nachtverwarming
    public static final byte TEMPDAYSTANDBY = (byte)90;
    public static final byte TEMPSTANDBYNIGHT = (byte)91;
    public static final byte TEMPWINDOWOPEN = (byte)92;
    public static final byte TEMPSTANDBY = (byte)93;
    public static final byte TEMPAUTO = (byte)94;
    public static final byte TEMPHEAT = (byte)95;
    public static final byte TEMPCOOL = (byte)96;
    public static final byte TEMPSPLOW = (byte)97;
    public static final byte TEMPSPMED = (byte)98;
    public static final byte TEMPSPHIGH = (byte)99;
    public static final byte TEMPONOFF = (byte)104;
    public static final byte TEMPVENT = (byte)105;
    public static final byte TEMPSTOP = (byte)106;
    public static final byte TEMPHEATP = (byte)107;
    public static final byte TEMPDRY = (byte)108;

    public static final byte AUDIOSRC_UP = 12;
    public static final byte AUDIOSRC_DOWN = 13;
    public static final byte AUDIOZONE_UP = 16;
    public static final byte AUDIOZONE_DOWN = 17;
    public static final byte AUDIOEXTRA1 = 18; // aan><uit
    public static final byte AUDIOEXTRA2 = 19; // aan <> uit
    public static final byte AUDIOEXTRA3 = 20; // zones aanpassen = ??
    public static final byte AUDIOEXTRA4 = 21;
    public static final byte AUDIOEXTRA5 = 22;
    public static final byte AUDIOEXTRA6 = 23;
    public static final byte AUDIOEXTRA7 = 24;
    public static final byte AUDIOEXTRA8 = 25;
    public static final byte AUDIOEXTRA9 = 26;
    public static final byte AUDIOEXTRA10 = 27;
    public static final byte AUDIOEXTRA = 28; // direct return
    
    /**
     * 31 is also TEMPSPEED, so both isSensorAction and isAudioAction return true for it.
     */
    public static final byte AUDIOZONE = 31; // val <0 = alle zone pakken vlgs masterbit
    /**
     * 32 and 33 equal TEMP_HEAT_REQUESTED and TEMP_COOL_REQUESTED; for these values isAudioAction
     * is true and isSensorAction is false.
     */
    public static final byte AUDIOVOL_UP = 32;
    public static final byte AUDIOVOL_DOWN = 33;
    public static final byte AUDIOSWITCH = 34;
    public static final byte AUDIOLSRC5 = 35;
    public static final byte AUDIOON = 36;
    public static final byte AUDIOOFF = 37;
    public static final byte AUDIOSRC1_FM = 38;
    public static final byte AUDIOSRC2_CD = 39;
    public static final byte AUDIOSRC3_HDD = 40;
    public static final byte AUDIOSRC4_MP3 = 41;
    /**
     * Hex values continue the decimal run: 0x2A is 42, directly after AUDIOSRC4_MP3 at 41.
     */
    public static final byte AUDIOSRC5_DVD = 0x2A;
    public static final byte AUDIOLSRC4 = 0x2B;
    public static final byte AUDIOKEY = 0x2C;
    public static final byte AUDIOLON = 0x2D;
    public static final byte AUDIOLOFF = 0x2E;
    public static final byte AUDIOLSRC1 = 0x2F;
    public static final byte AUDIOLSRC2 = 0x30;
    public static final byte AUDIOLSRC3 = 0x31;
    public static final byte AUDIOSRC6_VID = 0x47;
    public static final byte AUDIOSRC7_SAT = 0x48;
    public static final byte AUDIOSRC8_AUX = 0x49;
    public static final byte AUDIOLSRC6 = 0x4A;
    public static final byte AUDIOLSRC7 = 0x4b;
    public static final byte AUDIOLSRC8 = 0x4c;
    public static final byte AUDIOMUTE = 0x4d;
    public static final byte AUDIOKEY0 = 0x4e;
    public static final byte AUDIOKEY1 = 0x4f;
    public static final byte AUDIOKEY2 = 0x50;
    public static final byte AUDIOKEY3 = 0x51;
    public static final byte AUDIOKEY4 = 0x52;
    public static final byte AUDIOKEY5 = 0x53;
    public static final byte AUDIOKEY6 = 0x54;
    public static final byte AUDIOKEY7 = 0x55;
    public static final byte AUDIOKEY8 = 0x56;
    public static final byte AUDIOKEY9 = 0x57;
    public static final byte AUDIONEXT = 0x58;
    public static final byte AUDIOPREV = 0x59;

    /**
     * 0x33 to 0x3C are 51 to 60. 51 to 56 match SENS_DETAILS, SENS_MODE_DOWN, SENS_ZONE_UP,
     * SENS_ZONE_DOWN, TEMPSPEED_PREV and TEMPSETNIGHTCOOL.
     */
    public static final byte AUDIO_DETAILS = 0x33;
    public static final byte AUDIOPLAYNEXT = 0x34; // 1=play 0=stop
    public static final byte AUDIOPLAY = 0x35; 
    public static final byte AUDIOVOL_UPSTART = 0x36;
    public static final byte AUDIOVOL_UPSTOP = 0x37;
    public static final byte AUDIOVOL_DOWNSTART = 0x38;
    public static final byte AUDIOVOL_DOWNSTOP = 0x39;
    public static final byte AUDIOSRC_STOP = 0x3A;
    public static final byte AUDIOVOL_SET = 0x3B;
    public static final byte AUDIO_LINK_TO = 0x3C;

    /**
     * 0x5A to 0x61 are 90 to 97, the same values as TEMPDAYSTANDBY to TEMPSPLOW.
     */
    public static final byte AUDIOSRC1_FM_PLAY = 0x5A;
    public static final byte AUDIOSRC2_CD_PLAY = 0x5B;
    public static final byte AUDIOSRC3_HDD_PLAY = 0x5C;
    public static final byte AUDIOSRC4_MP3_PLAY = 0x5D;
    public static final byte AUDIOSRC5_DVD_PLAY = 0x5E;
    public static final byte AUDIOSRC6_VID_PLAY = 0x5F;
    public static final byte AUDIOSRC7_SAT_PLAY = 0x60;
    public static final byte AUDIOSRC8_AUX_PLAY = 0x61;

    /**
     * 244 to 248 are stored as -12 to -8.
     */
    public static final byte AUDIO_QUERY1 = (byte)244;
    public static final byte AUDIO_QUERY2 = (byte)245;
    public static final byte AUDIO_QUERY3 = (byte)246;
    public static final byte AUDIO_QUERY4 = (byte)247;
    public static final byte AUDIO_QUERY5 = (byte)248;

    /**
     * 249 to 251 are stored as -7 to -5.
     */
    public static final byte AUDIOSRC_ADD_ZONE = (byte)249;
    public static final byte AUDIOSRC_REMOVE_ZONE = (byte)250;
    public static final byte AUDIOSRC_PLAYNEXT = (byte)251;

    /**
     * 240 to 242 are stored as -16 to -14.
     */
    public static final byte MOTION_DETECTOR_CLC_SET_TARGET = (byte)240;	// value = nurl tot 32
    public static final byte MOTION_DETECTOR_ON_OFF = (byte)241;			// value = 0=off 1=on
    public static final byte MOTION_DETECTOR_MOTION_DETECTED = (byte)242;	// value = 0=no 1=yes


    /**
     * REMOTEESC to REMOTERIGHT reach 127, the largest byte value. REMOTEDOWN needs the cast and
     * becomes -128.
     */
    public static final byte REMOTEESC = 120;
    public static final byte REMOTEPTV = 121;
    public static final byte REMOTEF1 = 122;
    public static final byte REMOTEF2 = 123; // galerij
    public static final byte REMOTEUP = 124;
    public static final byte REMOTELEFT = 125;
    public static final byte REMOTEENTER = 126;
    public static final byte REMOTERIGHT = 127;
    public static final byte REMOTEDOWN = (byte)128;


//Algemene SERVICE acties
	public static final byte SERVICE_RESET_TIMER		= 0x00;
	/**
	 * Service codes 0 to 3 reuse the values of OFF, TEMPDIR1, DIM and TOGGLE.
	 */
	public static final byte SERVICE_TIMER_ON_OFF		= 0x01;
	public static final byte SERVICE_NO_ACTION			= 0x02;
	public static final byte SERVICE_CARDSOFT_LOG		= 0x03;
	
	
	
//GUI triggers
    public static final byte GUI_PULSESWITCH = (byte)0x01;
    /**
     * GUI trigger codes 1 to 3 and 9 overlap the MENU_SENS and TEMPDIR numbers.
     */
    public static final byte GUI_SwitchPressed = (byte)0x02;
    public static final byte GUI_SwitchReleased = (byte)0x03;
    public static final byte GUI_SwicthVeryLongPressed = (byte)0x09;
    public static final byte GUI_UPDATESTATE = 0x00; 
    /**
     * 0xFF is -1, the same byte as ON and TEXT_DISPLAY.
     */
    public static final byte GUI_UPDATESTATEGET = (byte)0xFF; 
    public static final byte GUI_GOTO = (byte)101; // pagina nummer
    public static final byte GUI_GOTO_MAIL = (byte)109;
    public static final byte GUI_UNKNOWN_DEVICE = (byte)110;
    public static final byte GUI_CHARTREPORT = (byte)111; // report sturen
    /**
     * 256 - 127 is 129, which the cast stores as -127.
     */
    public static final byte GUI_GOTO_AND_RECORD = (byte)(256 - 127); // goto en bewaar id voor terug
    /**
     * Same byte as ON.
     */
    public static final byte TEXT_DISPLAY = (byte)255;


	
    /**
     * The private constructor keeps the class from being instantiated, so it is used through its
     * static members.
     */
    private Actions() {
	}

    /**
     * Compares the raw byte, so a code from another group with the same value also counts: 0
     * (OFF), 52 (AUDIOPLAYNEXT) and 123 (REMOTEF2) all return true. Any code not listed falls
     * through to false.
     */
    public static boolean isSensorAction(byte act) {
        switch (act) {
            case SENSLVL:
            case TEMPSETPRESETNIGHTCOOL_UPDOWN:
            case SENS_PRESET_UP:
            case TEMPSETPRESET1_UPDOWN:
            case TEMPSETPRESET2_UPDOWN:
            case TEMPSETPRESET3_UPDOWN:
            case SENS_PRESET_DOWN:
            case TEMPDAYNIGHT:
            case TEMPSPEED_PREV:
            case MENU_SENS_struct:
            case SENS_MODE_DOWN:
            case SENS_ZONE_UP:
            case SENS_ZONE_DOWN:
            case TEMPSTANDBY:
            case TEMPDAYSTANDBY:
            case TEMPSTANDBYNIGHT:
            case TEMPWINDOWOPEN:
            case TEMPMANUAL_TARGET:
            case TEMPSPEED:
            case TEMPMODE:
            case TEMPDAG:
            case TEMPFROST:
            case TEMPNACHT:
            case SENSTARGET:
            case TEMPUP:
            case TEMPONOFF:
            case TEMPSTOP:
            case TEMPVENT:
            case TEMPHEATP:
            case TEMPDOWN:
            case TEMPNO:
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns true only for the listed codes. Other audio codes such as AUDIOPLAY, AUDIOLON, the
     * *_PLAY codes, AUDIOLSRC1 to 3 and AUDIOLSRC6 to 8 give false. Same-valued codes like
     * DIMUPDOWN (16) or TEMPSPEED (31) give true.
     */
    public static boolean isAudioAction(byte act) {
        switch (act) {
            case AUDIOVOL_UP:
            case AUDIOVOL_DOWN:
            case AUDIOKEY0:
            case AUDIOKEY1:
            case AUDIOKEY2:
            case AUDIOKEY3:
            case AUDIOKEY4:
            case AUDIOKEY5:
            case AUDIOKEY6:
            case AUDIOKEY7:
            case AUDIOKEY8:
            case AUDIOKEY9:
            case AUDIOZONE_DOWN:
            case AUDIOZONE_UP:
            case AUDIOMUTE:
            case AUDIOZONE:
            case AUDIOSRC_DOWN:
            case AUDIOSRC_UP:
            case AUDIOSWITCH:
            case AUDIONEXT:
            case AUDIOPREV:
            case AUDIOSRC1_FM:
            case AUDIOSRC2_CD:
            case AUDIOSRC3_HDD:
            case AUDIOSRC4_MP3:
            case AUDIOSRC5_DVD:
            case AUDIOLSRC4:
            case AUDIOLSRC5:
            case AUDIOSRC6_VID:
            case AUDIOSRC7_SAT:
            case AUDIOSRC8_AUX:
            case AUDIOON:
            case AUDIOOFF:
                return true;

            default:
                return false;
        }
    }

}
