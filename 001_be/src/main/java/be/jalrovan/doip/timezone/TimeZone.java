package be.jalrovan.doip.timezone;

import be.jalrovan.Globals;

/**
 * Zone of the central unit: Belgian time with summer time when local.ini sets automatic summer
 * time (Globals.AutoZomerTijd), otherwise standard time (UTC+1) all year.
 */
public class TimeZone
{
	private static final java.util.TimeZone AUTO_SUMMER_TIME = java.util.TimeZone.getTimeZone("Europe/Brussels");
	private static final java.util.TimeZone STANDARD_TIME = new java.util.SimpleTimeZone(3600000, "GMT+01:00");

	private final java.util.TimeZone zone;

	TimeZone(java.util.TimeZone zone) { this.zone = zone; }

	/** read on each call: local.ini is read after the first calendars exist */
	static java.util.TimeZone current() { return Globals.AutoZomerTijd ? AUTO_SUMMER_TIME : STANDARD_TIME; }

	public boolean inDaylightTime(Date date) { return zone.inDaylightTime(new java.util.Date(date.getTime())); }

	/** ms */
	public int getDSTSavings() { return zone.getDSTSavings(); }
}
