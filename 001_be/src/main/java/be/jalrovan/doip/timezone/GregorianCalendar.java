package be.jalrovan.doip.timezone;

/**
 * The calendar the program builds. The no-argument form is "now": the system clock, or, after
 * setStartReference (TDSMain -time), a clock that started at the given wall-clock time and runs
 * on in real time. Calendars built from fields or millis are not shifted.
 */
public class GregorianCalendar extends Calendar
{
	/** wall-clock fields of the start reference, null when the system clock is used */
	private static volatile int[] startFields;
	private static volatile long startedAt;

	public GregorianCalendar() { setTimeInMillis(now()); }

	public GregorianCalendar(int year, int month, int dayOfMonth) { this(year, month, dayOfMonth, 0, 0); }

	public GregorianCalendar(int year, int month, int dayOfMonth, int hourOfDay, int minute)
	{
		cal().clear();
		set(year, month, dayOfMonth, hourOfDay, minute);
	}

	/**
	 * Every later "now" starts at the wall-clock time of cal. The time is kept as fields and
	 * placed in the zone of each moment, because local.ini (summer-time setting) is read later.
	 */
	public static void setStartReference(GregorianCalendar cal)
	{
		startedAt = System.currentTimeMillis();
		startFields = new int[] {cal.get(YEAR), cal.get(MONTH), cal.get(DAY_OF_MONTH), cal.get(HOUR_OF_DAY), cal.get(MINUTE), cal.get(SECOND)};
	}

	static long now()
	{
		int[] f = startFields;
		if (f == null)
			return System.currentTimeMillis();
		java.util.Calendar start = new java.util.GregorianCalendar(TimeZone.current());
		start.clear();
		start.set(f[0], f[1], f[2], f[3], f[4], f[5]);
		return start.getTimeInMillis() + System.currentTimeMillis() - startedAt;
	}

	/** yyyy-MM-dd HH:mm:ss (no '/' or ';': used in file names and ';'-separated lines) */
	public String toHumanString() { return toString(); }
}
