package be.jalrovan.doip.timezone;

/**
 * Calendar of the central unit: the field numbers and rules of java.util.Calendar (lenient,
 * 0-based months, Sunday = 1), in the zone of TimeZone.current(), except that days and weeks are
 * added as elapsed time (24 hours a day): ClockLine adds a change of DST_OFFSET back itself to
 * keep its clock time. Two calendars are equal when they stand at the same instant.
 */
public abstract class Calendar
{
	public static final int YEAR = 1;
	public static final int MONTH = 2;
	public static final int WEEK_OF_YEAR = 3;
	public static final int DATE = 5;
	public static final int DAY_OF_MONTH = 5;
	public static final int DAY_OF_WEEK = 7;
	public static final int HOUR = 10;
	public static final int HOUR_OF_DAY = 11;
	public static final int MINUTE = 12;
	public static final int SECOND = 13;
	public static final int MILLISECOND = 14;
	public static final int DST_OFFSET = 16;
	public static final int MONDAY = 2;

	private final java.util.GregorianCalendar cal = new java.util.GregorianCalendar(TimeZone.current());

	/** now, as GregorianCalendar.now() gives it */
	public static Calendar getInstance() { return new GregorianCalendar(); }

	/** the delegate, moved to the zone of this moment (the summer-time setting can change) */
	java.util.GregorianCalendar cal()
	{
		java.util.TimeZone zone = TimeZone.current();
		if (cal.getTimeZone() != zone)
			cal.setTimeZone(zone);
		return cal;
	}

	public int get(int field) { return cal().get(field); }
	public void set(int field, int value) { cal().set(field, value); }
	public void set(int year, int month, int date, int hourOfDay, int minute) { cal().set(year, month, date, hourOfDay, minute); }
	public void add(int field, int amount)
	{
		if (field == DAY_OF_MONTH || field == WEEK_OF_YEAR)
			setTimeInMillis(getTimeInMillis() + amount * (field == DAY_OF_MONTH ? 1 : 7) * 86400000L);
		else
			cal().add(field, amount);
	}
	public int getActualMaximum(int field) { return cal().getActualMaximum(field); }
	public void setFirstDayOfWeek(int value) { cal().setFirstDayOfWeek(value); }
	public long getTimeInMillis() { return cal().getTimeInMillis(); }
	public void setTimeInMillis(long millis) { cal().setTimeInMillis(millis); }
	public Date getTime() { return new Date(getTimeInMillis()); }
	public void setTime(Date date) { setTimeInMillis(date.getTime()); }
	public TimeZone getTimeZone() { return new TimeZone(cal().getTimeZone()); }

	public boolean before(Object when)
	{
		return when instanceof Calendar && getTimeInMillis() < ((Calendar) when).getTimeInMillis();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Calendar && getTimeInMillis() == ((Calendar) o).getTimeInMillis();
	}

	@Override
	public int hashCode() { return Long.hashCode(getTimeInMillis()); }

	/** yyyy-MM-dd HH:mm:ss, local time */
	@Override
	public String toString() { return String.format("%1$tF %1$tT", cal()); }
}
