/*
 * In debug mode only, this fills a sensor's chart with simulated samples from a fixed start date
 * up to the moment the run began, then registers the sensor as a chart device with the clock. It
 * is meant to run as a Runnable. Stop sets a volatile flag that each loop checks, so another
 * thread can end it early; a stopped run skips the registration.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class TempSensorChartTester implements Runnable {

  TempSensor mSensor;
  volatile boolean mStop = false;

  public TempSensorChartTester(final TempSensor sens) {
    mSensor = sens;
  }

  @Override
  public void run() {
    if (TDSMain.cu.DEBUG) {
      GregorianCalendar cal = new GregorianCalendar();
      cal.set(2012, 1, 26, 0, 0);
      GregorianCalendar now = new GregorianCalendar();
      GregorianCalendar begin14 = new GregorianCalendar();
      begin14.set(2013, 8 - 1, 1, 0, 0);

      // The first phase steps every 15 hours up to begin14. The second steps every 15 minutes up
      // to now and prints the date whenever the month changes.
      while(!mStop && cal.before(begin14)) {
        mSensor.simLogChartData(cal);
        cal.add(Calendar.HOUR, 15); // hours
      }

      while(!mStop && cal.before(now)) {
        mSensor.simLogChartData(cal);
        int oldmnth = cal.get(Calendar.MONTH); // month
        cal.add(Calendar.MINUTE, 15); // minutes
        int mnth = cal.get(Calendar.MONTH);
        if (oldmnth != mnth) System.out.println(cal.toHumanString());
      }
      System.out.println("-----------------------------------------------------------------------------------------");
      System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot"); 
      System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot"); 
      System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot"); 
      System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot"); 

       // The sensor is registered only if the run was not stopped.
       if (!mStop) TDSMain.cu.mClock.AddChartDevice(mSensor);
    }
  }

  public void Stop() {
    mStop = true;
  }

}
