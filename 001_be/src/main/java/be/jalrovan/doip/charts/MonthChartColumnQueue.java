/*
 * A month queue for column charts. Each value takes 4 backup bytes, and new values are merged into
 * the last element instead of being appended. Invalid slots hold Integer 0. The count shown covers
 * the previous month plus today.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class MonthChartColumnQueue extends MonthChartQueue{
	
	public MonthChartColumnQueue() {
		mBackUpByteCountPerValue = 4;
		// 31 × 8 = 248 backup bytes in total.
		mBackUpByteCountTotal = 31 * 8;
	}

	@Override
	protected SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp value) {
		return value;
	}
	
	@Override
	protected Object GetInvalidObject() {
		return new Integer(0);
	}

	@Override
	protected int getExpectedCountForDisplay(GregorianCalendar now) {
		// Today is included, so 10 March in a non-leap year gives 10 + 28 = 38, one more than the
		// line queue shows.
		return now.get(GregorianCalendar.DAY_OF_MONTH) + getDaysInPrevMonth(now);
	}
	
	@Override
	protected void AddValueToQueue(Object o) {
		AddToLastElement(o);
	}
	
	@Override
	protected void FillBackUpData(short offset, byte[] data, ChartBackUpData backup) {
		backup.mMonthBytes = data;
		backup.mMonthOffset = offset;
		backup.mMonthCount = mBackUpByteCountTotal;
	}

	@Override
	protected String GetChartQueName() {
		return "Month_Column";
	}
}
