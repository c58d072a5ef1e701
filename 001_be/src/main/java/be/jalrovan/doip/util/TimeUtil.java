package be.jalrovan.doip.util;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class TimeUtil
{
	private static final long QUARTER = 15 * 60000L;

	/**
	 * A new calendar at the nearest quarter hour, seconds and ms 0: minutes 0-7 past a quarter
	 * round down, 8-14 round up (12:00 gets the timestamp of 11:53). t is not changed.
	 */
	public static GregorianCalendar getNearbyQuarterTimestamp(GregorianCalendar t)
	{
		long millis = t.getTimeInMillis();
		long rest = Math.floorMod(millis, QUARTER);
		GregorianCalendar result = new GregorianCalendar();
		result.setTimeInMillis(millis - rest + (rest < 8 * 60000L ? 0 : QUARTER));
		return result;
	}
}
