/*
 * Serializes every ClcFunction known to TDSMain.cu into clc.ini, one line per function, in the
 * format ClcReader parses. writeClcData gathers the functions on its first call and then hands off
 * to the base writeToFile. The base class calls back into the overridden
 * writeToFile(TTBufferedWriter), which writes the lines.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.clc.ClcFunction;
import be.jalrovan.doip.processcontrol.clc.Mode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ClcWriter extends FileWriter
{
  /**
   * Filled on the first writeClcData call and reused on later calls on the same instance.
   */
  private List clcFunctions = null;

  public ClcWriter()
  {
    super(NbtMetaData.VERSION_CLC);
  }

  /**
   * Scans all devices from TDSMain.cu.getDevices() and keeps only ClcFunction instances, in
   * enumeration order.
   */
  private static List getAllClcFunctions() {
    List list = new ArrayList();

    Enumeration e = TDSMain.cu.getDevices();
    while (e.hasMoreElements()) {
      Object o = e.nextElement();

      if ((o instanceof ClcFunction)) {
        list.add(o);
      }
    }
    return list;
  }

  public void writeClcData()
  {
    if (this.clcFunctions == null) {
      this.clcFunctions = getAllClcFunctions();
    }

    writeToFile("clc.ini", false);
  }

  protected void writeToFile(TTBufferedWriter writer)
    throws IOException
  {
    for (Object clcFunction : this.clcFunctions) {
      writer.writeLine(getSettingString((ClcFunction)clcFunction));
    }
  }

  private String getSettingString(ClcFunction clcFunction) {
    StringBuilder serializedResult = new StringBuilder();

    // The line starts with C, the central unit, the number, max target, application mode, sensor
    // location, mode id and the light sensor address. The function is not written because
    // ClcReader assumes TTDevs.CLC. With 2 dimmers and 4 intervals the line continues
    // ...;2;D1;D2;4;v1;v2;v3;v4; with a trailing semicolon.
    serializedResult.append("C;").append(clcFunction.getAddress().centrale).append(';').append(clcFunction.getAddress().number).append(';').append(clcFunction.getMaxTarget()).append(';').append(clcFunction.getApplicationMode()).append(';').append(clcFunction.getSensorLocation()).append(';').append(Mode.id(clcFunction.getClcMode())).append(';').append(clcFunction.getLightSensor().getAddress().toString()).append(';');

    TTDevice[] dimmers = clcFunction.getDimmers();
    // Writing the count before the addresses lets ClcReader know how many address tokens to read.
    serializedResult.append(dimmers.length).append(';');
    for (TTDevice dimmer : dimmers) {
      serializedResult.append(dimmer.getAddress().toString()).append(';');
    }

    short[] starterValueIntervals = clcFunction.getStarterValueIntervals();
    // ClcReader accepts the interval values only when this count is 4.
    serializedResult.append(starterValueIntervals.length).append(';');
    for (short starterValueInterval : starterValueIntervals) {
      serializedResult.append(starterValueInterval).append(';');
    }
    return serializedResult.toString();
  }
}
