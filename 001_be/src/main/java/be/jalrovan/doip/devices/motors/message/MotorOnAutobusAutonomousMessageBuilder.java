/*
 * Extends the legacy bus encoding with three set commands that carry their own parameter, for
 * go-to-position, slat position and calibrate. Any other function or command falls through to the
 * legacy 4-byte MotorSet format or to the base reports.
 */
package be.jalrovan.doip.devices.motors.message;

import be.jalrovan.doip.devices.motors.Motor;
import be.jalrovan.doip.devices.motors.MotorOnAutobus;
import be.jalrovan.doip.devices.motors.MotorOnAutobusAutonomous;
import be.jalrovan.doip.queue.BusCommands;

public class MotorOnAutobusAutonomousMessageBuilder extends MotorOnAutobusLegacyMessageBuilder {
    public MotorOnAutobusAutonomousMessageBuilder(MotorOnAutobusAutonomous motor, byte feedbackLevel) {
        super(motor, feedbackLevel);
    }

    @Override
    public byte[] getMessageData(byte command, byte info) {
        // The first byte puts info in the high nibble and the function in the low nibble, so info
        // 2 with function 3 gives 0x23. Go-to-position and slat add a second byte with the target,
        // and calibrate is sent as that single byte.
        if (command == BusCommands.MotorSet) {
            byte[] message = null;
            byte function = motor.getFunction();
            if (function == Motor.MOTOR_GO_TO_POSITION) {
                message = new byte[2];
                message[0] = (byte) (info * 16 | function);
                message[1] = motor.getGoToPositionTarget();
            } else if (function == Motor.MOTOR_SLAT_POSITION) {
                message = new byte[2];
                message[0] = (byte) (info * 16 | function);
                message[1] = ((MotorOnAutobus)motor).getSlatPosition();
            } else if (function == Motor.MOTOR_CALIBRATE) {
                message = new byte[1];
                message[0] = (byte) (info * 16 | function);
            }
            if (message!=null) {
                return message;
            }
        }
        return super.getMessageData(command, info);
    }
}
