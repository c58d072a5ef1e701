/*
 * Feeds simulated pulse-sensor chart values: the constructor looks up the sensor and starts a
 * thread, which logs one value at the next quarter hour and then one more, 15 minutes later each
 * time, for every line read from standard input until input ends.
 */
package be.jalrovan.doip.test;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.sensors.PulseSensor;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ColumnChartTest implements Runnable
{
	PulseSensor mSensor;
	
	public ColumnChartTest(short logicalDevice)
	{
		mSensor = (PulseSensor) TDSMain.cu.getDevice((byte) 1, TTDevs.SENSOR, logicalDevice);
		Thread t = new Thread(this, "Column chart test");                   
		t.start(); 
	}
	
	@Override
	public void run()
	{
		short val = 1;
		GregorianCalendar calendar =  new GregorianCalendar();
		long mills = mSensor.GetLastChartTimeStamp().getTimeInMillis();
		// A zero or negative timestamp means no chart data yet, so the calendar keeps its initial
		// value.
		if(mills > 0)
		{
			calendar.setTimeInMillis(mSensor.GetLastChartTimeStamp().getTimeInMillis()); 
		}
		// align to the next quarter hour
		int minutes = calendar.get(Calendar.MINUTE) % 15;
		// At 10:07, minutes is 7 and 8 are added, giving 10:15; at 10:00 a full 15 is added, also
		// giving 10:15.
		calendar.add(Calendar.MINUTE, 15 - minutes);
		mSensor.SimLogChartData(calendar, val);

		InputStreamReader inputStreamReader = new InputStreamReader(System.in);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		try
		{
			while(true)
			{
				if (bufferedReader.readLine() == null)
				{
					break;
				}
				calendar.add(Calendar.MINUTE, 15);
				TDSMain.cu.log.debug("adding value for " + calendar.toHumanString());
				mSensor.SimLogChartData(calendar, val);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				bufferedReader.close();
				inputStreamReader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
