/*
 * Drives a paged OLED display panel that shows eight buttons per page, plus a messages page, a
 * sensor-setup menu page and zone readouts for one active sensor and one active audio zone.
 * deviceDo and HandleRemote turn incoming actions into page changes, zone switches or forwarded
 * audio and menu commands, and these all funnel through SetPage, which sets mPageNr, queues the
 * page's buttons and picks or clears the active zones. UpdateLCD then requests reports that
 * getMessageData answers from mActSens and mActAud. The display subscribes to the chosen sensor
 * and zone as their parent, and its timeout logic later returns it to page 0 and puts it to sleep.
 * readBitmapCheckSums must run before readCheckSums, whose image lines index into the array it
 * returns.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedReader;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class Oled extends DisplayBase {

    public static final byte PAGENR_MESSAGES  = 4;
    public static final byte PAGENR_SENSSETUP = 5;
    public static final byte PAGENR_KEYBOARD  = 6;
    public static final byte PAGENR_OTHER     = 7;

    public byte    mPageNr    = 0;                //Ingestelde pagina
    /**
     * Eight slots filled from the 'p' configuration line; slots beyond the tokens present keep
     * their previous value.
     */
    public int[]   mPageSums  = new int[8];      //De checksums van de pagina's uit de configuratie
    /**
     * Parallel to mImgSums: entry j holds a 1-based bitmap number and mImgSums[j] the checksum
     * looked up for it.
     */
    public short[] mImgNumbers;                  //De bitmapnummers uit de configuratie
    public int[]   mImgSums;                     //De checksums van de imgnrs die zijn opgegeven in de configuratie
    public int     mTextSum;                     //De checksum van de teksten

    private int[] mExtraTextSums;          //De checksums van de extra files

    public Sensor   mActSens;
    public AudioZone mActAud;

    /**
     * Delay in milliseconds before HandleEndOfTimeout runs; SetOtpions may lower it so that it
     * stays below the OLED off time.
     */
    private int messageTimeout = Globals.MessageTimeout;

    public Oled(byte cen, String dname, short dnbr) {
        // The address combines the given central and number with a fixed function byte of 30.
        super(dname, new TTAddress(cen, (byte) 30, dnbr));
        mMenuStruct = new OLEDMENU(this);
    }

    //-------------------------------------------------------------------------
    //functie om commando's te ontvangen
    //audio-acties gaan naar de actieve audiozone, 112-119 naar het menu
    //lcd-pagina's: actie 124 (vorige), 125 (gekozen), 126 (volgende)
    //-------------------------------------------------------------------------
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // Commands meant for another central unit are passed on whole, and none of the handling
        // below runs.
        if (transferDoToOtherCentralUnit(command, action, level, option, data))
            return true;
        boolean retval = false;

        switch (action) {
        case 12:
        case 13:
        case 32:
        case 33:
        case 34:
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
            // Audio actions need an active zone; without one the action is reported as unhandled
            // and not passed to the base class.
            if (mActAud == null)
                return false;
            retval = mActAud.deviceDo(command, action, level);
            break;
        case Actions.AUDIOZONE_UP:
            setActiveAudio(GetNextAudio(mActAud));
            // Page-changing and zone-switching branches leave retval false, so only the audio and
            // default branches can report true.
            UpdateAll(true, false);
            break;
        case Actions.AUDIOZONE_DOWN:
            setActiveAudio(GetPreviousAudio(mActAud));
            UpdateAll(true, false);
            break;
        case Actions.SENS_ZONE_UP:
            setActiveSensor(GetNextSensor(mActSens));
            UpdateAll(true, false);
            break;
        case Actions.SENS_ZONE_DOWN:
            setActiveSensor(GetPreviousSensor(mActSens));
            UpdateAll(true, false);
            break;
        case 102:
            //level 0: display gaat slapen
            SetPage((byte) 0, level == 0);
            break;
        case 112:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
            //menu-aansturing
            if (mActDev == mMenuStruct)
                mMenuStruct.deviceDo(command, action, level, option, data);
            break;
        case 120:
            ((OLEDMENU) mMenuStruct).Reset();
            setActiveDevice(mMenuStruct);
            UpdateAll(false, false);
            return true;
        case Actions.PAGE_PREV:
            // Wraps around: with mPageCount 4, page 0 becomes -1 and then 3; a page at or above
            // the count is reset to 0.
            mPageNr--;
            if (mPageNr < 0)
                mPageNr = (byte) (mPageCount - 1);
            if (mPageNr >= mPageCount)
                mPageNr = 0;
            SetPage(mPageNr, false);
            UpdateAll(true, false);
            break;
        case Actions.PAGE_MAIN_SET:
            // Level is the target page; a level outside 0..mPageCount-1 falls back to page 0.
            mPageNr = level;
            if (mPageNr < 0 || mPageNr >= mPageCount)
                mPageNr = 0;
            SetPage(mPageNr, false);
            UpdateAll(true, false);
            break;
        case Actions.PAGE_NEXT:
            mPageNr++;
            // With mPageCount 4, page 3 goes to 4 and wraps to 0.
            if (mPageNr >= mPageCount)
                mPageNr = 0;
            SetPage(mPageNr, false);
            UpdateAll(true, false);
            break;
        default:
            //overige acties doorgeven aan de basisklasse
            retval = super.deviceDo(command, action, level, option, data);
        }
        return retval;
    }

    // ------------------------------------------------------------------------
    protected TTDevice GetActiveSensor() {
        return mActSens;
    }
    // ------------------------------------------------------------------------

    public void sendMessage(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
        // DispData and 0x1a messages are always sent with addend forced to true, whatever the
        // caller passed.
        if (cmd == BusCommands.DispData || cmd == (byte) 0x1a) {
            super.sendMessage(cmd, info, dev, data, true);
        }
        else
            super.sendMessage(cmd, info, dev, data, addend);
    }

    //stuur de boodschappen of de gegevens van audio en sensor naar het display
    protected void UpdateLCD(boolean beep) {
        if (mPageNr == PAGENR_MESSAGES) {
            //update messages
            if (mActDev != null && mActDev instanceof Message) {
                // The header line uses info 0x00 when a beep is wanted and 0xf0 otherwise, then
                // one DispData message follows per line, numbered from 1.
                if (beep)
                    sendMessage(BusCommands.DispData, (byte) 0x00);
                else
                    sendMessage(BusCommands.DispData, (byte) 0xf0);
                for (byte i = 1; i <= ((Message) mActDev).LineCount(); i++)
                    sendMessage(BusCommands.DispData, i);
            }
        }
        else {
            boolean UpdateSens = true;
            boolean UpdateAud = true;
            Interface intf = (Interface) parents.get(0);
            if (intf != null) {
                // Page n owns buttons n*8 to n*8+7; page 2 scans buttons 16 to 23.
                int startbtn = mPageNr * 8;

                for (int i = startbtn; i < startbtn + 8; i++) {
                    Button btn = (Button) intf.mButtons.get(new Byte((byte) i));

                    // A missing button is skipped, as in SetPage, so later buttons on the page are
                    // still checked.
                    if (btn == null)
                        continue;
                    TTFncSet fs = btn.getShort();
                    // Only buttons whose short function set outputs to this display trigger a
                    // readout.
                    if (fs != null && fs.mOutp == this) {
                        if (Actions.isSensorAction(fs.mAct)) {
                            // The flags ensure each report pair goes out at most once per refresh,
                            // even when several buttons on the page show the same zone;
                            // getMessageData answers info 0x1c (28) and 0x14 (20) from the sensor,
                            // and 0x1f (31) and 0x24 (36) from the audio zone.
                            if (UpdateSens && mActSens != null) {
                                UpdateSens = false;
                                sendMessage(BusCommands.DispReport, (byte) 0x1c, true);
                                sendMessage(BusCommands.DispReport, (byte) 0x14, true);
                            }
                        }
                        else {
                            if (Actions.isAudioAction(fs.mAct)) {
                                if (UpdateAud && mActAud != null) {
                                    UpdateAud = false;
                                    sendMessage(BusCommands.DispReport, (byte) 0x1f, true);
                                    sendMessage(BusCommands.DispReport, (byte) 0x24, true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void initialize(boolean starting) {
    }

    public void childChanged() {
        // A change from an active message jumps to the messages page; any other change first
        // requeues the current page's buttons when a zone is shown, then refreshes.
        if (mActDev != null && mActDev instanceof Message) {
            SetPage(PAGENR_MESSAGES, false);
            UpdateAll(true, false);
        }
        else {
            if (mActSens != null || mActAud != null) {
                updateParents((short) 1);
            }
            UpdateAll(true, false);
        }
    }

    protected void setActiveDevice(TTDevice dev) {
        super.setActiveDevice(dev);
        // Keeps the page in step with the active device: no device leaves pages 4 and up for page
        // 0, a Message selects the messages page and the menu selects the sensor-setup page.
        if (mActDev == null) {
            if (mPageNr >= PAGENR_MESSAGES)
                SetPage((byte) 0, false);
        }
        else if (mActDev instanceof Message) {
            if (mPageNr != PAGENR_MESSAGES)
                SetPage(PAGENR_MESSAGES, false);
        }
        else if (mActDev instanceof OLEDMENU) {
            if (mPageNr != PAGENR_SENSSETUP)
                SetPage(PAGENR_SENSSETUP, false);
        }
    }

    public void setActiveSensor(Sensor Sens) {
        synchronized (this) {
            // Under the lock the display deregisters from the old sensor and registers with the
            // new one, so it stays a parent only of the sensor it shows; UpdateLeds runs after the
            // lock is released.
            if (Sens != mActSens) {
                if (mActSens != null)
                    mActSens.removeParent(this);
                mActSens = Sens;
                if (mActSens != null)
                    mActSens.addParent(this);
            }
        }
        UpdateLeds();
    }

    protected void setActiveAudio(AudioZone Audz) {
        synchronized (this) {
            // Same parent swap as setActiveSensor, applied to the audio zone.
            if (mActAud != Audz) {
                if (mActAud != null) //deregister me
                    mActAud.removeParent(this);
                mActAud = Audz;
                if (mActAud != null)
                    //register me
                    mActAud.addParent(this);
            }
        }
        UpdateLeds();
    }

    public void updateParents(short Set) {
        int startbtn = mPageNr * 8;

        //de knoppen van de huidige pagina in de QUEUE zetten
        if (parents.size() > 0) {
            Interface intf = (Interface) parents.get(0);
            if (intf != null) {
                // Queues every button present on the current page so its state is sent again.
                for (int i = startbtn; i < startbtn + 8; i++) {
                    Button btn = (Button) intf.mButtons.get(new Byte((byte) i));

                    if (btn != null)
                        TDSUpdateQueue.pushDirect(btn);
                }
            }
        }
    }

    public void GoToFirstPage() {
        SetPage((byte) 0, false);
    }

    protected void SetPage(byte pg, boolean sleep) {
        //naar messagespagina gaan indien er boodschappen zijn
        if (mAlarms.size() > 0 && mActDev != null && !(mActDev instanceof OLEDMENU))
            if (!sleep)
                pg = PAGENR_MESSAGES;
        mPageNr = pg;
        DisplayOnOff(!sleep);
        // Both calls in this class that request sleep pass page 0, so the nested
        // setActiveDevice(null) finds mPageNr 0 and does not change page again.
        if (sleep)
            setActiveDevice(null);

        int startbtn = mPageNr * 8;
        boolean setupzone = false;
        //de knoppen van de pagina in de QUEUE zetten
        if (parents.size() > 0 && mPageNr != PAGENR_MESSAGES) {
            Interface intf = getInterface();
            if (intf != null) {
                for (int i = startbtn; i < startbtn + 8; i++) {
                    Button btn = (Button) intf.mButtons.get(new Byte((byte) i));

                    if (btn != null) {
                        TDSUpdateQueue.pushDirect(btn);
                        TTFncSet fs = btn.getShort();
                        if (fs != null && fs.mOutp != null) {
                            // The first button on the page whose output is a display marks it as a
                            // zone page: an empty sensor or audio slot is filled with the next one
                            // available, once per page.
                            if (fs.mOutp instanceof DisplayBase && !setupzone) {
                                if (mActSens == null)
                                    setActiveSensor(GetNextSensor(mActSens));
                                if (mActAud == null)
                                    setActiveAudio(GetNextAudio(mActAud));
                                setupzone = true;
                            }
                        }
                    }
                }
            }
        }
        // Pages with no display-bound button drop both zones, which also deregisters this display
        // as their parent.
        if (!setupzone) {
            setActiveSensor(null);
            setActiveAudio(null);
        }
    }

    //bij een nieuwe switch naar de pagina van die switch springen
    //en de timeout herstarten
    public void CheckPageWithInput(byte Sw) {
        byte ActPage;

        // Only switches 0 to 49 map to a page: switch 19 gives page 19/8 = 2. The timeout is
        // restarted for every switch.
        if (Sw <= 49) {
            ActPage = (byte) (Sw / 8);
            if (ActPage != mPageNr) {
                SetPage(ActPage, false);
                UpdateAll(false, false);
            }
        }
        StartTimeOut(false);
    }

    // ------------------------------------------------------------------------
    public boolean isState(TTFncSet fs, boolean FromButton) {
        switch (fs.mAct) {
        case 12:
        case 13:
        case 32:
        case 33:
        case 77:
        case 88:
        case 89:
            // These audio actions report the state of the active zone; without one they fall
            // through to the base class.
            if (mActAud != null)
                return mActAud.isState(fs, true);
            break;
        }
        return super.isState(fs, FromButton);
    }

    // ------------------------------------------------------------------------
    public byte[] getMessageData(byte cmd, byte info) {
        //cmd 0x87 zijn alle msgCmnd voor LCD
        if (cmd == BusCommands.DispReport) {
            // These info codes are the ones UpdateLCD requests with DispReport; any other code is
            // logged and yields null.
            if (info == 36 || info == 31)
                return GetDisplayReport(mActAud, info);
            else if (info == 28 || info == 20 || info == 64)
                return GetDisplayReport(mActSens, info);
            else if (info == 120 || info == 11) {
                if (mActSens != null)
                    return GetDisplayReport(mActDev, info);
            }
            else
                TDSMain.cu.log.warn("OLED No LCD Info");
            return null;
        }
        else
            return super.getMessageData(cmd, info);
    }

    // ------------------------------------------------------------------------
    protected byte GetPageNr() {
        return mPageNr;
    }

    // ------------------------------------------------------------------------
    protected void UpdateLeds() {
        int startbtn = mPageNr * 8;

        // The base class refreshes the LEDs starting at this page's first button, n*8.
        if (parents.size() > 0 && mPageNr != PAGENR_MESSAGES) { //on messages there are no leds
            super.UpdateLeds(startbtn);
        }
    }

    // ------------------------------------------------------------------------
    //pagina's wisselen met de afstandsbediening
    public boolean HandleRemote(int ActSw) {
        switch (ActSw) {
        // Remote keys 35 and 36 go back a page, 37 selects page 0 (level 0) and 38 and 39 go
        // forward; true means the key was consumed.
        case 35:
        case 36:
            deviceDo(255, Actions.PAGE_PREV, (byte) 0, (byte) 0, null);
            return true;
        case 37:
            deviceDo(255, Actions.PAGE_MAIN_SET, (byte) 0, (byte) 0, null);
            return true;
        case 38:
        case 39:
            deviceDo(255, Actions.PAGE_NEXT, (byte) 0, (byte) 0, null);
            return true;
        default:
            break;
        }
        return false;
    }
    // ------------------------------------------------------------------------

    protected TTDevice getNextActDev(TTDevice currentDev) {
        // The next active device is taken from the alarm list, so timeouts step through pending
        // alarms.
        return GetNextAlarm(currentDev);
    }

    protected void HandleEndOfTimeout() {
        super.HandleEndOfTimeout();

        int sleep = 0;
        // The off time is in minutes, held in the low byte: an off time of 5 gives 300000 ms, and
        // with a messageTimeout of 60000 the thread waits a further 240000 ms.
        if ((((mOledOffTime & 0xFF) * 60 * 1000) > messageTimeout)) {
            sleep = ((mOledOffTime & 0xFF) * 60 * 1000) - messageTimeout;
        }
        boolean mForcedEnd = false;
        if(sleep > 0) {
            if (mActDev == null)
                SetPage((byte) 0, false);

            try {
                // Blocks the calling thread for the remaining off time; an interruption sets
                // mForcedEnd and leaves the display awake.
                Thread.sleep(sleep);
            }
            catch (Exception e) {
                    mForcedEnd = true;
            }
        }
        // An off time of 0 means the display never goes to sleep after a timeout.
        if (!mForcedEnd && mOledOffTime != 0)
            SetPage((byte) 0, true);
    }

    //maakt een int[] van de checksums van de bitmaps in een bmp.cfg
    public static int[] readBitmapCheckSums(InputStream bitmapCheckSumFile) {
        int[] sums = null;
        TTBufferedReader df = null;

        try {
            df = new TTBufferedReader(bitmapCheckSumFile, false);
            String line;
            while ((line = df.readLine()) != null) {
                // Each line starts with a type letter and ';'; the letter token is skipped, so
                // countTokens then counts only the values.
                if (line.length() > 0) {
                    //Na een char komt altijd een ';'
                    StringTokenizer toktok = new StringTokenizer(line, ";");
                    toktok.nextToken();
                    switch (line.charAt(0)) {
                    // A line such as "s;10;20;30" yields {10, 20, 30}; a later 's' line replaces
                    // an earlier one, and null is returned when there is none.
                    case 's':
                        sums = new int[toktok.countTokens()];
                        for (int j = 0; j < sums.length; j++)
                            sums[j] = Integer.parseInt(toktok.nextToken());
                    }
                }
            }
        }
        catch (Exception e) {
            TDSMain.cu.log.error("Failed to read aurus_bmp/bmp.cfg");
        }
        finally {
            try {
                bitmapCheckSumFile.close();
                df.close();
            }
            catch (IOException e) {
            }
        }
        return sums;
    }

    //leest het aantal pagina's, de checksums en de bitmapnummers uit de configuratie
    public void readCheckSums(InputStream configInputStream, int[] bitmapSums) {
        TTBufferedReader df = null;
        try {
            df = new TTBufferedReader(configInputStream, false);
            String line;
            while ((line = df.readLine()) != null) {
                if (line.length() > 0) {
                    //Na een char komt altijd een ';'
                    StringTokenizer toktok = new StringTokenizer(line, ";");
                    toktok.nextToken();
                    // Any malformed number or bad index ends the loop through the catch, so the
                    // lines after it are not read.
                    switch (line.charAt(0)) {
                    case 'p':
                        // The first value is the page count; up to eight page checksums follow.
                        mPageCount = (byte) Integer.parseInt(toktok.nextToken());
                        for (int j = 0; j < 8; j++)
                            if (toktok.hasMoreTokens())
                                mPageSums[j] = Integer.parseInt(toktok.nextToken());
                        break;
                    case 't':
                        mExtraTextSums = new int[toktok.countTokens()];
                        for (int j = 0; j < mExtraTextSums.length; j++)
                            mExtraTextSums[j] = Integer.parseInt(toktok.nextToken());
                        break;
                    case 's':
                        //de eerste waarde is de totaal checksum, dan volgt de checksum voor de teksten
                        mTotalSum = Integer.parseInt(toktok.nextToken());
                        if (toktok.hasMoreTokens())
                            mTextSum = Integer.parseInt(toktok.nextToken());
                        break;
                    case 'i':
                        mImgNumbers = new short[toktok.countTokens()];
                        mImgSums = new int[toktok.countTokens()];

                        for (int j = 0; j < mImgNumbers.length; j++) {
                            mImgNumbers[j] = Short.parseShort(toktok.nextToken());
                            // Bitmap numbers are 1-based: "i;3;1" with bitmapSums {10, 20, 30}
                            // gives mImgNumbers {3, 1} and mImgSums {30, 10}.
                            mImgSums[j] = bitmapSums[mImgNumbers[j] - 1];
                        }
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            TDSMain.cu.log.error("IOError while reading AURUS-OLED configuration: " + getName());
        }
        catch (Exception e) {
            TDSMain.cu.log.error("Error while reading AURUS-OLED configuration: " + getName());
        }
        finally {
            try {
                if (df != null)
                    df.close();
                configInputStream.close();
            }
            catch (IOException e) {
            }
        }

    }

    public int getExtraStringFileCount() {
        if (mExtraTextSums == null)
            return 0;
        return mExtraTextSums.length;
    }

    public int getExtraTextSum(int index) {
        // Returns 0 both when there are no extra files and when the index is out of range.
        if (mExtraTextSums == null)
            return 0;
        try {
            return mExtraTextSums[index];
        }
        catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

    @Override
    protected void SetOtpions(String optiontype, int option, StringTokenizer st) {
        super.SetOtpions(optiontype, option, st);
        // Keeps the message timeout below the off time: with an off time of 1 minute (60000 ms)
        // and a timeout of 60000 or more, the timeout becomes 30000, leaving HandleEndOfTimeout a
        // positive 30000 ms wait.
        if (messageTimeout >= ((mOledOffTime & 0xFF) * 60 * 1000) && mOledOffTime != 0)
            messageTimeout = (int) ((mOledOffTime & 0xFF) * 60 * 1000 / 2F);
    }

    @Override
    protected int GetSleepTime() {
        // The base class reads this value as its sleep delay, so the adjusted messageTimeout
        // applies there too.
        return messageTimeout;
    }
}
