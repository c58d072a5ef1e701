/*
 * Tracks a reference month, which GetReference sets to the first day of the month before now. Once
 * now runs two months past it, HandleOverFlow drops that month's entries from the front of mValues
 * and moves the reference on.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public abstract class MonthChartQueue extends ChartQueue
{
	@Override
	protected boolean CheckInvalidDate(GregorianCalendar now)
	{		
		// Only the same or the next year is accepted, and every other year difference is invalid;
		// a November reference with now in February gives 1+12-10 = 3 months, so that date is
		// invalid too.
		switch (now.get(GregorianCalendar.YEAR) - mReference.get(GregorianCalendar.YEAR))
		{
		case 0:
        case 1: 
	        if (getDiffFromReferenceInMonths(now) > 2) 
	            return true;
	        break;
        default:
        	return true;
		}
		return false;
	}
	
	@Override
	protected boolean CheckOverFlow(GregorianCalendar now)
	{
		int diff = getDiffFromReferenceInMonths(now);
		if (diff > 1)		
            return true;
        return false;
	}	
	
	// Drops the oldest month and moves the reference one month forward.
	@Override
	protected void HandleOverFlow(GregorianCalendar now)
	{
        // Removes as many leading entries as the month two before now has days, so a January
        // reference with now in March drops 31.
        mValues.subList(0, getDaysInPrevMonth(now,-2)).clear();
        mReference.add(GregorianCalendar.MONTH, 1); 
	}
	
	@Override
	protected GregorianCalendar GetReference(GregorianCalendar now)
	{
		GregorianCalendar reference = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH),1);
        reference.add(GregorianCalendar.MONTH, -1);
        return reference;
	}	
	
	protected int getDaysInPrevMonth(GregorianCalendar now)
    {
       return getDaysInPrevMonth(now,-1);
    }
	
	private int getDaysInPrevMonth(GregorianCalendar now, int add)
    {
		GregorianCalendar cal = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH),1);
        cal.add(GregorianCalendar.MONTH, add);
        return cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);       
    }
	
	private int getDiffFromReferenceInMonths(GregorianCalendar now)
	{
		int month = now.get(GregorianCalendar.MONTH);
		int refMonth = mReference.get(GregorianCalendar.MONTH);
    	if (month < refMonth)
    		month += 12;
    	return month - refMonth;
	}
}
