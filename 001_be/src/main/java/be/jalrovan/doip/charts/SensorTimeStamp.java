/*
 * Pairs a timestamp with one sample value and a ChartBackUpData, keeping the calendar by reference
 * rather than copying it. The protected constructor leaves mValue null for subclasses that hold
 * their own value.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class SensorTimeStamp
{
	protected GregorianCalendar mTimeStamp;
	protected ChartBackUpData mBackUpData;
	private Object mValue;
	
	protected SensorTimeStamp(GregorianCalendar cal, ChartBackUpData backUpData)
	{
		mTimeStamp = cal;	
		mBackUpData = backUpData;
	}
	
	public SensorTimeStamp(GregorianCalendar cal,Object newValue, ChartBackUpData backUpData)
	{
		this(cal, backUpData);
		mValue = newValue;
	}
	
	
	public GregorianCalendar getTimeStamp()
	{
		return mTimeStamp;
	}



	public Object getValue()
	{		
		return mValue;
	}
	
	
	
}
