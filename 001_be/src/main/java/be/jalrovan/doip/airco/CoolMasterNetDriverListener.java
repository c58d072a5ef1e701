package be.jalrovan.doip.airco;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.sensors.ExternalTempSensor;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

// CoolMasterNetDriverListener is a Runnable that keeps listening to an InputStream
// When data is received the other methods will be called to handle all messages

public class CoolMasterNetDriverListener implements Runnable {
  private final InputStream mInput;
  private Thread mListenerThread;
  private final AircoDriver mDriver;
  private boolean mListenerNeedToStop = false;

  CoolMasterNetDriverListener(AircoDriver driver, InputStream in) {
    mInput = in;
    mDriver = driver;
  }

  @Override
  public void run() {
    // Bytes accumulate in data until a message ends; a chunk that would bring the total to 6000
    // discards everything gathered so far.
    byte[] data = new byte[6000];
    byte[] buffer = new byte[1500];
    int dataLength = 0;

    while (!mListenerNeedToStop) {
      try {
        int count = mInput.read(buffer);
        if (count < 0) {
          // The controller closed the connection. Closing the stream closes the socket, so the
          // driver's next write fails and it reconnects.
          mListenerNeedToStop = true;
          mInput.close();
        } else if (count > 0) {
          // append to previous bytes
          if (dataLength + count < 6000) {
            System.arraycopy(buffer, 0, data, dataLength, count);
            dataLength += count;

            // whenever we receive a newline or the command marker, we know we have a full message.
            byte endChar = data[dataLength -1];
            if (endChar == "\n".getBytes()[0] || endChar == ">".getBytes()[0]) {
              processIPMessage(dataLength, data);
              dataLength = 0;
            }
          } else {
            TDSMain.cu.log.warn("HVAC IP: Total data to long: " + (dataLength + count));
            dataLength = 0;
          }
        }
      } catch (SocketTimeoutException e) {
        // do nothing, timeout is normal if the driver is not active (communication with the
        // device)
      } catch (IOException ie) {
        TDSMain.cu.log.warn("HVAC IP: IO exception while reading from socket", ie);
        // Any other failure ends this thread; it restarts only through startListener().
        mListenerNeedToStop = true;
      } catch (Exception e) {
        TDSMain.cu.log.warn("HVAC IP: Exception while reading from socket", e);
        mListenerNeedToStop = true;
      }
    }
  }

  // this message may contain lines for several indoor units
  private void processIPMessage(int byteCount, byte[] data) {
    String buffer = null;

    try {
      buffer = new String(data, 0, byteCount);
      // "\r" is removed so that lines split on "\n" alone.
      buffer=buffer.replace("\r","");

      String[] indoorUnitList = buffer.split("\n");

      for (String iUnit: indoorUnitList) {
        String unit[] = iUnit.split("\\s+");

        // A unit status line starts with the unit id, e.g. "L0.007", followed by at least one more
        // whitespace-separated field.
        if (unit.length >= 2 && unit[0].startsWith("L")) {
          // The 36-character minimum applies to the whole message, not the line; failing it drops
          // the remaining lines of the message as well.
          if(buffer.length() < 36) {
            TDSMain.cu.log.warn("HVAC IP: input message to short: " + buffer);
            return;
          } else {
            processLine(unit);
          }
        } else if(iUnit.equals(">")) {
          // ready for new messages
          ((CoolMasterNetDriver) mDriver).mOKtoSend = true;
        }
      }
    } catch(Exception e) {
      TDSMain.cu.log.warn("HVAC IP: Problem parsing socket line", e);
    }
  }

  // lineElements holds the whitespace separated fields of one unit line; the first is the unit id
  private void processLine(String[] lineElements) {
    String sensID = lineElements[0];

    // Unit ids not registered in setSensors are logged and ignored.
    if (mDriver.mSensorList.containsKey(sensID)) {
      CoolMasterNetDriverSensor coolMasterSensor = (CoolMasterNetDriverSensor) mDriver.mSensorList.get(sensID);
      boolean[] result = coolMasterSensor.dataChanged(lineElements);
      // The jalrovan sensor is touched only when dataChanged reports a change in value, settings
      // or error.
      if (result[0] || result[1] || result[2]) {
        // The Byte key stored with this unit id in setSensors selects the sensor on the interface.
        ExternalTempSensor sens = mDriver.mInterface.getSensor((Byte) mDriver.mSensorKeyList.get(sensID));
        if (sens != null) {
          coolMasterSensor.updateSensor(sens, result);
        } else {
          TDSMain.cu.log.error("Sensor not found on this Airco Interface");
        }
      }
    } else {
      TDSMain.cu.log.warn("HVAC IP: Indoor unit not defined in PROSOFT " + sensID);
    }
  }

  public void startListener() {
    // Reset so that a stopped listener can be started again.
    mListenerNeedToStop=false;
    mListenerThread = new Thread(this, "HVAC IP Listener thread");
    mListenerThread.start();
  }

  // just close the Stream , this will interrupt the read command and all
  // will stop

  public void stopListener() {
    // Sets the stop flag, interrupts the thread and waits up to 10 s for it, then closes the
    // stream whether or not the thread has stopped.
    mListenerNeedToStop=true;

    if (mListenerThread != null && mListenerThread.isAlive()) {
      mListenerThread.interrupt();
    }

    if (mListenerThread != null && mListenerThread.isAlive()) {
      try {
        mListenerThread.join(10000);
      } catch (Exception e) {}
    }

    if (mListenerThread != null && mListenerThread.isAlive()) {
      TDSMain.cu.log.error("Could not stop HVAC IP Listener");
    }

    try {
      mInput.close();
    } catch (IOException e) {
      TDSMain.cu.log.warn("HVAC IP: Stopping driver listener (ex)");
    }
  }
}
