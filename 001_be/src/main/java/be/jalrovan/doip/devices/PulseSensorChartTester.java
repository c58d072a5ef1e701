/*
 * Fills a PulseSensor chart with simulated points when the controller is in DEBUG mode. It first
 * steps 15 hours at a time up to a fixed year boundary, then 15 minutes at a time up to the
 * current time, printing the date at each month change. It then registers the sensor with the
 * clock unless stopped. Stop sets a volatile flag that both loops check before each step.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class PulseSensorChartTester implements Runnable {

	PulseSensor mSensor;

	/**
	 * Volatile so a Stop call from another thread is seen by the running loops.
	 */
	volatile boolean mStop = false;

	public PulseSensorChartTester(PulseSensor sens) {
		mSensor = sens;

	}

	@Override
	public void run() {
		if (TDSMain.cu.DEBUG) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(2011, 1, 26, 0, 0);
			GregorianCalendar now = new GregorianCalendar();
			GregorianCalendar begin13 = new GregorianCalendar();
			begin13.set(2013, 0, 1, 0, 0);
			while (!this.mStop && cal.before(begin13)) {
				this.mSensor.SimLogChartData(cal);
				cal.add(Calendar.HOUR, 15);
			}
			while (!this.mStop && cal.before(now)) {
				this.mSensor.SimLogChartData(cal);
				int month = cal.get(Calendar.MONTH);
				cal.add(Calendar.MINUTE, 15);
				if (month != cal.get(Calendar.MONTH))
					System.out.println(cal.toHumanString());
			}
			System.out
					.println("-----------------------------------------------------------------------------------------");
			System.out
					.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out
					.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out
					.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out
					.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			// Skipped after Stop, so a stopped run never registers the sensor.
			if (!this.mStop)
				TDSMain.cu.mClock.AddChartDevice(this.mSensor);

		}
	}

	public void Stop() {
		this.mStop = true;
	}

}
