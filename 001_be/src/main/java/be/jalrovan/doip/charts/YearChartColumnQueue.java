/*
 * Sets up the year column chart queue: four backup bytes per value, 96 in total. Values go to
 * AddToLastElement and the backup bytes are stored in the year fields of ChartBackUpData.
 */
package be.jalrovan.doip.charts;

import java.util.Calendar;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class YearChartColumnQueue extends YearChartQueue
{
	public YearChartColumnQueue()
	{
		super();
		mBackUpByteCountPerValue = 4;
		mBackUpByteCountTotal = 96;
	}
	
	@Override
	protected Object GetInvalidObject()
	{
		 return new Integer(0);
	} 
	
	@Override
	protected int getExpectedCountForDisplay(GregorianCalendar aktcal)
	{
		// Calendar.MONTH counts from zero, so March gives 12 + 2 + 1 = 15.
		return (12 + aktcal.get(Calendar.MONTH) + 1);
	}

	@Override
	protected void AddValueToQueue(Object o)
	{
		AddToLastElement(o);
	}
	
	@Override
	protected void FillBackUpData(short offSet, byte[] pbydata, ChartBackUpData cbdata)
	{
		cbdata.mYearBytes = pbydata;
		cbdata.mYearOffSet = offSet;
		cbdata.mYearCount = mBackUpByteCountTotal;
	}
	
	@Override
	protected String GetChartQueName()
	{
		return "Year_Column";
	}
}
