/*
 * Returns fixed demo line charts for a temperature sensor from hardcoded byte tables, and never
 * uses recorded readings. Each call first builds a line-type description packet from the period's
 * axis values, positions, digit count and the "°C" unit. Year and month charts then add two data
 * packets that share one count: series 1 comes from a max table and series 2 from a min table.
 * Week and day charts add a single series at a finer step than the pulse demo: hourly for the week
 * and every quarter hour for the day. AddData and CreateQueues are empty, so the tables stay as
 * declared.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.devices.Clock;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.timezone.GregorianCalendar;

public class DemoTempSensorData extends ChartData {
	private String mUnit = "°C";
	/**
	 * mDayValues feeds the day chart's only series, one entry per quarter hour.
	 */
	private byte mDayValues[] = new byte[] { 87, 87, 87, 87, 65, 65, 65, 65, 33, 33, 33, 33, 23, 23, 23, 23, 33, 33, 33, 33, 44, 44,
			44, 44, 98, 98, 98, 98, -126, -126, -126, -126, -105, -105, -105, -105, -94, -94, -94, -94, -105, -105,
			-105, -105, -105, -105, -105, -105, -94, -94, -94, -94, -94, -94, -94, -94, -105, -105, -105, -105, -105,
			-105, -105, -105, -94, -94, -94, -94, -105, -105, -105, -105, -105, -105, -105, -105, -105, -105, -105,
			-105, -94, -94, -94, -94, -105, -105, -105, -105, -116, -116, -116, -116, 119, 119, 119, 119, 98, 98, 98,
			98, 87, 87, 87, 87, 33, 33, 33, 33, 23, 23, 23, 23, 33, 33, 33, 33, 23, 23, 23, 23, 76, 76, 76, 76, 108,
			108, 108, 108, -126, -126, -126, -126, -116, -116, -116, -116, -105, -105, -105, -105, -116, -116, -116,
			-116, -83, -83, -83, -83, -105, -105, -105, -105, -105, -105, -105, -105, -105, -105, -105, -105, -83, -83,
			-83, -83, -105, -105, -105, -105, -116, -116, -116, -116, -105, -105, -105, -105, -94, -94, -94, -94, -105,
			-105, -105, -105, -126, -126, -126, -126, 98, 98, 98, 98};
	private byte mWeekValues[] = new byte[] { 89, 73, 48, 39, 48, 56, 98, 123, 114, 89, 81, 73, 73, 81, 73, 73, 81, 114, -117, -117,
			-108, -117, -125, 114, 73, 81, 48, 23, 48, 64, 114, -117, -125, 81, 64, 56, 73, 81, 73, 81, 89, 106, -117,
			-117, -108, -117, -108, -125, 89, 73, 39, 23, 31, 64, -125, -108, -117, 98, 73, 64, 73, 73, 89, 81, 106,
			123, -117, -117, -117, -108, -100, -125, 98, 73, 39, 23, 23, 81, 114, -108, 123, 114, 64, 64, 73, 64, 98,
			98, 89, 123, -108, -108, -125, -117, -83, -117, 89, 64, 48, 39, 31, 89, 114, -108, 114, 114, 64, 73, 64, 73,
			89, 98, 81, 123, -117, -125, 123, -125, -108, -108, 98, 64, 48, 23, 31, 64, 106, 123, -125, -117, -125,
			-117, -125, -117, -117, -117, -125, -117, -108, -117, -108, -117, -117, 114, 73, 64, 56, 31, 39, 73, 89,
			114, -125, -117, -125, -117, -108, -117, -117, -108, -117, -108, -100, -100, -108, -117, -117, 123, 73, 73,
			31, 56, 31, 81, 114, -117, 106, 106, 81, 56, 73, 56, 98, 81, 64, -117, 123, -117, -125, 114, -117, -100, 73,
			89, 31, 56, 23, 81, 114, -117, 106, 98, 64, 39, 89, 48, 106, 73, 73, -117, -117, -117, 123, 123, -108, -108,
			98, 89, 39, 56, 39, 89, 106, -125, 114, 114, 64, 48, 73, 56, 106, 73, 81, -117, 123, -108, -125, -117, -92,
			-100, 98, 89, 48, 48, 23, 98, 98, -125, 123, 106, 56, 31, 73, 56, 98, 81, 89, -108, 123, -117, 123, -100,
			-92, -92, 89, 89, 64, 48, 39, 114, 98, -117, 114, 106, 64, 39, 73, 56, 81, 73, 81, -125, 106, 123, 123, -92,
			-92, -108, 81, 64, 48, 48, 31, 39, 73, 106, 123, -125, -117, -117, -117, -108, -108, -117, -117, -125, -108,
			-117, -108, -117, -117, 123, 89, 73, 48, 64, 39, 31, 73, 114, 123, -117, -108, -117, -117, -108, -108, -117,
			-117, -125, 123, 123, -117, -117, -108, -125};
	
	/**
	 * mMonthMax and mMonthMin are sent as series 1 and 2 of the month chart, both with the same
	 * count.
	 */
	private byte mMonthMax[] = new byte[] { -101, -83, -92, -101, -92, -92, -83, -83, -83, -83, -83, -83, -92, -92, -83, -83, -83,
			-83, -92, -83, -83, -83, -92, -92, -83, -92, -92, -92, -83, -83, -83, -101, -92, -83, -92, -92, -92, -83,
			-92, -92, -92, -92, -83, -92, -83, -92, -92, -83, -83, -83, -92, -83, -83, -92, -83, -83, -83, -83, -92,
			-92, -92, -83
	};
	private byte mMonthMin[] = new byte[] { 40, 31, 40, 31, 40, 40, 23, 31, 31, 31, 31, 40, 40, 49, 31, 23, 31, 40, 31, 31, 40,
		40, 40, 31, 31, 40, 31, 40, 40, 31, 40, 40, 31, 40, 23, 31, 31, 40, 31, 40, 40, 23, 31, 31, 31, 40, 31, 40, 31, 31,
		23, 23, 49, 40, 31, 31, 31, 31, 31, 40, 31, 31 }; 
	
	/**
	 * mYearMax and mYearMin are sent as series 1 and 2 of the year chart, both with the same
	 * count.
	 */
	private byte mYearMax[] = new byte[] { -126, -126, -116, -126, -121, -116, -105, -89, -116, -126, -126, -126, -126, -121, -126,
			-116, -105, -110, -83, -100, -121, -126, -126, -121
	};
	private byte mYearMin[] = new byte[] { 55, 55, 23, 44, 65, 81, 108, 98, 65, 71, 55, 49, 55, 49, 55, 60, 55, 92, 98, 87, 76, 60, 55, 55 }; 
	
	/**
	 * Each axis value array matches the length of the position array after it, and both are passed
	 * together to GetDescriptionPacket.
	 */
	private int mDayYvalues[] = new int[] { 150, 175, 200 };
	private byte mDayYpositions[] = new byte[] { 23, 76, -126 };
	private byte mDayDigits = 1;
	private int mWeekYvalues[] = new int[] { 140, 160, 180, 200, 220 };
	private byte mWeekYpositions[] = new byte[] { 23, 56, 89, 123, -100 };
	private byte mWeekDigits = 1;
	private int mMonthYvalues[] = new int[] { 140, 160, 180, 200, 220 };
	private byte mMonthYpositions[] = new byte[] { 23, 58, 93, -128, -92 };
	private byte mMonthDigits = 1;
	private int mYearYvalues[] = new int[] { 150, 200, 250 };
	private byte mYearYpositions[] = new byte[] { 55, 108, -94 };
	private byte mYearDigits = 1;
	
	public DemoTempSensorData(TempSensor dev) {
		super.mDevice = dev;
	}

	@Override
	public void AddData(GregorianCalendar cal, Object val) {}

	@Override
	protected void CreateQueues() {}

	@Override
	public byte[][] GetYearChartData(GregorianCalendar timestamp, short height) {
		// Three packets: the description, then the max series, then the min series.
		byte[][] values = new byte[3][];
		values[0] = GetDescriptionPacket(Charts.TYPE_LINE, Charts.YEAR, mYearYvalues, mYearYpositions, mYearDigits, mUnit);
		
		int count = timestamp.get(GregorianCalendar.MONTH) + 1 + 12;
		values[1] = GetDataPacket(1, Charts.YEAR, count, timestamp, mYearMax); 
		values[2] = GetDataPacket(2, Charts.YEAR, count, timestamp, mYearMin); 
		return values;
	}

	@Override
	public byte[][] GetMonthChartData(GregorianCalendar timestamp, short height) {
		byte[][] values = new byte[3][];
		values[0] = GetDescriptionPacket(Charts.TYPE_LINE, Charts.MONTH, mMonthYvalues, mMonthYpositions, mMonthDigits, mUnit);
		// This is the same count as in the pulse demo: today's day of the month plus the days of
		// the previous month, so 5 May gives 5 + 30 = 35.
		int count = timestamp.get(GregorianCalendar.DAY_OF_MONTH);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp.getTimeInMillis());
		cal.add(GregorianCalendar.MONTH, -1);
		count += cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		
		values[1] = GetDataPacket(1, Charts.MONTH, count, timestamp, mMonthMax); 
		values[2] = GetDataPacket(2, Charts.MONTH, count, timestamp, mMonthMin); 
		return values;
	}

	@Override
	public byte[][] GetWeekChartData(GregorianCalendar timestamp, short height) {
		byte[][] values = new byte[2][];
		values[0] = GetDescriptionPacket(Charts.TYPE_LINE, Charts.WEEK, mWeekYvalues, mWeekYpositions, mWeekDigits, mUnit);
		int dayOfWeek = Clock.GetDayOfWeekInTTFormat(timestamp);
		// The count is in hours: a full week of 168 hours, plus 24 for each day given by
		// GetDayOfWeekInTTFormat, plus the current hour. For a day value of 2 at 05:xx it is 168 +
		// 48 + 5 = 221.
		int count = (7 * 24) + (24 * dayOfWeek) + timestamp.get(GregorianCalendar.HOUR_OF_DAY);
		values[1] = GetDataPacket(1, Charts.WEEK, count, timestamp, mWeekValues);
		return values;
	}

	@Override
	public byte[][] GetDayChartData(GregorianCalendar timestamp, short height) {
		byte[][] values = new byte[2][];
		values[0] = GetDescriptionPacket(Charts.TYPE_LINE, Charts.DAY, mDayYvalues, mDayYpositions, mDayDigits, mUnit);
		// The count is in quarter hours: 96 for yesterday, plus four per hour passed today, plus
		// the completed quarters of the current hour. At 13:40 it is 96 + 52 + 2 = 150.
		int count = (24 * 4) + (timestamp.get(GregorianCalendar.HOUR_OF_DAY) * 4) + (timestamp.get(GregorianCalendar.MINUTE) / 15);
		values[1] = GetDataPacket(1, Charts.DAY, count, timestamp, mDayValues);

		return values;
	}

}
