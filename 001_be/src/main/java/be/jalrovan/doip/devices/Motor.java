/*
 * Models a motor with an on/off state (mOn) and an up/down direction (mUp), turns commands into a
 * function code (Fnc), a run time (looptijd) and a bus message, and then reports the new state. Do
 * first offers the command to TransferDoToOtherCentralUnit. Otherwise, under the object lock, it
 * changes mOn/mUp according to cmd and act, derives Fnc and looptijd, pushes a backup, sends
 * message 17 and reports to the other centrales. On the central unit that owns it, the constructor
 * restores state from the backup table. ProcesEthernetMessage overwrites state with values from
 * the other unit, and UpdateParents fans each change out to the log, server connections, touch
 * screens and the update queue.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Motor extends TTDevice {

    /**
     * Function codes written to Fnc: Do sets MTR_STOP when the motor ends up off, MTR_UP/MTR_DOWN
     * for full runs and the pulse variants for short runs. MTR_DONE is only the initial value.
     */
    public static final byte MTR_DONE = 0x0;
    public static final byte MTR_UP = 0x1;
    public static final byte MTR_DOWN = 0x2;
    public static final byte MTR_PLSUP = 0x5;
    public static final byte MTR_PLSDOWN = 0x6;
    public static final byte MTR_STOP = 0x3;

    /**
     * mOn and mUp together are the persisted state: they are saved through TDSBackupQueue and
     * restored in the constructor.
     */
    public boolean mOn = false;
    public boolean mUp = true;
    public byte mIndex;

    private short mRuntime;

    /**
     * Run time for the last start command: mRuntime scaled by the level percentage in Do, or the
     * full mRuntime in Initialize.
     */
    public short looptijd;
    public byte mPulsetime;

    public byte Fnc = MTR_DONE; //Commando

    public Motor(
            byte cen,
            String dname,
            short dnbr,
            byte pt,
            short rt,
            byte index
    ) {

        // The address combines the central unit, function byte 103 and the device number.
        super(dname, new TTAddress(cen, (byte) 103, dnbr));
        mPulsetime = pt;
        mRuntime = rt;
        mIndex = index;

        //only if the device is local
        if (adr.centrale == TDSMain.cu.cpu && !TDSMain.cu.PCDebug) {
            byte[] temp = TDSMain.cu.mBackUp.get(adr);
            if (temp != null)
            {
                if (temp[0] == 0x1) mOn = true;
                if (temp[1] == 0x0) mUp = false;
            }
        }
    }

    @Override
    public boolean Do(
            int cmd,
            byte act,
            byte lvl,
            byte opt,
            byte[] data
    ) {

        // A command taken by another central unit reports success without touching local state.
        if (TransferDoToOtherCentralUnit(cmd, act, lvl, opt, data)) return true;
        synchronized (this) {

            // The previous values are kept so that UpdateParents runs only when power or direction
            // actually changed.
            boolean prvOn = mOn;
            boolean prvUp = mUp;

            // Level 0 turns any command into the stop branch. For example, Do(2, 9, 0, ...)
            // becomes cmd 0 with act 9 and switches the motor off, and cmd 9 with level 0 is a
            // stop rather than a rejection.
            if (lvl == 0) {
                cmd = 0;
                lvl = 100;
            }

            // cmd decides how act is read: acts 6/17 concern power, 7/9 up, 8/10 down and 55
            // direction. Act values not listed leave the state unchanged, but the message and
            // backup below are still sent, as they are for unlisted cmd values.
            switch (cmd) {
                case 0:  //Commando STOP
                case 6: {
                    switch (act) {
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 17: {
                            mOn = false;
                        }
                        break;
                        case 55: {
                            mUp = false;
                            mOn = true;
                        }
                        break;
                    }
                }
                break;
                case 1: {
                    switch (act) {
                        case 6:
                        case 17: {
                            PrepareStartStop();
                        }
                        break;
                        case 7:
                        case 9: {
                            PrepareUpStop();
                        }
                        break;
                        case 8:
                        case 10: {
                            PrepareDownStop();
                        }
                        break;
                        case 55: {
                            mUp = !mUp;
                            mOn = true;
                        }
                        break;
                    }
                }
                break;
                case 2: {
                    switch (act) {
                        case 6: {
                            PrepareStartStop();
                        }
                        break;
                        case 7: {
                            PrepareUpStop();
                        }
                        break;
                        case 8: {
                            PrepareDownStop();
                        }
                        break;
                        case 9: {
                            mUp = true;
                            mOn = true;
                        }
                        break;
                        case 10: {
                            mOn = true;
                            mUp = false;
                        }
                        break;
                        case 17: {
                            // The new direction comes from the motor controller's GetDirection,
                            // given the current direction.
                            mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
                            mOn = true;
                        }
                        break;
                    }
                }
                break;
                case 3: {
                    switch (act) {
                        case 6:
                        case 7:
                        case 8: {
                            // Returns before the backup, the message and any reports, so these
                            // acts have no effect under cmd 3.
                            return true;
                        }
                        case 9:
                        case 10:
                        case 17: {
                            mOn = false;
                        }
                        break;
                        case 55: {
                            mUp = false;
                            mOn = true;
                        }
                        break;
                    }
                }
                break;
                // Commands 5, 7 and 255 always switch the motor on and only choose the direction.
                case 5:
                case 7:
                case 255: {
                    switch (act) {
                        case 6:
                        case 17: {
                            mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
                        }
                        break;
                        case 7:
                        case 9:
                        case 55: {
                            mUp = true;
                        }
                        break;
                        case 8:
                        case 10: {
                            mUp = false;
                        }
                        break;
                    }
                    mOn = true;
                }
                break;
                case 9: {
                    // Rejected with false and no message, unless level 0 already turned it into a
                    // stop.
                    return false;
                }
                default:
                    break;
            }

            if (!mOn) Fnc = MTR_STOP;
            else {
                if (mError == 4)
                    mError = 0;

                // lvl is a signed byte, so levels 128–255 arrive negative and are clamped to 100,
                // like 101–127.
                byte templvl = lvl;
                if (templvl > 100 || templvl < 0) templvl = 100;

                // Example: mRuntime 600 and level 50 give looptijd 300. Level 0 never gets here
                // with 0, because it was turned into 100.
                looptijd = (short) (mRuntime * (float) templvl / 100.0F);

                if (mUp) {
                    // A pulse is chosen only when mPulsetime is nonzero and either the level is 20
                    // or less or cmd is 2. Example: pulse time 5, level 15, cmd 1 gives MTR_PLSUP;
                    // level 50 with cmd 2 also gives a pulse.
                    if (mPulsetime == 0 || (templvl > 20 && cmd != 2)) {
                        Fnc = MTR_UP;
                    } else {
                        Fnc = MTR_PLSUP;
                    }
                } else {
                    if (mPulsetime == 0 || (templvl > 20 && cmd != 2)) {
                        Fnc = MTR_DOWN;
                    } else {
                        Fnc = MTR_PLSDOWN;
                    }
                }
            }
            // Backup, message and central-unit report go out even when the state did not change,
            // so a repeated stop resends MTR_STOP. Parents get cause 1 only on a real change.
            TDSBackupQueue.push(this);
            SendMsg((byte) 17, mIndex);
            UpdateCentralUnits();

            if (mOn != prvOn || mUp != prvUp) UpdateParents((short) 1);
        }

        return true;
    }

    /**
     * Toggle: a running motor stops, and a stopped motor starts in the reversed direction.
     * Example: off and up becomes on and down.
     */
    private void PrepareStartStop() {
        if (mOn) mOn = false;
        else {
            mUp = !mUp;
            mOn = true;
        }
    }

    /**
     * Running up stops; running down reverses to up without stopping; stopped starts up.
     */
    private void PrepareUpStop() {
        if (mOn) {
            if (mUp)
                mOn = false;
            else
                mUp = true;
        } else {
            mUp = true;
            mOn = true;
        }
    }

    /**
     * Mirror of PrepareUpStop: running down stops, running up reverses to down, stopped starts
     * down.
     */
    private void PrepareDownStop() {
        if (mOn) {
            if (mUp)
                mUp = false;
            else
                mOn = false;
        } else {
            mUp = false;
            mOn = true;
        }
    }

    /**
     * Cause 1024 (0x400) makes UpdateParents log and report to the other centrales. The backup is
     * pushed even when the motor was already off, outside the lock.
     */
    public void setOff() {
        synchronized (this) {
            if (mOn) {
                mOn = false;
                UpdateParents((short) 1024);
            }
        }
        TDSBackupQueue.push(this);
    }

    @Override
    public boolean IsState(TTFncSet fs, boolean FromButton) {
        // An mError of 3 makes every condition match, before the lock is taken.
        if (mError == 3) return true;
        boolean blvl;

        synchronized (this) {
            blvl = false;
            // A nonzero level asks for true. Example: act 8 with level 1 matches only a motor
            // running down; with level 0 it matches a stopped motor or one running up. Unlisted
            // acts never match.
            if (fs.mLvl != 0) blvl = true;

            switch (fs.mAct) {
                case 6:
                case 17: {
                    if (mOn == blvl) return true;
                }
                break;
                case 7:
                case 9: {
                    if ((mOn && mUp) == blvl) return true;
                }
                break;
                case 8:
                case 10: {
                    if ((mOn && !mUp) == blvl) return true;
                }
                break;
                case 55: {
                    if (mUp == blvl) return true;
                }
                break;
            }
            return false;
        }
    }

    @Override
    public void Initialize() {
        // Only the owning unit acts. A motor restored as on is restarted for the full mRuntime in
        // its direction, never as a pulse, and cause 1 logs the state in either case.
        if (TDSMain.cu.cpu == adr.centrale) {
            if (mOn) {
                looptijd = mRuntime;
                if (mUp) Fnc = MTR_UP;
                else Fnc = MTR_DOWN;
                SendMsg((byte) 17, mIndex);
            }
            UpdateParents((short) 1);
        }
    }

    @Override
    public byte[] GetMsgData(byte cmd, byte info) {
        byte[] mess;

        // Full 6-byte report: byte 1 holds the centrale shifted into the high nibble, ORed with
        // the high byte of the number. Example: centrale 2, number 0x0105 gives 0x21 then 0x05.
        // Flags are 0xFF or 0x00.
        if (cmd == -14 || cmd == -121) {
            mess = new byte[6];
            mess[0] = adr.fnc;
            mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xff00) >> 8));
            mess[2] = (byte) (adr.number & 0xff);
            mess[3] = mError;
            if (mUp) mess[4] = (byte) 0xFF;
            else mess[4] = 0x00;
            if (mOn) mess[5] = (byte) 0xFF;
            else mess[5] = 0x00;
            return mess;
        } else if (cmd == 0) {
            mess = new byte[3];
            mess[0] = info;
            mess[1] = (byte) adr.number;
            if (info == 6) {
                if (mOn) mess[2] = (byte) 0xFF;
                else mess[2] = 0x00;
            } else {
                if (mUp) mess[2] = (byte) 0xFF;
                else mess[2] = 0x00;
            }
            return mess;
        } else
            TDSMain.cu.log.Log(1, "No data available Command " + cmd + "in Motor");

        return null;
    }

    @Override
    public byte[] GetCCTOutputReport(byte info) //info is unused
    {
        // This report encodes direction as 1 for up and 2 for down, not the 0xFF/0x00 used in
        // GetMsgData.
        byte mess[] = new byte[8];
        mess[0] = 16;
        mess[1] = adr.centrale;
        mess[2] = 6; //Actie
        mess[3] = (byte) ((adr.number & 0xff00) >> 8); //H
        mess[4] = (byte) (adr.number & 0xff);  //L
        mess[5] = mError;
        if (mUp) mess[6] = 0x01;
        else mess[6] = 0x02;
        if (mOn) mess[7] = (byte) 0xFF;
        else mess[7] = 0x00;
        return mess;
    }

    @Override
    public void UpdateParents(short oorzaak) {
        // Bit 1 only logs. Bit 0x400 without 0x80 or 0x100 also reports to the centrales, so the
        // Ethernet causes 0x80/0x100 neither log nor report back, but still reach the server,
        // screens and update queue.
        if ((oorzaak & 1) == 1) {
            TDSMain.cu.log.Log(5, "S;" + adr.GetLogString() + ";" + GetLogBool(mOn) + ";" + GetLogBool(mUp));
        } else if (
                (oorzaak & 0x80) != 0x80 &&
                        (oorzaak & 0x100) != 0x100 &&
                        (oorzaak & 0x400) == 0x400
                ) {
            TDSMain.cu.log.Log(5, "S;" + adr.GetLogString() + ";" + GetLogBool(mOn) + ";" + GetLogBool(mUp));
            UpdateCentralUnits();
        }

        // The server gets a -15 message only while it has at least one connection.
        if (TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0)
            TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, (TTDevice) this, (byte) 0));
        UpdateTouchScreens(oorzaak);

        TDSUpdateQueue.push(this);
    }

    @Override
    protected void UpdateTouchScreens(short oorzaak) {
        // Screens are grouped by bus index. Each bus gets the full -14 report and/or the two short
        // reports (55 for direction, 6 for power), as NeedReportForScreens decides.
        Hashtable screens = GetTouchScreensToUpdate();
        for (Enumeration e = screens.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            ArrayList busScreens = (ArrayList) screens.get(key);
            //Update de centrale Touchscreens
            if (NeedReportForScreens(busScreens, true)) {
                TDSOutputMessage omsg = new TDSOutputMessage((byte) -14, this, (byte) 0, busScreens);
                TDSMain.cu.busses[key].send(omsg);
            }
            if (NeedReportForScreens(busScreens, false)) {
                TDSOutputMessage omsg = new TDSOutputMessage((byte) 0, (TTDevice) this, (byte) 55); //up/down
                TDSMain.cu.busses[key].send(omsg);
                omsg = new TDSOutputMessage((byte) 0, (TTDevice) this, (byte) 6); //toggle
                TDSMain.cu.busses[key].send(omsg);
            }
        }
    }

    @Override
    public byte[] GetEthernetReport() {
        // Three bytes (error, direction 1/0, power 1/0) in the same order that
        // ProcesEthernetMessage reads.
        byte updown = 0;
        if (mUp) updown = 1;
        byte pow = 0;
        if (mOn) pow = 1;
        return new byte[]{
                mError,
                updown,
                pow
        };
    }

    @Override
    public int ProcesEthernetMessage(byte[] buff, int start, byte report) {
        boolean up = mUp;
        boolean on = mOn;
        short toupdate = 0;

        if (buff[start + 1] == 0) mUp = false;
        else mUp = true;

        if (buff[start + 2] == 0) mOn = false;
        else mOn = true;

        if (up != mUp || on != mOn)
            toupdate = 128;


        if (mError != buff[start]) {
            mError = buff[start];
            toupdate |= 0x100;
        }

        if (toupdate != 0)
            UpdateParents(toupdate);

        return start + 3;
    }

    @Override
    protected void UpdateCentralUnits() {
        // Only the owning unit reports its address to each known centrale, so remote copies do not
        // echo updates.
        if (adr.centrale == TDSMain.cu.cpu) {
            //Update de andere centrales
            for (Enumeration e = TDSMain.cu.centrales.elements(); e.hasMoreElements(); ) {
                Centrale c = (Centrale) e.nextElement();
                c.Report(adr);
            }
        }
    }

    @Override
    public boolean getCondition(TTFncSet fs) {
        boolean blvl = false;
        if (fs.mLvl != 0) blvl = true;
        if (fs.mAct == 6) {
            if (mOn == blvl) return true;
        } else if (fs.mAct == 55) {
            if (mUp == blvl) return true;
        }
        return false;
    }
}
