/*
 * Feeds a pulse sensor simulated chart history on its own thread, and only when debug mode is on.
 * It first adds one point every 15 hours from a fixed start to a fixed cutoff, then one every 15
 * minutes up to the current time, printing the date at each month change. The sensor is registered
 * with the clock for live charting only if the run was not stopped.
 */
package be.jalrovan.doip.devices.sensors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class PulseSensorChartTester implements Runnable
{
	PulseSensor mSensor;
	/**
	 * Volatile so that a Stop call from another thread is seen between simulation steps.
	 */
	volatile boolean mStop = false;
	
	public PulseSensorChartTester( PulseSensor sens )  
   {
		mSensor = sens;
   }
	
   @Override
   public void run()
   {
      if( TDSMain.cu.DEBUG )
      {
			// Calendar fields: 2 = month, 10 = hour, 12 = minute; months are zero based
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(2011, 1, 26, 0, 0);
			GregorianCalendar now = new GregorianCalendar();
			GregorianCalendar begin13 = new GregorianCalendar();
			begin13.set(2013, 0, 1, 0, 0);
			
			
			while( !mStop && cal.before(begin13) )
			{
				mSensor.SimLogChartData(cal);
				cal.add(Calendar.HOUR, 15);
			}
			
			while( !mStop && cal.before(now) )
			{
				mSensor.SimLogChartData(cal);
				int month = cal.get( Calendar.MONTH );
				cal.add(Calendar.MINUTE, 15);
				
				if( month != cal.get( Calendar.MONTH ))
				{
					System.out.println( cal.toHumanString() );
				}
			}
			System.out.println("-----------------------------------------------------------------------------------------");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
			System.out.println("whoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooot");
	
			if( !mStop )
			{
				TDSMain.cu.mClock.AddChartDevice( mSensor );
			}
      }
   }
	
	public void Stop()
	{
		// Takes effect at the next loop check, and also prevents the clock registration.
		mStop = true;
	}
}
