/*
 * Sets up the week line chart queue with one short per hour over a week: 168 values of two bytes
 * each, 672 backup bytes. Expected counts come from the day number and hour of the given time. At
 * hour 23, both getHigherSensorTimeStamp variants fold the last 24 hourly values into one
 * SensorMinMaxTimeStamp dated at that day's midnight. Every other hour yields a SensorTimeStamp
 * with a null value. HandleToMuchValues first drops the surplus hours left by a switch out of
 * daylight time, then defers to the base class.
 */
package be.jalrovan.doip.charts;

import java.util.Calendar;

import be.jalrovan.doip.devices.Clock;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

public class WeekChartLineQueue extends WeekChartQueue
{
	public WeekChartLineQueue()
	{
		super();
		
		mBackUpByteCountPerValue = 2;
		mValuesPerWeek = 168;
		mBackUpByteCountTotal = 672;
	}
	
	@Override
	protected int getExpectedCountBeforeAdd(GregorianCalendar aktcal)
	{
		// The count before an add is the display count less one.
		return (getExpectedCountForDisplay(aktcal) - 1);
	}
	
	@Override
	protected int getExpectedCountForDisplay(GregorianCalendar aktcal)
	{
		int nrdays =  Clock.GetDayOfWeekInTTFormat(aktcal); 
		int uur = aktcal.get(Calendar.HOUR_OF_DAY);
		
		// Example: day number 2 at 14:00 gives 168 + 48 + 14 + 1 = 231, which is last week's hours
		// plus this week's hours through the current one.
		return (mValuesPerWeek + 24 * nrdays + uur + 1);
	}

	@Override
	protected SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp etp)
	{
		if (etp.mTimeStamp.get(Calendar.HOUR_OF_DAY) == 23 )
		{
			 short sMin = (Short)etp.getValue();
			 // Every value of the day, the current hour's too, skips -1 and values of 16127 or
			 // more; a day without a valid value keeps -1 as min and max.
			 if (sMin >= 16127)
				 sMin = -1;
			 short sMax = sMin;
			 
			 // Reads the 23 entries before the last one in mValues, from size - 2 back to size -
			 // 24, so mValues must hold at least 24 values.
			 for (int u = 1; u < 24; u++)
			 {
				short temp = (Short)mValues.get(mValues.size() - (1 + u));
				
				if (temp < 16127 && temp != -1)
				{
					if (temp < sMin || sMin == -1)
						sMin = temp;
					
					if (temp > sMax || sMax == -1)
						sMax = temp;
				}
			 }
			 
			 // The date keeps only year, month and day, and sMax is passed before sMin.
			 return( new SensorMinMaxTimeStamp(new GregorianCalendar(etp.mTimeStamp.get(Calendar.YEAR), etp.mTimeStamp.get(Calendar.MONTH), etp.mTimeStamp.get(Calendar.DAY_OF_MONTH)),sMax, sMin, etp.mBackUpData));
		}
		else
			return(new SensorTimeStamp(etp.mTimeStamp,null, etp.mBackUpData));		
		}
		
	
	@Override
	protected SensorTimeStamp getHigherSensorTimeStampMax(SensorTimeStamp etp)
	{
		if (etp.mTimeStamp.get(Calendar.HOUR_OF_DAY) == 23 )
		{
			// Only a maximum is tracked here. Short.MAX_VALUE counts as invalid rather than -1 and
			// values of 16127 or more, and mode 1 is passed to GetObjectValueAsInt.
			short sMax1 = (short)GetObjectValueAsInt(etp.getValue(), 1);
			
			if (sMax1 == Short.MAX_VALUE)
				sMax1 = -1;
			
			 for (int u = 1; u < 24; u++)
			 {
				 short sMax2 = (short)GetObjectValueAsInt(mValues.get(mValues.size() - (1 + u)), 1);
				
				 if (sMax2 != Short.MAX_VALUE && sMax2 > sMax1)
					 	sMax1 = sMax2;
			 }
			 
			 // Otherwise the day's maximum fills both the min and the max slot.
			 if (sMax1 < 0) // ongeldige waarde
				 return(new SensorTimeStamp(etp.mTimeStamp, null, etp.mBackUpData));
			 else
				 return( new SensorMinMaxTimeStamp(new GregorianCalendar(etp.mTimeStamp.get(Calendar.YEAR), etp.mTimeStamp.get(Calendar.MONTH), etp.mTimeStamp.get(Calendar.DAY_OF_MONTH)),sMax1, sMax1, etp.mBackUpData));
		}
		else
			return(new SensorTimeStamp(etp.mTimeStamp,null, etp.mBackUpData));		
		}
	
	@Override
	protected Object GetInvalidObject()
	{
		// The -1 placeholder is the same value that the hour-23 aggregation skips.
		return new Short((short)-1);
	}
	
	@Override
	protected void HandleToMuchValues(int expectedcount, GregorianCalendar akttime)
	{
		/*
		 * Bij de overgang zomertijd op winteruur kunnen we 1 of 2 waarden meer hebben ipv.1 minder!!!
		 */
		
		boolean zomerbij = mReference.getTimeZone().inDaylightTime(mReference.getTime());
		// Removal happens only when mReference lies in daylight time and akttime does not.
		boolean zomerater = akttime.getTimeZone().inDaylightTime(akttime.getTime());
			  
		if (zomerbij && !zomerater)
		{
			// The DST saving converted to hours gives the number of trailing values to remove;
			// e.g. 3600000 ms removes one.
			int nrtokick = mReference.getTimeZone().getDSTSavings() / (3600 * 1000);
			
			for (int u = 0; u < nrtokick; u++)
				mValues.remove(mValues.size() - 1);
		}
		
		
		if (mValues.size() > expectedcount)
			super.HandleToMuchValues(expectedcount, akttime);
	}
	
	@Override
	protected void FillBackUpData(short offSet, byte[] pbydata, ChartBackUpData cbdata)
	{
		cbdata.mWeekBytes = pbydata;
		cbdata.mWeekOffSet = offSet;
		cbdata.mWeekCount = mBackUpByteCountTotal;
	}
	
	@Override
	protected Object GetObjectFromBackupData(byte[] pbyData, int pidx)
	{
		// Reads one two-byte value at pidx, matching the two bytes per value set in the
		// constructor.
		return new Short(UByte.BytesToShort(pbyData[pidx], pbyData[pidx + 1]));
	}


	@Override
	protected String GetChartQueName()
	{
		return "Week_Line";
	}
}
