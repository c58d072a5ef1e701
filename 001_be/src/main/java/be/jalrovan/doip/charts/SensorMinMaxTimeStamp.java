/*
 * Timestamped sample holding a min/max pair that getValue, getMin and getMax read.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class SensorMinMaxTimeStamp extends SensorTimeStamp
{	
	private SensorMinMaxValue mValue;
	
	public SensorMinMaxTimeStamp(GregorianCalendar cal,short max, short min, ChartBackUpData backUpData)
	{
		super(cal, backUpData);
		// The arguments arrive as max then min but are passed on as min then max.
		mValue  = new SensorMinMaxValue(min,max);
	}

	@Override
	public SensorMinMaxValue getValue()
	{
		return mValue;
	}

	
	public short getMax()
	{
		return mValue.getMax();
    }
    
	public short getMin()
	{
		return mValue.getMin();
    }
	

}
