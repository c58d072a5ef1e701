/*
 * Drives an RGB light through one DALI dimmer output, which it holds as the function set given to
 * addFncSet. Commands arriving in deviceDo are turned into on, off, toggle, step or continuous
 * dimming requests on that dimmer. The dimmer itself holds the live brightness and colour. This
 * class keeps lastRgbColor so that switching on without colour data brings back the colour shown
 * before the last switch-off. childChanged reads the dimmer back into this device's state, and
 * state changes go to the backup queue; the constructor restores from that backup before addFncSet
 * pushes the remembered colour out, so the two must run in that order.
 */
package be.jalrovan.doip.devices.rgb;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.devices.dimmers.Dali2Dimmer;
import be.jalrovan.doip.devices.functionset.ExtFncSet;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;

import java.util.Arrays;

public class RGBDaliFunc extends RGBBaseFnc {

    private OptFncSet daliOutputFnc;

    /**
     * Brightness and colour are read live from the dimmer, so both helpers work only after
     * addFncSet has set daliOutputFnc.
     */
    protected byte getCurrentBrighness(){
        Dali2Dimmer daliDimmer = (Dali2Dimmer)daliOutputFnc.mOutp;
        return daliDimmer.getState();
    }

    protected byte[] getCurrentRgbColor(){
        Dali2Dimmer daliDimmer = (Dali2Dimmer)daliOutputFnc.mOutp;
        return daliDimmer.getCurrentRgbColor();
    }

    /**
     * Colour to restore on the next switch-on without data. deviceOn with three bytes of data,
     * deviceOff (when the dimmer is not black) and restoreState all write it.
     */
    private byte[] lastRgbColor = new byte[3];

    public RGBDaliFunc(String dname, short dnbr,byte cen) {
        super(dname, dnbr, cen);
        // Runs before addFncSet, so the colour restored from backup is already in lastRgbColor
        // when the output is bound.
        restoreState(TDSMain.cu.mBackUp.get(adr));
    }

    @Override
    public boolean addFncSet(TTFncSet fs, char type) {
        daliOutputFnc = (OptFncSet) fs;
        Dali2Dimmer deviceOutput = (Dali2Dimmer)fs.mOutp;

        // A dimmer at brightness 0 gets black; otherwise the remembered colour is sent with the
        // dimmer's current brightness, so the output matches the stored state. The type argument
        // is ignored and the result is always true.
        byte[] color = (getCurrentBrighness() == 0) ? Dali2Dimmer.BlackColor : lastRgbColor;
        deviceOutput.deviceDo(11,Actions.SET_RGB_COLOR,getCurrentBrighness(),(byte)0,color);
        return true;
    }

    @Override
    public boolean deviceDo(int cmd,byte act,byte lvl,byte opt, byte[] data)
    {
        // A device owned by another central unit has the command forwarded there and handled no
        // further here.
        if(transferDoToOtherCentralUnit(cmd,act,lvl,opt,data)){
            return true;
        }

        boolean result=false;

        setGuisUpdated(true);
        synchronized (this) {
            switch (cmd) {
                case 0:
                case 6:
                case 8:
                    return deviceOff(cmd,act,lvl,opt,data);
                case 1:
                    // Toggle with the colour in data; plain TOGGLE passes null so deviceToggle
                    // switches on with lastRgbColor.
                    if (act == (byte)0xe9) {
                        return deviceToggle(act, lvl, opt, data);
                    } else if (act == Actions.TOGGLE) {
                        return deviceToggle(act, lvl, opt, null);
                    }else if (act == Actions.SET_RGB_COLOR) {
                        return deviceOn(255, act, lvl, opt, data);
                    }
                    return result;
                case 2:
                    if (act == Actions.DIMUP || act == Actions.DIMDOWN)
                    {
                        result = daliOutputFnc.mOutp.deviceDo(2, act, lvl);
                    }else if(act == Actions.DIMUPDOWN){
                        /*Continuous dimming: pick the direction from the current level or the last direction*/
                        Dali2Dimmer daliDimmer = (Dali2Dimmer)daliOutputFnc.mOutp;
                        if(getCurrentBrighness() == (byte)0x00) {
                            result = daliOutputFnc.mOutp.deviceDo(2,Actions.DIMUP, lvl);
                        }else if(getCurrentBrighness() == (byte)0xff){
                            result = daliOutputFnc.mOutp.deviceDo(2,Actions.DIMDOWN, lvl);
                        }else if(daliDimmer.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_DOWN){
                            result = daliOutputFnc.mOutp.deviceDo(2,Actions.DIMUP, lvl);
                        }else if(daliDimmer.getLastContinuesDimmingDirection() == GenCons.LAST_CONINUES_DIMMING_DIRECTION_UP){
                            result = daliOutputFnc.mOutp.deviceDo(2,Actions.DIMDOWN, lvl);
                        }else{
                            return false;
                        }
                    }else {
                        return false;
                    }
                    return result;
                case 3:
                    // Only the three dimming actions are forwarded, with every argument passed
                    // through unchanged.
                    if (act != Actions.DIMUP && act != Actions.DIMDOWN && act != Actions.DIMUPDOWN) {
                        return false;
                    }
                    return daliOutputFnc.mOutp.deviceDo(cmd, act, lvl, opt, data);
                case 5:
                case 7:
                case 255:
                    // Any non-black colour switches on. Null data also goes this way, because
                    // Arrays.equals(null, black) is false, and deviceOn then uses lastRgbColor.
                    if (!Arrays.equals(data, Dali2Dimmer.BlackColor)) {
                        return deviceOn(cmd,Actions.SET_RGB_COLOR,lvl,opt,data);
                    }
                    /*Black requested while already off: nothing to do*/
                    if (getState() == 0 && Arrays.equals(data, Dali2Dimmer.BlackColor)
                            && Arrays.equals(getCurrentRgbColor(), Dali2Dimmer.BlackColor)) {
                        return false;
                    }
                    return deviceOff(0,Actions.SET_RGB_COLOR,(byte)0,opt,data);
                default:
                    // Command 9 is refused without logging; any other unknown command is logged as
                    // an error.
                    if (cmd == 0x09)
                    {
                        return false;
                    }
                    TDSMain.cu.log.error("Device " + getName() + "Wrong command: " + cmd);
                    return false;
            }
        }
    }

    @Override
    protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {

        boolean result = false;

        // The lvl argument is never used: the dimmer always gets level 0x64. A null or wrongly
        // sized colour means "restore lastRgbColor". Whatever the result, the device is pushed to
        // the backup queue.
        if(data==null || data.length != 3 ) {
            /*data is null when the Graphical User Interface is used, if DoIP message is used rgb levels will be send*/
           result =  daliOutputFnc.mOutp.deviceDo(255,Actions.SET_RGB_COLOR,(byte)0x64,opt,lastRgbColor);
        }else{
            /*Store received color in memory*/
            System.arraycopy(data,0,lastRgbColor,0,3);
           result = daliOutputFnc.mOutp.deviceDo(255,Actions.SET_RGB_COLOR,(byte)0x64,opt,data);
        }

        TDSBackupQueue.push(this);
        return result;
    }

    @Override
    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt,
                             byte[] data)
    {
        /*Check if black is not the currently active color, sometimes a duplicate backup may stored*/
        if(!Arrays.equals(getCurrentRgbColor(), Dali2Dimmer.BlackColor)){
            /*Store currently active color in memory*/
            System.arraycopy(getCurrentRgbColor(),0,lastRgbColor,0,3);
        }

        return daliOutputFnc.mOutp.deviceDo(0,Actions.SET_RGB_COLOR,(byte)0,opt,data);
    }

    @Override
    protected boolean deviceToggle(byte action,byte level,byte option,byte[] data)
    {
        // With no data, switching on restores lastRgbColor and switching off sends black. With
        // data, the same data is passed either way.
        if(data==null) {
            if (getState() == 0) {
                return deviceOn(-1,Actions.SET_RGB_COLOR,level, option,null);
            }
            else {
                return deviceOff(0,Actions.SET_RGB_COLOR,level, option, Dali2Dimmer.BlackColor);
            }
        } else {
            if (getState() == 0) {
                return deviceOn(255,Actions.SET_RGB_COLOR, level, option,data);
            }else {
                return deviceOff(0,Actions.SET_RGB_COLOR, level, option, data);
            }
        }
    }

    @Override
    public byte[] getMessageData(byte bron, byte doel)
    {
        // Only the two sources 0xf2 and 0x87 get a report; any other source gets null.
        if (bron != (byte)0xf2 && bron != (byte)0x87) {
            return null;
        }
        byte[] mess = new byte[8];
        mess[0] = adr.function;
        // The central unit goes in the high nibble and the number's high byte below it. Example:
        // central unit 2 and number 0x0105 give bytes 0x21 and 0x05.
        mess[1] = (byte)((adr.centrale<<4)|(((adr.number&0xFF00)>>8)));
        mess[2] = (byte)(adr.number&0xFF);
        mess[3] = getError();
        if (getState() == 0)
        {
            mess[4] = 0;
            mess[5] = 0;
            mess[6] = 0;
            mess[7] = 0;
        }
        else
        {
            // When on, byte 4 is 0xff and bytes 5 to 7 are the dimmer's live RGB; when off, all
            // four bytes are zero.
            mess[4] = (byte)0xff;
            System.arraycopy(getCurrentRgbColor(), 0, mess, 5, 3);
        }
        return mess;
    }

    /**
     * Step dimming and colour cycling through these methods have no effect on this device.
     */
    public void DimStepDown()
    {

    }

    public void DimToggle()
    {

    }

    public void NextColor()
    {

    }

    public void PrevColor()
    {

    }

    public void DimStepUp()
    {

    }

    @Override
    public void childChanged() {
        /*Update rgb state only if the feature isn't executed on an other central unit*/
        if (adr.centrale != TDSMain.cu.getCpu() ) {
            return;
        }
        synchronized (this) {
            Dali2Dimmer daliDimmer = (Dali2Dimmer) daliOutputFnc.mOutp;
            /*Default no changes*/
            boolean changed = false;
            // Black or a dimmer state of 0 means off (0); any other case means on (-1). The backup
            // queue gets the device only when the state actually flips.
            if (Arrays.equals(daliDimmer.getCurrentRgbColor(), Dali2Dimmer.BlackColor)) {
                if (getState() != 0){
                    setState((byte)0);
                    changed = true;
                }
            }else{
                if(daliDimmer.getState() == 0){
                    if(this.getState() != 0){
                        setState((byte)0);
                        changed = true;
                    }
                }else{
                    if(getState() != -1){
                        setState((byte)-1);
                        changed = true;
                    }
                }
            }
            if (changed) {
                TDSBackupQueue.push(this);
            }
            if (getError() != daliOutputFnc.mOutp.getError()) {
                setError(daliOutputFnc.mOutp.getError());
            }
            // Parents are notified on every call from the owning unit, even if nothing changed.
            updateParents((short) 1);
        }
    }

    @Override
    public boolean isState(TTFncSet fs, boolean FromButton) {

        // Outside dimmer mode 2 the device never matches a function set.
        if(((Dali2Dimmer)daliOutputFnc.mOutp).getDimmerMode() != 2) return false;

        synchronized (this) {
            // A colour-setting function set matches only when the live RGB equals its data bytes;
            // any other action matches whenever the dimmer is on.
            if (fs.mAct == Actions.SET_RGB_COLOR || fs.mAct == 2) {
                ExtFncSet dataFnc = (ExtFncSet) fs;
                return Arrays.equals(getCurrentRgbColor(), dataFnc.mData);
            } else {
                return daliOutputFnc.mOutp.getState() != 0;
            }
        }
    }

    @Override
    public byte[] getCCTOutputReport(byte bron) {
        // Nine bytes: the leading 16, then central unit, function, number high and low bytes, the
        // error code and RGB, with RGB zeroed while off. The source argument is not used.
        byte[] mess = new byte[9];
        mess[0] = 16;
        mess[1] =adr.centrale;
        mess[2] = adr.function;
        mess[3] = (byte)((adr.number&0xFF00)>>8);
        mess[4] = (byte)(adr.number&0xFF);
        mess[5] = getError();
        if (getState() == 0)
        {
            mess[6] = (byte)0;
            mess[7] = (byte)0;
            mess[8] = (byte)0;
        }
        else
        {
            mess[6] = getCurrentRgbColor()[0];
            mess[7] = getCurrentRgbColor()[1];
            mess[8] = getCurrentRgbColor()[2];
        }
        return mess;
    }

    @Override
    public byte[] getBackupBytes() {
        byte[] message = new byte[4];
        // The layout is state then r, g, b, exactly the four bytes restoreState accepts.
        message[0] = getState();
        message[1] = getCurrentRgbColor()[0];//r
        message[2] = getCurrentRgbColor()[1];//g
        message[3] = getCurrentRgbColor()[2];//b
        return message;
    }
    private void restoreState(byte[] backupedRamMessage){
        // A missing backup, or one that is not four bytes long, leaves lastRgbColor black (all
        // zero). Example: {-1,10,20,30} restores state -1 and colour {10,20,30}.
        if(backupedRamMessage == null) return;
        if(backupedRamMessage.length != 4) return;
        this.setState(backupedRamMessage[0]);
        lastRgbColor = new byte[3];
        lastRgbColor[0] = backupedRamMessage[1];//r
        lastRgbColor[1] = backupedRamMessage[2];//g
        lastRgbColor[2] = backupedRamMessage[3];//b
    }

    @Override
    protected void updateCentralUnits() {
        /*Update rgb state only if the feature isn't executed on an other central unit*/
        if (adr.centrale != TDSMain.cu.getCpu() ) {
            return;
        }
        for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
            centralUnit.report(adr);
        }
    }
    @Override
    public byte[] getEthernetReport() {
        /*Smart cct display communication*/
        byte[] mess = new byte[1];
        // The display gets the raw state byte alone.
        mess[0] = toestand;
        return mess;
    }

    @Override
    public int procesEthernetMessage(final byte[] buff, int start, byte report) {
        /*Smart cct display communication*/
        this.toestand = buff[start];
        updateParents((short)128);
        return start+1;
    }
}
