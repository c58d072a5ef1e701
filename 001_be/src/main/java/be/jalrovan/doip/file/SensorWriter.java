/*
 * Saves every Sensor among the central unit's devices to sensors.ini, one line per sensor made of
 * "S;" and the sensor's setting string, under version type VERSION_SENSORS.
 */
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
     * Built from the current sensors of the central unit on each writeSensors call.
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
        // The static list is rebuilt just before writing because the override below iterates it;
        // it is shared by all instances.
        sensors = getAllSensors();
        writeToFile("sensors.ini", false);
    }

    @Override
    protected void writeToFile(TTBufferedWriter writer) throws IOException {
        for (Iterator iterator = sensors.iterator(); iterator.hasNext(); ) {
            Sensor sensor = (Sensor) iterator.next();
            // Sensors appear in the order getDevices enumerates them.
            writer.writeLine("S;" + sensor.getSettingString());
        }
    }
}
