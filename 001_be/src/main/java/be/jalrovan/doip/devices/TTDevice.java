/*
 * Base for addressable bus devices. It keeps a one-byte state (toestand), an error byte and a lock
 * owner. deviceDo turns numeric commands into calls to the overridable on/off/toggle hooks, and
 * updateParents spreads any state change to the log, central units, GUIs, touch screens and the
 * update queue. The parents list holds routing targets: entry 0 is the Interface that sendMessage
 * and getInterface use. Before acting locally, deviceDo asks checkDeviceLocked whether another
 * reachable central unit holds the lock, and if so the command is forwarded there. State and error
 * are packed into several byte report formats, and procesEthernetMessage reads them back.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.TTObject;
import be.jalrovan.doip.charts.ChartData;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.devices.displays.TouchScreen;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public abstract class TTDevice extends TTObject implements TTAddressable, Errorable {
    public TTAddress adr;
    private String name = "";
    /**
     * Starts at 3. setState(boolean) stores on as -1 and off as 0, and deviceDo compares it
     * directly with the requested level.
     */
    protected byte toestand = 3;
    /**
     * 0 means unlocked; otherwise it is the CPU id of the central unit that owns the lock. setLock
     * stores -1 before forceReleaseLock, and lockThis will not take a lock while it is -1.
     */
    public byte mLock = 0;
    private boolean mInvalid;
    private boolean guisUpdated;
    protected ChartData mChartData = null; // to be overriden
    /**
     * Starts at -3 and is copied into every status report through getError.
     */
    private byte error = -3;
    protected byte[] mErrors = null;

    /**
     * Holds Interface and TTDevice entries, and order matters: index 0 is used as the sending
     * interface, and FbButtons are inserted at index 1 to keep that slot free.
     */
    public ArrayList parents = new ArrayList();

    public TTDevice(String name, TTAddress address) {
        this.name = name;
        this.adr = address;
    }

    public boolean isDimmable() {
        //no default dimmabel support
        return false;
    }

    public boolean isProxy() {
        // True only when the address names a specific central unit (non-zero) other than this CPU.
        return adr.centrale != 0x00 && adr.centrale != TDSMain.cu.getCpu();
    }

    public final boolean deviceDo(int command, byte action, byte level) {
        return deviceDo(command, action, level, (byte) 0x00);
    }

    public final boolean deviceDo(int command, byte action, byte level, byte option) {
        return deviceDo(command, action, level, option, null);
    }

    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] moreSettings) {
        // The command was forwarded to the locking unit, so success is judged by whether the local
        // state already equals the requested level.
        if (checkDeviceLocked(command, action, level, option, moreSettings)) {
            return toestand == level;
        }

        // Snapshot so parents are notified only when a hook actually changed the state.
        byte tempstate = toestand;
        boolean result;
        switch (command) {
            //on, or off when level == 0
            case 5:
            case 7:
            case 255:
                // A level of 0 turns an on command into an off: getCorrespondingOff maps TIMED_ON
                // and MOTION_ON to their off variants and anything else to OFF.
                if (level != 0x00)
                    result = deviceOn(command, action, level, option, moreSettings);
                else
                    result = deviceOff(getCorrespondingOff(command), action, level, option, moreSettings);
                break;
            //off
            case 0:
            case 6:
            case 8:
                result = deviceOff(command, action, level, option, moreSettings);
                break;
            //toggle
            case 1:
            case 2:
                result = deviceToggle(action, level, option, moreSettings);
                break;

            // Commands 3 and 9 are recognised but do nothing here; they return false without
            // notifying parents.
            case 3:
            case 9:
                return false;
            default:
                TDSMain.cu.log.error("Device " + this.name + "Wrong command: " + command);
                return false;
        }
        // Bit 1 marks a state change, which updateParents logs and forwards to the central units.
        if (tempstate != toestand) {
            updateParents((short) 1);
        }

        return result;
    }

    /**
     * Used only for level-0 on commands; unknown on commands fall back to plain OFF.
     */
    protected int getCorrespondingOff(int onCommand) {
        switch (onCommand) {
            case SetCommands.TIMED_ON:
                return SetCommands.TIMED_OFF;
            case SetCommands.MOTION_ON:
                return SetCommands.MOTION_OFF;
        }
        return SetCommands.OFF;
    }

    public boolean getInvalid() {
        synchronized (this) {
            return this.mInvalid;
        }
    }

    public void setInvalid(boolean Invalid) {
        synchronized (this) {
            this.mInvalid = Invalid;
        }
    }

    /**
     * Default hooks only warn and report failure; concrete devices override the ones they support.
     */
    protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        TDSMain.cu.log.warn("'On' is not implemented: " + this.getClass() + " " + this.adr.number);
        return false;
    }

    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        TDSMain.cu.log.warn("'Off' is not implemented " + this.getClass() + " " + this.adr.number);
        return false;
    }

    protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data) {
        TDSMain.cu.log.warn("'Toggle' is not implemented " + this.getClass() + " " + this.adr.number);
        return false;
    }

    protected void checkState() {
    }

    public boolean addFncSet(TTFncSet fs, char type) {
        return addFncSet(fs);
    }

    public boolean addFncSet(TTFncSet fs) {
        return false;
    }

    //Add Instances where we receive routed messages to a device, e.g. Interface
    public void addParentInterface(Interface intf) {
        // Both branches leave the new interface at index 0, so the most recently added interface
        // becomes the one sendMessage routes through.
        if (parents.size() == 0)
            parents.add(intf);
        else
            parents.add(0, intf);
    }

    public final void addParent(TTDevice dev) {
        addParent(dev, null);
    }

    public void addParent(TTDevice dev, TTFncSet fs) {
        // Plain Buttons never become parents, and FbButtons do only when they belong to this CPU.
        if (dev instanceof Button && !(dev instanceof FbButton))
            return;
        if (dev instanceof FbButton && dev.adr.centrale != TDSMain.cu.getCpu())
            return; //Enkel lokale ttserv buttons toevoegen als parent
        // LMD devices are added even if already present; any other device is added only once
        // (equality is by address).
        if (dev instanceof LMD || !parents.contains(dev)) {
            //set button on second place
            if (dev instanceof FbButton && parents.size() > 0)
                parents.add(1, dev);
            else
                parents.add(dev);
        }
    }

    public void removeParent(Object ob) {
        parents.remove(ob);
    }


    //Default responses

    public final void sendMessage(byte node, byte val) {
        sendMessage(node, val, null, null, false);
    }

    public void sendMessage(byte node, byte[] messageData)
    {
        sendMessage(node, (byte) 0, null, messageData, false);
    }

    public final void sendMessage(byte node, byte val, boolean addend) {
        sendMessage(node, val, null, null, addend);
    }

    public final void sendMessage(byte node, TTDevice dev, byte output) {
        sendMessage(node, output, dev, null, false);
    }

    public final void sendMessage(byte node, TTDevice dev, byte output, boolean addend) {
        sendMessage(node, output, dev, null, addend);
    }

    public final void sendMessage(byte node, byte messageID, byte[] messageData)
    {

        sendMessage(node, messageID, null, messageData, false);
    }

    public final void sendMessage(byte node, byte messageID, byte[] messageData, boolean addend) {
        sendMessage(node, messageID, null, messageData, addend);
    }

    // the message goes to the first parent, which is the interface
    public void sendMessage(byte node, byte messageID, TTDevice inDev, byte[] messageData, boolean addend)
    {
        // Precondition: parents.get(0) must be an Interface, because any other entry there makes
        // the cast throw ClassCastException. With no parents, nothing is sent.
        if (parents.size() > 0) {
            Interface i = (Interface) parents.get(0);
            if (i != null)
                i.sendMessage(node, messageID, inDev, messageData, addend);
        }
    }

    public byte[] getMessageData(byte messSrc, byte val) {
        // Type -14 or -121 gives 5 bytes: 3 address bytes, the error and the state. Type 0 gives
        // function, the low byte of number and the state. Any other type warns and returns null.
        // -14 and 0 are the two report types that updateTouchScreens sends.
        if (messSrc == (byte) -14
                || messSrc == (byte) -121) {
            byte messdata[] = new byte[5];
            System.arraycopy(adr.getAddresBytes(), 0, messdata, 0, 3);
            messdata[3] = getError(); //e;
            messdata[4] = toestand;
            return messdata;
        }
        if (messSrc == 0) {

            byte messdata[] = new byte[3];
            messdata[0] = adr.function;
            messdata[1] = (byte) adr.number;
            messdata[2] = toestand;
            return messdata;
        }
        TDSMain.cu.log.warn("Only reports are alowed for: " + name);
        return null;
    }

    public byte[] getCCTOutputReport(byte report) {
        return getCCTOutputReport(report, false);
    }

    public byte[] getCCTOutputReport(byte report, boolean ExtendedProtocolSupported) {
        // Plain form is 7 bytes: [16, centrale, function, number high, number low, error, state],
        // so number 0x0123 becomes 0x01, 0x23. The extended form reuses it, puts 0x01 at byte 5
        // and appends the real error as an eighth byte.
        if (!ExtendedProtocolSupported) {
            //Prepare the status reports for the new protocol
            byte[] mess = new byte[7];
            mess[0] = 16;// message type status reply long ID and output status
            mess[1] = adr.centrale;
            mess[2] = adr.function;
            mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
            mess[4] = (byte) (adr.number & 0x00FF);
            mess[5] = getError();
            mess[6] = toestand;
            return mess;
        } else {
            // This calls the one-argument overload, which passes false, so the recursion stops
            // after one level.
            byte[] mess = getCCTOutputReport(report);
            byte err = mess[5];
            mess[5] = 0x01; //1 error bit
            byte[] newmess = new byte[mess.length + 1];
            System.arraycopy(mess, 0, newmess, 0, mess.length);
            newmess[mess.length] = err;
            return newmess;
        }
    }

    /**
     * Layout [error, state] is the same one procesEthernetMessage reads back.
     */
    public byte[] getEthernetReport() {
        //the message is already reduced to output address and output data
        byte[] mess = new byte[2];
        mess[0] = getError();
        mess[1] = toestand;
        return mess;
    }

    /**
     * @param messData
     * @return The new start position
     */
    public int procesEthernetMessage(byte[] messData, int startpos, byte func) {
        // Reads the error at startpos and the state at startpos+1. Returns startpos+2 so callers
        // can walk through several devices packed in one message.
        short tbGUIupdated = 0;
        if (toestand != messData[startpos + 1]) {
            toestand = messData[startpos + 1];
            // Bit 128 is not one of the bits updateParents checks, so a state-only change
            // refreshes GUIs, screens and the queue but is neither logged nor sent to central
            // units. An error change (0x100) is sent to central units.
            tbGUIupdated |= 128;
        }
        if (getError() != messData[startpos]) {
            setError(messData[startpos]);
            tbGUIupdated |= 0x100;
        }
        if (tbGUIupdated != 0) {
            updateParents(tbGUIupdated);
        }
        return startpos + 2;
    }

    /**
     * Compares on/off only: true when both the set's level and the state are zero, or both are
     * non-zero. For example, mLvl 5 with state -1 gives true.
     */
    public boolean getCondition(TTFncSet fs) {
        boolean blvl = false;
        if (fs.mLvl != 0)
            blvl = true;
        boolean btst = false;
        if (toestand != 0)
            btst = true;
        synchronized (this) {
            if (btst == blvl)
                return true;
            else
                return false;
        }
    }

    protected short getConditionLvl(TTFncSet fs) {
        return UByte.ByteToShort(fs.mLvl);
    }

    protected boolean getCondition(short actualLevel, TTFncSet fs) {
        short conditionLevel = getConditionLvl(fs);
        return getCondition(actualLevel, conditionLevel, fs.GetCondition());
    }

    protected boolean getCondition(double actualLevel, double conditionLevel, byte condition) {
        // Unknown condition codes fall through to false.
        switch (condition) {
            case Condition.GELIJK:
                //==
                if (actualLevel == conditionLevel)
                    return true;
                break;

            case Condition.GROTER:
                //>
                if (actualLevel > conditionLevel)
                    return true;
                break;

            case Condition.KLEINER:
                //<
                if (actualLevel < conditionLevel)
                    return true;
                break;

            case Condition.GROTER_G:
                //>=
                if (actualLevel >= conditionLevel)
                    return true;
                break;

            case Condition.KLEINER_G:
                //<=
                if (actualLevel <= conditionLevel)
                    return true;
                break;
        }
        return false;
    }

    @Override
    public TTAddress getAddress() {
        return adr;
    }

    public String getFormattedState() {
        return Byte.toString(toestand);
    }

    public void updateParents(short updateData) {
        // This is an exact class comparison, so subclasses of FbButton or Clock still log. Bit 1
        // logs an "S;" line and updates central units; bits 0x100 and 0x200 only update central
        // units. GUIs, touch screens and the queue are updated for any value.
        if (this.getClass() != FbButton.class && this.getClass() != Clock.class) // fbbuttons and clocks don't log or update the central units
        {
            boolean updateC = false;
            if ((updateData & 1) == 1) {
                TDSMain.cu.log.tds("S;" + adr.getLogString() + ";" + this.getFormattedState()); // the state has changed. thus log it
                updateC = true;
            }
            if ((updateData & 0x100) == 256)
                updateC = true;
            if ((updateData & 0x200) == 512)
                updateC = true;

            if (updateC)
                updateCentralUnits();
        }

        updateGUIs();
        updateTouchScreens(updateData);
        TDSUpdateQueue.push(this);
    }

    public void updateGUIs() {
        // Set before the push; consumers clear it through setGuisUpdated.
        guisUpdated = true;
        if (TDSMain.cu.mServerMan != null)
            TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, this, (byte) 0));
    }

    protected void updateTouchScreens(short oorzaak) {
        // For each bus, screens using the new protocol get one -14 report carrying the screen
        // list, and the others get one plain type-0 report. A bus with both kinds receives both.
        Hashtable busses = getTouchScreensToUpdate();
        Enumeration e = busses.keys();
        while (e.hasMoreElements()) {
            Integer key = (Integer) e.nextElement();
            if (key != null) {
                ArrayList busScreens = (ArrayList) busses.get(key);

                if (needReportForScreens(busScreens, true)) {
                    //Build the correct report type
                    TDSOutputMessage omsg = new TDSOutputMessage((byte) -14, this, (byte) 1, busScreens);
                    TDSMain.cu.sendMessageToBus(omsg, key);
                }

                if (needReportForScreens(busScreens, false)) {
                    //Build the normal report, direct to interface
                    TDSOutputMessage omsg = new TDSOutputMessage((byte) 0, this, (byte) 0x01);
                    TDSMain.cu.sendMessageToBus(omsg, key);
                }
            }
        }
    }

    protected boolean needReportForScreens(ArrayList screens, boolean extended) {
        for (Iterator it1 = screens.iterator(); it1.hasNext(); ) {
            TouchScreen screen = (TouchScreen) it1.next();
            // One matching screen is enough to require that report type.
            if (screen.mNewProtocol == extended)
                return true;
        }
        return false;
    }

    protected Hashtable getTouchScreensToUpdate() {
        // Groups screens by the bus number of their interface. A screen is included if it lists
        // this device, or for any screen when the device function is 54. Each failed lookup is
        // logged and skipped.
        Hashtable screens = new Hashtable();
        for (int i = 0; i < TDSMain.cu.TouchScreens.size(); ++i) {
            BusAddress servaddr = (BusAddress) TDSMain.cu.TouchScreens.get(i);
            if (servaddr != null) {
                Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
                if (serv != null) {
                    Integer busadrserv = new Integer(serv.getAddress().bus);
                    TouchScreen scr = serv.getTouchScreen();
                    if (scr != null) {
                        if (scr.DevicesToUpdate.contains(this)
                                || adr.function == 54)
                        {
                            ArrayList busScreens = null;
                            if (screens.containsKey(busadrserv))
                                busScreens = (ArrayList) screens.get(busadrserv);
                            else {
                                busScreens = new ArrayList();
                                screens.put(busadrserv, busScreens);
                            }
                            busScreens.add(scr);
                        }
                    } else {
                        TDSMain.cu.log.error("touch creen interface no screen found");
                    }
                } else {
                    TDSMain.cu.log.error("Touch screen interface not found");
                }
            } else {
                TDSMain.cu.log.error("Interface not defined as touch screen");
            }
        }

        return screens;
    }

    protected void updateCentralUnits() {
    }

    public void lockThis() {
        lockThis(TDSMain.cu.getCpu());
    }

    protected void lockThis(byte lockID) {
        // Does nothing when lockID already holds the lock, and takes nothing while mLock is -1.
        // Otherwise every central unit is told the new owner.
        if (lockID == mLock)
            return;
        if (mLock != -1) //when object is invalid further more it can also not be locked
        {
            mLock = lockID;
            for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
                centralUnit.lock(this.adr, this.mLock);
            }
        }
    }

    public void setLock(byte lockID) {
        // A free device is taken at once, and lockID 0 always releases. A lower id wins: when this
        // CPU held the lock, mLock goes to -1 before forceReleaseLock hands it over. For example,
        // this CPU 3 holding the lock and an incoming 2 gives -1, then 2.
        if (mLock == 0) {
            mLock = lockID;
            return;
        }
        if (lockID == 0) {
            mLock = lockID;
            return;
        }
        if (lockID < mLock) //lower lockID means higher priority
        {
            /*
             * DO NOT set state as state is only changed when locks are succesful
             */
            if (mLock == TDSMain.cu.getCpu()) {
                mLock = -1; //to invalidate stored data
                forceReleaseLock(lockID);
            } else
                mLock = lockID;
            return;
        }
        if (mLock == TDSMain.cu.getCpu()) {
            lockThis();
        }
    }

    protected void forceReleaseLock(byte lockID) {
        mLock = lockID;
    }

    protected boolean checkDeviceLocked(int cmd, byte act, byte lvl, byte opt, byte[] moreSettings) {

        // With a foreign lock whose unit exists and is connected, it logs a "C;" line, forwards
        // the command and returns true. Otherwise it warns and returns false, so the caller runs
        // the command locally; mLock is left unchanged.
        if (mLock != 0 && mLock != TDSMain.cu.getCpu()) {
            if (TDSMain.cu.centralUnitExists(mLock)) {
                if (TDSMain.cu.mCentraleMan.hasConnectionToCentralUnit(mLock)) {
                    TDSMain.cu.log.tds("C;" + this.adr.getLogString() + ";" + mLock + ";" + cmd + ";" + act + ";" + lvl + ";" + opt);
                    TDSMain.cu.getCentralUnit(mLock).Do(this.adr, cmd, act, lvl, opt, moreSettings);
                    return true;
                } else {
                    TDSMain.cu.log.warn("Device " + this.name + " is locked by an unreachable central unit (" + mLock + "), aquiring lock");
                }
            } else {
                TDSMain.cu.log.warn("Wrong lock in Device " + this.name + ", lock = " + mLock + ", on central unit " + TDSMain.cu.getCpu());
            }
        }
        return false;
    }

    //Default function when childs are changed
    public void childChanged(TTObject child)
    {
        childChanged();
    }

    public void childChanged() {
    }

    public boolean isState(TTFncSet fs, boolean isAlways) {
        // Level 3 means any non-zero state; any other level needs an exact byte match.
        if (fs.mLvl == 3) {
            return (getState() != 0);
        }
        return (fs.mLvl == getState());
    }

    @Override
    public boolean equals(Object ob) {
        // Equality and hashCode depend only on the address, so parents.contains and remove treat
        // devices with equal TTAddress as the same.
        if (!(ob instanceof TTDevice))
            return false;
        return ((TTDevice) ob).adr.equals(adr);
    }

    @Override
    public int hashCode() {
        return (getAddress().hashCode());
    }

    public void initialize(boolean CUStart) {
        //Send all actor states
        updateParents((short) 1);
    }

    public void stop() {
    }

    @Override
    public String toString() {
        // A blank or whitespace-only name falls back to the address text.
        if (name.trim().equals(""))
            return this.adr.toString();
        return name;
    }

    public void setState(boolean boolstate) {
        // On is stored as -1 (0xFF), which is the value TimedFnc and other state checks test for.
        if (boolstate)
            toestand = (byte) -1;
        else
            toestand = 0;
    }

    public void setError(byte e) {
        if (getError() != e)
            error = e;
    }

    public void setError(byte[] e) {
    }

    public String getLogBool(boolean state) {
        if (state)
            return "-1";
        else
            return "0";
    }

    public byte getChartType(byte index) {
        return 0;
    }

    public byte[][] getChartData(byte index, short width) {
        // Null when the device has no chart data.
        if (mChartData == null)
            return null;
        return mChartData.GetChartData(index, width);
    }

    public byte getChartNr() {
        return 0;
    }

    public void setOptions(StringTokenizer tok) {
    }

    protected boolean transferDoToOtherCentralUnit(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        // Returns true whenever the address belongs to another unit, even if that unit can't be
        // found (it only warns), so the caller does not run the command locally.
        if (adr.centrale != TDSMain.cu.getCpu()) // this action has to be done on another central unit
        {
            TDSMain.cu.log.tds("C;" + this.adr.getLogString() + ";" + this.adr.centrale);
            Centrale centralUnit = TDSMain.cu.getCentralUnit(adr.centrale);
            if (centralUnit != null) {
                centralUnit.Do(this.adr, cmd, act, lvl, opt, data); // commando op andere centrale uitvoeren
            } else {
                TDSMain.cu.log.warn("Central unit " + adr.centrale + " couldn't be found in " + TDSMain.cu.getCentralUnitCount() + " central units");
            }
            return true;
        }
        return false;
    }


    protected boolean fncSetHasDevice(TTFncSet fs) {
        // True only when both the set and its output are present.
        if (fs == null || fs.mOutp == null)
            return false;
        return true;
    }

    public String getLine(byte line) {
        return "";
    }

    public Interface getInterface() {
        // Null when there are no parents or entry 0 is a device rather than an Interface.
        if (parents.size() > 0) {
            Object o = parents.get(0);
            if (o instanceof Interface)
                return (Interface) o;
        }
        return null;
    }

    protected void printParents() {
        if (!TDSMain.cu.DEBUG)
            return;
        for (Iterator iterator = parents.iterator(); iterator.hasNext(); ) {
            Object o = iterator.next();
            TDSMain.cu.log.debug("Device " + this.toString() + " has parent: " + o.toString());
        }
    }

    public boolean tryProcessTouchScreenInput(int cmd, byte oor, byte lvl) {
        return false;
    }

    protected void addJavaLock(Object obname) {
        TDSMain.cu.AddJavaLock(obname);
    }

    protected void releaseJavaLock(Object obname) {
        TDSMain.cu.ReleaseJavaLock(obname);
    }

    /**
     * The backup holds only the state byte.
     */
    public byte[] getBackupBytes() {
        byte[] result = new byte[1];
        result[0] = toestand;
        return result;
    }

    public byte[] getProgrammData() {
        return null;
    }

    public boolean areGuisUpdated() {
        return guisUpdated;
    }

    public void setGuisUpdated(boolean guisUpdated) {
        this.guisUpdated = guisUpdated;
    }

    public byte getState() {
        return toestand;
    }

    public void setState(byte toestand) {
        this.toestand = toestand;
    }

    @Override
    public byte getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getCalculationValueForAction(byte Action) throws UnsupportedOperationException, ValueErrorException {
        // Passes the current state as FncNr, so it fails whenever getCalculationValue is not
        // overridden.
        return getCalculationValue(this.getState());
    }

    public double getCalculationValue(short FncNr) throws ValueErrorException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("The device : " + name + " does not support calculations");
    }

    public String getRoutingKey() {
        // Dot-separated centrale, function and number; for example, centrale 1 and number 12 give
        // "1.<function>.12".
        return this.adr.centrale + "." + UByte.ByteToShort(this.adr.function) + "." + this.adr.number;
    }
}
