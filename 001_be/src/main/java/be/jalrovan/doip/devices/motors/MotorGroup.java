/*
 * Groups motor function sets under one motor-group address, sends each command on to every
 * member's output and reports the group as one combined state. deviceDo marks the group address
 * active on the central motor controller, turns a toggle into an explicit command based on the
 * first member, forwards it to every member and notifies parents once. childChanged recomputes the
 * group error and notifies parents when the healthy members agree or the error changed.
 * getMessageData and getCCTOutputReport use the same member scan: the report of a running member
 * is used if one runs, otherwise a stopped member's report is patched with a combined position,
 * and both are rewritten with the group address. Members are added only through addFncSet, and
 * their outputs are cast to Motor.
 */
package be.jalrovan.doip.devices.motors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.ArrayList;
import java.util.List;

public class MotorGroup extends TTDevice {
    /**
     * Members in the order they were added; the first one decides toggles and getFormattedState.
     */
    private final ArrayList<TTFncSet> motorList;
    // setError cannot store the group error (the overridden getError already returns the member
    // error), so the last seen one is kept here.
    private byte mLastError = 0;

    public MotorGroup(String dname, byte cen, short dnbr) {
        super(dname, new TTAddress(cen, TTDevs.MOTORGRP, dnbr));
        motorList = new ArrayList<>();
    }

    /**
     * Returns the first non-zero member error in list order, or 0 when every member reports 0 or
     * the group is empty.
     */
    @Override
    public byte getError() {
        for (TTFncSet fnc : motorList) {
            byte error = fnc.mOutp.getError();
            if (error != 0) {
                return error;
            }
        }
        return 0;
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // With no members nothing is sent and false is returned, so the caller sees the command as
        // not handled.
        if (motorList.isEmpty()) {
            return false;
        } else {
            // Locking the group keeps the set/clear of the active address and the member fan-out
            // of one command from interleaving with another command or with childChanged.
            synchronized (this) {
                TDSMain.cu.mMotorController.SetActiveLMD(adr);
                // A toggle is resolved from the state of the first motor so the whole group moves the same way
                if (command == 1) {
                    TTFncSet firstMotor = motorList.get(0);
                    // Action and level are written into the first function set before that set is
                    // passed to its own isState check.
                    firstMotor.mAct = action;
                    firstMotor.mLvl = level;

                    // Example: if the first motor reports on, command becomes 0, otherwise 255,
                    // and every member then receives that same explicit command.
                    boolean motorOn = firstMotor.mOutp.isState(firstMotor, true);
                    command = motorOn ? 0 : 255;
                }

                for (TTFncSet fnc : motorList) {
                    fnc.mOutp.deviceDo(command, action, level, option, data);
                }
                // Parents are notified with flag 1 once, after all members were commanded.
                updateParents((short) 1);
                TDSMain.cu.mMotorController.ClearActiveLMD(adr);
                return true;
            }
        }
    }

    @Override
    public void childChanged() {
        synchronized (this) {
            // Runs before the scan so that mLastError already holds the current group error.
            boolean errorChanged = synchronizeError();
            boolean allOn = true;
            boolean allOff = true;

            // Members with an error are skipped, so they cannot break agreement; with no healthy
            // member both flags stay true and parents get flag 1.
            for (TTFncSet fnc : motorList) {
                if (fnc.mOutp.getError() == 0) {
                    if (((Motor) fnc.mOutp).isOn()) {
                        allOff = false;
                    } else {
                        allOn = false;
                    }
                }
            }

            // Example: two healthy members, one on and one off, clear both flags, so parents are
            // notified (flag 256) only if the group error changed.
            if (allOff || allOn) {
                updateParents((short) 1);
            } else if (errorChanged) {
                updateParents((short) 256);
            }
        }
    }

    @Override
    public String getFormattedState() {
        // An empty group reports "0"; otherwise the first member's formatted state stands for the
        // whole group.
        if (motorList.size() == 0) {
            return "0";
        }
        return motorList.get(0).mOutp.getFormattedState();
    }

    /**
     * Returns true when the group error (the first non-zero member error, see getError) differs
     * from the last one seen.
     */
    private boolean synchronizeError() {
        byte currentError = mLastError;
        mLastError = getError();
        return mLastError != currentError;
    }

    @Override
    public boolean isState(TTFncSet fs, boolean commingFNCT) {
        // True only when every member reports the state; an empty group returns true.
        for (TTFncSet fnc : motorList) {
            if (!fnc.mOutp.isState(fs, commingFNCT)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addFncSet(TTFncSet fs, char t) {
        // The type character is ignored, and a function set added twice is listed twice.
        motorList.add(fs);
        return true;
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int processed, byte Status) {
        // The message is not parsed: parents get flag 128 and the offset is returned unchanged, so
        // no bytes are consumed.
        updateParents((short) 128);
        return processed;
    }

    @Override
    public byte[] getEthernetReport() {
        return new byte[0];
    }

    @Override
    public byte[] getMessageData(byte messageType, byte method) {
        // A member is taken when it has no error or when none has been taken yet, so the
        // representative ends as the last healthy member, or the first member if none is healthy.
        // Running healthy members are collected; the others add their state to min/max when it
        // lies in 0..100, and minPosition -2 means none was seen.
        List<Motor> runningMotors = new ArrayList<>();
        Motor representativeMotor = null;
        int minPosition = -2;
        int maxPosition = 0;
        for (TTFncSet motorRef : motorList) {
            if (motorRef.mOutp.getError() == 0 || representativeMotor == null) {
                representativeMotor = (Motor) motorRef.mOutp;
                if (representativeMotor.isOn() && representativeMotor.getError() == 0) {
                    runningMotors.add(representativeMotor);
                } else {
                    if (representativeMotor.getState() >= 0 && representativeMotor.getState() <= 100) {
                        if (representativeMotor.getState() < minPosition || minPosition == -2) {
                            minPosition = representativeMotor.getState();
                        }
                    }
                    if (representativeMotor.getState() >= 0 && representativeMotor.getState() <= 100) {
                        if (representativeMotor.getState() > maxPosition) {
                            maxPosition = representativeMotor.getState();
                        }
                    }
                }
            }
        }
        if (representativeMotor != null) {
            if (runningMotors.isEmpty()) {
                byte[] mess = representativeMotor.getMessageData(messageType, method);
                // The combined position goes into byte 7 only when the member's message is long
                // enough.
                if (mess.length > 7) {
                    // A spread within 10% of the minimum reports the minimum, otherwise the
                    // midpoint: min 40, max 43 gives 40 (40+4 >= 43); min 40, max 60 gives 50;
                    // with no position seen (-2 and 0) the midpoint gives -1.
                    if (minPosition != -2 && minPosition + minPosition * 0.1 >= maxPosition) {
                        mess[7] = (byte) minPosition;
                    } else {
                        mess[7] = (byte) ((minPosition + maxPosition) / 2.f);
                    }
                }
                // Byte 1 holds centrale in the high nibble ORed with the high byte of the number,
                // byte 2 the low byte; centrale 1 and number 0x0105 give 0x11 and 0x05.
                mess[1] = (byte) (getAddress().centrale << 4 | (getAddress().number & 0xFF00) >> 8);
                mess[2] = (byte) (getAddress().number & 0xFF);
                return mess;
            } else {
                // The member whose remaining runtime is longer replaces the current pick, so the
                // earliest of the running members with the longest remaining runtime wins.
                Motor longestRunningMotor = runningMotors.get(0); //largest running time
                for (Motor runningMotor : runningMotors) {
                    if (runningMotor.getRemainingRuntime().isLongerThan(longestRunningMotor.getRemainingRuntime())) {
                        longestRunningMotor = runningMotor;
                    }
                }
                byte[] mess = longestRunningMotor.getMessageData(messageType, method);
                mess[1] = (byte) (getAddress().centrale << 4 | (getAddress().number & 0xFF00) >> 8);
                mess[2] = (byte) (getAddress().number & 0xFF);
                return mess;
            }
        }
        return new byte[0];
    }

    @Override
    public byte[] getCCTOutputReport(byte method) {
        // Same member scan and representative choice as in getMessageData.
        List<Motor> runningMotors = new ArrayList<>();
        Motor representativeMotor = null;
        int minPosition = -2;
        int maxPosition = 0;
        for (TTFncSet motorRef : motorList) {
            if (motorRef.mOutp.getError() == 0 || representativeMotor == null) {
                representativeMotor = (Motor) motorRef.mOutp;
                if (representativeMotor.isOn() && representativeMotor.getError() == 0) {
                    runningMotors.add(representativeMotor);
                } else {
                    if (representativeMotor.getState() >= 0 && representativeMotor.getState() <= 100) {
                        if (representativeMotor.getState() < minPosition || minPosition == -2) {
                            minPosition = representativeMotor.getState();
                        }
                    }
                    if (representativeMotor.getState() >= 0 && representativeMotor.getState() <= 100) {
                        if (representativeMotor.getState() > maxPosition) {
                            maxPosition = representativeMotor.getState();
                        }
                    }
                }
            }
        }
        if (representativeMotor == null) {
            return new byte[0];
        } else {
            byte[] mess;
            if (!runningMotors.isEmpty()) {
                Motor longestRunningMotor = runningMotors.get(0); //largest running time
                for (Motor runningMotor : runningMotors) {
                    if (runningMotor.getRemainingRuntime().isLongerThan(longestRunningMotor.getRemainingRuntime())) {
                        longestRunningMotor = runningMotor;
                    }
                }
                mess = longestRunningMotor.getCCTOutputReport(method);
            } else {
                byte[] messageOfRepresentativeMotor = representativeMotor.getCCTOutputReport(method);
                // A short report is zero-padded to 10 bytes so that index 9 can hold the position.
                if (messageOfRepresentativeMotor.length < 10) {
                    mess = new byte[10];
                    System.arraycopy(messageOfRepresentativeMotor, 0, mess, 0, messageOfRepresentativeMotor.length);
                } else {
                    mess = messageOfRepresentativeMotor;
                }
                // Here "no position seen" is sent as -2, unlike getMessageData, which reaches the
                // midpoint -1 for that case.
                if (minPosition == -2) {
                    mess[9] = (byte) (-2);
                } else {
                    // Same 10% rule as getMessageData: min 40, max 60 writes 50; min 40, max 43
                    // writes 40.
                    if (minPosition + minPosition * 0.1 < maxPosition) {
                        mess[9] = (byte) ((minPosition + maxPosition) / 2.f);
                    } else {
                        mess[9] = (byte) minPosition;
                    }
                }
            }
            // Bytes 0 to 4 of either branch's report are overwritten with this header, the group
            // centrale and the group number split into high and low byte.
            mess[0] = (byte) 16;
            mess[1] = getAddress().centrale;
            mess[2] = (byte) 0x28;
            mess[3] = (byte) ((getAddress().number & 0xFF00) >> 8);
            mess[4] = (byte) (getAddress().number & 0xFF);
            return mess;
        }

    }
}
