/*
 * Builds line charts for a sensor from four per-period queues. The constructor creates the day,
 * week, month and year line queues, and the backup constructor then restores their contents. Each
 * Get*ChartData call takes the queue's values for the timestamp and passes them, with the period
 * and TYPE_LINE, to the inherited GetChartData.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class LineSensorData extends ChartData{


	public LineSensorData(Sensor sens) {
		super.mDevice = sens;
		// The backup constructor chains here through this(sens), so the queues exist before
		// RestoreDataFromBackUp runs.
		CreateQueues();
	}

	@Override
	protected void CreateQueues() {
		mDayQueue = new DayChartLineQueue();
		mWeekQueue = new WeekChartLineQueue();
		mMonthQueue = new MonthChartLineQueue();
		mYearQueue = new YearChartLineQueue();
	}
	
	
	/**
	 * min and max are handed on unchanged to RestoreDataFromBackUp.
	 */
	public LineSensorData(Sensor sens, ChartBackUpData data, int min, int max) {
		this(sens);
		RestoreDataFromBackUp(data, min, max);
	}
	
	@Override
	public byte[][] GetYearChartData(GregorianCalendar timestamp, short height) {
		int[][] allInts = mYearQueue.getAllValues(timestamp);
		printChartData("YEAR", allInts); 
		byte[][] data =  GetChartData(allInts, timestamp, height, Charts.YEAR, Charts.TYPE_LINE);
		
		printChartData("YEAR CHART", data); 
		return data;
	}

	@Override
	public byte[][] GetMonthChartData(GregorianCalendar timestamp, short height) {
		int[][] allInts = mMonthQueue.getAllValues(timestamp);
		printChartData("MONTH", allInts); 
		
		byte[][] data =  GetChartData(allInts, timestamp, height, Charts.MONTH, Charts.TYPE_LINE);
		
		printChartData("MONTH CHART", data); 
		return data;
	}

	@Override
	public byte[][] GetWeekChartData(GregorianCalendar timestamp, short height) {
		int[][] allInts = mWeekQueue.getAllValues(timestamp);
		printChartData("WEEK", allInts); 
		byte[][] data =  GetChartData(allInts, timestamp, height, Charts.WEEK, Charts.TYPE_LINE);
		printChartData("WEEK CHART", data); 
		return data;
	}

	@Override
	public byte[][] GetDayChartData(GregorianCalendar timestamp, short height) {
		int[][] allInts = mDayQueue.getAllValues(timestamp);
		printChartData("DAY", allInts); 
		byte[][] data =  GetChartData(allInts, timestamp, height, Charts.DAY, Charts.TYPE_LINE);
		printChartData("DAY CHART", data); 
		return data;
	}
	
	public void printChartData(String dataType, byte[][] data) {
		for (int i = 0; i < data.length; i++) {
			String log = "";
			for (int j = 0; j < data[i].length; j++) {
				log += String.valueOf(data[i][j]) + ", ";
			}
		}
	}
	
	
	public void printChartData(String dataType, int[][] data) {
		for (int i = 0; i < data.length; i++) {
			String log = "";
			for (int j = 0; j < data[i].length; j++) {
				log += String.valueOf(data[i][j]) +	", ";
			}
		}
	}
		
	
	@Override
	protected GregorianCalendar GetLastPointTimeStamp(byte periode, GregorianCalendar timestamp)
	{
		// Only year, month, day, hour and minute are copied, so seconds in the timestamp are not
		// carried into the result.
		GregorianCalendar cal = new GregorianCalendar(timestamp.get(GregorianCalendar.YEAR), timestamp.get(GregorianCalendar.MONTH), 
				timestamp.get(GregorianCalendar.DAY_OF_MONTH), timestamp.get(GregorianCalendar.HOUR_OF_DAY), timestamp.get(GregorianCalendar.MINUTE));
		// MONTH steps back one day and YEAR steps back one month; day and week keep the copied
		// time. For example, 14:05 on 1 March with MONTH gives 14:05 on the last day of February.
		switch (periode)
		{
		case Charts.MONTH: //Month
			cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
			break;
		case Charts.YEAR:  //Year
			cal.add(GregorianCalendar.MONTH, -1);
			break;
		default:
			;
		}
	
		return cal;
	}

	@Override
	public byte GetInvalidByte() {
		// -1 is the byte this line data uses to mark an invalid point.
		return -1;
	}
}
