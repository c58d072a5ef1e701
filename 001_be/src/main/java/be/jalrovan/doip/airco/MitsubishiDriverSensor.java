/*
 * Caches the last attribute strings reported for one controller group and turns them into the
 * numeric codes that the AircoDriverSensor getters return. DataChanged stores a new report and
 * says which kinds of value changed. Each getter then reads the cached strings.
 */
package be.jalrovan.doip.airco;

public class MitsubishiDriverSensor extends AircoDriverSensor {

	String Drive = "";
	String Mode = "";
	String SetTemp = "";
	String InletTemp = "";
	String AirDirection = "";
	String FanSpeed = "";
	String ErrorSign = "";
	
	/**
	 * These positions match the order in which MitsubishiDriver fills the report array.
	 */
	private final int DRIVE = 0;
	private final int MODE = 1;
	private final int SETTEMP = 2;
	private final int INLETTEMP = 3;
	private final int AIRDIRECTION = 4;
	private final int FANSPEED = 5;
	private final int ERRORSIGN = 6;

	/**
	 * Flag 0 is inlet temperature, flag 1 covers drive, mode, set temperature, direction and fan
	 * speed, and flag 2 is the error sign; because the cache starts empty, the first report flags
	 * every non-empty field.
	 */
	public boolean[] DataChanged(String[] report) {
		boolean[] result = new boolean[3];
		result[0] = false;
		result[1] = false;
		result[2] = false;
		
		if (!report[INLETTEMP].equals(InletTemp)) {
			InletTemp = report[INLETTEMP];
			result[0] = true;
		}
		
		if (!report[DRIVE].equals(Drive)) {
			Drive = report[DRIVE];
			result[1] = true;
		}
		if (!report[MODE].equals(Mode)) {
			Mode = report[MODE];
			result[1] = true;
		}
		if (!report[SETTEMP].equals(SetTemp)) {
			SetTemp = report[SETTEMP];
			result[1] = true;
		}
		if (!report[AIRDIRECTION].equals(AirDirection)) {
			AirDirection = report[AIRDIRECTION];
			result[1] = true;
		}
		if (!report[FANSPEED].equals(FanSpeed)) {
			FanSpeed = report[FANSPEED];
			result[1] = true;
		}
		if (!report[ERRORSIGN].equals(ErrorSign)) {
			ErrorSign = report[ERRORSIGN];
			result[2] = true;
		}

		return result;
	}

	@Override
	public short getValue() {
		// Tenths of a kelvin with a 273 offset: "22.5" gives 225 + 2730 = 2955. Non-numeric text
		// throws NumberFormatException.
		return (short) (10.0f * (Float.parseFloat(InletTemp)) + 273.0f * 10.0f);
	}

	@Override
	public short getTarget() {
		return (short)(10.0f * (Float.parseFloat(SetTemp)) + 273.0f * 10.0f);
	}

	@Override
	public byte getMode() {
		// Reverses the mode bytes of MitsubishiDriver.getSensMode; AUTO and any unknown text map
		// to 0x5e.
		if(Mode.equals("COOL")) return (byte) 0x60;
		if(Mode.equals("HEAT")) return (byte) 0x5f;
		if(Mode.equals("FAN")) return (byte) 0x69;
		if(Mode.equals("DRY")) return (byte) 0x6c;
		return (byte) 0x5e;
	}

	@Override
	public boolean getCooling() {
		if (Mode.equals("COOL") ||
			Mode.equals("AUTOCOOL") ||
			Mode.equals("DRY") ||
			Mode.equals("FAN")) {
				return true;
			}
		return false;
	}

	@Override
	public boolean getPower() {
		if (Drive.equals("ON")) {return true;}
		return false;
	}

	@Override
	public byte getSpeed() {
		// MID2 and any unrecognised speed both map to 0x62.
		if (FanSpeed.equals(MitsubishiDriver.SPEEDHIGH)) {return 0x63;}
		if (FanSpeed.equals(MitsubishiDriver.SPEEDLOW)) {return 0x61;}
		if (FanSpeed.equals("AUTO")) {return 0x59;}
		return 0x62;
	}

	@Override
	public byte getDirection() {
		// SWING and any unrecognised text both give -1.
		if (AirDirection.equals("HORIZONTAL")) return 0;
		if (AirDirection.equals("MID1")) return 1;
		if (AirDirection.equals("MID2")) return 2;
		if (AirDirection.equals("VERTICAL")) return 3;
		return -1;
	}

	@Override
	public byte getError() {
		// Only "OFF" means no error; any other text, including an empty string, reports 0xFD.
		if (ErrorSign.equals("OFF")) {return 0;}
		return (byte) 0xFD;
	}

}
