/*
 * When the debug flag is set, feeds simulated chart samples to the sensor by stepping a calendar
 * from a fixed start date up to the current time. It then adds the sensor as a chart device on the
 * shared clock, unless Stop() ended the run first.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class TempSensorChartTester implements Runnable {

	TempSensor mSensor;
	/**
	 * Volatile so a Stop() call from another thread is seen by the loops in run().
	 */
	volatile boolean mStop = false;
	
	public TempSensorChartTester(TempSensor sens) {
		mSensor = sens;
	}
	
	
	@Override
	public void run() {
		if (TDSMain.cu.DEBUG) {
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(2012, 1, 26, 0, 0);
			
			int diff = 15;
			GregorianCalendar now =new GregorianCalendar();
			GregorianCalendar begin14 = new GregorianCalendar();
			begin14.set(2013, 7, 1, 0, 0);
			
			// The first phase steps by 15 in field 10 until begin14. The second phase steps by
			// diff in field 12 until now, which is read once, so the end point stays fixed.
			while (!mStop && cal.before(begin14)) {
				mSensor.SimLogChartData(cal);
				
				cal.add(10, 15);
			}
			while (!mStop && cal.before(now)) {
				mSensor.SimLogChartData(cal);
				
				int month = cal.get(2);
				cal.add(12, diff);
				// Prints a progress line whenever a step changes field 2.
				if (month != cal.get(2)) {
					System.out.println(cal.toHumanString());
				}
			}
			System.out.println("-----------------------------------------------------------------------------------------");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			
			if (!mStop)
				TDSMain.cu.mClock.AddChartDevice(mSensor);
			
		}
	}
	
	/**
	 * Takes effect at the next loop check, and the sample in progress still completes.
	 */
	public void Stop() {
		mStop = true;
	}
	
}
