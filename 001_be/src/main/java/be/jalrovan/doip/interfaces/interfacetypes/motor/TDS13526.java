/*
 * Motor interface of style 206 that creates autonomous autobus motors and builds their programming
 * block itself. Programming sends command 0x0B and then the per-motor data. MotorSet reports go
 * straight to single-motor handling, without the overheat check.
 */
package be.jalrovan.doip.interfaces.interfacetypes.motor;

import be.jalrovan.doip.constants.TDS;
import be.jalrovan.doip.devices.motors.MotorOnAutobus;
import be.jalrovan.doip.devices.motors.MotorOnAutobusAutonomous;
import be.jalrovan.doip.exceptions.InvalidDeviceForInterfaceException;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSInputMessage;

public class TDS13526 extends MotorInterfaceBase {

    public TDS13526(String name, BusAddress busAddress) {
        super((short) 206, name, busAddress);
    }

    @Override
    public short getTDS() {
        return TDS.TDS13526;
    }

    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        // Command 0x0B is sent on every programming run, startup or not, before programMotors; the
        // programMotors result is ignored.
        sendMessage((byte) 0x0B, (byte) 0x00);
        programMotors();
        return true;
    }


    @Override
    public MotorOnAutobus createMotor(String name, short motorNumber, byte index) throws InvalidDeviceForInterfaceException {
        return new MotorOnAutobusAutonomous(busadr.mCentrale, name, motorNumber, index);
    }

    @Override
    public boolean processInput(TDSInputMessage m) {
        // Returns false when the motor selected by the low nibble is not registered.
        if (m.command == BusCommands.MotorSet)
            return processBasicMotorInput(m);
        else
            return super.processInput(m);
    }


    @Override
    protected byte[] getBusProgramData(byte info, InterfaceInfo ai) {
        // Each of the four slots adds either one byte i<<4 for an empty slot (0x20 for slot 2) or
        // the motor's own program data, so with no motors the result is {0x00, 0x10, 0x20, 0x30}.
        // All blocks must fit in 72 bytes, and the buffer is trimmed to the used length.
        byte[] bytes = new byte[72];
        int index = 0;
        for (byte i = 0; i < 4; i++) {
            MotorOnAutobusAutonomous m = (MotorOnAutobusAutonomous) mMotors.get(i);
            if (m == null) {
                bytes[index] = (byte) (i << 4);
                index++;
            } else {
                byte[] motorBytes = m.getProgrammData();
                System.arraycopy(motorBytes, 0, bytes, index, motorBytes.length);
                index += motorBytes.length;
            }
        }
        if (index == bytes.length)
            return bytes;
        byte[] newBytes = new byte[index];
        System.arraycopy(bytes, 0, newBytes, 0, index);
        return newBytes;
    }
}
