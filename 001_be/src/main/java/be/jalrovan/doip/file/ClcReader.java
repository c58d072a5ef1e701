/*
 * Reads clc.ini back into live CLC functions. parseFileLine handles one tokenized line. It
 * resolves the device address, checks that the device is still a ClcFunction, and compares the
 * stored configuration with the function's current one. Only when every field matches and the
 * stored interval count is 4 are the saved starter value intervals restored onto the function;
 * every other case just logs. The token order is the one ClcWriter.getSettingString produces.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.clc.ClcFunction;
import be.jalrovan.doip.processcontrol.clc.Mode;

import java.util.StringTokenizer;

public class ClcReader extends FileReader
{
  static final String CLC_INI = "clc.ini";

  public ClcReader()
  {
    super("clc.ini", NbtMetaData.VERSION_CLC);
  }

  @SuppressWarnings("static-access")
protected void parseFileLine(StringTokenizer stringTokenizer)
  {
    String start = stringTokenizer.nextToken();

    // Only lines whose first token begins with 'C', the prefix ClcWriter writes, are handled; all
    // other lines are ignored. StringTokenizer never returns empty tokens, so charAt(0) always has
    // a character.
    if (start.charAt(0) != 'C') {
      return;
    }
    // ClcWriter stores only the central unit and number, so the function part of the address is
    // supplied here as TTDevs.CLC.
    TTAddress address = new TTAddress(stringTokenizer, TTDevs.CLC);

    TTDevice addressedDevice = TDSMain.cu.getDevice(address);

    // instanceof is false for null, so a device that no longer exists also ends the line here, and
    // its stored values are not applied.
    if (!(addressedDevice instanceof ClcFunction)) {
      TDSMain.cu.log.info("Device with address " + address + " is no longer a CLC function, clearing its starter cache");
      return;
    }ClcFunction clcFunction = (ClcFunction)addressedDevice;

    if (clcFunction != null)
    {
      // This call consumes the configuration tokens. The tokenizer is then positioned at the
      // interval count read next.
      if (parseAndCompareConfiguration(clcFunction, stringTokenizer))
      {
        // The interval count written by ClcWriter. Only a count of 4 is read into the function;
        // any other count leaves its intervals untouched, and the remaining tokens are not
        // consumed.
        int length = Integer.parseInt(stringTokenizer.nextToken());

        if (length == 4)
        {
          clcFunction.setStarterValueIntervals(parseStarterValueIntervals(stringTokenizer, length));
        }
        else
          TDSMain.cu.log.info("CLC function " + address.toString() + " has a starter cache from an older Prosoft version: starter cache will be recalibrated");
      }
      else
      {
        TDSMain.cu.log.info("CLC function " + address.toString() + " has a new configuration: starter cache will be recalibrated");
      }
    }
    else TDSMain.cu.log.info(new StringBuilder().append("CLC function ").append(address.toString()).append(" not found while reading ").append("clc.ini").append(", it might have been (re)moved. Starter cache will be updated accordingly").toString());
  }

  /**
   * All configuration tokens are parsed before any comparison, so a mismatch in an early field
   * still consumes the whole configuration block. The result is true only when every stored field
   * equals the function's current value, including the light sensor address and the dimmer address
   * set.
   */
  private static boolean parseAndCompareConfiguration(ClcFunction clcFunction, StringTokenizer stringTokenizer)
  {
    short maxTarget = Short.parseShort(stringTokenizer.nextToken());
    byte applicationMode = Byte.parseByte(stringTokenizer.nextToken());
    byte sensorLocation = Byte.parseByte(stringTokenizer.nextToken());
    Mode clcMode = Mode.from(Integer.parseInt(stringTokenizer.nextToken()));
    TTAddress lightSensorAddress = new TTAddress(stringTokenizer);
    int dimmerCount = Integer.parseInt(stringTokenizer.nextToken());
    TTAddress[] dimmerAddresses = parseMultipleAddresses(dimmerCount, stringTokenizer);
    return ((maxTarget == clcFunction.getMaxTarget()) && (applicationMode == clcFunction.getApplicationMode()) && (sensorLocation == clcFunction.getSensorLocation()) && (clcMode == clcFunction.getClcMode()) && (lightSensorAddress.equals(clcFunction.getLightSensor().getAddress())) && (addressesMatch(dimmerAddresses, clcFunction.getDimmers())));
  }

  /**
   * Parses exactly length tokens as shorts. A missing or non-numeric token throws and is not
   * caught in this class.
   */
  private static short[] parseStarterValueIntervals(StringTokenizer stringTokenizer, int length)
  {
    short[] starterValueIntervals = new short[length];

    for (int i = 0; i < starterValueIntervals.length; i++) {
      starterValueIntervals[i] = Short.parseShort(stringTokenizer.nextToken());
    }
    return starterValueIntervals;
  }

  /**
   * Reads dimmerCount consecutive addresses, each built by TTAddress from the tokenizer.
   */
  private static TTAddress[] parseMultipleAddresses(int dimmerCount, StringTokenizer stringTokenizer)
  {
    TTAddress[] addresses = new TTAddress[dimmerCount];

    for (int i = 0; i < addresses.length; i++) {
      addresses[i] = new TTAddress(stringTokenizer);
    }
    return addresses;
  }

  /**
   * Every stored address must equal the address of some current device. Order is ignored, and
   * extra devices are allowed: stored [A,B] against devices [B,A,C] gives true, while stored [A,D]
   * gives false at D. An empty stored array gives true.
   */
  private static boolean addressesMatch(TTAddress[] addresses, TTDevice[] devices)
  {
    for (TTAddress address : addresses)
    {
      boolean matchFound = false;

      for (TTDevice device : devices)
      {
        if (address.equals(device.getAddress()))
        {
          matchFound = true;
        }
      }
      if (!matchFound) {
        return false;
      }
    }
    return true;
  }
}
