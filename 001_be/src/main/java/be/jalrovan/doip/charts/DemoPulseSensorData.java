/*
 * Returns fixed demo charts for a pulse sensor, not recorded readings. Each Get*ChartData call
 * builds a block-type description packet from that period's axis values, positions, digit count
 * and unit. It then builds one data packet from a hardcoded byte table. AddData and CreateQueues
 * are empty, so the tables never change and no queues are created. The count passed to
 * GetDataPacket is the whole previous period plus the part of the current one that has passed at
 * the timestamp.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.devices.Clock;
import be.jalrovan.doip.devices.sensors.PulseSensor;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class DemoPulseSensorData extends ChartData {
	private String mUnit = "kWh";
	private byte mDayValues[] = new byte[] { 34, 31, 45, 24, 42, 43, 105, 116, 97, 41, 30, 42, 25, 27, 36, 45, 93, -83,
   -126, 117, 115, 69, 61, 45, 25, 30, 36, 29, 45, 47, 97, 108, 82, 42, 32, 34, 29, 31, 23, 46, 81,
   -103, 117, 95, 115, 83, 55, 44 };
	private byte mWeekValues[] = new byte[] { 47, 48, 34, 40, 39, 109, -87, 26, 23, 47, 24, 27, -107, -97 };
	private byte mMonthValues[] = new byte[] { 75, 62, 69, 75, -104, -107, 58, 56, 56, 50, 67, -94, -109, 78, 79, 69, 73, 72,
   124, -88, 63, 61, 78, 61, 64,
   -102, -95, 126, 42, 40, 54, 32, 107, -100, 64, 61, 68, 47, 68, 127, 126, 78, 57, 67, 45, 42, -110,
   -123, 41, 43, 50, 68,
   60, -105, -117, 98, 24, 26, 54, 33, 81, 109 };
	private byte mYearValues[] = new byte[] { -85, -120, 117, 71, 31, 28, 54, 40, 37, 59, 94, -88, -97, 125, 108,
   63, 26, 22, 47, 34, 32, 52, 86, -99 };
	/**
	 * For each period, the axis value array and the position array after it have the same length,
	 * and both go together to GetDescriptionPacket.
	 */
	private int mDayYvalues[] = new int[] { 5, 10, 15, 20, 25 };
	private byte mDayYpositions[] = new byte[] { 11, 45, 79, 114, -108 };
	private byte mDayDigits = 1;
	private int mWeekYvalues[] = new int[] { 30, 40, 50 };
	private byte mWeekYpositions[] = new byte[] { 53, 110, -89 };
	private byte mWeekDigits = 0;
	private int mMonthYvalues[] = new int[] { 20, 30, 40, 50 };
	private byte mMonthYpositions[] = new byte[] { 41, 83, 125, -89 };
	private byte mMonthDigits = 0;
	private int mYearYvalues[] = new int[] { 400, 600, 800, 1000 };
	private byte mYearYpositions[] = new byte[] { 19, 68, 118, -89 };
	private byte mYearDigits = 0;
	
	/**
	 * Only the device is set; no queues are built, because every chart is read from the tables
	 * above.
	 */
	public DemoPulseSensorData(PulseSensor dev) {
		super.mDevice = dev;
	}

	@Override
	public void AddData(GregorianCalendar cal, Object val) {}

	@Override
	protected void CreateQueues() {}

	@Override
	public byte[][] GetYearChartData(GregorianCalendar timestamp, short height) {
		byte[][] values = new byte[2][];
		values[0] = GetDescriptionPacket(Charts.TYPE_BLOCK, Charts.YEAR, mYearYvalues, mYearYpositions, mYearDigits, mUnit);
		
		// MONTH is zero-based, so a March timestamp gives 2 + 1 + 12 = 15, which is twelve months
		// plus three; mYearValues holds 24 entries, the count reached in December.
		int count = timestamp.get(GregorianCalendar.MONTH) + 1 + 12;
		values[1] = GetDataPacket(1, Charts.YEAR, count, timestamp, mYearValues); 
		return values;
	}

	@Override
	public byte[][] GetMonthChartData(GregorianCalendar timestamp, short height) {
		byte[][] values = new byte[2][];
		values[0] = GetDescriptionPacket(Charts.TYPE_BLOCK, Charts.MONTH, mMonthYvalues, mMonthYpositions, mMonthDigits, mUnit);
		// The count is the current day of the month plus the length of the previous month, so 10
		// March in a non-leap year gives 10 + 28 = 38; mMonthValues holds 62 entries, which is 31
		// + 31.
		int count = timestamp.get(GregorianCalendar.DAY_OF_MONTH);
		// A separate calendar is stepped back one month, so the caller's timestamp is left
		// unchanged.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp.getTimeInMillis());
		cal.add(GregorianCalendar.MONTH, -1);
		count += cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		
		values[1] = GetDataPacket(1, Charts.MONTH, count, timestamp, mMonthValues); 
		return values;
	}

	@Override
	public byte[][] GetWeekChartData(GregorianCalendar timestamp, short height) {
		byte[][] values = new byte[2][];
		values[0] = GetDescriptionPacket(Charts.TYPE_BLOCK, Charts.WEEK, mWeekYvalues, mWeekYpositions, mWeekDigits, mUnit);
		int dayOfWeek = Clock.GetDayOfWeekInTTFormat(timestamp);
		// One week of days plus the days of the current week; mWeekValues holds 14 entries, the
		// count reached when dayOfWeek is 6.
		int count = 7 + (dayOfWeek + 1);
		values[1] = GetDataPacket(1, Charts.WEEK, count, timestamp, mWeekValues);
		return values;
	}

	@Override
	public byte[][] GetDayChartData(GregorianCalendar timestamp, short height) {
		byte[][] values = new byte[2][];
		values[0] = GetDescriptionPacket(Charts.TYPE_BLOCK, Charts.DAY, mDayYvalues, mDayYpositions, mDayDigits, mUnit);
		// One hourly point per hour of yesterday plus today's hours so far, so 13:xx gives 37;
		// mDayValues holds 48 entries.
		int count = 24 + timestamp.get(GregorianCalendar.HOUR_OF_DAY);
		values[1] = GetDataPacket(1, Charts.DAY, count, timestamp, mDayValues);

		return values;
	}

}
