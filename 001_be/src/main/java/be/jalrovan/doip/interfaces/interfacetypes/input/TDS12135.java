/*
 * Handles an input interface with one analog input. Startup programming sends command 5. Bus
 * programming sends program commands 1, 4 and 2, then command 12. Only command 2 is built here:
 * the command byte followed by the two bytes of a configuration word built from the first sensor
 * zone. Other commands are passed to the parent.
 */
package be.jalrovan.doip.interfaces.interfacetypes.input;

import be.jalrovan.doip.devices.sensors.AnalogSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Iterator;

public class TDS12135 extends InputInterfaceBase {

    public TDS12135(String name, BusAddress busAddress) {
        super((short) 221, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 12135;
    }

    @Override
    protected boolean programInterfaceInternal(boolean Startup) {
        if (Startup) {// Interface Programming
            sendMessage((byte) 5, (byte) 0);
        } else {// Bus Programming
            sendMessage((byte) 11, (byte) 1);
            sendMessage((byte) 11, (byte) 4);
            sendMessage((byte) 11, (byte) 2);
            sendMessage((byte) 12, (byte) 0);
        }
        return true;
    }

    @Override
    protected byte[] getBusProgramData(byte cmd, InterfaceInfo ai) {
        if (cmd == 2) {
            byte[] bfr = new byte[1 + 2];
            // The order of the two word bytes in the buffer is whatever UByte.ShortToByteArray
            // produces.
            byte[] shortArray = UByte.ShortToByteArray(getAnalogInputConfig());
            bfr[0] = cmd;
            bfr[1] = shortArray[0];
            bfr[2] = shortArray[1];
            return bfr;
        } else {
            return super.getBusProgramData(cmd, ai);
        }
    }

    /**
     * The word is the sensor base type plus 0x20 × mInterfCalc plus 0x100 × mInterfTiming, plus a
     * top value chosen by mType. Types 7, 11 and 102 add 0x1000 × (signal type + 1), type 12 adds
     * 0x5000, and any other nonzero type adds 0x1000. For example, base 3, calc 1, timing 2 and
     * type 12 give 0x5223. With no sensor the word is 0, and only the first sensor in iteration
     * order is used.
     */
    private short getAnalogInputConfig() {
        Iterator iterator = mSensorzones.values().iterator();
        if (iterator.hasNext()) {
            Sensor sens = (Sensor) iterator.next();
            short message = (short) (sens.getSensorBaseType() + 0x20 * sens.mInterfCalc + (0x100 * sens.mInterfTiming));
            if (sens.mType == 7 || sens.mType == 11 || sens.mType == 102) {
                message += 0x1000 * (((AnalogSensor) sens).getSignalType() + 1);
            } else if (sens.mType == 12) {
                message += 0x5000;
            } else if (sens.mType != 0) {
                message += 0x1000;
            }
            return message;
        }
        return 0;
    }
}
