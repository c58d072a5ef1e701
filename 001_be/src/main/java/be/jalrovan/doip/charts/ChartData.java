/*
 * Keeps one sensor's values in four queues (day, week, month, year) and turns them into byte
 * packets for drawing charts. AddData and addQuarterData snap a reading's time to its quarter
 * hour, give it to the day queue, then pass the returned SensorTimeStamp through the week, month
 * and year queues, and push the backup data it carries onto TDSBackupQueue. GetChartData picks the
 * period, and the protected overload converts raw ints to display values, chooses a padded value
 * range with rounded grid lines, and scales every point to the requested height. Subclasses build
 * the queues and supply the data for each period. Adding, restoring and reading all lock on the
 * instance.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.doip.util.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public abstract class ChartData {

	protected DayChartQueue       mDayQueue;
	protected WeekChartQueue      mWeekQueue;
	protected MonthChartQueue     mMonthQueue;
	protected YearChartQueue      mYearQueue;

	public  Sensor                          mDevice;

	/**
	 * Quarter-hour stamp of the newest stored value, or null before any add or restore. It is used
	 * to reject a repeated quarter and to mark the right edge of a chart.
	 */
	private GregorianCalendar mLastValTimeStamp = null;

	protected void RestoreDataFromBackUp(ChartBackUpData backup, int min, int max)
	{
		synchronized(this)
		{
			try
			{
				mLastValTimeStamp = backup.mTimeStamp;

				boolean overflow = false;

				// Snapshot stamped with the current quarter that every queue's restore receives.
				// It is pushed to the backup queue only if some queue reports overflow.
				ChartBackUpData newBuData = new ChartBackUpData(this, getLogTimeStamp(new GregorianCalendar()));

				// `|=` evaluates its right side every time, so all four queues are restored even
				// after one reports overflow.
				overflow |= mDayQueue.RestoreDataFromBackup(backup.mDayBytes, backup.mTimeStamp, min, max, newBuData);
				overflow |= mWeekQueue.RestoreDataFromBackup(backup.mWeekBytes, backup.mTimeStamp, min, max, newBuData);
				overflow |= mMonthQueue.RestoreDataFromBackup(backup.mMonthBytes, backup.mTimeStamp, min, max, newBuData);
				overflow |= mYearQueue.RestoreDataFromBackup(backup.mYearBytes, backup.mTimeStamp, min, max, newBuData);

				if(overflow)
				{
					//rewrite buffers
					TDSMain.cu.log.info("ChartData overflow detected while reading backup data for " + mDevice.toString());
					TDSBackupQueue.push(newBuData);
				}
			}

			catch(Exception ex)
			{
				TDSMain.cu.log.warn("ChartData An error occurred while restoring chart data from backup");
				// On failure the queues are rebuilt, but mLastValTimeStamp keeps the backup's
				// timestamp set above.
				CreateQueues();
			}
		}
	}

	public byte[][] GetChartData(byte period, short height)
	{
		synchronized(this)
		{
			try
			{
				GregorianCalendar now = getNowTimeStamp(period);
				GregorianCalendar last = mLastValTimeStamp;

				if(last == null)
					last = now;

				else
				{
					// A last value more than 1,800,000 ms (30 min) older than now is ignored. For
					// example, last 10:00 and now 10:45 give 2,700,000, so the chart ends at
					// 10:45. For MONTH and YEAR, now is today's midnight, so the difference can be
					// negative and last is kept.
					long ticks = now.getTimeInMillis() - last.getTimeInMillis();

					if(ticks > (30 * 60 * 1000))
						last = now;
				}

				switch (period)
				{
				case Charts.DAY: return GetDayChartData(last, height);

				case Charts.WEEK: return GetWeekChartData(last, height);

				case Charts.MONTH: return GetMonthChartData(last, height);

				case Charts.YEAR: return GetYearChartData(last, height);
				}
			}

			catch(Exception ex)
			{
				TDSMain.cu.log.error("ChartData an error occurred while getting data", ex);
			}
			// Reached on an unknown period or after a logged exception.
			return null;
		}
	}

	protected abstract void CreateQueues();

	public abstract byte[][] GetYearChartData(GregorianCalendar timestamp, short height);

	public abstract byte[][] GetMonthChartData(GregorianCalendar timestamp, short height);

	public abstract byte[][] GetWeekChartData(GregorianCalendar timestamp, short height);

	public abstract byte[][] GetDayChartData(GregorianCalendar timestamp, short height);

	public void addQuarterData(GregorianCalendar timePoint, Object data)
	{
		synchronized(this)
		{
			//check double timestamps
            if (mLastValTimeStamp != null)
            	if (TimeUtil.getNearbyQuarterTimestamp(timePoint).equals(mLastValTimeStamp))
            	{
            		TDSMain.cu.log.info("Returning for timestamp " + timePoint + " last timestamp = "
            				+ mLastValTimeStamp + " is equal to " + TimeUtil.getNearbyQuarterTimestamp(timePoint));
            		return;
            	}

            mLastValTimeStamp = TimeUtil.getNearbyQuarterTimestamp(timePoint);

			// Each queue's AddValue returns the stamp handed on to the next, coarser queue. The
			// backup data in the final stamp is what gets pushed.
			SensorTimeStamp st = mDayQueue.AddValue(new SensorTimeStamp(mLastValTimeStamp, data, new ChartBackUpData(this, mLastValTimeStamp)),
					mDevice.getChartUnit());

			st = mWeekQueue.AddValue(st, mDevice.getChartUnit());
			st = mMonthQueue.AddValue(st, mDevice.getChartUnit());
			st = mYearQueue.AddValue(st, mDevice.getChartUnit());

			TDSBackupQueue.push(st.mBackUpData);
		}
	}

	public void AddData(GregorianCalendar timePoint, Object data)
	{
		synchronized(this)
		{
			// Unlike addQuarterData, there is no duplicate check, and the last timestamp is always
			// overwritten.
			mLastValTimeStamp = getLogTimeStamp(timePoint);

			SensorTimeStamp st = mDayQueue.AddValue(new SensorTimeStamp(mLastValTimeStamp, data, new ChartBackUpData(this, mLastValTimeStamp)),
					mDevice.getChartUnit());

			st = mWeekQueue.AddValue(st, mDevice.getChartUnit());
			st = mMonthQueue.AddValue(st, mDevice.getChartUnit());
			st = mYearQueue.AddValue(st, mDevice.getChartUnit());

			TDSBackupQueue.push(st.mBackUpData);
		}
	}

	protected GregorianCalendar getLogTimeStamp(GregorianCalendar timestamp)
	{
		GregorianCalendar cal = new GregorianCalendar(timestamp.get(Calendar.YEAR), timestamp.get(Calendar.MONTH), timestamp.get(Calendar.DATE) , timestamp.get(Calendar.HOUR_OF_DAY), timestamp.get(Calendar.MINUTE));
		
		// Seconds are already dropped. Java's % keeps the sign of its left operand, so 10:37 gives
		// -37 % 15 = -7 and the result is 10:30.
		cal.add(Calendar.MINUTE, -1 * cal.get(Calendar.MINUTE) % 15);
		
		return cal;
	}

	protected GregorianCalendar getNowTimeStamp(byte period)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.getTime();

		switch(period)
		{
		case Charts.MONTH:
		case Charts.YEAR:

            // Month and year charts are anchored at midnight of today.
            return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        default:
            // Other periods are anchored at the current quarter, for example 14:52 becomes 14:45.
            return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE) - (cal.get(Calendar.MINUTE) % 15));
		}
	}

	protected byte[][] GetChartData(int[][] allInts, GregorianCalendar timestamp, short height, byte period, byte type)
	{
		// Pixel band the outermost grid lines must fall inside.
		int minLinePos = 10;
		int maxLinePos = 167;

		// Element 0 is the description packet, and element i+1 is the data packet for queue line
		// i.
		byte[][] values = new byte[allInts.length + 1][];															//description packet followed by one data packet per line

		double[][] allVals = getDisplayValues(allInts);

		double[] minmax = getMinAndMax(allVals);

		double min = minmax[0];
		double max = minmax[1];

		// All 20 gives a range of 0..20, all -5 gives -5..0, and all 0 gives 0..10.
		if(min == max)				//flat line, widen the range
		{
			if(min > 0)
				min = 0;
			else if(min < 0)
				max = 0;
			else
				max = 10;
		}

		// Adds 10% below the data and widens the range by 20%. Example: min 20 and max 50 give
		// range 30, bottom 17, range 36 and top 53. Non-negative data never gets a bottom below 0.
		double range = max - min;
		double bottom = min - range * 0.1;

		if(min >= 0)
			bottom = Math.max(bottom, 0);

		range *= 1.2;

		double top = bottom + range;

		LineValuesAndDigit lvd = CalculateLineValues(range, bottom, top);

		double[] lineValues = lvd.mValues;
		byte digits = lvd.mDigit;

		// Count 0 makes getLinePositions keep only the lines below top.
		double[] lineYPositions = getLinePositions(lineValues, bottom, top, range, 0, height);

		int aantal = lineYPositions.length;

		// If the lowest line sits under pixel 10 or the highest over 167, bottom and range are
		// solved again so the end lines land inside the band. The positions are then recomputed
		// for the same number of lines.
		if((lineYPositions.length > 0 && (lineYPositions[0] < minLinePos || lineYPositions[aantal - 1] > maxLinePos)))
		{
			double[] br = RecalculateBottomAndRange(minLinePos, maxLinePos, lineYPositions[0],
					lineYPositions[aantal - 1], lineValues[0], lineValues[aantal - 1], height, bottom);

			bottom = br[0];
			range = br[1];
			top = bottom + range;

			lineYPositions = getLinePositions(lineValues, bottom, top, range, aantal, height);

		}

		int[] lineValuesInt = new int[aantal];

		for(int i = 0; i < aantal; i++)
		{
			// Labels are sent as scaled integers, for example 2.5 with 1 digit is sent as 25.
			lineValuesInt[i] = (int) (lineValues[i] * Math.pow(10, digits));
		}

		// Positions must fit in a byte. At a height of 255 or more, the returned array holds only
		// nulls.
		if(height < 255)
		{
			byte[] yposInt = new byte[aantal];

			for(int i = 0; i < aantal; i++)
			{
				yposInt[i] = (byte)Math.round(lineYPositions[i]);
			}

			values[0] = GetDescriptionPacket(type, period, lineValuesInt, yposInt, digits, mDevice.getChartUnit());

			for(int i = 0; i < allVals.length; i++)
			{
				byte[] points = new byte[allVals[i].length];

				for(int j = 0; j < points.length; j++)
				{
					if(Double.isNaN(allVals[i][j]))
					{
						points[j] = -1;										//invalid data
					}

					else
					{
						// Maps a value linearly to 0..height. Example: height 100, bottom 17,
						// range 36 and value 35 give 50.
						points[j] = (byte) Math.rint((double)height * (allVals[i][j] - bottom) / range);
					}
				}

				values[i + 1] = GetDataPacket(i + 1, period, timestamp, points);
			}
		}

		return values;
	}

	protected byte[] GetDescriptionPacket(byte type, byte periode, int[] values, byte[] positions, byte digits, String unit)
	{
		if(values.length != positions.length)
		{
			return null;
		}

		byte aantalY = (byte) values.length;

		byte[] uni;
		try
		{
			// UTF-16LE takes two bytes per character, so "W" becomes 2 bytes.
			uni = unit.getBytes("UTF-16LE");
		}

		catch(UnsupportedEncodingException ex)
		{
			uni = new byte[0];
		}

		byte[] val = new byte[9 + aantalY * 5 + uni.length];

		System.arraycopy(mDevice.adr.getAddresBytes(), 0, val, 0, 3);//bytes 0 to 2: adres

		val[3] = 0;											        //byte 3: line nummer
		val[4] = periode;											//byte 4: periode nummer
		val[5] = aantalY;										//byte 5: aantal waarden op Y-as
		val[6] = type;
		for(int i = 0; i < aantalY; i++)
		{
			val[7 + i * 4] = (byte) ((values[i] & 4278190080L) >> 24);
			val[8 + i * 4] = (byte) ((values[i] & 16711680) >> 16);
			val[9 + i * 4] = (byte) ((values[i] & 65280) >> 8);
			val[10 + i * 4] = (byte) (values[i] & 255);
		}

		for(int i = 0; i < aantalY; i++)
		{
			val[7 + i + aantalY * 4] = positions[i];
		}

		val[7 + aantalY * 5] = digits;								//number of decimals
		val[8 + aantalY * 5] = (byte) uni.length;		    		//length of the unit text
		System.arraycopy(uni, 0, val, 9 + aantalY * 5, uni.length);

		return val;
	}

	/**
	 * Builds a 12-byte header (address, line number, period, two-digit year, 1-based month, day,
	 * hour, minute, big-endian point count) followed by the points.
	 */
	protected byte[] GetDataPacket(int nr, byte periode, GregorianCalendar timestamp, byte[] tekenpunten)
	{
		short aantal = (short) tekenpunten.length;

		byte[] val = new byte[aantal + 12];

		System.arraycopy(mDevice.adr.getAddresBytes(), 0, val, 0, 3);  			//bytes 0-2 adres

		val[3] = (byte) nr;		//byte 3: line nummer
		val[4] = periode;		     // byte 4 periode nummer
		GregorianCalendar calendar = GetLastPointTimeStamp(periode, timestamp);

		val[5] = (byte) (calendar.get(Calendar.YEAR) % 100);
		val[6] = (byte) (calendar.get(Calendar.MONTH) + 1);
		val[7] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		val[8] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
		val[9] = (byte) (calendar.get(Calendar.MINUTE));
		val[10] = (byte) ((aantal & 65280) >> 8);
		val[11] = (byte) (aantal & 0xFF);			// low byte of the point count

		System.arraycopy(tekenpunten, 0, val, 12, aantal);

		return val;
	}

	/**
	 * Returns the anchor as given. Subclasses may override it to move the stamp of the last point
	 * per period.
	 */
	protected GregorianCalendar GetLastPointTimeStamp(byte periode, GregorianCalendar timestamp)
	{
		return timestamp;
	}

	/**
	 * Copies the first aantal bytes of source; source must hold at least that many.
	 */
	protected byte[] GetDataPacket(int index, byte periode, int aantal, GregorianCalendar timestamp, byte[] source)
	{
		byte[] tekenpunten = new byte[aantal];

		System.arraycopy(source, 0, tekenpunten, 0, aantal);

		return GetDataPacket(index, periode, timestamp, tekenpunten);
	}

	/**
	 * Turns the raw value -1, the value 65535 when the unit is "w", and any value the sensor
	 * rejects into NaN, which is later drawn as -1.
	 */
	private double[][] getDisplayValues(int[][] values)
	{
		double[][] allVals = new double[values.length][];

		for(int i = 0; i < values.length; i++)
		{
			allVals[i] = new double[values[i].length];

			for(int j = 0; j < allVals[i].length; j++)
			{
				if(values[i][j] == -1 || (mDevice.getChartUnit().equalsIgnoreCase("w") && values[i][j] == 65535))
				{
					allVals[i][j] = Double.NaN;
				}

				else
				{
					try
					{

						allVals[i][j] = mDevice.getChartDisplayValue(values[i][j]);

					}

					catch(ValueErrorException vex)
					{
						allVals[i][j] = Double.NaN;			//invalid value
					}
				}
			}
		}

		return allVals;
	}

	/**
	 * NaN entries are skipped. If every entry is NaN, the result stays +infinity and -infinity.
	 */
	private double[] getMinAndMax(double[][] values)
	{
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		//we loop over all data to find the most top and bottom point
		for(int i = 0; i < values.length; i++)
		{
			for(int j = 0; j < values[i].length; j++)
			{
				if(!Double.isNaN(values[i][j]))				//this is part of a graph
				{
					if(values[i][j] < min)
						min = values[i][j];

					if(values[i][j] > max)
						max = values[i][j];
				}
			}
		}

		return new double[] { min, max };
	}

	private LineValuesAndDigit CalculateLineValues(double range, double bottom, double top)
	{
		//adjust the step size until the grid lines fit the range
		int grootteOrde1 = (int) (Math.floor(Math.log10(range)));

		// A range below 1 has a negative exponent, and the int cast makes pow give 0, so the step
		// base becomes 1. For example, 0.36 gives 0.1, which becomes 0, which becomes 1.
		double grootteOrde = (int)Math.pow(10, grootteOrde1);

		if(grootteOrde == 0) grootteOrde = 1;

		double deler = 1.0;

		double tmpGrootteOrde = grootteOrde / deler;

		double[] lineValues = getLineValues(bottom, tmpGrootteOrde);

		while(lineValues[4] > top)		//while there are too few lines
		{
			deler = getLargerDivider(deler);
			tmpGrootteOrde = grootteOrde / deler;

			lineValues = getLineValues(bottom, tmpGrootteOrde);
		}

		while(lineValues[5] < top)		//while there are too many lines
		{
			deler = getSmallerDivider(deler);
			tmpGrootteOrde = grootteOrde / deler;

			lineValues = getLineValues(bottom, tmpGrootteOrde);
		}

		return new LineValuesAndDigit(lineValues, CalculateDigits(tmpGrootteOrde));
	}

	/**
	 * Counts decimals until the value is whole, up to 100. For example, 0.25 goes to 2.5, then 25,
	 * giving 2 digits.
	 */
	private byte CalculateDigits(double val)
	{
		byte digits = 0;

		while(digits < 100 && val != Math.rint(val))
		{
			digits++;
			val *= 10;
		}

		return digits;
	}



	/**
	 * @return new bottom and new range in double[] (index 0 resp. 1)
	 */
	private double[] RecalculateBottomAndRange(int minLinePos, int maxLinePos, double lowLinePos, double highLinePos,
			double minLineVal, double maxLineVal, short height, double currentBottom)
	{
		// Solves the linear map so minLineVal falls at YposMinLine and maxLineVal at YposMaxLine.
		// Bottom is where that line reaches position 0, and range follows from p =
		// height*(v-bottom)/range.
		double[] BottomAndRange = new double[2];
		double YposMinLine = Math.max(lowLinePos, minLinePos);
		double YposMaxLine = Math.min(highLinePos, maxLinePos);

		// A zero bottom whose lowest line already fits stays at 0, and only the range is stretched
		// to place the top line.
		if((currentBottom == 0 && lowLinePos >= minLinePos))
		{
			BottomAndRange[0] = 0;
			BottomAndRange[1] =   (height * maxLineVal) / YposMaxLine;
		}

		else
		{
			BottomAndRange[0] = (minLineVal * YposMaxLine - maxLineVal * YposMinLine) / (YposMaxLine - YposMinLine);

			BottomAndRange[1] =  (height * (maxLineVal - BottomAndRange[0])) / YposMaxLine;
		}

		return BottomAndRange;
	}

	/**
	 * A count of 0 means: count the leading values below top. Any other count is capped at the
	 * array length.
	 */
	private double[] getLinePositions(double[] values, double bottom, double top, double range, int aantal,
			short height)
	{
		if(aantal == 0)
		{
			for(int i = 0; (i < values.length) && (values[i] < top); i++)
			{
				aantal++;
			}
		}

		if(aantal > values.length)
			aantal = values.length;

		double[] ypos = new double[aantal];

		for(int i = 0; i < aantal; i++)
		{
			ypos[i] = (height * (values[i] - bottom)) / range;
		}

		return ypos;
	}

	private double[] getLineValues(double bottom, double tmpGrootteOrde)
	{
		double[] lineValues = new double[6];		//to be sure we overflow on top

		// For a non-negative bottom, this is the first multiple of the step above bottom. For
		// example, bottom 17 and step 5 give 20.
		lineValues[0] = bottom - (bottom % tmpGrootteOrde) + tmpGrootteOrde;			//first value

		for(int i = 1; i < lineValues.length; i++)
		{
			lineValues[i] = lineValues[0] + i * tmpGrootteOrde;
		}

		return lineValues;
	}

	/**
	 * The divider steps through 1, 2, 4, 5, 10, 20 and so on. At base 4 it multiplies by 1.25,
	 * which gives 5.
	 */
	private double getLargerDivider(double div)
	{
		int baseDiv = getBaseDivider(div);

		switch(baseDiv)
		{
		case 1:
		case 2:
		case 5: return div * 2;				//next larger divider

		case 4: return (int) (div * 1.25); 	//next larger divider

		default: return 1;
		}
	}

	/**
	 * Walks the same sequence downward, for example 10, 5, 4, 2, 1, 0.5.
	 */
	private double getSmallerDivider(double div)
	{
		int baseDiv = getBaseDivider(div);

		switch(baseDiv)
		{
		case 1:
		case 2:
		case 4: return div / 2;				//next smaller divider

		case 5: return div / 1.25; 	//next smaller divider

		default: return 1;
		}
	}

	/**
	 * @param div
	 * @return base divider
	 */
	private int getBaseDivider(double div)
	{
		double val = Math.log10(div);
		val = Math.floor(val);
		return (int)(div / Math.pow(10,val));
	}

	private class LineValuesAndDigit
	{
		double[] mValues;
		byte mDigit;

		public LineValuesAndDigit(double[] values, byte digit)
		{
			mValues = values;
			mDigit = digit;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		// Two ChartData objects are equal when they chart the same sensor, which keeps them
		// consistent with hashCode.
		if (o != null)
            if (o instanceof ChartData)
                return (mDevice.equals(((ChartData)o).mDevice));

        return false;
	}

	@Override
	public int hashCode()
	{
		return mDevice.hashCode();
	}

	public byte GetInvalidByte()
	{
		return 0;
	}

	public long GetLastTimeStampInMillis()
	{
		// Returns 0 when no value was ever stored or restored.
		if(mLastValTimeStamp != null)
		{
			return mLastValTimeStamp.getTimeInMillis();
		}

		return 0;
	}

	public void WriteToFile(String filename)
	{
		// Writes only in DEBUG mode. FileWriter without append replaces the file's contents.
		if(!TDSMain.cu.DEBUG)
			return;

		BufferedWriter writer = null;

		try
		{
			File logFile = new File(filename);

			writer = new BufferedWriter(new FileWriter(logFile));

			// With no stored value this throws, and the exception is caught and logged below.
			writer.write("Time: " + mLastValTimeStamp.getTimeInMillis());

			writer.newLine();

			writer.write("Day: count = " + mDayQueue.mValues.size() + ", values = " + mDayQueue.GetValuesForFile());

			writer.newLine();

			writer.write("Week: count = " + mWeekQueue.mValues.size() + ", values = " + mWeekQueue.GetValuesForFile());

			writer.newLine();

			writer.write("Month: count = " + mMonthQueue.mValues.size() + ", values = " + mMonthQueue.GetValuesForFile());

			writer.newLine();

			writer.write("Year: count = " + mYearQueue.mValues.size() + ", values = " + mYearQueue.GetValuesForFile());

			writer.newLine();
		}

		catch(Exception ex)
		{
			TDSMain.cu.log.error("ChartData Exception writing data",  ex);
		}

		finally
		{
			try
			{
				// A writer that was never opened is null here, and the resulting exception is
				// ignored.
				writer.close();
			}

			catch(Exception ex)
			{ }
		}
	}

	public GregorianCalendar GetLastTimeStamp()
	{
		return mLastValTimeStamp;
	}
}
