package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

import java.util.Calendar;

/**
 * Holds two days: the reference is midnight at the start of yesterday.
 */
public abstract class DayChartQueue extends ChartQueue
{
	protected int mValuesPerDay;

	protected boolean CheckInvalidDate(GregorianCalendar bunow)
	{
		// More than two days after the reference, the queue is discarded.
		int days=GetDiffInDays(bunow, mReference);
		if(days>2)
		{
			return true;
		}
		return false;
	}	
	
	protected boolean CheckOverFlow(GregorianCalendar bunow)
	{
		// Exactly two days means today has moved on, e.g. reference Monday 00:00 and now
		// Wednesday.
		int days=GetDiffInDays(bunow, mReference);
		if(days>=2)
		{
			return true;
		}
		return false;
	}
	
	protected void HandleOverFlow(GregorianCalendar bunow)
	{
		// Drops the oldest day and moves the reference one day forward; CheckInvalid has padded
		// the queue to at least one day.
		mValues.subList(0, mValuesPerDay).clear();
		mReference.add(Calendar.DAY_OF_MONTH,1);
	}
	
	protected GregorianCalendar GetReference(GregorianCalendar bunow)
	{
		GregorianCalendar reference=new GregorianCalendar(bunow.get(Calendar.YEAR),bunow.get(Calendar.MONTH),bunow.get(Calendar.DAY_OF_MONTH),0,0);
		//the reference is the start of the previous day
		reference.add(Calendar.DAY_OF_MONTH, -1);
		return reference;
	}
	
	protected void HandleToMuchValues(int aantal,GregorianCalendar bunow)
	{
		//if dst --> winterhour changed while we are processing the values of the day, we will receive double values for the given hour
		if(mReference.getTimeZone().inDaylightTime(mReference.getTime())&&!bunow.getTimeZone().inDaylightTime(bunow.getTime()))
		{
			// A one-hour shift is 4 quarters; scaled to the queue's resolution this gives 4 values
			// for 96 per day and 1 for 24.
			int nr=mReference.getTimeZone().getDSTSavings()/(1000*60*15);//millis to quarters of an hour			
			nr=(nr*mValuesPerDay)/96;			
			//remove the duplicate values
			for(int i=0;i<nr;i++)
			{
				mValues.remove(mValues.size()-1);
			}
		}
		if(mValues.size()>aantal)
		{
			//if we still have to many values
			super.HandleToMuchValues(aantal, bunow);
		}
	}
}
