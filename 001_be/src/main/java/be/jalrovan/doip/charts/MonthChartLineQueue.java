/*
 * A month queue for line charts that keeps a max/min pair per day. On the last day of a month, the
 * getHigher methods fold that month's daily entries from mValues into one point dated the 15th. On
 * other days they return the timestamp with a null value. The expected count leaves out the
 * current day, both before adding and for display, and backup data is stored as SensorMinMaxValue
 * entries.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class MonthChartLineQueue extends MonthChartQueue{

	public MonthChartLineQueue() {
		mBackUpByteCountPerValue = 4;
		mValuesPerTimeStamp = 2;
		// 248 = 31 days × 2 values × 4 bytes.
		mBackUpByteCountTotal = 248;
	}
	
	/**
	 * On the last day of the month, combines the daily max/min values of that month into one point on the 15th.
	 */
	@Override
	protected SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp value)
	{
		// A value without a max/min pair yields the same timestamp with a null value.
		if (!(value instanceof SensorMinMaxTimeStamp))
			return new SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData);
		
		SensorMinMaxTimeStamp val = ((SensorMinMaxTimeStamp) value);
		Log("Getting higher date = " + val.mTimeStamp.get(GregorianCalendar.DAY_OF_MONTH));

		
		// Folding happens only when the day equals the month's last day.
		if (val.mTimeStamp.get(GregorianCalendar.DAY_OF_MONTH) == val.mTimeStamp.getActualMaximum(GregorianCalendar.DAY_OF_MONTH))
		{
			short max = val.getMax();
			short min = val.getMin();
			// The last day's max and min skip -1 and values of 16127 or more, like the other days.
			if (max >= 16127)
				max = -1;
			if (min >= 16127)
				min = -1;
			
			// For a 30-day month, i runs from 1 to 29 and reads mValues from size−2 down to
			// size−30. mValues must hold at least that many entries.
			for (int i = 1; i < val.mTimeStamp.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); i++)
			{
				SensorMinMaxValue ts = (SensorMinMaxValue) mValues.get(mValues.size() - (1+ i) );
				// A max of -1 is replaced by the first valid daily max, since any valid value is
				// larger.
				if (ts.getMax() < 16127 && ts.getMax() > max)
						max = ts.getMax();
				
				// A min of -1 means none is set yet, so the first valid daily min is taken. Daily
				// mins of -1 are skipped, so mins of 40 then 31 leave 31.
				if (ts.getMin() < 16127 && (ts.getMin() < min || min == -1) && ts.getMin() != -1)
						min = ts.getMin();
			}
			
			Log("returning higher date, max = " + max + ", min = " + min);
			// The folded point is dated the 15th of the timestamp's month and carries the original
			// backup data.
			return new SensorMinMaxTimeStamp(new GregorianCalendar(val.mTimeStamp.get(GregorianCalendar.YEAR), val.mTimeStamp.get(GregorianCalendar.MONTH), 15), max, min, value.mBackUpData);
		}
		else
		{
			return new SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData);
		}

	}

	/**
	 * On the last day of the month, combines the daily max values of that month into one point on the 15th.
	 */
	@Override
	protected SensorTimeStamp getHigherSensorTimeStampMax(SensorTimeStamp value)
	{
		if (value.getValue() == null)
			return new SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData);
		
		Log("Getting higher date = " + value.mTimeStamp.get(GregorianCalendar.DAY_OF_MONTH));

		if (value.mTimeStamp.get(GregorianCalendar.DAY_OF_MONTH) == value.mTimeStamp.getActualMaximum(GregorianCalendar.DAY_OF_MONTH))
		{
			// Here only Short.MAX_VALUE counts as invalid, and it is turned into -1 so that any
			// valid day replaces it.
			short max = (short) GetObjectValueAsInt(value.getValue(), 1);
			
			if (max == Short.MAX_VALUE)
				max = -1;
		
			Object ts;
			for (int i = 1; i < value.mTimeStamp.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); i++)
			{
				ts = mValues.get(mValues.size() - (1+ i) );
				short val = (short) GetObjectValueAsInt(ts, 1);
				if (val != Short.MAX_VALUE && val > max)
					max = val;
			}
			
			// A negative max, including the -1 left when no day was valid, gives a null value.
			// Otherwise the highest value is stored as both max and min.
			if (max < 0) {
				return new 	SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData); //all Invalid
			}
			else {
				Log("returning higher date, max = " + max );
				return new SensorMinMaxTimeStamp(new GregorianCalendar(value.mTimeStamp.get(GregorianCalendar.YEAR), value.mTimeStamp.get(GregorianCalendar.MONTH), 15), max, max, value.mBackUpData); //only the highest
			}
		}
		
		else
		{
			return new SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData);
		}

	}

	@Override
	protected Object GetInvalidObject() {
		// Invalid slots hold -1 for both max and min, which the min fold above skips.
		return new SensorMinMaxValue((short) -1, (short) -1);
	}
	
	@Override
	protected int getExpectedCountBeforeAdd(GregorianCalendar now) {
		return getExpectedCountForDisplay(now);
	}

	@Override
	protected int getExpectedCountForDisplay(GregorianCalendar now) {
		// The count covers the previous month plus the days before today, so 10 March in a
		// non-leap year gives 28 + 10 − 1 = 37.
		return getDaysInPrevMonth(now) + now.get(GregorianCalendar.DAY_OF_MONTH) -1;	
	}
	
	@Override
	protected void FillBackUpData(short offset, byte[] data, ChartBackUpData backup) {
		backup.mMonthBytes = data;
		backup.mMonthOffset = offset;
		backup.mMonthCount = mBackUpByteCountTotal;
	}
	
	@Override
	protected Object GetObjectFromBackupData(byte[] data, int position) {
		// Each backup entry is read back as a max/min pair starting at position.
		return new SensorMinMaxValue(data, position);
	}
	
	@Override
	protected String GetChartQueName() {
		return "Month_Line";
	}
	
}
