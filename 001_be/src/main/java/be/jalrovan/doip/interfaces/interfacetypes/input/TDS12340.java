/*
 * Drives a bus input interface that reports meter sensor values and tariff changes. Programming
 * either sends a single command at startup, or builds a bitmask of the registered sensor zones and
 * sends it, followed by a clock message and a closing command. Incoming messages are routed by
 * command number. Analog reports are unpacked into per-sensor value pairs, tariff reports go to
 * the matching button, and all other commands go to the base class.
 */
package be.jalrovan.doip.interfaces.interfacetypes.input;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Enumeration;

public class TDS12340 extends InputInterfaceBase {

    /**
     * Sensor index in analog reports whose value is stored on the zone-4 sensor instead of being
     * handled by the base class.
     */
    private final byte MONTHLY_AVG_15_MIN_POWER_PEAK_SENSOR = 5;

    public TDS12340(String iname, BusAddress ba) {
        super((short) 264, iname, ba);
    }

    @Override
    public short getTDS() {
        return 0x3034;
    }

    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        // When startup is true, a single command 5 is sent instead of the full sensor setup.
        if (startup)
            sendMessage((byte) 5, (byte) 0);
        else {
            // Payload is {20, sensorByte}. Zones 0 to 3 each set their own bit when registered,
            // and zone 4 sets both 0x10 and 0x20, so zones 0 and 2 give 0b00000101 and zones 0 and
            // 4 give 0x31.
            byte[] data = new byte[2];
            data[0] = 20;
            byte sensorByte = 0;
            int nrOfZones = mSensorzones.size();
            byte ConsumptionBit = 0;
            byte InjectionBit = 0;
            byte GasBit = 0;
            byte WaterBit = 0;
            byte AVG15MinPowerBit = 0;
            byte AVG15MinMonthlyPowerBit = 0;

            if (mSensorzones.get((byte) 0) != null)
                ConsumptionBit = 0B00000001;
            if (mSensorzones.get((byte) 1) != null)
                InjectionBit = 0B00000010;
            if (mSensorzones.get((byte) 2) != null)
                GasBit = 0B00000100;
            if (mSensorzones.get((byte) 3) != null)
                WaterBit = 0B00001000;
            if (mSensorzones.get((byte) 4) != null) {
                AVG15MinPowerBit = 0B0010000;
                AVG15MinMonthlyPowerBit = 0B00100000;
            }

            sensorByte = (byte) (sensorByte | ConsumptionBit | InjectionBit | GasBit | WaterBit | AVG15MinPowerBit | AVG15MinMonthlyPowerBit);
            data[1] = sensorByte;
            sendMessage((byte) 11, data);
            // The clock message goes straight onto this interface's bus through the central unit,
            // between command 11 and command 12.
            TDSOutputMessage outMsg = new TDSOutputMessage((byte) 19, TDSMain.cu.mClock, (byte) 0x00);
            TDSMain.cu.busses[busadr.bus].send(outMsg);
            sendMessage((byte) 12, (byte) 0);
        }
        return true;
    }

    @Override
    public boolean processInput(TDSInputMessage m) {
        try {
            if (m.command == 15 || m.command == 27) {
                processAnalogInput(m);
                return true;
            } else if (m.command == 2 || m.command == 3) {
                parseTariffMessage(m);
                return true;
            } else
                return super.processInput(m);
        } catch (Exception e) {
            // Any exception from the handlers is logged, and the message still counts as handled.
            TDSMain.cu.log.error("Interface ProcessInput TDS12340:  buscommand exited " + m.command + " from/for Interface " + name, e);
            return true;
        }
    }

    /**
     * data[0] is a bitmask of sensor indexes 0 to 7, followed by one high/low byte pair for each
     * set bit in ascending order; for data[0]=0b00000101, index 0 reads data[1],data[2] and index
     * 2 reads data[3],data[4].
     */
    private void processAnalogInput(TDSInputMessage m) {
        int indexen = m.data[0];
        int ctr = 0;
        for (byte bitIndex = 0; bitIndex < 8; bitIndex++) {
            if ((indexen & (1 << bitIndex)) > 0) {
                processSensorValData(m.command, bitIndex, m.data[ctr + 1], m.data[ctr + 2]);
                ctr += 2;
            }
        }
    }

    @Override
    protected void processSensorValData(byte command, byte index, byte highval, byte lowval) {
        if (index == MONTHLY_AVG_15_MIN_POWER_PEAK_SENSOR) {
            // Combines the bytes as high*256+low, so high 0x01 and low 0x2C give 300.
            short val = (short) (UByte.ByteToShort(highval) * 256 + UByte.ByteToShort(lowval));
            if (mSensorzones.containsKey((byte) 4))
                ((Sensor) mSensorzones.get((byte) 4)).mNight = val;
        } else
            super.processSensorValData(command, index, highval, lowval);
    }

    private boolean parseTariffMessage(TDSInputMessage m) {
        // Message button ids start at 1 while mButtons keys start at 0, so id 1 looks up key 0.
        Byte buttonIndex = m.data[0];
        buttonIndex--; // button id correctie van 1 -> 0
        Button b = (Button) mButtons.get(buttonIndex);
        if (b != null) {
            TDSMain.cu.log.debug("Tariff change on button " + b.adr + " MsgBtnId: " + m.data[0] + " command: " + m.command);
            b.procesKey(m);
        } else {
            // An unknown id is warned about, and every registered button is logged at debug level
            // to help match ids; the method still returns true.
            TDSMain.cu.log.warn("Tariff change no button found MsgBtnId: " + m.data[0] + " command: " + m.command);
            Enumeration en = mButtons.keys();
            while (en.hasMoreElements()) {
                Byte indexButton = (Byte) en.nextElement();
                Button but = (Button) mButtons.get(indexButton);
                TDSMain.cu.log.debug("Button available: " + but.adr + " key: " + indexButton);
            }
        }
        return true;
    }

}
