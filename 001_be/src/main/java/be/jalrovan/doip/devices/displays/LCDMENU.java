/*
 * Runs a text menu for an LCD as a state machine. deviceDo takes Up (1), Down (2) and push or
 * release (3 or 11) and moves mMenuState and mActiveSelection between the main menu, the sensor
 * list, a sensor's level rows, level editing and the regime list. getLine builds rows 1 and 2 from
 * those two fields alone, each padded to 16 characters, so the screen always follows whatever
 * state deviceDo left. Sensors come from the owning LCD's shared mSensList, and only entries whose
 * isGestuurd is true can be selected. Level edits go to the chosen Sensor's deviceDo and regime
 * choices to the central clock device, and each visible change pushes this device onto
 * TDSUpdateQueue.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.queue.TDSUpdateQueue;

/**
 * The meaning of the selection code depends on the state. The main menu uses 2, 4 and 6. The
 * sensor list uses a list index, or the list size for BACK. The level rows use 26, 93, 25 and 104,
 * and the regimes use 0 to 4.
 */
public class LCDMENU extends TTDevice implements IDisplayMenu {
    /**
     * These are the values of mMenuState. deviceDo and getLine handle only MAIN, SENSLIST, SENSOR,
     * REGIME and SENSLVL, so any other value makes every action do nothing and every row blank.
     */
    public static final byte MENU_MAIN = 1;
    public static final byte MENU_SENSLIST = 2;
    public static final byte MENU_SENSOR = 3;
    public static final byte MENU_REGIME = 4;
    public static final byte MENU_TIME = 5;
    public static final byte MENU_QUIT = 6;
    public static final byte MENU_SENSLVL = 7;

    /**
     * Marker character put in front of whichever entry is selected. In edit mode it is replaced by
     * a space, so the row being edited loses it.
     */
    private char links = 0x7f;
    /**
     * Menu labels. Each row is a marker or space followed by one of these, and getLine pads but
     * never shortens, so a label longer than 15 characters makes the row longer than 16.
     */
    private String strTemp = "SENSORS";
    private String strReg = "REGIMES";
    private String strQuit = "QUIT";
    private String strAUTO = "AUTOMATIC";
    private String strWORK = "WORKDAY";
    private String strWKND = "WEEKEND";
    private String strSIMU = "SIMULATION";
    private String strNONE = "NONE";
    private String strBack = "BACK";
    private String strDag = "DAY";
    private String strStandby = "STANDBY";
    private String strNacht = "NIGHT";
    /**
     * Current screen, one of the MENU_ constants. It is public, so code outside deviceDo can
     * change it without adjusting mActiveSelection to match.
     */
    public byte mMenuState;
    /**
     * In the sensor list, the value equal to mSensList.size() stands for the BACK row, one past
     * the last sensor.
     */
    private int mActiveSelection;
    private LCD mLcd;
    /**
     * Index of the first sensor whose isGestuurd is true. getLine puts the marker on row 1 only
     * when the selection equals this index; otherwise the selection is drawn on row 2.
     */
    private int mFirstSensIndex = 0;
    /**
     * Sensor opened from the list. It is set on entering MENU_SENSOR and cleared when BACK leaves
     * it. The SENSOR and SENSLVL branches of deviceDo and getLine dereference it, so those states
     * need it set.
     */
    private Sensor mSensor;

    //constructor
    public LCDMENU(LCD lcd) {
        // The address combines the central unit's CPU with the LCD device type and number 0.
        super("LCD MENU", new TTAddress(TDSMain.cu.getCpu(), TTDevs.LCD, (short) 0));
        mLcd = lcd;
        mMenuState = MENU_MAIN;
        // Selection 2 marks SENSORS on the top row of the main menu.
        mActiveSelection = 2;
        setError((byte) 0);
        setState((byte) -1);
    }

    /**
     * Scans mSensList from the start and records the first entry whose isGestuurd is true. If
     * entries 0 and 1 return false and entry 2 returns true, mFirstSensIndex becomes 2. When no
     * entry qualifies, the previous value is kept, so this must be rerun after the list changes.
     */
    public void CalcFirstSensIndex() {
        for (int i = 0; i < mLcd.mSensList.size(); i++) {
            if (((Sensor) mLcd.mSensList.get(i)).isGestuurd()) {
                mFirstSensIndex = i;
                break;
            }
        }
    }

    @Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        byte tempms = mMenuState;
        int tempas = mActiveSelection;
        switch (action) {
            // In the main menu, Up maps 2 to 6, 4 to 2 and 6 to 4, so it wraps from SENSORS to
            // QUIT.
            case 1:    //Up
                switch (mMenuState) {
                    case MENU_MAIN:
                        switch (mActiveSelection) {
                            case 2:
                                mActiveSelection = 6;
                                break;
                            case 4:
                                mActiveSelection = 2;
                                break;
                            case 6:
                                mActiveSelection = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENU_SENSLIST:
                        // Steps backwards past entries whose isGestuurd is false. From index 0 it
                        // wraps to the BACK row (size) and breaks at once, because the loop
                        // condition would otherwise call get(size). With [A, B(false), C] and
                        // selection 2, Up lands on 0; from 0 it goes to 3, which is BACK.
                        do {
                            if (mActiveSelection > 0)
                                mActiveSelection--;
                            else {
                                mActiveSelection = mLcd.mSensList.size();
                                break;
                            }
                        } while (!(((Sensor) mLcd.mSensList.get(mActiveSelection))).isGestuurd());
                        break;
                    case MENU_SENSOR:
                        // the selection cycles through the level rows 25, 26, 93 and 104
                        switch (mActiveSelection) {
                            // Above night (25) comes standby (93), but only for the listed display
                            // types, which are the ones getLine draws with a STANDBY row. Other
                            // types go back to day (26).
                            case 25:
                                switch (mSensor.getDisplayType()) {
                                    case 1:
                                    case 6:
                                    case 101:
                                    case 104:
                                    case 105:
                                    case 106:
                                        mActiveSelection = 93;
                                        break;
                                    default:
                                        mActiveSelection = 26;
                                        break;
                                }
                                break;
                            // Up from the top row, day (26), wraps to the BACK row (104).
                            case 26:
                                mActiveSelection = 104;
                                break;
                            case 93:
                                mActiveSelection = 26;
                                break;
                            case 104:
                                mActiveSelection = 25;
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENU_REGIME: //Menu regime
                        switch (mActiveSelection) {
                            case 0:
                                mActiveSelection = 4;
                                break;
                            case 1:
                                mActiveSelection = 0;
                                break;
                            case 2:
                                mActiveSelection = 1;
                                break;
                            case 3:
                                mActiveSelection = 2;
                                break;
                            case 4:
                                mActiveSelection = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    // While editing, Up does not move the selection. It asks the sensor to change
                    // the level of the edited row, using action 72 for row 25, 71 for 26 and 73
                    // for 93, each with level 0xFF.
                    case MENU_SENSLVL:
                        switch (mActiveSelection) {
                            case 25:
                                mSensor.deviceDo(255,(byte)72,(byte)0xFF,(byte)0,null);
                                break;
                            case 26:
                                mSensor.deviceDo(255,(byte)71,(byte)0xFF,(byte)0,null);
                                break;
                            case 93:
                                mSensor.deviceDo(255,(byte)73,(byte)0xFF,(byte)0,null);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            case 2: //Down
                switch (mMenuState) {
                    case MENU_MAIN:
                        switch (mActiveSelection) {
                            // In the main menu, Down cycles 2, 4, 6 and back to 2.
                            case 2:
                                mActiveSelection = 4;
                                break;
                            case 4:
                                mActiveSelection = 6;
                                break;
                            case 6:
                                mActiveSelection = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENU_SENSLIST:
                        // Steps forward, wrapping from BACK (size) to 0, and stops on BACK or on
                        // an entry whose isGestuurd is true. The size test comes first in the
                        // condition, so get(size) is never reached. With [A, B(false), C] and
                        // selection 0, Down gives 2, then 3 (BACK), then 0.
                        do {
                            if (mActiveSelection < mLcd.mSensList.size())
                                mActiveSelection++;
                            else
                                mActiveSelection = 0;
                        } while (mActiveSelection != mLcd.mSensList.size() && !(((Sensor) mLcd.mSensList.get(mActiveSelection)).isGestuurd()));
                        break;
                    case MENU_SENSOR:  //sensor menu
                        switch (mActiveSelection) {
                            // The order Down follows is day 26, standby 93 (listed display types
                            // only), night 25, BACK 104, then day again.
                            case 25:
                                mActiveSelection = 104;
                                break;
                            case 26:
                                switch (mSensor.getDisplayType()) {
                                    case 1:
                                    case 6:
                                    case 101:
                                    case 104:
                                    case 105:
                                    case 106:
                                        mActiveSelection = 93;
                                        break;
                                    default:
                                        mActiveSelection = 25;
                                        break;
                                }
                                break;
                            case 93:
                                mActiveSelection = 25;
                                break;
                            case 104:
                                mActiveSelection = 26;
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENU_REGIME:  //regime menu
                        switch (mActiveSelection) {
                            case 0:
                                mActiveSelection = 1;
                                break;
                            case 1:
                                mActiveSelection = 2;
                                break;
                            case 2:
                                mActiveSelection = 3;
                                break;
                            case 3:
                                mActiveSelection = 4;
                                break;
                            case 4:
                                mActiveSelection = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Down while editing sends the same sensor actions as Up, but with level 0.
                    case MENU_SENSLVL:
                        switch (mActiveSelection) {
                            case 25:
                                mSensor.deviceDo(255,(byte)72,(byte)0x0,(byte)0,null);
                                break;
                            case 26:
                                mSensor.deviceDo(255,(byte)71,(byte)0x0,(byte)0,null);
                                break;
                            case 93:
                                mSensor.deviceDo(255,(byte)73,(byte)0x0,(byte)0,null);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            // Push and release both confirm the marked entry.
            case 3:   //push
            case 11: //release
                switch (mMenuState) {
                    case MENU_MAIN:
                        switch (mActiveSelection) {
                            case 2:
                                mMenuState = MENU_SENSLIST; //ga naar menu choose sensor
                                mActiveSelection = 0;
                                break;
                            case 4:
                                mMenuState = MENU_REGIME; //ga naar menu choose regime
                                // The regime list opens with the clock's active regime marked. A
                                // value outside 0 to 4 matches no case, so both rows stay blank
                                // and Up and Down leave it unchanged.
                                mActiveSelection = TDSMain.cu.mClock.mActReg;
                                break;
                            case 6:
                                // Quit hides the menu but leaves state and selection at MAIN and
                                // 6, so this call pushes no update.
                                mLcd.HideMenuStruct();   //verlaat het menu
                                break;
                            default:
                                break;
                        }
                        break;
                    case MENU_SENSLIST:
                        // Only the BACK row has a selection equal to the list size. Going back
                        // puts the marker on SENSORS again.
                        if (mActiveSelection == mLcd.mSensList.size()) {   //special back case
                            mMenuState = MENU_MAIN; //terug naar hoofdmenu
                            mActiveSelection = 2;
                        } else {
                            mSensor = (Sensor) mLcd.mSensList.get(mActiveSelection);   //sensor opzoeken zodat intensiteiten weergegeven kunnen worden
                            mMenuState = MENU_SENSOR; //ga naar menu choose temperature
                            // An opened sensor always starts on its day row, 26.
                            mActiveSelection = 26;
                        }
                        break;
                    case MENU_SENSOR:
                        // 104 is the BACK row. The list selection is restored to this sensor's
                        // position, or to 0 if the sensor is no longer in the list.
                        if (mActiveSelection == 104) {
                            mMenuState = MENU_SENSLIST; //back naar sensorlist
                            mActiveSelection = mLcd.mSensList.indexOf(mSensor);
                            mSensor = null;
                            if (mActiveSelection == -1)
                                mActiveSelection = 0;
                        } else {
                            // Any other row enters edit mode with the selection kept, so Up and
                            // Down know which level to change.
                            mMenuState = MENU_SENSLVL;
                        }
                        break;
                    case MENU_REGIME:
                        // The marked regime number, 0 to 4, is passed to the clock as the action
                        // with level 0xff. The menu then returns to main with REGIMES marked.
                        TDSMain.cu.mClock.deviceDo(255,(byte) mActiveSelection,(byte)0xff,(byte)0,null);
                        mMenuState = MENU_MAIN;
                        mActiveSelection = 4;
                        break;
                    case MENU_SENSLVL:
                        // Leaving edit mode keeps the selection, so the same row gets its marker
                        // back.
                        mMenuState = MENU_SENSOR; //Terug naar keuze menu sensor lvls
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // In edit mode, Up and Down change the sensor's level without touching state or selection,
        // so an update is forced there to redraw the new value.
        if ((tempas != mActiveSelection || tempms != mMenuState) || mMenuState == MENU_SENSLVL) {
            updateParents((short) 1);  //in status verandering opsturen
        }
        return true;
    }

    @Override
    public void Reset() {
        // mSensor and mFirstSensIndex are left as they are; only the screen and the marked entry
        // are reset.
        mMenuState = MENU_MAIN;
        mActiveSelection = 2;
    }

    @Override
    public String getLine(byte row) {
        String tempparam = "";
        if (row == 1) {
            switch (mMenuState) {
                case MENU_MAIN:
                    switch (mActiveSelection) {
                        case 2:
                            // With SENSORS or REGIMES marked, the window shows SENSORS over
                            // REGIMES. With QUIT marked, it scrolls to REGIMES over QUIT.
                            tempparam = links + strTemp;
                            break;
                        case 4:
                            tempparam = " " + strTemp;
                            break;
                        case 6:
                            tempparam = " " + strReg;
                            break;
                        default:
                            break;
                    }
                    break;
                case MENU_SENSLIST:
                    // An empty list still offers BACK, at selection 0, which equals the size 0.
                    if (mLcd.mSensList.size() == 0) { //geen sensors beschikbaar
                        tempparam = links + strBack;
                        break;
                    }
                    // At the first usable sensor, the marker sits on row 1 and row 2 previews the
                    // next entry. For any other selection, row 1 shows the previous usable sensor
                    // and row 2 the marked one.
                    if (mActiveSelection == mFirstSensIndex) {
                        tempparam = links + ((Sensor) mLcd.mSensList.get(mFirstSensIndex)).getName();
                        break;
                    }
                    int sensIndex;
                    // Searches upward from the entry above the selection for one whose isGestuurd
                    // is true; on the BACK row the search starts at the last sensor. If nothing is
                    // found, row 1 stays blank.
                    for (sensIndex = mActiveSelection - 1; sensIndex >= 0 && !((Sensor) mLcd.mSensList.get(sensIndex)).isGestuurd(); sensIndex--);
                    if (sensIndex < 0) break;
                    tempparam = " " + ((Sensor) mLcd.mSensList.get(sensIndex)).getName() + " ";
                    break;
                case MENU_SENSOR:
                case MENU_SENSLVL:
                    // In edit mode the marker becomes a space, so the edited label is drawn
                    // unmarked.
                    char tl = links;
                    if (mMenuState == MENU_SENSLVL) tl = ' ';
                    // Each level row is a 9-character label field, a space and the sensor's level
                    // string. For day (26), row 1 is the marker plus "DAY" padded to 9, then a
                    // space, then getLvlString(mDay).
                    switch (mActiveSelection) {
                        case 25:
                            // The row above night shows standby for the listed display types and
                            // day for all others, matching the Up and Down order.
                            switch (mSensor.getDisplayType()) {
                                case 1:
                                case 6:
                                case 101:
                                case 104:
                                case 105:
                                case 106:
                                    tempparam = " " + strStandby;  //standby
                                    tempparam = GetString(tempparam, 9) + " ";
                                    tempparam = tempparam + mSensor.getLvlString(mSensor.mStandby,true);
                                    break;
                                default:
                                    tempparam = " " + strDag; //day
                                    tempparam = GetString(tempparam, 9) + " ";
                                    tempparam = tempparam + mSensor.getLvlString(mSensor.mDay);
                                    break;
                            }
                            break;
                        case 26:
                            tempparam = tl + strDag;
                            tempparam = GetString(tempparam, 9) + " ";
                            tempparam = tempparam + mSensor.getLvlString(mSensor.mDay);
                            break;
                        case 93:
                            tempparam = " " + strDag;
                            tempparam = GetString(tempparam, 9) + " ";
                            tempparam = tempparam + mSensor.getLvlString(mSensor.mDay);
                            break;
                        case 104:
                            tempparam = " " + strNacht;
                            tempparam = GetString(tempparam, 9) + " ";
                            tempparam = tempparam + mSensor.getLvlString(mSensor.mNight);
                            break;
                        default:
                            break;
                    }
                    break;
                case MENU_REGIME: //menu regime
                    switch (mActiveSelection) {
                        // With 0 marked, the window shows AUTOMATIC over WORKDAY. Otherwise row 1
                        // shows the previous regime and row 2 the marked one, so 4 shows
                        // SIMULATION over NONE.
                        case 0:
                            tempparam = links + strAUTO;
                            break;
                        case 1:
                            tempparam = " " + strAUTO + " ";
                            break;
                        case 2:
                            tempparam = " " + strWORK + " ";
                            break;
                        case 3:
                            tempparam = " " + strWKND + " ";
                            break;
                        case 4:
                            tempparam = " " + strSIMU + " ";
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (row == 2) {
            switch (mMenuState) {
                case MENU_MAIN:
                    switch (mActiveSelection) {
                        case 2:
                            tempparam = " " + strReg;
                            break;
                        case 4:
                            tempparam = links + strReg;
                            break;
                        case 6:
                            tempparam = links + strQuit;
                            break;
                        default:
                            break;
                    }
                    break;
                case MENU_SENSLIST:
                    if (mLcd.mSensList.size() > 0) {
                        if (mActiveSelection == mFirstSensIndex) {
                            int sensIndex;
                            // Stops at the list size. If the first usable sensor is the only one,
                            // row 2 shows BACK.
                            for (sensIndex = mActiveSelection + 1; sensIndex != mLcd.mSensList.size() && !((Sensor) mLcd.mSensList.get(sensIndex)).isGestuurd(); sensIndex++) ;
                            if (sensIndex == mLcd.mSensList.size()) {
                                tempparam = " " + strBack;
                                break;
                            }
                            tempparam = " " + ((Sensor) mLcd.mSensList.get(sensIndex)).getName();
                            break;
                        }
                        if (mActiveSelection == mLcd.mSensList.size()) {
                            tempparam = links + strBack;
                            break;
                        }
                        tempparam = links + ((Sensor) mLcd.mSensList.get(mActiveSelection)).getName();
                    }
                    break;
                case MENU_SENSOR:
                case MENU_SENSLVL:
                    char tl = links;
                    if (mMenuState == MENU_SENSLVL) tl = ' ';
                    switch (mActiveSelection) {
                        case 25:
                            // A marked row on row 2 of the level screen carries the marker, or a
                            // space in edit mode, in front of its label.
                            tempparam = tl + strNacht;
                            tempparam = GetString(tempparam, 9) + " ";
                            tempparam = tempparam + mSensor.getLvlString(mSensor.mNight);
                            break;
                        case 26:
                            switch (mSensor.getDisplayType()) {
                                case 1:
                                case 6:
                                case 101:
                                case 104:
                                case 105:
                                case 106:
                                    tempparam = " " + strStandby;
                                    tempparam = GetString(tempparam, 9) + " ";
                                    tempparam = tempparam + mSensor.getLvlString(mSensor.mStandby,true);
                                    break;
                                default:
                                    tempparam = " " + strNacht;
                                    tempparam = GetString(tempparam, 9) + " ";
                                    tempparam = tempparam + mSensor.getLvlString(mSensor.mNight);
                            }
                            break;
                        case 93:
                            tempparam = tl + strStandby;
                            tempparam = GetString(tempparam, 9) + " ";
                            tempparam = tempparam + mSensor.getLvlString(mSensor.mStandby,true);
                            break;
                        case 104:
                            tempparam = tl + strBack;
                            break;
                        default:
                            break;
                    }
                    break;
                case MENU_REGIME: //menu regime
                    switch (mActiveSelection) {
                        case 0:
                            tempparam = " " + strWORK + " ";
                            break;
                        case 1:
                            tempparam = links + strWORK;
                            break;
                        case 2:
                            tempparam = links + strWKND;
                            break;
                        case 3:
                            tempparam = links + strSIMU;
                            break;
                        case 4:
                            tempparam = links + strNONE;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (row == 15 && mMenuState == MENU_SENSLVL) {
            char c = 0;
            if (mActiveSelection == 26)
                c = 0x8f;
            else
                c = 0xcf;
            tempparam = tempparam + c;
            if (c != 0) return tempparam;
        }
        // Pads to 16 characters; longer text is returned unchanged.
        for (; tempparam.length() < 16; tempparam = tempparam + " ") ;
        return tempparam;
    }

    /**
     * Fits a label into a field. Shorter text is padded with spaces to lengte characters, and
     * longer text is cut to lengte - 1 characters. With lengte 9, " NIGHT" (6 characters) grows to
     * 9 and a 12-character label shrinks to 8.
     */
    private String GetString(String strIn, int lengte) {
        if (strIn.length() > lengte) {
            return strIn.substring(0, lengte - 1);
        } else {
            for (; strIn.length() < lengte; strIn = strIn + " ") ;
            return strIn;
        }
    }

    @Override
    public void updateParents(short Set) {
        TDSUpdateQueue.push(this);
    }
}
