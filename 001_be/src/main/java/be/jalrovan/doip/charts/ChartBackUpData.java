/*
 * Groups a chart data object and its timestamp with per-day, week, month and year offsets, counts
 * and byte arrays, all as public mutable fields.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class ChartBackUpData {
	public ChartData mData;
	public GregorianCalendar mTimeStamp;
	public short mDayOffSet;
	public short mWeekOffSet;
	public short mMonthOffset;
	public short mYearOffSet;
	public short mDayCount;
	public short mWeekCount;
	public short mMonthCount;
	public short mYearCount;
	public byte[] mDayBytes;
	public byte[] mWeekBytes;
	public byte[] mMonthBytes;
	public byte[] mYearBytes;
	
	public ChartBackUpData(ChartData data, GregorianCalendar ts){
		mData = data;
		mTimeStamp = ts;
	}
	
	/**
	 * Sets only the timestamp from the given milliseconds; mData, the counts and the arrays stay
	 * null or zero until assigned.
	 */
	public ChartBackUpData(long timestamp){
		mTimeStamp  = new GregorianCalendar();
		mTimeStamp.setTimeInMillis(timestamp);
	}
}
