/*
 * Drives an RGB light made of three colour channels, each an OptFncSet whose mOutp output gets its
 * own level and fade. Commands come in through Do, which picks On, Off or Toggle. These record the
 * new levels in mLastRval/mLastGval/mLastBval under the object lock and then command the three
 * outputs. The dimming and colour-cycling helpers build RGB data and loop back through Do, while
 * DimToggle calls On and Off directly. When an output reports a change, ChildChanged copies the
 * outputs' levels back and calls UpdateParents, which publishes the state. AddFncSet must have
 * filled all three channels before On, Off or Toggle run, because those use every channel without
 * a null check.
 */
package be.jalrovan.doip.devices;

import Main.Globals;
import Main.TDSMain;

import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.awt.Color;

public class RGBFnc extends TTDevice
{
    /**
     * Red, green and blue channels, filled by AddFncSet according to the type letter.
     */
    OptFncSet mRood, mGroen, mBlauw;

    /**
     * Current channel levels as percentages: they are compared with ConvertDimValToPerc results
     * and used as indexes into PercTo255.
     */
    byte mLastRval = 0, mLastGval = 0, mLastBval = 0;
    /**
     * Colour ratio relative to the strongest channel, which is stored as 100. SaveLastPreset keeps
     * at least one preset at 100, and the dim helpers rely on that to choose the channel they
     * step.
     */
    byte mLastRpreset = 100, mLastGpreset = 100, mLastBpreset = 100;
    /**
     * Last levels that were not all zero, so a data-less Toggle can bring back the previous
     * colour.
     */
    byte mLastR_ONval = 100, mLastG_ONval = 100, mLastB_ONval = 100;

    public RGBFnc(String dname, short dnbr, byte cen)
    {
        // The address combines the central unit, the fixed function code 0xD9 and the device
        // number.
        super(dname, new TTAddress(cen,(byte)0xD9,dnbr));
        mError = 0;
    }

    public boolean AddFncSet(TTFncSet fs, char type)
    {
        // An unknown type letter is only logged; the method returns true in every case.
        if (type == 'r')
            mRood = (OptFncSet)fs;
        else if (type == 'g')
            mGroen = (OptFncSet)fs;
        else if (type == 'b')
            mBlauw = (OptFncSet)fs;
        else
            TDSMain.cu.log.Log(2, "Could not add functionset to RGB function, type = " + type + ", RGB function = " + name);

        return true;
    }
    /**
     * A client or other module send a command to this outputs
     *
     * @param cmd     the command from the sender
     * @param act     the action that this device must do
     * @param lvl     the level that this device must go to
     * @param lengte  the duration this device must be in action
     * @param data    data that can be used
     */
    public boolean Do(int cmd, byte act, byte lvl, byte lengte, byte[] data)
    {
        // A command handled by another central unit returns true without touching the local
        // levels.
        if (TransferDoToOtherCentralUnit(cmd,act,lvl,lengte,data) == true)
            return true;

        // Snapshot of the levels, so parents are only updated when a command really moved a
        // channel.
        byte rlast = mLastRval;
        byte glast = mLastGval;
        byte blast = mLastBval;
        boolean result = false;

        switch (cmd)
        {
            // Commands 9 and 3 are refused without changing anything.
            case 9:
            case 3:
                return false;
            case 1:
            case 2:
                result = Toggle(act, lvl, lengte, data);
                break;
            case 5:
            case 255:
            case 7:
                // Value of 0 received : turn the light off
                if (lvl == 0)
                    result = Off(GetCorrespondingOff(cmd), act, lvl, lengte, data);
                else
                    result = On(cmd,act,lvl,lengte,data);
                break;
            case 0:
            case 6:
                result = Off(cmd, act, lvl, lengte, data);
                break;
            default:
                TDSMain.cu.log.Log(2, "Device " + name + "Wrong command: " + cmd);
                return false;
        }

        // Store the levels as "last on" only when the light is not black, so a Toggle after Off
        // restores the colour and not zero.
        if (mLastRval > 0 || mLastGval > 0 || mLastBval > 0)
        {
            mLastR_ONval = mLastRval;
            mLastG_ONval = mLastGval;
            mLastB_ONval = mLastBval;
        }

        // Set 0x01 has none of the 0x200, 0x80 or 0x100 bits, so UpdateParents also writes the
        // state log line for commands.
        if (rlast != mLastRval || glast != mLastGval || blast != mLastBval)
            UpdateParents((short) 0x01);

        return result;
    }

    protected boolean On(int cmd, byte act, byte lvl,byte opt,byte[] data)
    {
        byte r,g,b;
        byte fade =0;

        // Act 0x02 treats data as dim values, converts them to percentages and makes them the new
        // preset. Act 0x11 takes percentages as they are and keeps the preset, which the dim
        // helpers depend on. Any other act returns false with nothing changed.
        switch(act)
        {
            case 0x02:
                try
                {
                    r = (byte)Dimmer.ConvertDimValToPerc(data[0]);
                    g = (byte)Dimmer.ConvertDimValToPerc(data[1]);
                    b = (byte)Dimmer.ConvertDimValToPerc(data[2]);
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    TDSMain.cu.log.Log(2,"Error in RGB On function, data not correct");
                    return false;
                }
                catch (NullPointerException ee)
                {
                    TDSMain.cu.log.Log(2,"Error in RGB On function, no data present");
                    return false;
                }

                SaveLastPreset(r,g,b);
                break;
            case 0x11:
                r = data[0];
                g = data[1];
                b = data[2];
                break;
            default:
                return false;
        }

        // Opt packs two fade codes: the high nibble applies when the target is black and the low
        // nibble otherwise. For example, opt 0x31 gives code 1 for a colour and code 3 for black.
        if (r <= 0 && g <= 0 && b <= 0)
        {
            fade = (byte)((opt & 0xF0)>>4);
        }
        else
        {
            fade = (byte)((opt & 0x0F));
        }
        // Absolute change per channel; a channel that doesn't change keeps fade 0.
        int r_dif = mLastRval - r;
        if (r_dif <0) r_dif *= -1;
        int g_dif = mLastGval - g;
        if (g_dif <0) g_dif *= -1;
        int b_dif = mLastBval - b;
        if (b_dif <0) b_dif *= -1;

        int fr = 0, fg = 0, fb = 0;
        if (r_dif != 0) fr = CalculateFade(fade, r_dif);
        if (g_dif != 0) fg = CalculateFade(fade, g_dif);
        if (b_dif != 0) fb = CalculateFade(fade, b_dif);

        boolean on = true;
        // The levels are stored before the outputs are driven, and each output always gets action
        // 0x02. The result is false if any output refuses, but all three are still commanded.
        synchronized(this)
        {
            mLastBval = b;
            mLastGval = g;
            mLastRval = r;
            if (mRood.mOutp.Do(cmd, (byte) 0x02, r, (byte) fr) == false) on = false;
            if (mGroen.mOutp.Do(cmd, (byte) 0x02, g, (byte) fg) == false) on = false;
            if (mBlauw.mOutp.Do(cmd, (byte) 0x02, b, (byte) fb) == false) on = false;
        }

        return on;
    }

    public boolean Off(int cmd, byte act, byte lvl,byte opt,byte[] data)
    {
        // Levels are zeroed first. Each output then gets cmd, act, lvl and opt unchanged, and
        // every output is tried even after one fails.
        boolean of = true;
        synchronized(this)
        {
            mLastBval = 0;
            mLastGval = 0;
            mLastRval = 0;
            if (mRood.mOutp.Do(cmd, act, lvl, opt) == false) of = false;
            if (mGroen.mOutp.Do(cmd, act, lvl, opt) == false) of = false;
            if (mBlauw.mOutp.Do(cmd, act, lvl, opt) == false) of = false;
        }
        return of;
    }

    protected boolean Toggle(byte act,byte lvl, byte opt, byte[] data)
    {
        // On and Off also lock this object; Java monitors are reentrant, so the nested calls don't
        // block.
        synchronized(this)
        {
            if (data == null)
            {
                // Toggle makes lights on, on max but when mLastValues = 0 we need to choose a value
                // to put on on, choose 100% (or mLastValues inserted)
                if (mRood.mOutp.toestand == 0 && mGroen.mOutp.toestand == 0 && mBlauw.mOutp.toestand == 0)
                {
                    byte[] tgldata = new byte [3];

                    tgldata[0] = mLastR_ONval;
                    tgldata[1] = mLastG_ONval;
                    tgldata[2] = mLastB_ONval;

                    if (mLastR_ONval == 0 && mLastG_ONval == 0 && mLastB_ONval == 0) tgldata[0] = 100;

                    return On(0xFF,(byte)0x11,lvl,opt,tgldata);
                }
                return Off((byte)0,act,lvl,opt,data);
            }
            else
            {
                // Data that differs from the current levels switches to that colour with the
                // caller's act, which must be 0x02 or 0x11 for On to accept it. Data equal to the
                // current colour turns the light off.
                if (Dimmer.ConvertDimValToPerc(data[0]) != mLastRval || Dimmer.ConvertDimValToPerc(data[1]) != mLastGval || Dimmer.ConvertDimValToPerc(data[2]) != mLastBval)
                    return On(0xFF,act,lvl,opt,data);
                else
                    return Off((byte)0,act,lvl,opt,data);
            }
        }
    }

    /**
     * Turns a fade code and a level change into a per-channel fade code. The fade time is
     * stretched so that it covers 100 percent of change, and the largest table entry not above
     * that time is chosen. Example: code 1 (1 s) with a change of 50 gives 2 s, index 2, result
     * 0x22. Below 0.5 s the result is 0x00.
     */
    private int CalculateFade(int fade, int diff)
    {
        int colorFade = 0;
        double [] fadeToSeconds = {0.5, 1, 2, 3, 4, 7, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600};

        // The code comes from a 4-bit nibble, so it always falls within the 16-entry table.
        double secondfade = fadeToSeconds[fade];
        secondfade = secondfade * 100 / diff;

        for (int i = 0; i < fadeToSeconds.length; i++)
        {
            if(fadeToSeconds[i] <= secondfade)
            {
                colorFade = i;
            }
            else break;
        }

        if (colorFade > 15) colorFade = 15;

        // The same code goes into both nibbles, so the output uses it whichever direction it dims.
        colorFade = colorFade<<4 | colorFade;

        return colorFade;
    }

    private void SaveLastPreset(byte r, byte g, byte b)
    {
        // Find the strongest component
        double max = b;
        // On a tie, red wins over green and green over blue; every component equal to max becomes
        // 100 in the steps below.
        if (r >= g && r >= b) max = r;
        else if (g >= r && g >= b) max = g;

        // Black: fall back to full presets
        if (max == 0)
        {
            mLastBpreset = 100;
            mLastGpreset = 100;
            mLastRpreset = 100;
            return;
        }

        // The strongest component becomes 100; the others become a percentage of it. E.g.
        // r=40, g=80, b=20 gives presets 50, 100, 25.
        if (r != max)r = (byte)Math.round((float)(r * 100.0 / max)); else r = 100;
        if (g != max)g = (byte)Math.round((float)(g * 100.0 / max)); else g = 100;
        if (b != max)b = (byte)Math.round((float)(b * 100.0 / max)); else b = 100;

        mLastRpreset = r;
        mLastGpreset = g;
        mLastBpreset = b;
    }

    /**
     * Raises the anchor channel, the first of red, green, blue whose preset is 100, by 10 up to
     * 100, and scales the others by their presets. Example: presets 50/100/25 with levels 40/80/20
     * give green 90, red 45 and blue round(22.5)=23.
     */
    public void DimStepUp()
    {
        int Gnew, Bnew, Rnew;

        if (mLastRpreset == 100) // Rood = 100%
        {
            if (mLastRval == 100) return;

            double rood = mLastRval + 10;
            if (rood > 100) rood = 100;
            Gnew = (int)Math.round(rood * mLastGpreset / 100);
            Bnew = (int)Math.round(rood * mLastBpreset / 100);
            Rnew = (int)rood;
        }
        else if (mLastGpreset == 100) // Groen = 100%
        {
            if (mLastGval == 100) return;

            double groen = mLastGval + 10;
            if (groen > 100) groen = 100;
            Rnew = (int)Math.round(groen * mLastRpreset / 100);
            Bnew = (int)Math.round(groen * mLastBpreset / 100);
            Gnew = (int)groen;
        }
        else  // Blauw = 100%
        {
            if (mLastBval == 100) return;

            double blauw = mLastBval + 10;
            if (blauw > 100) blauw = 100;
            Rnew = (int)Math.round(blauw * mLastRpreset / 100);
            Gnew = (int)Math.round(blauw * mLastGpreset / 100);
            Bnew = (int)blauw;
        }

        byte[] Data = new byte[3];
        Data[0] = (byte)Rnew;
        Data[1] = (byte)Gnew;
        Data[2] = (byte)Bnew;

        // Cmd 0xFF with lvl 0xFF (non-zero) goes to On. Act 0x11 sends the percentages unchanged
        // and leaves the presets alone, and opt 0x31 fades with code 1.
        Do(0xFF, (byte) 0x11, (byte)0xFF, (byte)0x31, Data);
    }

    /**
     * Mirror of DimStepUp: it lowers the anchor by 10, stopping at 0. When the anchor reaches 0
     * all channels scale to 0, and On uses the high nibble of 0x31 (code 3) as the fade to black.
     */
    public void DimStepDown()
    {
        int Gnew, Bnew, Rnew;

        if (mLastRpreset == 100) // Rood = 100%
        {
            if (mLastRval == 0) return;

            double rood = mLastRval - 10;
            if (rood < 0) rood = 0;
            Gnew = (int)Math.round(rood * mLastGpreset / 100);
            Bnew = (int)Math.round(rood * mLastBpreset / 100);
            Rnew = (int)rood;
        }
        else if (mLastGpreset == 100) // Groen = 100%
        {
            if (mLastGval == 0) return;

            double groen = mLastGval - 10;
            if (groen < 0) groen = 0;
            Rnew = (int)Math.round(groen * mLastRpreset / 100);
            Bnew = (int)Math.round(groen * mLastBpreset / 100);
            Gnew = (int)groen;
        }
        else  // Blauw = 100%
        {
            if (mLastBval == 0) return;

            double blauw = mLastBval - 10;
            if (blauw < 0) blauw = 0;
            Rnew = (int)Math.round(blauw * mLastRpreset / 100);
            Gnew = (int)Math.round(blauw * mLastGpreset / 100);
            Bnew = (int)blauw;
        }

        byte[] Data = new byte[3];
        Data[0] = (byte)Rnew;
        Data[1] = (byte)Gnew;
        Data[2] = (byte)Bnew;

        Do(0xFF, (byte) 0x11, (byte) 0xFF, (byte)0x31, Data);
    }

    public void DimToggle()
    {
        // The whole check-and-switch runs under the lock, so a concurrent command can't change the
        // levels between the test and the action.
        synchronized(this)
        {
            byte rlast = mLastRval;
            byte glast = mLastGval;
            byte blast = mLastBval;

            if (mLastRval == 0 && mLastGval == 0 && mLastBval == 0) // On
            {
                // Switching on with act 0x11 sets the levels equal to the presets, so the
                // strongest channel comes on at 100 percent.
                On(0xFF, (byte) 0x11, (byte) 100, (byte) 0x31, new byte[]{mLastRpreset, mLastGpreset, mLastBpreset});
            }
            else // Off
            {
                Off((byte) 0, (byte) 0x02, (byte) 0, (byte) 0x31, new byte[3]);
            }

            // On and Off are called directly and bypass Do, so this method publishes the change
            // itself.
            if (rlast != mLastRval || glast != mLastGval || blast != mLastBval) UpdateParents((short)1);
        }
    }

    public void NextColor()
    {
        // Check that there are colors available
        if (Globals.mColors.length == 0) return;

        // An index of -1 means no match, which makes the next colour entry 0.
        int lengte, index = -1;

        // Find the number of available colors
        for(lengte = 0;lengte < Globals.mColors.length;lengte++)
        {
            if (Globals.mColors[lengte] == null) break;
        }
        if (lengte == 0) return;

        // The last entry is left out of the search, so a light showing the last colour, or a
        // colour not in the list, moves to the first colour.
        for(int i = 0; i < lengte - 1; i++)
        {
            Color c = Globals.mColors[i];
            if (c == null) break;


            // The candidate colour is wrapped in a function set so that IsState can compare it
            // with the current levels.
            ExtFncSet fs = new ExtFncSet(this, (byte) 2, (byte) 0, (byte) 0, new byte[]{(byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue()});

            if (IsState(fs, false))
            {
                index = i;
                break;
            }
        }

        Color c = Globals.mColors[index+1];
        // Act 0x02 treats the colour as dim values and makes it the new preset for later dim
        // steps.
        Do(0xFF,(byte) 0x02,(byte)0xFF,(byte) 0x31, new byte[]{(byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue()});
    }

    public void PrevColor()
    {
        // Check that there are colors available
        if (Globals.mColors.length == 0) return;

        int lengte, index;

        // Find the number of available colors
        for(lengte = 0;lengte < Globals.mColors.length;lengte++)
        {
            if (Globals.mColors[lengte] == null) break;
        }
        if (lengte == 0) return;

        // With no match, index stays at lengte, so the last colour is chosen. Example: with 4
        // colours, a match on colour 2 gives colour 1, and a match on none gives colour 3.
        index = lengte;

        // Entry 0 is left out of the search, so colour 0 wraps to the last colour.
        for(int i = lengte-1; i >= 1; i--)
        {
            Color c = Globals.mColors[i];
            if (c == null) break;


            ExtFncSet fs = new ExtFncSet(this, (byte) 2, (byte) 0, (byte) 0, new byte[]{(byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue()});

            if (IsState(fs, false))
            {
                index = i;
                break;
            }
        }

        Color c = Globals.mColors[index - 1];
        Do(0xFF,(byte) 0x02,(byte)0xFF,(byte) 0x31, new byte[]{(byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue()});
    }



    /*****************************************************
     * Called when one of the color outputs
     * changed state
     * *************************************************/
    public void ChildChanged()
    {
        synchronized(this)
        {
            try
            {
                short toupdate = 0;
                boolean changed = false;
                byte error = 0;

                // A channel's error is read only when its level changed. If no level changed,
                // error stays 0 and any stored error is cleared below.
                if (mLastRval != mRood.mOutp.toestand)
                {
                    changed = true;
                    mLastRval = mRood.mOutp.toestand;
                    error = mRood.mOutp.mError;
                }

                if (mLastGval != mGroen.mOutp.toestand)
                {
                    changed = true;
                    mLastGval = mGroen.mOutp.toestand;

                    // The first error found is kept. A second, different non-zero error from
                    // another changed channel is reported as error 2.
                    if (error == 0)
                        error = mGroen.mOutp.mError;
                    else if (mGroen.mOutp.mError != 0 && mGroen.mOutp.mError != error)
                        error = 2;
                }

                if (mLastBval != mBlauw.mOutp.toestand)
                {
                    changed = true;
                    mLastBval = mBlauw.mOutp.toestand;

                    if (error == 0)
                        error = mBlauw.mOutp.mError;
                    else if (mBlauw.mOutp.mError != 0 && mBlauw.mOutp.mError != error)
                        error = 2;
                }

                if (changed == true)
                {
                    if (mLastRval > 0 || mLastGval > 0 || mLastBval > 0)
                    {
                        mLastR_ONval = mLastRval;
                        mLastG_ONval = mLastGval;
                        mLastB_ONval = mLastBval;
                    }

                    // The presets follow the outputs' reported levels, so a change made at an
                    // output becomes the ratio for later dim steps.
                    SaveLastPreset(mLastRval, mLastGval,mLastBval);

                    toupdate = (short)(toupdate | 0x200); // This change will result in a level update
                }
                if (error != mError)
                {
                    mError = error;
                    toupdate = (short)((short)toupdate | (short)0x100); // This change will result in an error update
                }

                if (toupdate != 0)
                    UpdateParents(toupdate);

            }
            catch (Exception e)
            {
                // Any exception, such as a channel that is still null, is logged and dropped, and
                // no update is sent.
                TDSMain.cu.log.Log(2,"Error in RGB function ChildChanged");
            }
        }
    }

    public byte[] GetMsgData(byte cmd, byte module)
    {
        // Only cmd values -14 and -121 (0xF2 and 0x87 as unsigned bytes) produce a message; any
        // other cmd returns null.
        if (cmd == -14 || cmd == -121)
        {
            byte[] mess = new byte[8];
            mess[0] = adr.fnc;
            // The central unit goes in the high nibble, with the high byte of the device number
            // below it. Example: central 1 and number 0x0105 give 0x11, then 0x05.
            mess[1] = (byte) ((adr.centrale << 4) | (adr.number & 0xFF00) >> 8);
            mess[2] = (byte) (adr.number & 0xFF);
            mess[3] = mError;
            if (mRood.mOutp.toestand == 0 && mGroen.mOutp.toestand == 0 && mBlauw.mOutp.toestand == 0)
                mess[4] = 0;
            else
                mess[4] = (byte) 0xFF;
            // The levels are used as indexes into PercTo255, so they must be non-negative and
            // within the table.
            mess[5] = (byte) Dimmer.PercTo255[mLastRval];
            mess[6] = (byte) Dimmer.PercTo255[mLastGval];
            mess[7] = (byte) Dimmer.PercTo255[mLastBval];

            return mess;
        }
        else return null;
    }

    public boolean IsState(TTFncSet fs, boolean FromButton)
    {
        // Error state 3 makes every state check succeed.
        if (mError == 3)
            return true;
        else
        {
            synchronized(this)
            {
                // For acts 0x10, 0x12 and 0x13 only the inherited toestand is checked, not the
                // individual colour levels.
                if (fs.mAct == 0x10 || fs.mAct == 0x13 || fs.mAct == 0x12)
                {
                    if (toestand > 0)
                        return true;
                    else
                        return false;
                }
                else if (fs instanceof ExtFncSet)
                {
                    ExtFncSet fse = (ExtFncSet) fs;
                    try
                    {
                        // A match needs all three converted values to equal the current levels;
                        // malformed data falls into the catch and counts as no match.
                        if (Dimmer.ConvertDimValToPerc(fse.mData[0]) != mLastRval)
                            return false;
                        if (Dimmer.ConvertDimValToPerc(fse.mData[1]) != mLastGval)
                            return false;
                        if (Dimmer.ConvertDimValToPerc(fse.mData[2]) != mLastBval)
                            return false;
                        return true;
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }
                else
                    return false;
            }
        }
    }

    public byte[] GetCCTOutputReport(byte number)
    {
        // A fixed 9-byte report: header 0x10, central unit, function, device number high and low
        // byte, error, then the three levels scaled through PercTo255.
        byte[] mess = new byte[9];

        mess[0] = 0x10;
        mess[1] = adr.centrale;
        mess[2] = adr.fnc;
        mess[3] = (byte)((adr.number & 0xFF00) >> 8);
        mess[4] = (byte)(adr.number & 0xFF);
        mess[5] = mError;

        mess[6] = (byte) Dimmer.PercTo255[mLastRval];
        mess[7] = (byte) Dimmer.PercTo255[mLastGval];
        mess[8] = (byte) Dimmer.PercTo255[mLastBval];

        return mess;
    }

    /*************************************************
     * Log the state, inform the central units and
     * connected servers, and inform all touchscreens
     * an update is needed
     *************************************************/
    public void UpdateParents(short Set)
    {
        // The state log line is skipped when any of the level (0x200), 0x80 or error (0x100) bits
        // is set, so updates from ChildChanged are not logged.
        if ((Set & 0x200) != 0x200 && (Set & 0x80) != 0x80 && (Set & 0x100) != 0x100)
            TDSMain.cu.log.Log(5,"S;"+adr.GetLogString()+";"+mLastRval+";"+mLastGval+";"+mLastBval);
        UpdateCentralUnits();

        // A server message is built only when a server manager exists and has at least one
        // connection.
        if (TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0)
        {
            TDSOutputMessage m = new TDSOutputMessage((byte)0xF1,this,(byte)0);
            TDSMain.cu.mServerMan.push(m);
        }

        UpdateTouchScreens(Set);
        TDSUpdateQueue.push(this);
    }
}
