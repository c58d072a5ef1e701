package be.jalrovan.doip.devices.displays;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Gb2312Convertor;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.StringTokenizer;

public class LCD extends DisplayBase
{
    /**
     * Cleared by option 'd'; while true, the clock replaces the first sensor as home device.
     */
    public boolean mShowClock = true;

    /**
     * Registers as a parent of the central clock, a link that setActiveDevice never removes, and
     * creates its menu.
     */
    public LCD(byte cen, String dname, short dnbr)
    {
        super(dname, new TTAddress(cen, TTDevs.LCD, dnbr));
        TDSMain.cu.mClock.addParent(this);
        setError((byte) 0);
        mMenuStruct = new LCDMENU(this);
    }

    /**
     * Cycles through alarms while any exist, and through sensors only when none are pending.
     */
    protected TTDevice getNextActDev(TTDevice currentDev)
    {
        synchronized ( this )
        {
            if ( mAlarms.size() > 0 )
                return GetNextAlarm(currentDev);
            else
                return GetNextSensor(currentDev);
        }
    }

    protected void SetOtpions(String optiontype, int val, StringTokenizer tok)
    {
        if ( optiontype.equals("d") )
            mShowClock = false;
        else
            super.SetOtpions(optiontype, val, tok);
    }

    /**
     * Commands meant for another central unit are handed on first. Keys 1 and 2 acknowledge a
     * shown message; otherwise they go to a powered sensor as actions 21 and 22, or to the open
     * menu. Keys 4 to 9 map to sensor actions 104, 30, 31, 26, 25 and 93.
     */
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data)
    {
        if (transferDoToOtherCentralUnit(command, action, level, option, data))
            return true;

        boolean retval = false;

        switch ( action )
        {
            case 1:
                if ( mActDev == null )
                    return false;
                else if ( mActDev instanceof Message )
                {
                    ProcesMessageUpDown(mActDev, true);
                    return true;
                }
                // An unpowered sensor ignores up and down.
                if ( mActDev instanceof Sensor )
                {
                    if (((Sensor)mActDev).mPower )
                        retval = mActDev.deviceDo(command, (byte)21, level);
                }
                else if ( mActDev == mMenuStruct )
                    mMenuStruct.deviceDo(command, action, level, option, data);
                break;
            case 2:
                if ( mActDev == null )
                    return false;
                else if ( mActDev instanceof Message )
                {
                    ProcesMessageUpDown(mActDev, true);
                    return true;
                }
                if ( mActDev instanceof Sensor )
                {
                    if ( ((Sensor)mActDev).mPower )
                        retval = mActDev.deviceDo(command, (byte)22, level);
                }
                else if ( mActDev == mMenuStruct )
                    mMenuStruct.deviceDo(command, action, level, option, data);
                break;
            case 4:
                if ( mActDev != null && mActDev instanceof Sensor )
                    retval = mActDev.deviceDo(command, (byte)104, level);
                break;
            case 5:
                if ( mActDev != null && mActDev instanceof Sensor )
                    retval = mActDev.deviceDo(command, (byte)30, level);
                break;
            case 6:
                if ( mActDev != null && mActDev instanceof Sensor )
                    retval = mActDev.deviceDo(command, (byte)31, level);
                break;
            case 7:
                if ( mActDev != null && mActDev instanceof Sensor )
                    retval = mActDev.deviceDo(command, (byte)26, level);
                break;
            case 8:
                if ( mActDev != null && mActDev instanceof Sensor )
                    retval = mActDev.deviceDo(command, (byte)25, level);
                break;
            case 9:
                if ( mActDev != null && mActDev instanceof Sensor )
                    retval = mActDev.deviceDo(command, (byte)93, level);
                break;
            // Outside the menu, key 3 advances to the next alarm or sensor.
            case 3:
                if ( mActDev != null && mActDev == mMenuStruct )
                    mMenuStruct.deviceDo(command, action, level, option, data);
                else
                {
                    setActiveDevice(getNextActDev(mActDev));
                    UpdateAll(false, false);
                    return true;
                }
                break;
            // Key 11 opens the menu from its start, or passes the key on when the menu is already
            // shown.
            case 11:
                if ( mActDev != null && mActDev instanceof LCDMENU )
                    mActDev.deviceDo(command, action, level, option, data);
                else
                {
                    setActiveDevice(mMenuStruct);
                    ((LCDMENU)mMenuStruct).Reset();
                    UpdateAll(false, false);
                    return true;
                }
            default:
                break;
        }
        return retval;
    }

    /**
     * No countdown runs while the home device is shown, since its expiry would only return to the
     * same device.
     */
    protected void StartTimeOut(boolean fromTimeout)
    {
        if ( fromTimeout )
            return;
        stop();
        if ( mActDev != getFirstActDev() )
            StartTimeOut();
    }

    /**
     * getNextActDev(null) yields the first alarm if any, else the first sensor. A sensor is
     * replaced by the clock when mShowClock is set, and no device at all also gives the clock.
     */
    protected TTDevice getFirstActDev()
    {
        TTDevice dev = super.getFirstActDev();
        if ( dev == null || ((dev instanceof Sensor ) && mShowClock) )
            return TDSMain.cu.mClock;
        else
            return dev;
    }

    protected TTDevice GetAlarmAfterOverflow()
    {
        return GetFirstAlarm();
    }

    /**
     * LED feedback depends on the active device through isState, so the first 8 buttons are
     * refreshed after every change.
     */
    protected void setActiveDevice(TTDevice dev)
    {
        super.setActiveDevice(dev);
        UpdateLeds();
    }

    protected void UpdateLCD(boolean beep)
    {
        if ( mActDev == null )
			return;
		// Beeps with the message's own beep count only when a beep is requested and a message is
		// active.
		if ( (mActDev instanceof Message) && beep == true )
			sendMessage(BusCommands.BuzzerActivate, ((Message)mActDev).mBeeps);
        sendMessage(BusCommands.LCDString, (byte)1);
        sendMessage(BusCommands.LCDString, (byte)2);
        if ( mActDev == mMenuStruct && ((LCDMENU)mMenuStruct).mMenuState == 7 )
            sendMessage(BusCommands.LCDString, (byte)15);
    }

    /**
     * Picks the home device only on the first call, with fromtimeout true so no countdown starts,
     * then lets the menu recompute its sensor index.
     */
    public void initialize(boolean starting)
    {
        if ( mActDev == null )
        {
            setActiveDevice( getFirstActDev() );
            UpdateAll(true, false);
        }
        if (mMenuStruct != null)
			((LCDMENU)mMenuStruct).CalcFirstSensIndex();
	}

    /**
     * Leaves the menu for the home device without arming the countdown.
     */
    public void HideMenuStruct()
    {
        setActiveDevice( getFirstActDev() );
        UpdateAll(true, false);
    }

    public byte[] getMessageData(byte cmd, byte info)
    {
        if ( cmd == BusCommands.LCDString )
        {
            return GetLCDStringData(info);
        }
        else
        {
            TDSMain.cu.log.warn("LCD " + getName() + ", invalid command: " + cmd);
            return null;
        }
    }

    /**
     * Line indexes below 15 give an index byte plus 16 text bytes, padded with zeros. Indexes of
     * 15 and above give the index byte and one character.
     */
    private byte[] GetLCDStringData(byte info)
    {
        String text = GetLineForActiveDevice(info);
        byte[] databfr; // 1 index byte + 16 character bytes
        if ( info < 15 )
        {
            databfr = new byte[17];
            databfr[0] = info;
            boolean unicode = false;
            // Splits each char into its high and low byte; any nonzero high byte switches the
            // whole line to the double-byte path.
            int[] int_array = new int[text.length()*2];
            for ( int i=0 ; i<text.length() ; i++ )
            {
                char tempc = text.charAt(i);
                int_array[2*i] = (tempc&0xFF00) >> 8;
                int_array[2*i+1] = (tempc&0x00FF);
                if( int_array[2*i] > 0 )
                    unicode = true;
            }

            // Each step fills 2 bytes. A wide char becomes its GB2312 pair, two 8-bit chars in a
            // row share a pair, and a lone 8-bit char before a wide one or at the end is padded
            // with a space. For "A" followed by a wide char, bytes 1-2 get 'A' and a space, and
            // bytes 3-4 get the GB2312 pair.
            for ( int ut = 0,datbuffteller = 0 ; unicode == true && ut < int_array.length && datbuffteller < 16 ; ut+=2,datbuffteller+=2 )
            {
                if ( int_array[ut] != 0 )
                {
                    byte tmp[] = Gb2312Convertor.unicodeToGb2312(int_array[ut+1],int_array[ut]);
                    databfr[datbuffteller+1] = tmp[0];
                    databfr[datbuffteller+2] = tmp[1];
                }
                else if ( ut+2 < int_array.length && int_array[ut+2]== 0 )
                {
                    databfr[datbuffteller+1] = (byte)int_array[ut+1];
                    databfr[datbuffteller+2] = (byte)int_array[ut+3];
                    ut+=2;
                }
                else
                {
                    databfr[datbuffteller+2]=32;
                    databfr[datbuffteller+1] = (byte)int_array[ut+1];
                }
            }
            // Plain 8-bit text copies the low bytes, truncated to 16 characters.
            for ( int ut = 0; unicode == false && ut < int_array.length/2 && ut < 16 ; ut++ )
            {
                databfr[ut+1] = (byte)int_array[2*ut+1];
            }
        }
        else
        {
            databfr = new byte[2];
            databfr[0] = info;
            databfr[1] = (byte)text.charAt(0);
        }

        return databfr;
    }

    /**
     * Returns an empty string when no device is active.
     */
    public String GetLineForActiveDevice(byte index)
    {
        synchronized ( this )
        {
            if ( mActDev != null )
                return mActDev.getLine(index);
            else
                return "";
        }
    }

    /**
     * Empty override, so setError has no effect on this display.
     */
    public void setError(byte err)
    {
    }

    /**
     * Ignores the set code and queues this display for a bus update instead of notifying parents.
     */
    public void updateParents(short Set)
    {
        TDSUpdateQueue.push(this);
    }

    /**
     * With a sensor active, the sensor is treated as a TempSensor. Keys 1 and 2 show up/down
     * feedback and 4 shows power. Keys 7, 8 and 9 light when the preset matches the action
     * deviceDo sends for that key (26, 25 and 93). Other cases fall back to the base.
     */
    public boolean isState(TTFncSet fs, boolean FromButton)
    {
        if ( mActDev == null || !(mActDev instanceof Sensor))
            return super.isState(fs, FromButton);

        TempSensor sens = (TempSensor)mActDev;

        switch ( fs.mAct )
        {
            case 2:
                return sens.getUpDownButtonFeedBackState(false);
            case 1:
                return sens.getUpDownButtonFeedBackState(true);
            case 4:
                if ( sens.mPower )
                    return true;
                return false;
            case 7:
                if ( sens.mActPreset == 26 )
                    return true;
                return false;
            case 8:
                if ( sens.mActPreset == 25 )
                    return true;
                return false;
            case 9:
                if ( sens.mActPreset == 93 )
                    return true;
                return false;
            default:
                break;
        }
        return super.isState(fs, FromButton);
    }
}
