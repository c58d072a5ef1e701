package be.jalrovan.doip.devices.motors.message;

import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.devices.motors.MotorOnAutobus;
import be.jalrovan.doip.queue.BusCommands;

/**
 * Encodes the bus MotorSet command as four bytes and leaves every other command to
 * MotorMessageBuilder.
 */
public class MotorOnAutobusLegacyMessageBuilder extends MotorMessageBuilder {
    public MotorOnAutobusLegacyMessageBuilder(MotorOnAutobus motor, byte feedbackLevel) {
        super(motor, feedbackLevel);
    }

    @Override
    public byte[] getMessageData(byte command, byte info) {
        // Byte 0 holds info in the high nibble and the inverted function in the low nibble. Bytes
        // 1 and 2 give the runtime in seconds, high byte first, so 300 s becomes 0x01, 0x2C. Byte
        // 3 is the pulse time.
        if (command == BusCommands.MotorSet) {
            byte[] message = new byte[4];
            TimeInterval actionRuntime = motor.getRuntimeForMotorInterface();
            message[0] = (byte) (info * 16 | motor.getInvertedFunction(motor.getFunction()));
            message[1] = (byte) ((actionRuntime.getIntervalAsSeconds() & 0xFF00) / 256);
            message[2] = (byte) (actionRuntime.getIntervalAsSeconds() & 0x00FF);
            message[3] = ((MotorOnAutobus)motor).getActionPulsetime();
            return message;
        } else{
            return super.getMessageData(command, info);
        }
    }
}
