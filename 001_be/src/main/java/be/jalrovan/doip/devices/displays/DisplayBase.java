/*
 * Common behaviour for bus displays that show one active device at a time, such as a sensor, an
 * audio zone, a message or alarm, or another device a subclass chooses. Options parsed from
 * configuration fill the sensor and audio lists, and the next and previous lookups walk those
 * lists with wrap-around. Alarms are kept newest first and shown as they arrive. Acknowledging or
 * removing an alarm moves the display to the next alarm, or back to the first active device. Most
 * key actions restart a countdown thread; when it expires without being replaced, the display
 * returns to its first active device. Changes to mAlarms and to the active device are made under
 * the object's own lock.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.Clock;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.StringTokenizer;

public abstract class DisplayBase extends TTDevice implements ISupportAlarm, Runnable
{
    /**
     * Holds only messages of type ALARM, each at most once, with the newest at index 0.
     */
    public ArrayList mAlarms = new ArrayList(); // use for active and non-active
    /**
     * The device whose lines the display shows. It is replaced only through setActiveDevice, so
     * the parent links stay in step with it.
     */
    public TTDevice mActDev; // this is the sensor, audio, message device
    /**
     * Off time in minutes, read as unsigned. GetSleepTime caps the countdown at
     * Globals.MessageTimeout, and uses that timeout alone when this value is 0.
     */
    public byte mOledOffTime = 15;
    /**
     * When true, DisplayOnOff also switches the interface's feedback LEDs to night mode while the
     * display is off.
     */
    public boolean mFBLedsOffWithDisplay = false;
    public int mTotalSum;
    /**
     * Menu device that a subclass may create; setActiveDevice links the display to it as parent,
     * the same way it does for a sensor.
     */
    protected TTDevice mMenuStruct = null;
    public boolean mNewProtocol = false;
    public byte mPageCount;
    /**
     * Countdown thread. run() acts only while it is still the thread stored here, so a replaced
     * thread exits quietly.
     */
    Thread mCounter;
    /**
     * Sensors added by 'l' options, in configuration order; GetNextSensor and GetPreviousSensor
     * walk this list cyclically.
     */
    public ArrayList mSensList = new ArrayList();
    /**
     * Audio zones added by 'a' options; GetNextAudio and GetPreviousAudio walk this list
     * cyclically.
     */
    public ArrayList mAudList = new ArrayList();

    public DisplayBase(String name, TTAddress address)
    {
        super(name, address);
        setError((byte) 0);
    }

    /**
     * Expects an option letter and an integer, then hands any remaining tokens to SetOtpions. A
     * non-numeric second token throws NumberFormatException.
     */
    public void setOptions(StringTokenizer tok)
    {
        String optiontype = tok.nextToken();
        int val = Integer.parseInt(tok.nextToken());
        SetOtpions(optiontype, val, tok);
    }

    /**
     * Subclasses override this to add their own letters and defer the rest here; unknown letters
     * are ignored.
     */
    protected void SetOtpions(String optiontype, int val, StringTokenizer tok)
    {
        if ( optiontype.equals("l") )
        {
            // 'l' packs the central number into bits 12-15 and the index into bits 0-11; val
            // 0x2005 gives central 2, index 5.
            short index = (short) (val&0x0FFF);
            byte cent = (byte) ((val&0xF000)>>12);
            AddDeviceToList(new TTAddress(cent, (byte) 20, index), mSensList);
        }
        else if ( optiontype.equals("a") )
        {
            // 'a' takes the central from val and the index from the next token.
            short index = (short) Integer.parseInt(tok.nextToken());
            byte cent = (byte) val;
            AddDeviceToList(new TTAddress(cent, (byte) 31, index), mAudList);
        }
        else if ( optiontype.equals("t") )
        {
            mOledOffTime = (byte) val;
            // Boolean.parseBoolean gives false for anything other than a case-insensitive "true".
            mFBLedsOffWithDisplay = Boolean.parseBoolean(tok.nextToken());
        }
    }

    /**
     * Addresses the central unit does not know are logged and skipped, so the lists hold only
     * devices that resolved.
     */
    protected void AddDeviceToList(TTAddress address, ArrayList list)
    {
        TTDevice dev = TDSMain.cu.getDevice(address);
        if ( dev != null )
        {
            list.add(dev);
        }
        else
        {
            TDSMain.cu.log.error("Invalid device for display " + getName() + ", device address = " + address.getLogString());
        }
    }

    /**
     * Sensor-related action codes go to the active sensor; the other codes switch the display or
     * step through devices.
     */
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
    {
        boolean retval = false;

        switch ( action )
        {
            case 21:
            case 22:
            case 30:
            case 31:
            case 50:
            case 52:
            case 55:
            case 64:
            case 104:
                // Returns whether the sensor handled the action, and false when no sensor is
                // active.
                retval = TransferDoToSensor(command, action, level);
                break;

            case 102:
                DisplayOnOff(level!=0);
                break;

            case 110:
                // Acknowledges the shown message or alarm and returns at once, so this action does
                // not restart the countdown.
                if (mActDev != null && mActDev instanceof Message)
                {
                    ProcesMessageUpDown(mActDev, true);
                    return true;
                }
                return false;

            case 111:
                setActiveDevice(getNextActDev(mActDev));
                UpdateAll(false, false);
                break;

            case 125:
                DisplayOnOff(true);
                break;

            default:
                break;
        }
        // Every action except 110 reaches this line and restarts the countdown, which keeps the
        // current device on screen while keys are used.
        StartTimeOut(false);
        return retval;
    }

    private boolean TransferDoToSensor(int cmd, byte act, byte lvl)
    {
        try
        {
            // The touch-screen handler gets the first chance; the sensor's own deviceDo runs only
            // if that handler declines. Any exception counts as not handled.
            Sensor sens = (Sensor) GetActiveSensor();
            if ( sens == null )
				return false;
			if (sens.tryProcessTouchScreenInput(cmd, act, lvl) == true)
				return true;
            return sens.deviceDo(cmd, act, lvl);
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    protected TTDevice GetActiveSensor()
    {
        if ( mActDev instanceof Sensor )
            return mActDev;
        return null;
    }

    protected void setActiveDevice(TTDevice dev)
    {
        synchronized ( this )
        {
            // The parent link of a clock is kept when the clock is replaced. A new link is added
            // only for sensors and the menu, so messages and audio zones never get one here.
            if ( mActDev != null && !(mActDev instanceof Clock ))
                mActDev.removeParent(this);
            mActDev = dev;
            if ( mActDev != null && (mActDev instanceof Sensor || mActDev == mMenuStruct))
                mActDev.addParent(this);
        }
    }
    
    protected void UpdateLeds()
    {
        UpdateLeds(0);
    }

    /**
     * Pushes buttons numbered startbtn to startbtn+7 straight to the update queue so their LED
     * states are refreshed; missing buttons are skipped.
     */
    protected final void UpdateLeds(int startbtn)
    {
        Interface intf = getInterface();
        if ( intf != null )
        {
            for ( int i=startbtn ; i<startbtn+8 ; i++ )
            {
                // don't use iterators
                Button btn = (Button)intf.mButtons.get(new Byte((byte)i));
                if ( btn != null )
                    TDSUpdateQueue.pushDirect(btn);
            }
        }
    }

    /**
     * Stops the current thread, then starts a fresh one. Calls from the timeout path skip this, so
     * an expiry never arms a new countdown.
     */
    protected void StartTimeOut(boolean fromTimeout)
    {
        if ( fromTimeout )
            return;
        stop();
        StartTimeOut();
    }

    protected void StartTimeOut()
    {
        synchronized(this)
        {
            // If stop() could not end the old thread, no second thread is started and the display
            // only logs.
            if (mCounter != null && mCounter.isAlive())
            {
                TDSMain.cu.log.error("can't start counter thread on LCD (is still running)" + getName());
            }
            else
            {
                mCounter = new Thread( this, "LCD Counter");
                mCounter.setPriority( Thread.MIN_PRIORITY );
                mCounter.start();
            }
        }

    }

    /**
     * Passing null makes the sensor and alarm lookups start from their first entry.
     */
    protected TTDevice getFirstActDev()
    {
        return getNextActDev(null);
    }

    protected abstract TTDevice getNextActDev(TTDevice currentDev);


    protected abstract void UpdateLCD(boolean beep);

    /**
     * A device not in the list gives index -1 and therefore the first alarm. After the last alarm,
     * GetAlarmAfterOverflow decides, and here it gives null. With [A,B,C], B gives C and C gives
     * the overflow result.
     */
    protected final TTDevice GetNextAlarm(TTDevice currentDev)
    {
        synchronized ( this )
        {
            if ( mAlarms.size() > 0 )
            {
                try
                {
                    int index = mAlarms.indexOf(currentDev);
                    if ( index == mAlarms.size()-1 )
                        return GetAlarmAfterOverflow();
                    else
                        return (Message) mAlarms.get(index+1);
                }
                catch (Exception e)
                {
                    TDSMain.cu.log.warn("LCD Problem next alarm");
                    return null;
                }
            }
            else
                return null;
        }
    }

    protected TTDevice GetAlarmAfterOverflow()
    {
        // normally null, display's without scrolling take first alarm
        return null;
    }

    protected TTDevice GetFirstAlarm()
    {
        if ( mAlarms.size() > 0 )
            return (TTDevice) mAlarms.get(0);
        else
            return null;
    }

    protected synchronized Sensor GetNextSensor(TTDevice currentDev)
    {
        return AdjacentSensor(currentDev, true);
    }

    protected synchronized Sensor GetPreviousSensor(TTDevice currentDev)
    {
        return AdjacentSensor(currentDev, false);
    }

    /**
     * Falls back to the first sensor when the current device is not a sensor, or is a sensor not
     * in the list; the second case also logs a warning.
     */
    private Sensor AdjacentSensor(TTDevice currentDev, boolean next)
    {
        if ( mSensList.size() == 0 )
            return null; // allow only empty lists !!!!!!
        if ( currentDev == null || !(currentDev instanceof Sensor) )
            return (Sensor) mSensList.get(0);
        else
        {
            int index = mSensList.indexOf(currentDev);
            if ( index == -1 )
            {
                TDSMain.cu.log.warn("unexpected sensor for LCD");
                return (Sensor)mSensList.get(0);
            }
            else
                return (Sensor)AdjacentDevice(index, mSensList, next);
        }
    }


    protected synchronized AudioZone GetNextAudio(TTDevice currentDev)
    {
        return AdjacentAudio(currentDev, true);
    }

    protected synchronized AudioZone GetPreviousAudio(TTDevice currentDev)
    {
        return AdjacentAudio(currentDev, false);
    }

    private AudioZone AdjacentAudio(TTDevice currentDev, boolean next)
    {
        if ( mAudList == null || mAudList.size() == 0 )
            return null; // allow only empty lists !!!!!!
        if ( currentDev == null || !(currentDev instanceof AudioZone) )
            return (AudioZone) mAudList.get(0);
        else
        {
            int index = mAudList.indexOf(currentDev);
            if ( index == -1 )
            {
                TDSMain.cu.log.warn("unexpected audio zone for LCD");
                return (AudioZone)mAudList.get(0);
            }
            else
                return (AudioZone)AdjacentDevice(index, mAudList, next);
        }
    }

    /**
     * Wraps at both ends: with three devices, next from index 2 gives 0 and previous from index 0
     * gives 2.
     */
    private TTDevice AdjacentDevice(int index, ArrayList devices, boolean next)
    {
        if ( next )
        {
            if ( index == devices.size()-1 )
                return (TTDevice)devices.get(0);
            else
                return (TTDevice)devices.get(index+1);
        }
        else
        {
            if ( index == 0 )
                return (TTDevice)devices.get(devices.size()-1);
            else
                return (TTDevice)devices.get(index-1);
        }
    }

    /**
     * An alarm moves to the front even if it is already present, so the newest is shown first, and
     * the display is updated outside the lock. ShowAlarm runs for any message type, but only
     * alarms enter the list.
     */
    public void addAlarm(Message dev)
    {
        synchronized ( this )
        {
            if (dev.mMessageType == Message.ALARM)
            {
                // ensure uniqueness
                int index = mAlarms.indexOf(dev);
                if ( index != -1 )
                    mAlarms.remove(index);
                mAlarms.add(0, dev);
            }
        }
        ShowAlarm(dev);
    }

    public void removeAlarm(Message dev)
    {
        if ( dev == null )
        {
            TDSMain.cu.log.warn("Can't remove NULL alarm");
            return;
        }
        synchronized ( this )
        {
            // Removes the alarm without sending it the acknowledge call. The display moves on only
            // if this alarm was on screen.
            if (dev.mMessageType == Message.ALARM && mAlarms.contains(dev))
            {
                ProcesMessageUpDown(dev, false);
            }
        }
    }

    /**
     * Gives the subclass a hook before the message becomes active, then redraws with a beep.
     */
    private void ShowAlarm(Message dev)
    {
        PrepareDisplayForMessage(dev);
        setActiveDevice( dev );
        UpdateAll(false, true);
    }

    protected void PrepareDisplayForMessage(Message dev)
    {
        //nop
    }

    /**
     * A plain message just advances to the next device. An alarm is removed; with setAlarmOf true
     * it is also sent deviceDo(0,0,0,0) and the display moves on, otherwise the display moves only
     * if that alarm was active.
     */
    protected synchronized void ProcesMessageUpDown(TTDevice dev, boolean setAlarmOf)
    {
        // ok (select) or upper/dwn
        if ( dev instanceof Message )
        {
            if ( ((Message)dev).mMessageType == Message.MESSAGE )
            {
                setActiveDevice(getNextActDev(mActDev));
                UpdateAll(false, true);
            }
            else
            {
                int index = mAlarms.indexOf(dev);
                if ( index != -1 )
                {
                    mAlarms.remove(dev);
                    if ( setAlarmOf )
                        dev.deviceDo(0, (byte)0, (byte)0, (byte)0);
                    if ( setAlarmOf || dev == mActDev )
                    {
                        if ( mAlarms.size() > 0)
                        {
                            // The alarm that followed the removed one now sits at its index.
                            // Removing B from [A,B,C] shows C; removing C leaves index 2 past the
                            // end of [A,B], so A is shown.
                            if ( index > mAlarms.size()-1 )
                                index = 0;
                            Message NxtMsg = (Message) mAlarms.get(index);
                            ShowAlarm(NxtMsg);
                        }
                        else
                        {
                            // With no alarms left, the display returns to its starting device
                            // without a beep.
                            setActiveDevice(getFirstActDev());
                            UpdateAll(false, false);
                        }
                    }
                }
            }
        }
        else
            TDSMain.cu.log.warn("Processing next message, active device is clock");
    }

    /**
     * fromtimeout true skips re-arming the countdown, so a timeout-driven return home does not
     * start another countdown.
     */
    public void UpdateAll(boolean fromtimeout, boolean beep)
    {
        StartTimeOut(fromtimeout);
        sendMessage((byte)4, (byte)0);
        UpdateLCD(beep);
    }

    public void run()
    {
        try
        {
            // An interrupt from stop() during the sleep ends the thread through the silent
            // InterruptedException catch.
            Thread.sleep(GetSleepTime());
            // Only the ownership check holds the lock: Oled.HandleEndOfTimeout sleeps for the
            // off time, and stop() needs the lock to interrupt it.
            synchronized (this)
            {
                // Exits without acting if a newer counter has replaced this one, or if an
                // interrupt arrived after the sleep; Thread.interrupted also clears the flag.
                if (mCounter != Thread.currentThread() || Thread.interrupted())
                    return;
            }
            HandleEndOfTimeout();
        }
        catch (InterruptedException e) {}
        catch (Exception e)
        {
            TDSMain.cu.log.error("Exception occurred in the display run method", e);
        }
    }

    /**
     * Minutes times 60000 gives milliseconds, so 15 gives 900000, used only when it is below
     * Globals.MessageTimeout.
     */
    protected int GetSleepTime()
    {
        if (mOledOffTime == 0)
            return Globals.MessageTimeout;
        else if ((mOledOffTime & 0xFF) * 60000 < Globals.MessageTimeout)
            return (mOledOffTime & 0xFF) * 60000;
        else
            return Globals.MessageTimeout;
    }

    /**
     * Tries interrupt plus join(300) up to 11 times, about 3.3 s, then logs. The lock is held only
     * for interrupt, so the counter can still lock this in HandleEndOfTimeout. A caller that
     * already holds the lock only interrupts and drops the counter.
     */
    public void stop()
    {
        int interruptcnt = 10;
        if (mCounter != null && mCounter.isAlive())
        {
            try
            {
                while (mCounter.isAlive())
                {
                    synchronized(this)
                    {
                        mCounter.interrupt();
                    }
                    if ( Thread.holdsLock(this) )
                    {
                        mCounter = null;
                        return;
                    }
                    mCounter.join(300);
                    if ( interruptcnt <= 0 )
                        break;
                    interruptcnt--;
                }
                if ( mCounter.isAlive() )
                    TDSMain.cu.log.error("LCD Stop Can't stop: " + getName());
            }
            catch (Exception e)
            {
                TDSMain.cu.log.warn("Problem LCD Stop Can't stop: " + getName());
            }
        }
    }

    /**
     * Redraws for the active device. Only when that device is a sensor is the change passed on to
     * this display's own parents with code 1.
     */
    public void childChanged()
    {
        UpdateLCD(false);
        if ( mActDev != null && mActDev instanceof Sensor )
            updateParents((short) 1);
    }

    /**
     * Sensor-related actions report the active sensor's state, or false without one. The display
     * actions listed next always report true, and all other actions report false.
     */
    public boolean isState(TTFncSet fs, boolean FromButton)
    {
        switch ( fs.mAct )
        {
            case 21:
            case 22:
            case 30:
            case 31:
            case 50:
            case 52:
            case 55:
            case 64:
            case 104:
                if ( GetActiveSensor() != null )
                    return GetActiveSensor().isState(fs, true);
                break;

            case -127:
            case 101:
            case 102:
            case 109:
            case 125:
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * DispData is answered from the active message, and 26 gets a two-byte reply of page number
     * and info. Any other command, or DispData without an active message, gives null.
     */
    public byte[] getMessageData(byte cmd, byte info)
    {
        if ( cmd == BusCommands.DispData)
        {
            if (mActDev != null && mActDev instanceof Message )
                return ((Message)mActDev).getMessageData(cmd, info);
        }
        else if ( cmd == 26)
        {
            byte[] databfr = new byte[2];
            databfr[0] = GetPageNr();
            databfr[1] = info;
            return databfr;
        }
        else
            TDSMain.cu.log.warn("LCD Command not found: " + cmd);
        return null;
    }

    /**
     * Reports page 0; subclasses that have pages override this.
     */
    protected byte GetPageNr()
    {
        return 0;
    }

    /**
     * Prefixes the device's report with a 4-byte header: the first 3 address bytes of this
     * display, then the info byte. A 5-byte report becomes 9 bytes.
     */
    protected byte[] GetDisplayReport(TTDevice dev, byte info)
    {
        if ( dev == null )
            return null;
        byte[] tempbfr = dev.getMessageData(BusCommands.DispReport, info);
        byte[] databfr = new byte[tempbfr.length+4];
        System.arraycopy(tempbfr, 0, databfr, 4, tempbfr.length);
        System.arraycopy(adr.getAddresBytes(), 0, databfr, 0, 3);
        databfr[3] = info;
        return databfr;
    }

    /**
     * Returns false for every key; subclasses override this to handle remote input.
     */
    public boolean HandleRemote(int ActSw)
    {
        return false;
    }

    protected void SetFBLedsNightMode(boolean b)
    {
        //NOP, allowed for display
    }

    /**
     * Runs on the countdown thread and goes back to the starting device with fromtimeout true, so
     * no new countdown starts.
     */
    protected void HandleEndOfTimeout()
    {
        setActiveDevice(getFirstActDev());
        UpdateAll(true, false);
    }

    /**
     * Message 26 carries 0 to switch the display on and 1 to switch it off. Failures while setting
     * the LED night mode are ignored, so the display command still stands.
     */
    protected void DisplayOnOff(boolean on)
    {
        if (on)
            sendMessage((byte)26, (byte)0);
        else
            sendMessage((byte)26, (byte)1);

        if ( mFBLedsOffWithDisplay )
        {
            try
            {
                Interface intf = getInterface();
                if (intf != null)
                    intf.setFBLedsNightMode(!on);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * A nonzero second byte restarts the countdown; an array shorter than 2 bytes is caught and
     * logged.
     */
    public void ProcessPageSet(byte[] data)
    {
        try
        {
            if ( data[1] != 0 )
                StartTimeOut(false);    // restart counter
        }
        catch (Exception e)
        {
            TDSMain.cu.log.error("Received invalid page set, display = " + getName());
        }
    }
}
