/*
 * Groups several RGB function sets so that one command drives all of them, and their reports
 * appear under the group's own RGBGRP address. deviceDo fans each command out to every member and
 * arms a skip counter. childChanged then absorbs the member notifications caused by that command,
 * so parents hear of it once. Errors are combined from the members and tracked in mLastError.
 * Reports copy the first member's report and rewrite its address header.
 */
package be.jalrovan.doip.devices.rgb;

import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.ArrayList;

public class RGBGroup extends TTDevice {

    /**
     * Members in insertion order; the first one supplies the reports.
     */
    private ArrayList<TTFncSet> rgbDevices = new ArrayList<TTFncSet>();
    // setError cannot store the group error (the overridden getError already returns the member
    // error), so the last seen one is kept here.
    private byte mLastError = 0;

    // The number of changes that was triggered by this
    // if more changes come in and there are no changes to skip then
    // these are triggered by an external manner (timers, scenes, buttons, ...)
    private int changesToSkip = 0;
    /**
     * True only while deviceDo loops over the members, so childChanged can tell which
     * notifications that loop caused.
     */
    private boolean isRunning;
    /**
     * Start time of the last deviceDo; pending skips expire 3000 ms after it.
     */
    private long startedOn;

    public RGBGroup(String dname, byte cen, short dnbr) {
        super(dname, new TTAddress(cen, TTDevs.RGBGRP, dnbr));
        setError((byte) 0);
    }

    /**
     * Always returns true, whatever the members return. With three members the counter is set to
     * 2. If their notifications arrive after the loop, the first two are skipped and only the
     * third reaches updateParents.
     */
    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        synchronized (this) {
            isRunning = true;
            changesToSkip = rgbDevices.size() - 1;
            startedOn = System.currentTimeMillis();
            for (TTFncSet fnc : rgbDevices) {
                fnc.mOutp.deviceDo(command, action, level, option, data);
            }
            isRunning = false;
        }
        return true;
    }

    /**
     * Returns the first non-zero member error in insertion order, or 0 for an empty group.
     */
    @Override
    public byte getError() {
        for (TTFncSet fnc : rgbDevices) {
            byte error = fnc.mOutp.getError();
            if (error != 0) {
                return error;
            }
        }
        return 0;
    }

    /**
     * The group matches only if every member matches, and an empty group always matches.
     */
    @Override
    public boolean isState(TTFncSet fs, boolean FromButton) {
        for (TTFncSet fnc : rgbDevices) {
            if (! fnc.mOutp.isState(fs, FromButton)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void childChanged() {
        // Runs on every notification, skipped or not, so mLastError always follows the members.
        boolean errorUpdate = synchronizeError();
        if (isRunning) {
            if (errorUpdate) {
                updateParents((short) 256);
            }
            changesToSkip--;
        } else {
			// After 3000 ms, leftover skips are dropped so that later outside changes are reported
			// again.
			if (System.currentTimeMillis() - startedOn > 3000) {
				changesToSkip = 0;
			}
        	if (changesToSkip != 0) {
				changesToSkip--;
			} else if (errorUpdate) {
                updateParents((short) 512);
            } else {
                updateParents((short) 1);
            }
        }
    }

    /**
     * Uses the first member's report, which must come from an RGBBaseFnc, and overwrites bytes 0
     * to 4 with the group header. An empty group yields a zero-length array.
     */
    @Override
    public byte[] getCCTOutputReport(byte info) {
        byte[] message = null;
        for (TTFncSet rgbDevice : rgbDevices) {
            RGBBaseFnc rgbBaseFnc = (RGBBaseFnc) rgbDevice.mOutp;
            message = rgbBaseFnc.getCCTOutputReport(info);
            message[0] = 0x10;
            message[1] = getAddress().centrale;
            message[2] = TTDevs.RGBGRP;
            message[3] = (byte) ((getAddress().number & 0xff00) >> 8);
            message[4] = (byte) (getAddress().number & 0x00ff);
            return message;
        }
        return new byte[0];
    }

    /**
     * Works like getCCTOutputReport but rewrites bytes 0 to 2 with 0xdc and the packed group
     * address. RGBFnc members answer only cmd 0xf2 and 0x87.
     */
    @Override
    public byte[] getMessageData(byte cmd, byte info) {
        for (TTFncSet rgbDevice : rgbDevices) {
            RGBBaseFnc rgbBaseFnc = (RGBBaseFnc) rgbDevice.mOutp;
            byte[] message = rgbBaseFnc.getMessageData(cmd, info);
            message[0] = (byte) 0xdc;
            message[1] = (byte) ((getAddress().centrale << 4) | ((getAddress().number & 0xFF00) >> 8));
            message[2] = (byte) (getAddress().number & 0xFF);
            return message;
        }
        return new byte[0];
    }

    /**
     * Reads nothing from buff and returns start, so the caller's position does not move; it only
     * notifies parents with flag 128.
     */
    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        updateParents((short)128);
        return start;
    }

    @Override
    public byte[] getEthernetReport() {
        return new byte[0];
    }

    /**
     * The type is ignored and duplicates are kept, so a member added twice receives each command
     * twice and also raises the skip count.
     */
    @Override
    public boolean addFncSet(TTFncSet fs, char type) {
        rgbDevices.add(fs);
        return true;
    }

    /**
     * Returns true when the group error (the first non-zero member error, see getError) changed
     * since the last call, including a return to 0.
     */
    private boolean synchronizeError() {
        byte previousError = mLastError;
        mLastError = getError();
        return mLastError != previousError;
    }
}
