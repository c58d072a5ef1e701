/*
 * Turns a motor's state into byte payloads for the bus report, the CC output report, the TV
 * interface and the ethernet link, and parses the ethernet layout back onto the motor. Both report
 * paths go through addErrorAndStatesToMessage, which appends error, direction, power and sun/wind
 * bytes. The position byte and a run-time block follow only as far as the feedback level allows.
 * getEthernetReport and processEthernetMessage use the same field order: error, direction, power,
 * state, function, then the theoretical runtime in milliseconds.
 */
package be.jalrovan.doip.devices.motors.message;

import Main.UByte;

import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.devices.motors.MotorBase;

public class MotorBaseMessageBuilder
{
	public static final byte FEEDBACK_LEVEL_NO_FEEDBACK = 0;
	public static final byte FEEDBACK_LEVEL_ALL = 1;
	public static final byte FEEDBACK_LEVEL_0_OR_100 = 2;
	
	protected MotorBase motor;
	/**
	 * Compared against the FEEDBACK_LEVEL constants; any other value behaves like no feedback.
	 */
	private byte feedbackLevel;
	
	public MotorBaseMessageBuilder(MotorBase motor, byte feedbackLevel)
	{
		this.motor = motor;
		this.feedbackLevel = feedbackLevel;
	}
	
	public byte[] getMessageData(byte command, byte info)
	{
		switch (command)
		{
		case (byte)0xF2: 
		case (byte) 0x87:
			// both commands return the same report
			byte[] message = getReportMessageCommon();
			message = addErrorAndStatesToMessage(message, true);
			return message;
		case (byte) 0x00:
			return getTvInterfaceMessageData(info, motor.isOn(), motor.isGoingUp());
		default:
			return null;
		}
	}
	
	// Protocol CC_Output_report
	public byte[] getCCTOutputReport()
	{
		byte[] message = new byte[5];
		message[0] = 0x10;	// commando voor een rapport (O)
		message[1] = motor.getAddress().centrale;
		message[2] = 0x06;	// Weinig gebruikte data: motorcontact (6)
		message[3] = (byte)((motor.getAddress().number & 0xFF00) >> 8); 	// eerste nibble
		message[4] = (byte)(motor.getAddress().number & 0x00FF);
		// volgende bytes: Extra data SEL_FUNC_RESP
		message = addErrorAndStatesToMessage(message, false);
		return message;
	}
	
	public void sendCalibrationMessage()
	{
		motor.setFunction((byte)8);		// function 8 = 10x up 10x down
		motor.forceFireStateChanged();
	}
	
	public byte[] getEthernetReport()
	{
		byte dir = 0;
		if(motor.isGoingUp())
			dir = 1;
		byte pow = 0;
		if(motor.isOn())
			pow = 1;
		// Offsets 0 to 4 hold these state bytes and the runtime bytes start at offset 5, the same
		// layout processEthernetMessage reads.
		byte[] messagePart = new byte[]{motor.getError(), dir, pow, motor.getState(), motor.getFunction()};
		byte[] theoreticalRuntime = UByte.IntToByteArray((int)motor.getTheoreticalRuntime().getIntervalAsMillis());
		byte[] message = new byte[messagePart.length + theoreticalRuntime.length];
		System.arraycopy(messagePart, 0, message, 0, messagePart.length);
		System.arraycopy(theoreticalRuntime, 0, message, messagePart.length, theoreticalRuntime.length);
		return message;
	}
	
	public int processEthernetMessage(byte[] buff, int start, byte report)
	{
		// Old values are captured before overwriting so a change can be detected. A change in
		// direction, power or position sets flag 0x80, and an error change adds 0x100.
		boolean up = motor.isGoingUp();
		boolean on = motor.isOn();
		byte oldPosition = motor.getState();
		short toupdate = 0;
		if (buff[start + 1] == 0)
			motor.setUp(false);
		else
			motor.setUp(true);
		if (buff[start + 2] == 0)
			motor.setOn(false);
		else
			motor.setOn(true);
		// compare toestand
		motor.setState(buff[start + 3]);
		// notify UI
		if (up != motor.isGoingUp() || on != motor.isOn() || oldPosition != motor.getState())
		{
			toupdate = 0x80;
		}
		
		if (motor.getError() != buff[start])
		{
			motor.setError(buff[start]);
			toupdate |= 0x100;
		}

		if (toupdate != 0)
		{
			motor.updateParents(toupdate);
		}
		
		motor.setFunction(buff[start + 4]);
		// The runtime starts at offset 5 and the method returns start + 9, so one record takes
		// nine bytes.
		int theoreticalRunTime = UByte.ByteArrayToInt(buff, start + 5);
		
		motor.setPreviousPosition(motor.getState());
		motor.setTheoreticalRuntime(new MillisInterval(theoreticalRunTime));
		// A positive runtime schedules arrival at now plus that many milliseconds; zero or less
		// clears the arrival time to 0.
		motor.setTheoreticalArrivalTime(theoreticalRunTime > 0 ? System.currentTimeMillis() + theoreticalRunTime : 0);
		if (toupdate != 0)
		{
			motor.updateParents(toupdate);
		}
		return start + 9;
	}
	
	private byte[] getReportMessageCommon()
	{
		byte[] mess = new byte[3];
		mess[0] = 0x67;
		// Example: centrale 1 and number 0x0203 give mess[1] = 0x12 and mess[2] = 0x03.
		mess[1] = (byte)(motor.getAddress().centrale << 4 | ((motor.getAddress().number & 0xFF00)>>8));
		mess[2] = (byte)(motor.getAddress().number & (short)0x00FF);
		return mess;
	}
	
	private byte[] addErrorAndStatesToMessage(byte[] message, boolean isBusMessage)
	{
		// The output length is the input length plus 4, plus 1 for the position byte, plus 5 if
		// the run-time block is added. A 3-byte bus header therefore grows to 7, 8 or 13 bytes.
		boolean showToestand = showPosition(motor.getState());
		// 4 bytes voor error, richting, aan/uit en zon/wind-toestand
		int index = message.length;
		int length = index + 4;
		if (showToestand)
		{	// ook toestand toevoegen
			length += 1;
		}
		byte[] mess = new byte[length];
		System.arraycopy(message, 0, mess, 0, index);
		mess[index] = motor.getError();
		index++;
		if (motor.isGoingUp())
		{
			mess[index] = 1;	// omhoog
		}
		else
		{
			mess[index] = isBusMessage ? (byte)0 : (byte)2; 	// op de bus is de richting naar onder 0, 
																// via ethernet is het 2
		}
		index++;
		if (motor.isOn())
		{
			mess[index] = (byte) 255;		// running
		}
		else
		{
			mess[index] = 0;
		}
		index++;
		mess[index] = getSunAndWindProtectionState();
		if (showToestand)
		{
			index++;
			mess[index] = motor.getState();
			// verder gaan we nog bytes meesturen met huidige positie en resterende looptijd
			mess = addMessageRunTimesIfNeeded(mess);
		}
		return mess;
	}
	
	private byte getSunAndWindProtectionState()
	{
		byte sunState = motor.getSunProtectionState();
		byte windState = motor.getWindProtectionState();
		return UByte.getByteFromNibbles(sunState, windState);
	}

	private byte[] addMessageRunTimesIfNeeded(byte[] message)
	{
		// The block is added only while the dynamic position differs from the stored state, the
		// arrival time lies in the future and the level is FEEDBACK_LEVEL_ALL.
		byte position = motor.getDynamicPosition();
		// als de motor al op zijn eindpositie staat, is er geen reden
		// om extra looptijdberichten door te sturen
		if (position == motor.getState())
		{
			return message;
		}
		// enkel bij volledige feedback sturen we bijkomende gegevens door
		if (motor.getTheoreticalArrivalTime() > System.currentTimeMillis() && feedbackLevel == FEEDBACK_LEVEL_ALL)
		{
			// Scales milliseconds to centiseconds, so 2530 ms becomes 253. A result of zero or
			// less adds nothing.
			short centiSecondsRemaining = (short) Math.rint(motor.getRemainingRuntime().getIntervalAsMillis() / 10);
			if (centiSecondsRemaining <= 0)
				return message;
			// positie, resterende looptijd en de correcties toevoegen        
			int index = message.length;
			byte[] mess = new byte[index + 5];
			System.arraycopy(message, 0, mess, 0, index);
			mess[index] = position; 
			// After the existing bytes come the position, two centisecond bytes, then the zero and
			// hundred corrections in whole seconds, each cut to one byte.
			UByte.AddShortToByteArray(centiSecondsRemaining, mess, index+1);
			mess[index+3] = (byte)motor.getCorrectionZero().getIntervalAsSeconds();
			mess[index+4] = (byte)motor.getCorrectionHundred().getIntervalAsSeconds();
			return mess;
		}
		return message;
	}
	
	/**
	 * A position of -2 is never shown. FEEDBACK_LEVEL_ALL shows every other position, and
	 * FEEDBACK_LEVEL_0_OR_100 shows only 0 and 100.
	 */
	private boolean showPosition(byte position)
	{
		if (position == -2)
		{	// onbekende positie wordt niet gemeld
			return false;
		}
		if (feedbackLevel == FEEDBACK_LEVEL_ALL || 
			(feedbackLevel == FEEDBACK_LEVEL_0_OR_100 && (position == 0 || position == 100)))
		{
			return true;
		}
		return false;
	}
	

	private byte[] getTvInterfaceMessageData(byte info, boolean on, boolean up)
	{
		byte[] message = new byte[3];
		message[0] = info;
		// Only the low byte of the address number is sent. The third byte is 0xFF or 0 and
		// reflects power when info is 0x06, direction otherwise.
		message[1] = (byte)motor.getAddress().number;
		if (info == 0x06)
		{
			// aan/uit-toestand van de motor
			if(on)
				message[2] = (byte)0xFF;
			else
				message[2] = 0;
		}
		else
		{
			if(up)
				message[2] = (byte) 0xFF;
			else
				message[2] = 0;
		}
		return message;
	}
}
