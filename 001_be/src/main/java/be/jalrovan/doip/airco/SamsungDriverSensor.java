/*
 * Holds the last reported text values of one indoor unit and converts them to the numeric forms
 * the AircoDriverSensor getters return. DataChanged stores a new report and returns three flags,
 * which the driver uses to decide whether to push an update. The getters read the stored strings,
 * so they always reflect the latest report.
 */
package be.jalrovan.doip.airco;

public class SamsungDriverSensor extends AircoDriverSensor {
    String Drive = "";
    String Mode = "";
    String SetTemp = "";
    String InletTemp = "";
    String AirDirection = "";
    String FanSpeed = "";
    String ErrorSign = "";
    private final int DRIVE = 0;
    private final int MODE = 1;
    private final int SETTEMP = 2;
    private final int INLETTEMP = 3;
    private final int AIRDIRECTION = 4;
    private final int FANSPEED = 5;
    private final int ERRORSIGN = 6;


    /**
     * Flag 0 covers the inlet temperature, flag 1 covers drive, mode, set temperature, direction
     * or fan, and flag 2 covers the error sign. report needs at least seven entries, and index 7
     * is not read. All fields start as "", so a first report with non-empty values sets every
     * flag.
     */
    public boolean[] DataChanged(String[] report) {
        boolean[] result = new boolean[3];
        result[0] =  result[1] =  result[2] = false;
        if (!report[3].equals(InletTemp)) {
            InletTemp = report[3];
            result[0] = true;
        }
        if (!report[0].equals(Drive)) {
            Drive = report[0];
            result[1] = true;
        }
        if (!report[1].equals(Mode)) {
            Mode = report[1];
            result[1] = true;
        }
        if (!report[2].equals(SetTemp)) {
            SetTemp = report[2];
            result[1] = true;
        }
        if (!report[4].equals(AirDirection)) {
            AirDirection = report[4];
            result[1] = true;
        }
        if (!report[5].equals(FanSpeed)) {
            FanSpeed = report[5];
            result[1] = true;
        }
        if (!report[6].equals(ErrorSign)) {
            ErrorSign = report[6];
            result[2] = true;
        }
        return result;

    }

    @Override
    public short getValue() {
        return (short)((Float.parseFloat(InletTemp) * 10.0F)  + 2730);
    }

    @Override
    public short getTarget() {
        return (short)((Float.parseFloat(SetTemp) * 10.0F) + 2730);
    }

    /**
     * Returns the same numeric codes that the driver's getSensMode maps to text; any other text
     * gives 94.
     */
    @Override
    public byte getMode() {
        if (Mode.equals("COOL")) {
            return 96;
        } else if (Mode.equals("HEAT")) {
            return 95;
        } else if (Mode.equals("FAN")) {
            return 105;
        } else if (Mode.equals("DRY")) {
            return 108;
        }
        return 94;
    }

    @Override
    public boolean getCooling() {
        // Only COOL, AUTOCOOL, DRY and FAN count as cooling; HEAT, empty and unknown text give
        // false.
        if (Mode.equals("COOL") || Mode.equals("AUTOCOOL") || Mode.equals("DRY") || Mode.equals("FAN") ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean getPower() {
        if (Drive.equals("ON")) {
            return true;
        }
        return false;
    }

    /**
     * Matches against MitsubishiDriver's constants; AUTO gives 89, and anything else, including
     * medium, gives 98.
     */
    @Override
    public byte getSpeed() {
        if (FanSpeed.equals(MitsubishiDriver.SPEEDHIGH)) {
            return 99;
        } else if (FanSpeed.equals(MitsubishiDriver.SPEEDLOW)) {
            return 97;
        } else if (FanSpeed.equals("AUTO")) {
            return 89;
        }
        return 98;
    }

    /**
     * Any text other than the four named positions gives 7.
     */
    @Override
    public byte getDirection() {
        if (AirDirection.equals("HORIZONTAL")) {
            return 0;
        } else if (AirDirection.equals("MID1")) {
            return 1;
        } else if (AirDirection.equals("MID2")) {
            return 2;
        } else if (AirDirection.equals("VERTICAL")) {
            return 3;
        }
        return 7;
    }

    /**
     * Only "OFF" means no error; any other text, including empty, gives -3.
     */
    @Override
    public byte getError() {
        if (ErrorSign.equals("OFF")) {
            return 0x00;
        }
        return -3;
    }

}
