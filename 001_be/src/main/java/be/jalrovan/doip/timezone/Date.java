package be.jalrovan.doip.timezone;

/**
 * An instant in epoch milliseconds, shown in the zone of TimeZone.current().
 */
public class Date
{
	private final long time;

	public Date(long time) { this.time = time; }

	/** epoch ms of a local wall-clock time; month 0-based, year in full */
	public static long parse(int year, int month, int day, int hour, int minute)
	{
		return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
	}

	public long getTime() { return time; }

	public int compareTo(Object o) { return Long.compare(time, ((Date) o).time); }

	/** dd/MM/yyyy HH:mm, the date form of clocks.ini (ClockReader) */
	public String SimpleDateFormat() { return format("%1$td/%1$tm/%1$tY %1$tH:%1$tM"); }

	@Override
	public String toString() { return format("%1$ta %1$td/%1$tm/%1$tY %1$tT %1$tZ"); }

	private String format(String pattern)
	{
		java.util.Calendar c = new java.util.GregorianCalendar(TimeZone.current());
		c.setTimeInMillis(time);
		return String.format(pattern, c);
	}
}
