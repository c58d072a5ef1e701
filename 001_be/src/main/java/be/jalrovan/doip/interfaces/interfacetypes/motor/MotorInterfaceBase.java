/*
 * Base for bus motor interfaces that create legacy autobus motors and route MotorSet reports to
 * them. A MotorSet message with any high-nibble bit set in data[0] is an overheat report for the
 * motors flagged in the low nibble. Otherwise the low nibble selects one motor, which processes
 * the message itself. All other commands go to the base Interface.
 */
package be.jalrovan.doip.interfaces.interfacetypes.motor;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.motors.MotorOnAutobus;
import be.jalrovan.doip.devices.motors.MotorOnAutobusLegacy;
import be.jalrovan.doip.exceptions.InvalidDeviceForInterfaceException;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

public class MotorInterfaceBase extends Interface {

    MotorInterfaceBase(short istyle, String iname, BusAddress ba) {
        super(istyle, iname, ba);
    }

    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        // When programMotors reports that nothing was sent, command 5 is sent instead; the startup
        // flag is not used, and the result is always true.
        boolean send = programMotors();
        if (!send)
            sendMessage((byte) 5, (byte) 0);
        return true;
    }

    @Override
    public MotorOnAutobus createMotor(String name, short motorNumber, byte index) throws InvalidDeviceForInterfaceException {
        return new MotorOnAutobusLegacy(busadr.mCentrale, name, motorNumber, index);
    }

    @Override
    public boolean processInput(TDSInputMessage m) {
        if (m.command == BusCommands.MotorSet) {
            // The basic handler's result is not passed on; MotorSet always counts as handled here.
            if ((m.data[0] & 0xF0) != 0)
                processOverheatInput(m);
            else
                processBasicMotorInput(m);
            return true;
        } else {
            return super.processInput(m);
        }

    }

    private void processOverheatInput(TDSInputMessage m) {
        // Low-nibble bits 0 to 3 map to motor indexes 0 to 3, so data[0]=0x15 marks motors 0 and
        // 2.
        int errors = m.data[0] & 0x0F;
        TDSMain.cu.log.warn("Motor OVERHEAT  Motor OVERHEAT  Motor OVERHEAT");
        for (byte j = 0; j < 4; j++) {
            if (((1 << j) & errors) != 0) {
                MotorOnAutobusLegacy mt = (MotorOnAutobusLegacy) mMotors.get(j);
                if (mt == null) {
                    TDSMain.cu.log.warn("Motor niet gevonden op interface " + name + ", nr = " + j);
                    // A flagged motor that is not registered is skipped; the other flagged motors
                    // are still marked.
                    continue;
                }

                mt.setOverHeat();
            }
        }
    }

    boolean processBasicMotorInput(TDSInputMessage m) {
        // A motor that is not registered is logged and yields false.
        byte index = UByte.GetLowNibbleAsByte(m.data[0]);
        MotorOnAutobus mt = (MotorOnAutobus) mMotors.get(index);
        if (mt == null) {
            TDSMain.cu.log.error("Motor niet gevonden op interface " + name + ", nr = " + index);
            return false;
        }
        return mt.processMotorInput(m);
    }


}
