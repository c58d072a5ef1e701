/*
 * Year line chart queue that stores a minimum and a maximum per month as 4-byte backup values,
 * within a 96-byte backup block.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class YearChartLineQueue extends YearChartQueue
{
	public YearChartLineQueue()
	{
		mBackUpByteCountPerValue = 4;
		mValuesPerTimeStamp = 2;//min and max per Month
		mBackUpByteCountTotal = 96;
	}

	@Override
	protected Object GetInvalidObject()
	{
		// An invalid slot is a min/max pair with -1 in both fields.
		return new SensorMinMaxValue((short) -1, (short) -1);
	}

	@Override
	protected void LogNewVal(SensorTimeStamp value)
	{
		//don't log new Year line values to the Sensor Log
	}

	@Override
	protected int getExpectedCountBeforeAdd(GregorianCalendar now)
	{
		// Uses the same expected count before adding a value as for display.
		return getExpectedCountForDisplay(now);
	}

	@Override
	protected int getExpectedCountForDisplay(GregorianCalendar now)
	{
		// The month is zero-based, so January gives 12 (all of last year) and March gives 14 (last
		// year plus January and February).
		return 12 + now.get(GregorianCalendar.MONTH);
	}

	@Override
	protected void FillBackUpData(short offset, byte[] data, ChartBackUpData backup)
	{
		// Records this queue's bytes, offset and total byte count in the shared backup object.
		backup.mYearBytes = data;
		backup.mYearOffSet = offset;
		backup.mYearCount = mBackUpByteCountTotal;
	}

	@Override
	protected Object GetObjectFromBackupData(byte[] data, int position)
	{
		return new SensorMinMaxValue(data, position);
	}

	@Override
	protected String GetChartQueName()
	{
		return "Year_Line";
	}

}
