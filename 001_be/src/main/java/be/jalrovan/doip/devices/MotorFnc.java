/*
 * Drives a motor through two function sets, one for direction and one for power. Do turns a
 * command, action and level into target mOn/mUp values, halts any running timer thread, then
 * either cuts power at once or starts run on a new thread to set direction and run the motor for a
 * time scaled by the level. ChildChanged and ProcesEthernetMessage read state back from the
 * outputs or from a byte buffer. Every resulting change goes out through UpdateParents. mOn and
 * mUp are guarded by synchronized(this), and mDoLock serializes whole Do calls.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class MotorFnc extends TTDevice implements Runnable
{
    boolean mTimed = false;
    /**
     * Filled by AddFncSet when the type is 'd'; its output gets 0xFF for up and 0x00 for down.
     */
    TTFncSet mDirection;// richting
    /**
     * Filled by AddFncSet for any type other than 'd'.
     */
    TTFncSet mPower;
    /**
     * Compared with the power output's state in ChildChanged: a state of 0 means the motor is off.
     */
    private final byte MTR_DONE = 0;
    private final byte MTR_UP = 1;
    private final byte MTR_DOWN = 2;
    /**
     * Thread running run(). A new one is created each time Do switches the motor on.
     */
    Thread mTimer = null;
    /**
     * Checked by run after each sleep so that an interrupted sequence returns instead of switching
     * more outputs.
     */
    boolean mStop = false;
    /**
     * Held across the whole stop-then-restart sequence in Do so that two commands cannot
     * interleave their timer handling.
     */
    private final Object mDoLock = new Object();

    public boolean mOn = false;
    public boolean mUp = true;
    /**
     * Full run time in seconds, set by SetDla; run sleeps looptijd * 1000 ms.
     */
    private short mRuntime;
	/**
	 * mRuntime scaled by the command level, in seconds.
	 */
	public short looptijd;
	public byte Fnc=0;

    public MotorFnc(String dname, short dnbr, byte cen)
    {
        // The type byte 6 in the address is also sent as byte 2 of GetCCTOutputReport.
        super(dname, new TTAddress(cen, (byte) 6, dnbr));
        mError = 0;
    }

    public boolean AddFncSet(TTFncSet fs, char type)
    {
        if (type == 'd')
            mDirection = fs;
        else
            mPower = fs;
        return true;
    }

    public void SetDla(short dla)
    {
        mRuntime = dla;
    }

    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        // Commands meant for a device on another central unit are forwarded and stop here.
        if ((TransferDoToOtherCentralUnit(cmd, act, lvl, opt, data) == true))
        {
            return true;
        }
        // Command 3 with action 6, 7 or 8 is accepted without touching the motor or stopping its
        // timer.
        if (cmd == 3)
        {
            switch (act)
            {
                case 6:
                case 7:
                case 8:
                    return true;
            }
        }
        synchronized (mDoLock)
        {
        // A running sequence is interrupted and given up to one second to end. If it is still
        // alive, this is only logged and the new command is still processed.
        if (mTimer != null)
            if (mTimer.isAlive())
            {
                mStop = true;
                mTimer.interrupt();
                try
                {
                    mTimer.join(1000);
                }
                catch (Exception e)
                {
                }
                if (mTimer != null)
                    if (mTimer.isAlive())
                        TDSMain.cu.log.Log(3, "Unable to stop the Timer for MotorFnc " + name);
            }
        synchronized (this)
        {
            boolean prvOn = mOn;
            boolean prvUp = mUp;
            if (lvl == 0) //a level of 0x00 is always handled as command 0
            {
                cmd = 0;
                // A level of 100 matters when the motor stays on, as with action 55, which then
                // runs for the full mRuntime.
                lvl = 100;
            }
            // Cleared after the old thread has stopped, so the new thread does not read the flag
            // set for the old one.
            mStop = false;
            switch (cmd)
            {
                case 0:
                case 6:
                    switch (act)
                    {
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 17:
                            mOn = false;
                            break;
                        case 55:
                            mUp = false;
                            mOn = true;
                            break;
                    }
                    break;
                // Command 1 uses the toggle and two-button rules of the Prepare methods. Action 55
                // reverses direction and switches on.
                case 1:
                    switch (act)
                    {
                        case 6:
                        case 17:
                            PrepareStartStop();
                            break;
                        case 7:
                        case 9:
                            PrepareUpStop();
                            break;
                        case 8:
                        case 10:
                            PrepareDownStop();
                            break;
                        case 55:
                            mUp = !mUp;
                            mOn = true;
                            break;
                    }
                    break;
                // Actions 9 and 10 force up or down with power on. Action 17 takes its direction
                // from the motor controller.
                case 2:
                    switch (act)
                    {
                        case 6:
                            PrepareStartStop();
                            break;
                        case 7:
                            PrepareUpStop();
                            break;
                        case 8:
                            PrepareDownStop();
                            break;
                        case 9:
                            mUp = true;
                            mOn = true;
                            break;
                        case 10:
                            mOn = true;
                            mUp = false;
                            break;
                        case 17:
                            mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
                            mOn = true;
                            break;
                    }
                    break;
                case 3:
                    switch (act)
                    {
                        case 9:
                        case 10:
                        case 17:
                            mOn = false;
                            break;
                        case 55:
                            mUp = false;
                            mOn = true;
                            break;
                    }
                    break;
                // These commands always leave the motor on; the action only picks the direction.
                case 5:
                case 7:
                case 255:
                    switch (act)
                    {
                        case 6:
                        case 17:
                            mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
                            break;
                        case 7:
                        case 9:
                        case 55:
                            mUp = true;
                            break;
                        case 8:
                        case 10:
                            mUp = false;
                            break;
                        default:
                            break;
                    }
                    mOn = true;
                    break;
                // Returns false with the state unchanged, but a running sequence has already been
                // interrupted above.
                case 9:
                    return false;
                // Unknown commands keep the current state, so a motor that was on still gets a
                // fresh timer below.
                default:
                    break;
            }
            // Switching off needs no thread: the power output is cleared directly.
            if (mOn == false)
            {
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + mPower.mOutp.adr.GetLogString());
                mPower.Activate(0x00);
            }
            else //if the switch is turned on
            {
                byte templvl = lvl;
                // lvl is a signed byte, so a raw value above 127 reads as negative and is also
                // clamped to 100.
                if (templvl > 100 || templvl < 0)
                    templvl = 100;
                // Example: mRuntime 30 and lvl 50 give 15 seconds. With lvl 33 the result is 9.9,
                // which the cast truncates to 9.
                looptijd = (short) (mRuntime * templvl / 100.0F);
				mTimer = new Thread(this, "MotFnc Timer");
                mTimer.setPriority(3);
                mTimer.start();
            }
            // Parents are told only on a real change. Bit 1 makes UpdateParents write the state
            // log line.
            if (mOn != prvOn || mUp != prvUp)
            {
                UpdateParents((short) 1);
            }
        }
        }
        return true;
    }

    /**
     * Prepares the direction of the motor if a switch is pressed, for step and toggle
     */
    private void PrepareStartStop()
    {
        if (mOn == true)//if the power is on, turn it off
            mOn = false;
        else//if the power is off, turn it on and switch the direction
        {
            // Starting from off reverses the last direction, so repeated presses cycle through
            // stop, opposite direction, stop.
            mUp = !mUp;
            mOn = true;
        }
    }

    /**
     * Prepares the direction of the motor if a switch is pressed, define the UP part of a 2 buttons switch. 
     * The motor can't be turned on when going from down to up in one switch.
     */
    private void PrepareUpStop()
    {
        if (mOn == true)
        {
            // If the motor runs down, pressing up only turns the direction around while mOn stays
            // true; Do then starts a new timer that applies direction and power again.
            if (mUp == true)
                mOn = false;
            else
                mUp = true;
        }
        else
        {
            mUp = true;
            mOn = true;
        }
    }

    /**
     * Prepares the direction of the motor if a switch is pressed, define the DOWN part of a 2 buttons switch. 
     * The motor can't be turned on when going from up to down in one switch.
     */
    private void PrepareDownStop()
    {
        if (mOn == true)
        {
            // Mirror of PrepareUpStop: running up flips to down, running down stops.
            if (mUp == true)
                mUp = false;
            else
                mOn = false;
        }
        else
        {
            mUp = false;
            mOn = true;
        }
    }

    public void run()
    {
        try
        {
            boolean Up;
            boolean On;
            // A snapshot is taken under the lock so that later changes to mOn/mUp do not alter
            // this sequence halfway.
            synchronized (this)
            {
                Up = mUp;
                On = mOn;
            }
            // While the power output reports -1, power is switched off again every second until
            // another state appears or mStop is set.
            byte powerstate = mPower.mOutp.toestand;
            while (true)//keep switching the power off while its state is -1
            {
                if (powerstate != -1)
                    break;
                //Turn off the power of the motor
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + mPower.mOutp.adr.GetLogString());
                mPower.Activate(0x00);
                try
                {
                    Thread.sleep(1000);
                } catch (Exception e)
                {
                }
                if (mStop == true)
                {
                    mStop = false;
                    return;
                }
                powerstate = mPower.mOutp.toestand;
            }
            if (Up == true)
            {
                //Activate the direction of the motor to turn up
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + mDirection.mOutp.adr.GetLogString());
                mDirection.Activate(0xFF);
            } else
            {
                //Activate the direction of the motor to turn down
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + mDirection.mOutp.adr.GetLogString());
                mDirection.Activate(0x00);
            }
            // One second passes between setting the direction and applying power.
            try
            {
                Thread.sleep(1000);
            } catch (Exception e)
            {
            }
            if (mStop == true)
            {
                mStop = false;
                return;
            }
            if (On == true)
            {
                //Turn on the power of the motor
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + mPower.mOutp.adr.GetLogString());
                mPower.Activate(0xFF);
                try
                {
                    // An interrupt from Do or Stop cuts this wait short. The mStop check then
                    // returns without switching power off and leaves that to the caller.
                    Thread.sleep(looptijd * 1000);
                }
                catch (Exception e)
                {
                }
                if (mStop == true)
                {
                    mStop = false;
                    return;
                }
                //Turn off the power of the motor
                TDSMain.cu.log.Log(5, "A;" + adr.GetLogString() + ";" + mPower.mOutp.adr.GetLogString());
                mPower.Activate(0x00);
            }
            return;
        } catch (Exception e)
        {
            // Any failure ends the sequence with a log entry, leaving the outputs as they were.
            TDSMain.cu.log.Log(2, "An Exception occured in the run method of " + getClass().getName() + ": " + name);
            e.printStackTrace();
        }
    }

    /**
     * Same interrupt-and-join as in Do but with a 1.5 second wait, not under mDoLock, and without
     * changing mOn/mUp or any output.
     */
    public void Stop()
    {
        if (mTimer != null)
            if (mTimer.isAlive())
            {
                mStop = true;
                try
                {
                    mTimer.interrupt();
                    mTimer.join(1500);
                    if (mTimer.isAlive())
                        TDSMain.cu.log.Log(2, "MOTFNC Stop Can't stop: " + name);
                } catch (Exception e)
                {
                    TDSMain.cu.log.Log(1, "Problem MOTFNC Stop Can't stop: " + name);
                }
            }
    }

    public void ChildChanged()
    {
        //Gedetecteerde wijziging van uitgang aan deze motor...
        //gebruik deze binnenkomends info om de motor overeen te laten komen.
        synchronized (this)
        {
            boolean mOldOn = mOn;
            boolean mOldUp = mUp;
            // Any power state other than 0 counts as on.
            if (mPower.mOutp.toestand == MTR_DONE)
                mOn = false;
            else
                mOn = true;
            // The device state mirrors the power output's raw state.
            toestand = mPower.mOutp.toestand;
            if (mDirection.mOutp.toestand == 0)
                mUp = false;
            else
                mUp = true;
            // The power output's error wins. A different nonzero error on both outputs becomes 2.
            // Example: power 0 and direction 3 give 3; power 1 and direction 3 give 2.
            byte error = 0;
            error = mPower.mOutp.mError;
            if (error == 0)
                error = mDirection.mOutp.mError;
            else if (mDirection.mOutp.mError != 0 && mDirection.mOutp.mError != error)
                error = 2;
            // 512 marks a motion change and 0x100 an error change. Neither sets bit 1, so no state
            // log line is written.
            short toupdate = 0;
            if (mOldUp != mUp || mOldOn != mOn)
                toupdate |= 512;
            if (error != mError)
            {
                mError = error;
                toupdate |= 0x100;
            }
            if (toupdate != 0)
                UpdateParents(toupdate);
        }
    }

    public boolean IsState(TTFncSet fs, boolean FromButton)
    {
        // Error 3 makes every condition count as met.
        if (mError == 3)
            return true;
        synchronized (this)
        {
            boolean blvl = false;
            // A nonzero level in the function set means the condition expects true.
            if (fs.mLvl != 0)
                blvl = true;
            switch (fs.mAct)
            {
                case 6:
                case 17:
                    if (mOn == blvl)
                        return true;
                    break;
                // Actions 8/10 test "running down" and 7/9 test "running up". Example: act 8 with
                // level 0 holds when the motor is off or running up.
                case 8:
                case 10:
                    if ((mOn && !mUp) == blvl)
                        return true;
                    break;
                case 7:
                case 9:
                    if ((mOn && mUp) == blvl)
                        return true;
                    break;
                case 55:
                    if (mUp == blvl)
                        return true;
                    break;
            }
        }
        return false;
    }

    public byte[] GetCCTOutputReport(byte info)
    {
        // Layout: fixed byte 16, centrale, type 6, number high and low byte, error, direction (1
        // up, 2 down), power (-1 on, 0 off).
        byte[] mess = new byte[8];
        mess[0] = 16;
        mess[1] = adr.centrale;
        mess[2] = 6;
        mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
        mess[4] = (byte) (adr.number & 0x00FF);
        mess[5] = mError;
        if (mUp)
            mess[6] = 1;
        else
            mess[6] = 2;
        if (mOn)
            mess[7] = -1;
        else
            mess[7] = 0;
        return mess;
    }

    public void UpdateParents(short b)
    {
        // Only a change flag with bit 1 writes the "S" log line with power and direction.
        if ((b & 1) == 1)
            TDSMain.cu.log.Log(5, "S;" + adr.GetLogString() + ";" + GetLogBool(mOn) + ";" + GetLogBool(mUp));
        UpdateCentralUnits();
        if (TDSMain.cu.mServerMan != null)
        {
            // The server gets a -15 message only when it has at least one connection.
            if (TDSMain.cu.mServerMan.mConnections.size() > 0)
                TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, (TTDevice) this, (byte) 0));
        }
        UpdateTouchScreens(b);
        TDSUpdateQueue.push(this);
    }

    protected void UpdateTouchScreens(short oorzaak)
    {
        // Screens are grouped per bus index, and messages go to the bus with that index.
        Hashtable screens = GetTouchScreensToUpdate();
        Enumeration e = screens.keys();
        while (e.hasMoreElements())
        {
            Integer key = (Integer) e.nextElement();
            ArrayList busScreens = (ArrayList) screens.get(key);
            // Screens that take a full report get one -14 message listing them. The others get two
            // command-0 messages, info 55 for direction and 6 for power, built by GetMsgData.
            if (NeedReportForScreens(busScreens, true))
            {
                TDSOutputMessage omsg1 = new TDSOutputMessage((byte) -14, (TTDevice) this, (byte) 0, busScreens);
                TDSMain.cu.busses[key].send(omsg1);
            }
            if (this.NeedReportForScreens(busScreens, false))
            {
                TDSOutputMessage omsg1 = new TDSOutputMessage((byte) 0, (TTDevice) this, (byte) 55);
                TDSMain.cu.busses[key].send(omsg1);
                TDSOutputMessage omsg2 = new TDSOutputMessage((byte) 0, (TTDevice) this, (byte) 6);
                TDSMain.cu.busses[key].send(omsg2);
            }
        }
    }

    public byte[] GetMsgData(byte cmd, byte info)
    {
        if (cmd == -14 || cmd == -121)
        {
            byte[] mess = new byte[6];
            mess[0] = 103;
            // The centrale goes into the high nibble, above the high byte of the number. Example:
            // centrale 2 and number 0x0105 give 0x21, 0x05.
            mess[1] = (byte) (adr.centrale << 4 | ((adr.number & 0xFF00) >> 8));
            mess[2] = (byte) (adr.number & 0x00FF);
            mess[3] = mError;
            if (mUp)
                mess[4] = -1;
            else
                mess[4] = 0;
            if (mOn)
                mess[5] = -1;
            else
                mess[5] = 0;
            return mess;
        } else if (cmd == 0)
        {
            byte[] mess = new byte[3];
            mess[0] = info;
            // Only the low byte of the device number is sent here.
            mess[1] = (byte) adr.number;
            // Info 6 reports power; any other info reports direction.
            if (info == 6)
            {
                if (mOn)
                    mess[2] = -1;
                else
                    mess[2] = 0;
            }
            else
            {
                if (mUp)
                    mess[2] = -1;
                else
                    mess[2] = 0;
            }
            return mess;
        } else
        {
            // Other commands produce no data, and the caller receives null.
            TDSMain.cu.log.Log(1, "No data available Command " + cmd + "in MotorFnc");
        }
        return null;
    }

    public byte[] GetEthernetReport()
    {
        byte dir = 0;
        if (mUp != false)
            dir = 1;
        byte pow = 0;
        if (mOn != false)
            pow = 1;
        // Same three-byte layout (error, direction, power) that ProcesEthernetMessage reads.
        return new byte[]
                {
                    mError, dir, pow
                };
    }

    /**
     * Reads three bytes at start (error, direction, power) and returns the offset of the next
     * record. It runs without taking the object lock.
     */
    public int ProcesEthernetMessage(byte[] buff, int start, byte report)
    { //status
        //richting
        //aan
        boolean up = mUp;
        boolean on = mOn;
        short toupdate = 0;
        if (buff[start + 1] == 0)
            mUp = false;
        else
            mUp = true;
        if (buff[start + 2] == 0)
            mOn = false;
        else
            mOn = true;
        // Flag 128 marks a state change from the network; it lacks bit 1, so no state log line is
        // written.
        if (up != mUp || on != mOn)
            toupdate = 128;
        if (mError != buff[start])
        {
            mError = buff[start];
            toupdate |= 0x100;
        }
        if (toupdate != 0)
            UpdateParents(toupdate);
        return start + 3;
    }

    public boolean getCondition(TTFncSet fs)
    {
        boolean blvl = false;
        if (fs.mLvl != 0)
            blvl = true;
        // Only actions 6 (power) and 55 (direction) are tested; any other action gives false.
        if (fs.mAct == 6)
        {
            if (mOn == blvl)
                return true;
        } else if (fs.mAct == 55)
        {
            if (mUp == blvl)
                return true;
        }
        return false;
    }

    protected void UpdateCentralUnits()
    {
        // Only a device owned by this central unit reports its address to every known Centrale.
        if (adr.centrale == TDSMain.cu.cpu)
        {
            Enumeration e = TDSMain.cu.centrales.elements();
            while (e.hasMoreElements())
            {
                Centrale c = (Centrale) e.nextElement();
                c.Report(adr);
            }
        }
    }
}
