/*
 * Chart data for a sensor shown as columns: four accumulating queues, for day, week, month and
 * year. Each period getter pads its queue for the timestamp through getAllValues and hands the
 * rows to GetChartData as TYPE_BLOCK. The backup constructor builds the queues first and then
 * restores them. Both getLogTimeStamp versions map a moment to the start of a quarter hour by the
 * same rule.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class ColumnSensorData extends ChartData {

	public ColumnSensorData(Sensor sens){
		mDevice = sens;
		CreateQueues();
	}protected void CreateQueues(){
                mDayQueue = new DayChartColumnQueue();
		mWeekQueue = new WeekChartColumnQueue();
		mMonthQueue = new MonthChartColumnQueue();
		mYearQueue = new YearChartColumnQueue();
	}
	
	/**
	 * min and max bound the values accepted from the backup; values outside that range become
	 * invalid entries.
	 */
	public ColumnSensorData(Sensor sens, ChartBackUpData data, int min, int max){
		this(sens);
		this.RestoreDataFromBackUp(data, min, max);
	}public byte[][] GetYearChartData(GregorianCalendar timeStamp, short height) {
                int[][] allInts = this.mYearQueue.getAllValues(timeStamp);
		return GetChartData(allInts, timeStamp, height, Charts.YEAR, Charts.TYPE_BLOCK);
	}public byte[][] GetMonthChartData(GregorianCalendar timeStamp, short height) {
		int allInts[][] = mMonthQueue.getAllValues(timeStamp);
		return GetChartData(allInts, timeStamp, height, Charts.MONTH, Charts.TYPE_BLOCK);
	}
	public byte[][] GetWeekChartData(GregorianCalendar timeStamp, short height) {
		int allInts[][] = mWeekQueue.getAllValues(timeStamp);
		return GetChartData(allInts, timeStamp, height, Charts.WEEK, Charts.TYPE_BLOCK);
	}
	public byte[][] GetDayChartData(GregorianCalendar timeStamp, short height) {
		int allInts[][]= this.mDayQueue.getAllValues(timeStamp);
		return GetChartData(allInts, timeStamp, height, Charts.DAY, Charts.TYPE_BLOCK);
	}protected GregorianCalendar getLogTimeStamp(GregorianCalendar timeStamp){
		GregorianCalendar temp = new GregorianCalendar(timeStamp.get(GregorianCalendar.YEAR), timeStamp.get(GregorianCalendar.MONTH), timeStamp.get(GregorianCalendar.DATE), timeStamp.get(GregorianCalendar.HOUR_OF_DAY),timeStamp.get(GregorianCalendar.MINUTE));
		boolean add = false;
		// minute % 15 is the position within the quarter; 8 only counts when the seconds are 30 or
		// more.
		if (timeStamp.get(GregorianCalendar.MINUTE) % 15 > 8){
			add = true;
		}else if (timeStamp.get(GregorianCalendar.MINUTE) % 15 == 8 && timeStamp.get(GregorianCalendar.SECOND) >= 30){
			add = true;
		}if(add){//timestamp wordt naar beneden afgerond
			temp.add(GregorianCalendar.MINUTE, -1 * (temp.get(GregorianCalendar.MINUTE) % 15));
		}else{
			temp.add(GregorianCalendar.MINUTE, -1 * (temp.get(GregorianCalendar.MINUTE) % 15) - 15);
		}return temp;
	}public static GregorianCalendar getLogTimeStampStatic(GregorianCalendar timeStamp){
		GregorianCalendar temp = new GregorianCalendar(timeStamp.get(GregorianCalendar.YEAR), timeStamp.get(GregorianCalendar.MONTH), timeStamp.get(GregorianCalendar.DATE), timeStamp.get(GregorianCalendar.HOUR_OF_DAY),timeStamp.get(GregorianCalendar.MINUTE));
		boolean add = false;
		if (timeStamp.get(GregorianCalendar.MINUTE) % 15 > 8){
			add = true;
		}else if (timeStamp.get(GregorianCalendar.MINUTE) % 15 == 8 && timeStamp.get(GregorianCalendar.SECOND) >= 30){
			add = true;
		}if(add){//timestamp wordt naar beneden afgerond
			temp.add(GregorianCalendar.MINUTE, -1 * (temp.get(GregorianCalendar.MINUTE) % 15));
		}else{
			temp.add(GregorianCalendar.MINUTE, -1 * (temp.get(GregorianCalendar.MINUTE) % 15) - 15);
		}return temp;
	}
}
