package be.jalrovan.doip.queue;

import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.users.AccessResult;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;

/**
 * <p>
 * <p>
 * Description: A class to represent a message that can be send on the bus</>
 */
public class TDSOutputMessage {
    public Interface mInterface = null;
    public byte mCommand; // the commandbyte to send
    public byte mInfo; // the infobyte to send
    public InterfaceInfo interfaceInfo = null;
    public ArrayList<InterfaceInfo> listOfInterfaceInfos = null;
    public AccessResult mAccessResult = null;
    public byte[] mMessageData = null; // the actual data in the message
    public ArrayList mTouchScreens = null;
    public String mLogString = null;
    public TTDevice mReportDev = null;
    /**
     * Shared by every message and stepped by 32 in CreateMsg, so it stays within 0..224 and only
     * fills the top three bits of a byte.
     */
    public static int seq = 0;    // sequence number for bustranmsission

    public TDSOutputMessage(byte cmd, TTDevice dev, byte info) {
        this(null, cmd, dev, info, null, null);
    }

    public TDSOutputMessage(byte cmd, TTDevice dev, byte info, ArrayList screens) {
        this(null, cmd, dev, info, null, screens);
    }

    public TDSOutputMessage(byte cmd, TTDevice dev, byte info, byte[] data) {
        this(null, cmd, dev, info, data, null);
    }

    public TDSOutputMessage(Interface interf, byte cmd, TTDevice dev, byte info) {
        this(interf, cmd, dev, info, null, null);
    }

    public TDSOutputMessage(Interface interf, byte cmd, byte info) {
        this(interf, cmd, null, info, null, null);
    }

    public TDSOutputMessage(Interface interf, byte cmd, byte info, byte[] data) {
        this(interf, cmd, null, info, data, null);
    }

    public TDSOutputMessage(String LogString, TTDevice dev) {
        mLogString = LogString;
        mReportDev = dev;
    }

    /**
     * The constructor the others delegate to. With data left null, CreateMsg asks mReportDev for
     * the payload, and falls back to mInterface when there is no device.
     */
    public TDSOutputMessage(Interface interf, byte cmd, TTDevice dev, byte info, byte[] data, ArrayList screens) {
        mInterface = interf;
        mCommand = cmd;
        mReportDev = dev;
        mInfo = info;
        mMessageData = data;
        mTouchScreens = screens;
    }

    public TDSOutputMessage(byte cmd, InterfaceInfo interfaceInfo, GuiDev guidev, byte[] data) {
        this(null, cmd, guidev, (byte) 0, data, null);
        this.interfaceInfo = interfaceInfo;
    }

    public TDSOutputMessage(byte cmd, ArrayList<InterfaceInfo> interfaceInfos, GuiDev guidev) {
        this(null, cmd, guidev, (byte) 0, null, null);
        this.listOfInterfaceInfos = interfaceInfos;
    }

    public TDSOutputMessage(AccessResult result, byte[] devKey) {
        this.mAccessResult = result;
        this.mMessageData = devKey;
    }

    /**
     * Builds a full frame, so every call also advances the shared seq.
     */
    public String toString() {
        return "[" + UByte.byteArrayToString(CreateMsg()) + "]";
    }

    /**
     * retrieve the messagedata if there is an interface that is on the bus creates it
     *
     * @return a byte array with messagedata
     */
    public byte[] CreateMsg() {
        byte[] databfr = null;
        // Payload priority: explicit data first, then the report device, then the interface. If
        // all three are null, the frame carries zero data bytes.
        if (mMessageData != null)
            databfr = mMessageData;
        else if (mReportDev != null)
            databfr = mReportDev.getMessageData(mCommand, mInfo);
        else if (mInterface != null)
            databfr = mInterface.getMessageData(mCommand, mInfo);
        return CreateMsg(databfr);
    }

    /**
     * creates the message using the sent databfr
     *
     * @param databfr
     * @return
     */
    protected byte[] CreateMsg(byte[] databfr) {
        // Example: 192 + 32 = 224, then 224 + 32 = 256, which the mask turns back into 0.
        seq = seq += 32; // advance by 32
        seq = seq & 0xFF; // make sure it rolls over at 256
        byte cmd = mCommand;
        // A stored 0xF2 goes out as command 0. Command 0 fits in five bits, so it takes the short
        // form unless the data is longer than 30 bytes.
        if (cmd == (byte) 0xF2)
            cmd = 0; // a F2 which is actually not a command if we wanted to send a 0
        int len;
        if (databfr == null)
            len = 0;
        else
            len = databfr.length;
        // Data beyond 512 bytes is silently dropped.
        if (len > 512)
            len = 512; // a maximal message of 512 is allowed
        boolean oldScreen = false;
        // Interface styles 29, 32 and 33 are capped at 30 data bytes, so their length alone never
        // selects the long form.
        if (mInterface != null)
            if ((mInterface.style == 29) || (mInterface.style == 32) || (mInterface.style == 33)) {
                oldScreen = true;
            }
        if ((len > 30) && oldScreen)
            len = 30; // old screens accept at most 30 bytes of data

        // Long form: src, 255, 31|seq, cmd, length high, length low, data, checksum. It is used
        // when the unsigned command does not fit in five bits or the data exceeds 30 bytes.
        // Example: 300 bytes gives a 307-byte frame with length bytes 1 and 44.
        if ((UByte.ByteToShort(cmd) > UByte.ByteToShort((byte) 31)) || ((len > 30) && !oldScreen)) { // with F2 command and/or data length > 30
            byte[] sndbfr = new byte[len + 7];
            // src Interface
            if (len > 0)
                // Maximum 512 bytes data-length
                System.arraycopy(databfr, 0, sndbfr, 6, len);
            if (mInterface == null) {
                sndbfr[0] = 0;
            } else {
                sndbfr[0] = mInterface.getAddress().address;
            }
            // set the destination id
            sndbfr[1] = (byte) 255;
            // set the extended command marker
            sndbfr[2] = (byte) (31 | seq);
            // set the actual command
            sndbfr[3] = cmd;
            // set the length
            sndbfr[4] = (byte) (len / 256);
            sndbfr[5] = (byte) (len & 255);
            // set the checksum
            sndbfr[len + 6] = TDSBus.checkSum(sndbfr, len + 6);
            return sndbfr;
        } else { // do not use F2 tag
            // Short form: src, 255, cmd|seq, length, data, checksum. Length is at most 30 here, so
            // it fits in one byte. Example: cmd 5 with seq 64 gives a command byte of 0x45.
            byte[] sndbfr = new byte[len + 5];
            // src Interface
            if (len > 0)
                System.arraycopy(databfr, 0, sndbfr, 4, len);
            if (mInterface == null) {
                sndbfr[0] = 0;
            } else {
                sndbfr[0] = mInterface.getAddress().address;
            }
            // set the destination id
            sndbfr[1] = (byte) 255;
            // set the command
            sndbfr[2] = (byte) (cmd | seq);
            // set the length
            sndbfr[3] = (byte) len;
            // set the checksum
            sndbfr[len + 4] = TDSBus.checkSum(sndbfr, len + 4);
            return sndbfr;
        }
    }

    /**
     * Interface, device and data array are compared by reference. TDSRelaisQueue.send relies on
     * this through contains to skip duplicates.
     */
    public boolean equals(TDSOutputMessage m) {
        if (m == null)
            return false;
        if ((m.mInterface == mInterface) &&
                (m.mCommand == mCommand) &&
                (m.mInfo == mInfo) &&
                (m.mReportDev == mReportDev) &&
                (m.mMessageData == mMessageData)) {
            // When the access results differ by reference, they alone decide and the log strings
            // are not compared.
            if (m.mAccessResult == mAccessResult) {
                if (m.mLogString == mLogString)
                    return true;
                else {
                    if ((m.mLogString == null) || (mLogString == null))
                        return false;
                    else
                        return m.mLogString.equals(mLogString);
                }
            } else {
                if ((m.mAccessResult == null) || (mAccessResult == null))
                    return false;
                else
                    return m.mAccessResult.equals(mAccessResult);
            }
        }
        return false;
    }

    public boolean equals(Object m) {
        if (m == null)
            return false;
        if (m instanceof TDSOutputMessage) {
            return equals((TDSOutputMessage) m);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
