/*
 * Reads sensors.ini through FileReader, recording its version under VERSION_SENSORS, and writes
 * each 'S' line's values into the matching sensor already known to the central unit.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.sensors.Sensor;

import java.util.StringTokenizer;

public class SensorReader extends FileReader {
    private static final String SENSORS_INI = "sensors.ini";

    public SensorReader(){
        super(SENSORS_INI, NbtMetaData.VERSION_SENSORS);
    }

    @Override
    protected void parseFileLine(StringTokenizer lineTokenizer) {
        String start = lineTokenizer.nextToken(); //Token 'S'
        if(start.charAt(0) != 'S')
            return;
        // Parsed outside the try, so a bad number here ends the whole file read instead of
        // skipping the line.
        int val = Integer.parseInt(lineTokenizer.nextToken());

        // bits 12-15: central unit number, bits 0-11: sensor number
        short deviceNumber = (short) (val & 0x0FFF);
        // For example 4101 (0x1005) gives central unit 1 and sensor 5; bits above 15 are dropped.
        byte centralUnitNumber = (byte) ((val & 0xF000) >> 12);

        try {
            Sensor sensor = (Sensor) TDSMain.cu.getDevice(new TTAddress(centralUnitNumber, TTDevs.SENSOR, deviceNumber));

            // Temperature sensors take four fields (day, standby, night, night cool); others take
            // only day and night.
            if (sensor.isTempSensor()) {
                sensor.mDay = Short.parseShort(lineTokenizer.nextToken());
                sensor.mStandby = (byte) Integer.parseInt(lineTokenizer.nextToken());
                sensor.mNight = Short.parseShort(lineTokenizer.nextToken());
                sensor.mNightCool = Short.parseShort(lineTokenizer.nextToken());
            } else {
                sensor.mDay = Short.parseShort(lineTokenizer.nextToken());
                sensor.mNight = Short.parseShort(lineTokenizer.nextToken());
            }
        } catch (Exception e) {
            // An unknown address, a device that is not a Sensor or missing fields only skip this
            // line; fields set before the failure keep their new values.
            TDSMain.cu.log.error("Unexpected Sensor: cen = " + centralUnitNumber + ", nr = " + deviceNumber);
        }
    }
}
