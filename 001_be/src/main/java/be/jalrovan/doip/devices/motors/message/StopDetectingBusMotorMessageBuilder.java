/*
 * Overrides command 0x11 for functions 4, 7 and 8 with short payloads whose first byte packs info
 * in the high nibble and the function in the low nibble. Function 4 appends the go-to-position
 * target, 7 the slat position and 8 nothing.
 */
package be.jalrovan.doip.devices.motors.message;

import be.jalrovan.doip.devices.motors.BusMotorBase;
import be.jalrovan.doip.devices.motors.StopDetectingBusMotor;

public class StopDetectingBusMotorMessageBuilder extends BusMotorBaseMessageBuilder
{
	
	public StopDetectingBusMotorMessageBuilder(StopDetectingBusMotor motor, byte feedbackLevel)
	{
		super(motor, feedbackLevel);
	}

	@Override
	public byte[] getMessageData(byte command, byte info)
	{
		if (command == 0x11)
		{
		    byte[] message = null;
		    byte function = motor.getFunction();
			if (function == (byte)0x04)
			{
		        message = new byte[2];
		        message[0] = (byte)((info * 0x10) | function);
		        message[1] = motor.getGoToPositionTarget();
		    } 
			else if (function == 0x07) {
		        message = new byte[2];
		        message[0] = (byte)((info * 0x10) | function);
		        message[1] = ((BusMotorBase)motor).getSlatPosition();
		    } 
			else if (function == 0x08) {
		        message = new byte[1];
		        message[0] = (byte)((info * 0x10) | function);
		    }
			// Other functions and commands fall back to the bus four-byte layout.
			if(message != null)
				return message;
		}
		return super.getMessageData(command, info);
	}
}
