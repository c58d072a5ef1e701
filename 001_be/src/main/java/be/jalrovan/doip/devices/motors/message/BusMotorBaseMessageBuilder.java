/*
 * Extends the base report builder with a bus-specific four-byte payload for command 0x11 and hands
 * every other command to the base class.
 */
package be.jalrovan.doip.devices.motors.message;

import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.devices.motors.BusMotorBase;

public class BusMotorBaseMessageBuilder extends MotorBaseMessageBuilder
{
	public BusMotorBaseMessageBuilder(BusMotorBase motor, byte feedbackLevel)
	{
		super(motor, feedbackLevel);
	}
	
	@Override
	public byte[] getMessageData(byte command, byte info)
	{
		switch (command)
		{
		case (byte) 0x11:
			// function, runtime and pulse time of the motor
			byte[] message = new byte[4];
			TimeInterval actionRuntime = motor.getRuntimeForMotorInterface();
			// Info goes in the high nibble and the inverted function in the low nibble, so info 2
			// with function 3 gives 0x23. Bytes 1 and 2 hold the runtime in seconds, high byte
			// first, so 300 s becomes 0x01, 0x2C.
			message[0] = (byte)(info * 16 | motor.getInvertedFunction(motor.getFunction()));
			message[1] = (byte)((actionRuntime.getIntervalAsSeconds() & 0xFF00)/256);
			message[2] = (byte)(actionRuntime.getIntervalAsSeconds() & 0xFF);
			message[3] = ((BusMotorBase)motor).getActionPulsetime();
			return message;
		default:
			return super.getMessageData(command, info);
		}
	}
}
