package be.jalrovan.doip.devices.tunablewhite;

import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Group of tunable-white functions at function 0x2A. Commands fan out to every member, reports are
 * averaged, and the members' change notifications are collapsed into one parent update.
 */
public class TcGroup extends TTDevice {

    /**
     * This small class is a pair of a command and the parameters of the command
     */
    private class CommandContainer {
        public int command;
        public byte action;
        public byte level;
        public byte option;
        public byte[] data;

        public CommandContainer(int command, byte action, byte level, byte option, byte[] data) {
            this.command = command;
            this.action = action;
            this.level = level;
            this.option = option;
            this.data = data;
        }
    }

    private boolean isRunning;

    private int changesToSkip = 0;
    private long startedOn;

    private ArrayList<TTFncSet> tunableWhiteDevices;
    // setError cannot store the group error (the overridden getError already returns the member
    // error), so the last seen one is kept here.
    private byte mLastError = 0;

    public TcGroup(String dname, byte cen, short dnbr) {
        super(dname, new TTAddress(cen, TTDevs.TWGRP, dnbr));
        tunableWhiteDevices = new ArrayList<>();
        setError((byte) 0);
    }

    /**
     * Tries to parse the command. If the command cannot (e.g. wrong command) be parsed, null will be returned
     * @param command Command to parse
     * @param action The action of the command
     * @param level The level of the command
     * @param option The option of the command
     * @param data The data of the command
     */
    private CommandContainer parseDeviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // Only commands 1/2 with actions 0xE8, 0x29 or 0x03 are rewritten; everything else, or any
        // command on an empty group, passes through unchanged.
        if (command != 1 && command != 2 || (action != Actions.SET_TC_COLOR_OFF && action != Actions.DIMLVLOFF && action != Actions.TOGGLE))
            return null;

        // The first member decides for all. Members get the same explicit off (cmd 0, level 0) or
        // on (cmd 255, level 100) instead of each toggling on its own state.
        TcBaseFnc referenceTc = null;
        for (Iterator iterator = tunableWhiteDevices.iterator(); iterator.hasNext(); ) {
            TTFncSet fnc = (TTFncSet) iterator.next();
            referenceTc = (TcBaseFnc) fnc.mOutp;
            break;
        }
        if (referenceTc == null)
            return null;

        if (referenceTc.getCurrentBrightness() > 0)
            return new CommandContainer(0, action, (byte) 0, option, data);
        return new CommandContainer(255, action, (byte) 100, option, data);
    }

    /**
     * Performs a deviceDo to all the tunable whites that are in the group
     *
     * @param command Command for the tunable white
     * @param action The action for the tunable white
     * @param level The level for the tunable white
     * @param option The option for the tunable white
     * @param data The data for the tunable white
     * @return Always true
     */
    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        synchronized (this) {

            isRunning = true;
            CommandContainer result = parseDeviceDo(command, action, level, option, data);
            if (result != null) {
                command = result.command;
                action = result.action;
                level = result.level;
                option = result.option;
                data = result.data;
            }
            // A group of n expects n notifications; the first n-1 are skipped. startedOn times
            // this count out.
            changesToSkip = tunableWhiteDevices.size() - 1;
            startedOn = System.currentTimeMillis();
            for (TTFncSet fnc : tunableWhiteDevices)
                fnc.mOutp.deviceDo(command, action, level, option, data);
            isRunning = false;
        }
        return true;
    }

    @Override
    public byte getError() {
        // Reports the first nonzero member error in list order, or 0.
        for (TTFncSet fnc : tunableWhiteDevices) {
            byte error = fnc.mOutp.getError();
            if (error != 0)
                return error;
        }
        return 0;
    }

    @Override
    public boolean addFncSet(TTFncSet fs, char type) {
        tunableWhiteDevices.add(fs);
        return true;
    }

    @Override
    public boolean isState(TTFncSet fs, boolean FromButton) {
        // Every member must match; an empty group matches.
        for (TTFncSet fnc : tunableWhiteDevices)
            if (!fnc.mOutp.isState(fs, FromButton))
                return false;
        return true;
    }

    @Override
    public byte[] getMessageData(byte command, byte info) {
        int averageKelvin = 0;
        short averageBrightness = 0;
        byte[] averageKelvinAsByteArray;
        byte[] message = null;

        // The last member's report becomes the template. For 0xF2, Kelvin is at bytes 8–9 and
        // brightness at byte 10; otherwise brightness is at byte 4.
        for (TTFncSet twDevice : tunableWhiteDevices) {
            TcBaseFnc twFunc = (TcBaseFnc) twDevice.mOutp;
            message = twFunc.getMessageData(command, info);

            if (command == (byte) 0xF2) {
                averageKelvin += UByte.BytesToShort(message[8], message[9]);
                averageBrightness += UByte.ByteToShort(message[10]);
            } else {
                averageBrightness += message[4];
            }
        }

        // Returns before the divisions, so an empty group never divides by zero.
        if (message == null) return new byte[0];

        averageBrightness /= tunableWhiteDevices.size();
        message[0] = TTDevs.TC;
        message[1] = (byte) (getAddress().centrale << 4 | (getAddress().number & 0xFF00) >> 8);
        message[2] = (byte) (getAddress().number & 0xFF);

        if (command == (byte) 0xF2) {
            // Integer average, e.g. 2700 and 6500 give 4600.
            averageKelvin /= tunableWhiteDevices.size();
            averageKelvinAsByteArray = UByte.ShortToByteArray((short) averageKelvin);
            message[8] = averageKelvinAsByteArray[0];
            message[9] = averageKelvinAsByteArray[1];
            message[10] = (byte) averageBrightness;
        } else {
            message[4] = (byte) averageBrightness;
        }

        return message;
    }

    @Override
    public byte[] getCCTOutputReport(byte info) {
        byte[] message = null;
        byte[] averageKelvinAsByteArray;
        int averageKelvin = 0;
        int averageBrightness = 0;

        for (TTFncSet twDevice : tunableWhiteDevices) {
            TcBaseFnc twFunc = (TcBaseFnc) twDevice.mOutp;
            message = twFunc.getCCTOutputReport(info);

            // CCT report layout: Kelvin at bytes 10–11, brightness at byte 12; header bytes 0–4
            // are rewritten to the group address.
            averageKelvin += UByte.BytesToShort(message[10], message[11]);
            averageBrightness = (short) (averageBrightness + UByte.ByteToShort(message[12]));
        }
        if (message == null) return new byte[0];

        averageKelvin /= tunableWhiteDevices.size();
        averageBrightness /= tunableWhiteDevices.size();
        averageKelvinAsByteArray = UByte.ShortToByteArray((short) averageKelvin);

        message[0] = 16;
        message[1] = getAddress().centrale;
        message[2] = TTDevs.TWGRP;
        message[3] = (byte) ((getAddress().number & 0xFF00) >> 8);
        message[4] = (byte) (getAddress().number & 0xFF);
        message[10] = averageKelvinAsByteArray[0];
        message[11] = averageKelvinAsByteArray[1];
        message[12] = (byte) averageBrightness;
        return message;
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        updateParents((short) 128);
        // Consumes no bytes, matching the empty Ethernet report.
        return start;
    }

    @Override
    public byte[] getEthernetReport()
    {
        return new byte[0];
    }

    /**
     * This method will be called by every device in which this function-set was added. This will make sure that the
     * {@link be.jalrovan.doip.devices.functionset.ITTParentFormApp} is only called once the child has updated every device that has this function-set.
     */
    @Override
    public void childChanged() {
        // Errors are mirrored on every notification, even skipped ones.
        boolean isErrorChanged = synchronizeError();
        if (isRunning) {
            if (isErrorChanged) updateParents((short) 256);
            changesToSkip--;
        } else {
            // 3000 ms after the last fan-out, the skip count resets, so later changes are reported
            // again.
            if ((System.currentTimeMillis() - startedOn) > 3000L) changesToSkip = 0; //time-out after 3000ms
            if (changesToSkip != 0) {
                changesToSkip--;
            } else {
                if (isErrorChanged) {
                    updateParents((short) 512);
                } else {
                    updateParents((short) 1);
                }
            }
        }
    }

    /**
     * Will synchronize the error of every tunablewhite device in this group.
     *
     * @return true when the error has changed, otherwise false.
     */
    private boolean synchronizeError() {
        byte previousError = mLastError;
        mLastError = getError();
        return mLastError != previousError;
    }
}
