/*
 * Keeps a two-week chart window that starts on the Monday of the previous week. The window is
 * checked against the current date and moved forward one week at a time. When the date reaches 14
 * days past that Monday, the oldest week's values are dropped and the reference moves on seven
 * days.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public abstract class WeekChartQueue extends ChartQueue
{

	protected int mValuesPerWeek;

	@Override
	protected boolean CheckInvalidDate(GregorianCalendar now)
	{
		int days = GetDiffInDays(now, mReference);
		// A gap of more than 14 days counts as an invalid date; a gap of exactly 14 days is left
		// to the overflow check.
		if (days > 14)
			return true;
		return false;
	}

	@Override
	protected boolean CheckOverFlow(GregorianCalendar now)
	{
		int days = GetDiffInDays(now, mReference);
		if (days >= 14)
			return true;
		return false;
	}

	@Override
	protected void HandleOverFlow(GregorianCalendar now)
	{
		// Removes the oldest week's mValuesPerWeek entries from the front, so the remaining values
		// line up with a reference one week later.
		mValues.subList(0, mValuesPerWeek).clear();
		mReference.add(GregorianCalendar.DAY_OF_MONTH, 7);
	}

	@Override
	protected GregorianCalendar GetReference(GregorianCalendar now)
	{
		//Reference = Monday of last week
		GregorianCalendar cal = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DAY_OF_MONTH), 0, 0);
		cal.add(GregorianCalendar.DAY_OF_MONTH, -7);
		// For a Wednesday, going back 7 days gives last Wednesday, and two more steps reach last
		// Monday; for a Monday, the 7-day step already lands on a Monday.
		while (cal.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.MONDAY)
		{
			cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
		}
		return cal;
	}

}
