/*
 * Keeps the last status of one CoolMasterNet unit as text fields and turns them into the numeric
 * codes that the airco sensor interface uses. dataChanged takes the split fields of one report,
 * replaces the cached strings that differ and returns three flags: measured temperature, settings,
 * and fault. updateSensor then writes only the flagged groups into an ExternalTempSensor, using
 * the getters to parse the cached text. It reads whatever dataChanged last stored, so it sees new
 * data only after dataChanged has run.
 */
package be.jalrovan.doip.airco;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.sensors.ExternalTempSensor;

public class CoolMasterNetDriverSensor extends AircoDriverSensor
{
    /**
     * Cached text from the last accepted report. Each field is replaced only when the new report
     * differs, and the getters parse these strings on demand.
     */
    private String power = "";
    private String setTemperature = "";
    String measuredTemperature = "";
    private String fanSpeed = "";
    private String mode = "";
    String errorSign = "";
    private String filterSign = "";
    private String activeSign = "";

    CoolMasterNetDriverSensor()
    {

    }

    /**
     * @param report fields of a unit status report
     * @return a boolean[] containing 3 booleans indicating
     *         <p>
     *         - [0] measured temperature
     *         - [1] power, set temperature, fan speed, mode
     *         - [2] fault detected
     */
    boolean[] dataChanged(String[] report)
    {
        boolean[] result = new boolean[3];
        result[0] = false;
        result[1] = false;
        result[2] = false;
        // Fewer than nine fields means the report is incomplete: the fields are logged joined with
        // ';', all three flags stay false and the cache is left untouched. Field 0 is never read.
        if(report.length < 9)
        {
            String logStr = "";
            for(String item :report)
            {
                logStr += item + ";";
            }
            TDSMain.cu.log.warn("HVAC IP: input message not complete: " + logStr);
            return result;
        }
        if(!report[1].equals(power))
        {
            power = report[1];
            result[1] = true;
        }
        if(!report[2].equals(setTemperature))
        {
            setTemperature = report[2];
            result[1] = true;
        }
        if(!report[3].equals(measuredTemperature))
        {
            measuredTemperature = report[3];
            result[0] = true;
        }
        if(!report[4].equals(fanSpeed))
        {
            fanSpeed = report[4];
            result[1] = true;
        }
        if(!report[5].equals(mode))
        {
            mode = report[5];
            result[1] = true;
        }
        if(!report[6].equals(errorSign))
        {
            errorSign = report[6];
            result[2] = true;
        }
        // Filter and active signs are cached but raise no flag, so a change in only these fields
        // never triggers a sensor update.
        if(!report[7].equals(filterSign))
        {
            filterSign = report[7];
        }
        if(!report[8].equals(activeSign))
        {
            activeSign = report[8];
        }
        return result;
    }

    @Override
    public short getValue()
    {
        // 26.0
        short val = -3;
        try {
            // Only the first four characters are parsed, so "26.0" gives 260 + 2730 = 2990. A
            // field shorter than four characters, or one that is not numeric, is caught and -3 is
            // returned.
            val = (short) ((Float.parseFloat(measuredTemperature.substring(0, 4)) * 10) + 2730);
        } catch (Exception e) {
            TDSMain.cu.log.warn("HVAC IP: Problem parsing value", e);
        }
        return val;
    }

    @Override
    public short getTarget()
    {
        // 26.0
        short val = -3;
        try {
            // Uses the same four-character parse and scaling as getValue, applied to the set
            // temperature text.
            val = (short) ((Float.parseFloat(setTemperature.substring(0, 4)) * 10) + 2730);
        } catch (Exception e) {
            TDSMain.cu.log.warn("HVAC IP: Problem parsing target", e);
        }
        return val;
    }

    @Override
    public byte getMode()
    {
        // These byte codes are the ones DaikinDriver.getSensMode reads back from a sensor. Any
        // other text, including Auto, yields 94.
        if (mode.equals("Cool"))
            return 96;
        if (mode.equals("Heat"))
            return 95;
        if (mode.equals("Fan"))
            return 105;
        if (mode.equals("Dry"))
            return 108;
        return 94;
    }

    @Override
    public boolean getCooling()
    {
        // Heat is never cooling. Auto counts as cooling only when the target is below the
        // measurement: target 2950 (22.0) against value 2990 (26.0) gives true. Every other mode
        // counts as cooling.
        return (!mode.equals("Heat")) && (!mode.equals("Auto") || getTarget() < getValue());
    }

    @Override
    public boolean getPower()
    {
        return power.equals("ON");
    }

    @Override
    public byte getSpeed()
    {
        // High and Top share the code 99, and unrecognised text falls back to 98.
        if (fanSpeed.equals("High"))
            return 99;
        if (fanSpeed.equals("Top"))
            return 99;
        if (fanSpeed.equals("Low"))
            return 97;
        if (fanSpeed.equals("Auto"))
            return 89;
        return 98;
    }

    @Override
    public byte getDirection()
    {
        return 0;
    }


    @Override
    public byte getError()
    {
        if (errorSign.equals("OK"))
            return 0;
        try {
            // Text other than OK is read with Byte.decode, so decimal, 0x hex and leading-zero
            // octal codes are accepted. Anything else, or a number outside -128..127, is logged
            // and returns -1.
            return Byte.decode(errorSign);
        } catch (NumberFormatException e) {
            TDSMain.cu.log.warn("HVAC IP: Problem parsing error", e);
            return -1;
        }
    }


    public void updateSensor(ExternalTempSensor sens, boolean[] toupdate)
    {
        // Each flag from dataChanged gates one group, so unchanged groups cause no sensor writes.
        // The measured level is also written only when it differs from the sensor's current level.
        if (toupdate[0])  //current temperature
        {
            short measuredLevel = this.getValue();
            if (sens.getNiveau() != measuredLevel) {
                sens.updateValueShort(measuredLevel);
            }
        }
        if (toupdate[1]) //other settings (mode-temp-power)
        {
            short targetLevel = this.getTarget();
            byte mode = this.getMode();
            boolean cooling = this.getCooling();

            boolean power = sens.mPower;

            boolean newPower = this.getPower();

            // With protection on, a reported power-off is ignored and the sensor keeps its own
            // power state. A reported power-on is always taken over.
            if (!sens.mProtection || newPower) {
                power = newPower;
            }

            byte speed = this.getSpeed();
            byte direction = this.getDirection();
            byte status;
            if (cooling) {
                status = -128;
            } else {
                status = 8;
            }

            sens.UpdateSettings(targetLevel, mode, status, power, speed, direction);
        }

        // error state
        if (toupdate[2]) {
            // Any non-zero error code writes 32766 as the sensor value. Only the zero case goes
            // through setError.
            if (this.getError() != 0) {
                sens.updateValueShort((short) 32766);
            } else {
                sens.setError(this.getError());
            }
        }
    }
}
