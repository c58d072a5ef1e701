/*
 * Adapts the base interface to a touch screen held in mLcd. functionSet rewrites the first byte of
 * three key-function commands and hands the result to the base class. processReady compares the
 * checksum the screen reports with mLcd.mTotalSum: a mismatch starts a download with
 * DATA_INITIALIZE, and a match only refreshes the screen. getProgramMemoryData builds the payloads
 * for those download requests from the TouchScreen's page count, favourites count and total sum.
 * programInterfaceInternal sends a fixed series of program messages.
 */
package be.jalrovan.doip.interfaces.interfacetypes.aurus;

import be.jalrovan.doip.devices.displays.TouchScreen;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfDownloader;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

/**
 * interface handling
 */
public class TDS12064 extends Interface {

    public TDS12064(String interfacename, BusAddress interfacebusaddress) {
        super((short) 0x33, interfacename, interfacebusaddress);
    }

    /**
     * Send a command to the interface using key function style
     *
     * @param messagedata the message data
     */
    @Override
    protected void functionSet(byte[] messagedata) {
        // Takes the upper nibble of the second byte, so 0x35 gives 3. Only commands whose nibble
        // is 0 are rewritten, and messagedata must hold at least two bytes.
        byte keyscan = (byte) ((messagedata[1] & 0xf0) >> 4);
        if (messagedata[0] == (byte) 0xdc && keyscan == 0) {
            //activate/deactivate scenario
            byte[] temp = new byte[messagedata.length];
            // Works on a copy so the caller's array keeps its original first byte; only byte 0
            // differs, and here 0xdc becomes 0x2a.
            System.arraycopy(messagedata, 0, temp, 0, messagedata.length);
            temp[0] = 0x2a;

            super.functionSet(temp);

        } else if (messagedata[0] == (byte) 0xd9 && keyscan == 0) {
            //scenario off
            byte[] temp = new byte[messagedata.length];
            System.arraycopy(messagedata, 0, temp, 0, messagedata.length);
            temp[0] = 0x29;

            super.functionSet(temp);
        } else if (messagedata[0] == 0x67 && keyscan == 0) {
            //activate scenario
            byte[] temp = new byte[messagedata.length];
            System.arraycopy(messagedata, 0, temp, 0, messagedata.length);
            temp[0] = 0x28;

            super.functionSet(temp);
        } else
            super.functionSet(messagedata);
    }

    @Override
    public short getTDS() {
        return 12064;
    }

    /**
     * Handles the ready message; reprograms the screen when its checksum differs
     *
     * @param m the message
     */
    @Override
    protected void processReady(TDSInputMessage m) {
        super.processReady(m);
        if (mLcd != null) {
            int chsum = getCheckSumFromReady(m.data);
            // A mismatch sends 0x86 with DATA_INITIALIZE, and getProgramMemoryData builds that
            // request's payload from mTotalSum.
            if (chsum != mLcd.mTotalSum) {
                //checksum mismatch: reprogram
                sendMessage((byte) 0x86, InterfDownloader.DATA_INITIALIZE);
            } else {
                // The checksums are equal, so the screen content is kept and only refreshed.
                mLcd.UpdateAll(false, false);
            }
        }
    }

    /**
     * programmation sequence
     *
     * @param startup true if go version is needed
     */
    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        // Fixed order of program messages. The trailing 0x05 is only sent when startup is true.
        sendMessage((byte) 0x0b, (byte) 0x15);
        sendMessage((byte) 0x04, (byte) 0x00);
        sendMessage((byte) 0x86, (byte) 0x00);
        sendMessage((byte) 0x0f, (byte) 0x03);
        if (startup)//go
            sendMessage((byte) 0x05, (byte) 0x00);
        return true;
    }

    @Override
    protected byte[] getProgramMemoryData(byte info, InterfaceInfo ai) {
        byte[] databfr = null;
        // A null mLcd casts to null and the method returns null; an mLcd that is not a TouchScreen
        // throws ClassCastException here.
        TouchScreen tchscr = (TouchScreen) mLcd;
        if (tchscr != null) {
            if (info == InterfDownloader.DATA_INITIALIZE) {
                databfr = new byte[5];
                databfr[0] = info;
                // The payload is five bytes: the request code, then mTotalSum written at offset 1
                // by the UByte helper.
                UByte.AddIntToByteArray(tchscr.mTotalSum, databfr, 1);
            } else if (info == 0) {
                databfr = new byte[12];
                databfr[0] = info;
                databfr[1] = getProgramByte((byte) 1);
                databfr[2] = getProgramByte((byte) 4);
                databfr[3] = mOption;
                databfr[4] = getProgramByte((byte) 0x16);
                databfr[5] = tchscr.mPageCount;
                databfr[6] = tchscr.mFavoritesCount;
                databfr[7] = mLedOption;
                // The checksum is stored big-endian, so 0x01020304 gives bytes 01 02 03 04 in
                // positions 8 to 11.
                databfr[8] = (byte) (tchscr.mTotalSum >> 24);
                databfr[9] = (byte) (tchscr.mTotalSum >> 16);
                databfr[10] = (byte) (tchscr.mTotalSum >> 8);
                databfr[11] = (byte) tchscr.mTotalSum;
            }
        }
        // Stays null for any other info value, or when there is no screen.
        return databfr;
    }

}
