package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.devices.sensors.Sensor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class SensorWriter extends FileWriter {
    /**
     * Static and filled on the first writeSensors call only. Sensors added to the central unit
     * later are not written by any instance.
     */
    private static ArrayList sensors = null;

    public SensorWriter() {
        super(NbtMetaData.VERSION_SENSORS);
    }

    private static ArrayList getAllSensors() {
        ArrayList list = new ArrayList();
        Enumeration e = TDSMain.cu.getDevices();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof Sensor) {
                list.add(o);
            }
        }
        return list;
    }

    public void writeSensors() {
        if (sensors == null)
            sensors = getAllSensors();
        writeToFile("sensors.ini", false);
    }

    @Override
    protected void writeToFile(TTBufferedWriter writer) throws IOException {
        for (Iterator iterator = sensors.iterator(); iterator.hasNext(); ) {
            Sensor sensor = (Sensor) iterator.next();
            // Each sensor is written as an "S;" line, the prefix SensorReader looks for.
            writer.writeLine("S;" + sensor.getSettingString());
        }
    }
}
