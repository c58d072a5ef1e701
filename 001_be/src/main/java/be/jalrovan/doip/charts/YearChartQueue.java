/*
 * Keeps a chart window that starts on January 1 of last year and spans two calendar years. When
 * the current year moves beyond that span, or falls before it, the first 12 monthly entries are
 * dropped and the reference advances one year.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public abstract class YearChartQueue extends ChartQueue
{

	@Override
	protected boolean CheckInvalidDate(GregorianCalendar now)
	{
		// The date is invalid only when the current year is three or more years past the reference
		// year.
		if ((now.get(GregorianCalendar.YEAR) - mReference.get(GregorianCalendar.YEAR)) > 2)
			return true;
		return false;
	}

	@Override
	protected boolean CheckOverFlow(GregorianCalendar now)
	{
		int diff = now.get(GregorianCalendar.YEAR) - mReference.get(GregorianCalendar.YEAR);
		// A negative difference, where the current year is earlier than the reference, is also
		// handled as an overflow.
		if (diff > 1 || diff < 0)
			return true;
		return false;
	}

	@Override
	protected void HandleOverFlow(GregorianCalendar now)
	{
		// Removes the twelve entries for the oldest year, one for each month.
		mValues.subList(0, 12).clear();
		mReference.add(GregorianCalendar.YEAR, 1);
	}

	@Override
	protected SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp value)
	{
		// Returns the value unchanged.
		return value;
	}

	@Override
	protected GregorianCalendar GetReference(GregorianCalendar now)
	{
		//Reference = Last Year
		GregorianCalendar cal = new GregorianCalendar(now.get(GregorianCalendar.YEAR), 0, 1);
		cal.add(GregorianCalendar.YEAR, -1);
		return cal;
	}

}
