/*
 * Handles an input interface with up to 16 button channels and pulse sensors. Startup programming
 * sends command 5. Bus programming sends program command 25, then the current clock as command 19,
 * then command 12. Pulse messages 27 and 15 carry a channel bitmap followed by two value bytes per
 * set bit. Key status messages are turned into synthetic key messages for each button whose
 * pressed state changed. Any other command goes to the base class.
 */
package be.jalrovan.doip.interfaces.interfacetypes.input;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Enumeration;

public class TDS12117 extends InputInterfaceBase {

    public TDS12117(String name, BusAddress busAddress) {
        super((short) 63, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 12117;
    }

    /**
     * Program the interface modes to the bus
     * @param Startup When true only the interface programming is requested
     */
    @Override
    protected boolean programInterfaceInternal(boolean Startup) {
        if (Startup) {// Interface Programming
            sendMessage((byte) 5, (byte) 0);
        } else {// Bus Programming
            sendMessage((byte) 11, (byte) 25);
            // The clock is sent straight onto this interface's bus as a message built here, not
            // through sendMessage.
            TDSOutputMessage outMsg = new TDSOutputMessage((byte) 19, TDSMain.cu.mClock , (byte) 0);// send current time to interface
            TDSMain.cu.busses[busadr.bus].send(outMsg);
            sendMessage((byte) 12, (byte) 0);
        }
        return true;
    }

    @Override
    protected byte[] getBusProgramData(byte cmd, InterfaceInfo ai) {
        if (cmd == 25) {
            //programmed sequence for pulse sensorvalues
            byte[] bfr = new byte[3 + 2 + 2];
            bfr[0] = cmd;
            UByte.AddShortToByteArray(getPulseSensorUsage(), bfr, 1);
            UByte.AddShortToByteArray(getProgramBytes((byte) 4), bfr, 3);
            UByte.AddShortToByteArray(getProgramBytes((byte) 1), bfr, 5);
            return bfr;
        } else {
            TDSMain.cu.log.warn("TDS12117 " + name + " program command " + cmd + " not implemented");
            // Other commands produce an empty payload after a warning.
            return new byte[0];
        }

    }

    /**
     * Sets bit n for each sensor zone key n that holds a non-null sensor. For example, zones 0 and
     * 3 give 0b1001 = 9.
     */
    private short getPulseSensorUsage() {
        short prgByte = 0;
        Enumeration en = mSensorzones.keys();
        while (en.hasMoreElements()) {
            Byte indexSensor = (Byte) en.nextElement();
            Sensor s = (Sensor) mSensorzones.get(indexSensor);
            short st = 0;
            if (s != null) {
                st = 1;
            }
            prgByte |= (st << indexSensor.shortValue());
        }
        return prgByte;
    }

    @Override
    public boolean processInput(TDSInputMessage msg) {
        if (msg.command == 27 || msg.command == 15) {
            if (msg.data == null || msg.data.length < 2) {
                TDSMain.cu.log.warn("TDS12117 received wrong pulse data from interface " + name);
                // Malformed pulse data is reported as not handled (false), unlike the key-status
                // path.
                return false;
            }
            int ctr = 2;
            //get actual bit index after statusupdate
            short indexBitsAsShort = UByte.BytesToShort(msg.data[0], msg.data[1]);
            int indexBitsAsInt = UByte.toUnsignedInt(indexBitsAsShort);
            // The length must be 2 plus two bytes per set bit. For example, a bitmap of 5 selects
            // channels 0 and 2 and needs 6 bytes: channel 0's value is at offsets 2–3 and channel
            // 2's at offsets 4–5.
            if (Integer.bitCount(indexBitsAsInt) * 2 != msg.data.length - 2) {
                TDSMain.cu.log.warn("TDS12117 received wrong pulse data length from interface " + name);
                return false;
            }
            //obtain pulse sensor measurement, code 27 and 15 use the same procedure
            for (byte index = 0; index < 16; index++) {
                // Channels are walked from bit 0 upward, so values are consumed in ascending
                // channel order.
                if ((indexBitsAsInt & (1 << index)) > 0) {
                    processSensorValData(msg.command, index, msg.data[ctr], msg.data[ctr + 1]);
                    ctr += 2;
                }
            }
            return true;
        } else {
            return super.processInput(msg);
        }
    }

    /**
     * Process the bitmap of the status keys sent by the interface and
     * forward every changed key state to its button
     *
     * @param msg is the message send by the interface relating to the status of the buttons
     */
    @Override
    protected void processStatusKeys(TDSInputMessage msg) {
        if (msg.data.length < 2) {
            TDSMain.cu.log.warn("TDS12117 Process Input, Status key did'nt receive all bytes");
            return;
        }
        // Only bits 0 to 15 are tested below, so sign extension of the short into the int has no
        // effect.
        int stateBits = UByte.BytesToShort(msg.data[0], msg.data[1]);
        for (int keys = 0; keys < 16; keys++) {
            Button btn = (Button) mButtons.get((byte) keys);
            if (btn != null) {
                // Only buttons whose stored pressed state differs from their bit are handled.
                // Unchanged buttons get no message.
                if (btn.mPressed != (((stateBits >> keys) & 1) == 1)) {
                    byte[] tempData = new byte[]{0x00};
                    TDSInputMessage tempMessage = new TDSInputMessage(busadr, (byte) 2, tempData);
                    tempMessage.group = 0;
                    // A button that was pressed gets one command-3 message. One that was not
                    // pressed gets a command-2 message, then the same object changed to command 9.
                    // Both carry data {0} and group 0.
                    if (btn.mPressed) {
                        tempMessage.command = 3;
                        btn.procesKey(tempMessage);
                    } else {
                        btn.procesKey(tempMessage);
                        tempMessage.command = 9;
                        btn.procesKey(tempMessage);
                    }
                }
            }
        }
    }
}
