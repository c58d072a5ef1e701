/*
 * Dimmer interface that sends only the 0x05 message at startup. Otherwise it marks all dimmers for
 * resending, sends 0x14, and sends a four-byte 0x0b message that fillProgramData builds from the
 * first sensor zone and the first button. The base programDimmers ramp messages are never sent
 * here.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.queue.TDSInputMessage;

public class TDS12150 extends DimmerInterfaceBase {

    public TDS12150(String name, BusAddress ba) {
        super((short) 0xFB, name, ba);
    }

    /*
     * Programmation sequences
     * Dimmer assignment only executed when not starting up.
     */
    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        if (startup)
			sendMessage((byte) 0x05, (byte) 0x00);
        else {
            TDSMain.cu.log.debug("Sending initial dimmer set to TDS12150");
            restartDimmersAtStartup();
            sendMessage((byte) 0x14, (byte) 0x00);

            byte[] data = new byte[4];
            fillProgramData(data);
            sendMessage((byte) 0x0b, data);
        }
        return true;
        }
    /*
     * Filling program data
     * 1st byte: Sensorzone (= calculationtype + detectiontype + ...)
     * 2nd byte: timechange detectiontype Occupancy
     * 3rd byte: Button in use
     */
    private void fillProgramData(byte[] data) {
        data[0] = (byte) 0x17;
        data[2] = (byte) 0x00;
        data[1] = (byte) 0x00;
        data[3] = (byte) 0x00;
        byte calculationType;
        // Only the first sensor zone returned by the iterator is used; with none, bytes 1 and 2
        // stay 0.
        if (!mSensorzones.values().isEmpty())
        {
            Sensor sens = (Sensor)mSensorzones.values().iterator().next();
            // The calculation type goes in the upper nibble with the sensor type ORed in below, so
            // mInterfCalc 2 and mType 1 give 0x21.
            calculationType = (byte)(sens.mInterfCalc << 4);
            data[1] = (byte)(calculationType | sens.mType);
            data[2] = sens.mInterfTiming;
        }
        // Byte 3 becomes 1 only when the first button is in use; with no buttons it stays 0.
        if (!mButtons.values().isEmpty()) {
            Button button = (Button) mButtons.values().iterator().next();
            if (button.isInUse())
                data[3] = (byte) 0x01;
        }
    }

    /*
     * Process messages belonging to interface
     */
    @Override
    public boolean processInput(TDSInputMessage m) {
        switch (m.command) {
            // This interface handles no commands of its own, so every message goes to
            // DimmerInterfaceBase.
            default:
                return super.processInput(m);
        }
    }

    @Override
    public short getTDS() {
        return 12150;
    }
}
