/*
 * Handles an interface with one digital and one analog input. Startup programming sends command 5.
 * Bus programming sends program command ANAINP2, then command 12. The ANAINP2 payload is three
 * bytes: the two bytes of the analog word in ShortToByteArray order, then the digital
 * configuration byte. No command byte is placed in front. Other program commands go to the parent.
 */
package be.jalrovan.doip.interfaces.interfacetypes.input;

import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.sensors.AnalogSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Iterator;

public class TDS12301 extends InputInterfaceBase {

    public TDS12301(String name, BusAddress busAddress) {
        super((short) 207, name, busAddress);
    }

    @Override
    public short getTDS() {
        return 12301;
    }

    @Override
    protected boolean programInterfaceInternal(boolean Startup) {
        if (Startup) {// Interface Programming
            sendMessage((byte) 5, (byte) 0);
        } else {// Bus Programming
            sendMessage((byte) 11, ProgCommands.ANAINP2);
            sendMessage((byte) 12, (byte) 0);
        }
        return true;
    }

    @Override
    protected byte[] getBusProgramData(byte cmd, InterfaceInfo ai) {
        byte[] bfr;
        byte[] analogMessage;
        if (cmd == ProgCommands.ANAINP2) {
            bfr = new byte[1 + 2];
            byte digitalMessage;
            digitalMessage = getDigitalInputConfig();
            analogMessage = UByte.ShortToByteArray(getAnalogInputConfig());

            // Slots are filled from the end: digital at index 2, analog low-index byte at 0.
            bfr[2] = digitalMessage;
            bfr[1] = analogMessage[1];
            bfr[0] = analogMessage[0];
            return bfr;
        } else {
            return super.getBusProgramData(cmd, ai);
        }
    }

    /**
     * Returns 0 when there is no button or the first button is not in use. Otherwise it returns 1,
     * plus 2 if bistable, plus 4 if inverted; a bistable, non-inverted button gives 3.
     */
    private byte getDigitalInputConfig() {
        Iterator iterator = mButtons.values().iterator();
        if (iterator.hasNext()) {
            Button button = (Button) iterator.next();
            if (!button.isInUse()) {
                return 0;
            }
            return (byte) (1 + (button.mBistable ? 2 : 0) + (button.mInverted ? 4 : 0));
        }
        return 0;
    }

    /**
     * Built like the analog word of the single-input interface, but from getSensorProgramType. For
     * example, program type 5, calc 0, timing 1 and type 7 with signal type 2 give 5 + 0x100 +
     * 0x3000 = 0x3105. No sensor gives 0.
     */
    private short getAnalogInputConfig() {
        Iterator iterator = mSensorzones.values().iterator();
        if (iterator.hasNext()) {
            Sensor sens = (Sensor) iterator.next();
            short message = (short) (sens.getSensorProgramType() + 32 * sens.mInterfCalc + 0x100 * sens.mInterfTiming);
            if (sens.mType == 7 || sens.mType == 11 || sens.mType == 102) {
                message += (0x1000 * (((AnalogSensor) sens).getSignalType() + 1));
            } else if (sens.mType == 12) {
                // add X for interface side gain
                message += 0x5000;
            } else {
                if (sens.mType != 0) {
                    message += 0x1000;
                }
            }
            return message;
        }
        return 0;
    }
}
