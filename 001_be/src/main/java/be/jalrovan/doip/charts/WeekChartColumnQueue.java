/*
 * Sets up the week column chart queue: seven values of four backup bytes each, 56 bytes in total.
 * New values go to AddToLastElement instead of being appended, and the backup bytes are stored in
 * the week fields of ChartBackUpData.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.devices.Clock;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class WeekChartColumnQueue extends WeekChartQueue
{
	public WeekChartColumnQueue()
	{
		super();
		
		mBackUpByteCountPerValue = 4;
		mValuesPerWeek = 7;
		mBackUpByteCountTotal = 56;
	}
	
	@Override
	protected int getExpectedCountForDisplay(GregorianCalendar aktcal)
	{
		int nr =  Clock.GetDayOfWeekInTTFormat(aktcal);
		
		// Last week's seven values plus this week's days up to the current one; e.g. a Clock day
		// number of 2 gives 7 + 2 + 1 = 10.
		return mValuesPerWeek + nr + 1;
	}
	 
	@Override
	protected SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp etp)
	{
		return etp;		
	}
		
	@Override
	protected Object GetInvalidObject()
	{
		 return new Integer(0);
	} 
	
	@Override
	protected void AddValueToQueue(Object o)
	{
		AddToLastElement(o);
	}
	
	@Override
	protected void FillBackUpData(short offSet, byte[] pbydata, ChartBackUpData cbdata)
	{
		cbdata.mWeekBytes = pbydata;
		cbdata.mWeekOffSet = offSet;
		cbdata.mWeekCount = mBackUpByteCountTotal;
	}
	
	@Override
	protected String GetChartQueName()
	{
		return "Week_Column";
	}
}
