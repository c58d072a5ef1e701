/*
 * Day line queue: one Short per quarter hour, covering a full previous day plus today's quarters
 * so far, with -1 as the invalid value. The max variant turns the four quarters ending at a full
 * hour into that hour's maximum.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.doip.util.TimeUtil;
import be.jalrovan.javahelperclasses.UByte;

public class DayChartLineQueue extends DayChartQueue {

    public DayChartLineQueue() {
        this.mBackUpByteCountPerValue = 2;
        this.mValuesPerDay = 24 * 4;
        // two days of quarters, two bytes each
        this.mBackUpByteCountTotal = 2 * 24 * 4 * 2;
    }

    /**
     * One less than the display count, because AddValue appends the new quarter after the queue
     * has been aligned.
     */
    protected int getExpectedCountBeforeAdd(GregorianCalendar now) {
        return this.getExpectedCountForDisplay(now) - 1;
    }

    /**
     * Uses the nearby quarter from TimeUtil. At 10:30 this gives 96 + 40 + 2 + 1 = 139 quarters.
     */
    public int getExpectedCountForDisplay(GregorianCalendar now) {
        GregorianCalendar temp = TimeUtil.getNearbyQuarterTimestamp(now);
        return this.mValuesPerDay + temp.get(GregorianCalendar.HOUR_OF_DAY) * 4 + temp.get(GregorianCalendar.MINUTE) / 15 + 1;
    }

    /**
     * Keeps the value only on the full hour; at any other minute a SensorTimeStamp with a null
     * value is returned.
     */
    protected SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp value) {
        if (value.mTimeStamp.get(GregorianCalendar.MINUTE) == 0) {
            return value;
        }
        return new SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData);
    }

    /**
     * On the full hour with at least four entries, takes the maximum of the last four quarters.
     * Otherwise the result carries a null value.
     */
    protected SensorTimeStamp getHigherSensorTimeStampMax(SensorTimeStamp value) {
        if (value.mTimeStamp.get(GregorianCalendar.MINUTE) == 0 && this.mValues.size() >= 4) {
            //nieuwe max berekenen
            Integer val0 = this.GetObjectValueAsInt(this.mValues.get(this.mValues.size() - 1),0);
            Integer val45 = this.GetObjectValueAsInt(this.mValues.get(this.mValues.size() - 2),0);
            Integer val30 = this.GetObjectValueAsInt(this.mValues.get(this.mValues.size() - 3),0);
            Integer val15 = this.GetObjectValueAsInt(this.mValues.get(this.mValues.size() - 4),0);
			short currentVal0Min = val0.shortValue();
			short previousVal45Min = val45.shortValue();
			short previousVal30Min = val30.shortValue();
			short previousVal15Min = val15.shortValue();
			// Short.MAX_VALUE counts as invalid and is turned into -1, so it never wins the
			// maximum.
			if(currentVal0Min == Short.MAX_VALUE){currentVal0Min = -1;}
			if(previousVal45Min == Short.MAX_VALUE){previousVal45Min = -1;}
			if(previousVal30Min == Short.MAX_VALUE){previousVal30Min = -1;}
			if(previousVal15Min == Short.MAX_VALUE){previousVal15Min = -1;}
			short maxValOfPassedHour = (short)-1;
			maxValOfPassedHour = (short) Math.max(currentVal0Min, (short) Math.max(previousVal45Min, (short) Math.max(previousVal30Min, previousVal15Min)));
            // When all four quarters are invalid the maximum is -1, so the result carries a null
            // value instead of -1.
            if (maxValOfPassedHour < 0) {//alles invalids ---> invalid
                return new SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData);
            }return new SensorTimeStamp(value.mTimeStamp, new Short(maxValOfPassedHour), value.mBackUpData);//maak geupdate value
        }return new SensorTimeStamp(value.mTimeStamp, null, value.mBackUpData);
    }protected Object GetInvalidObject() {
        return new Short((short) -1);//invalid waarde
    }protected void FillBackUpData(short offSet, byte[] data, ChartBackUpData backup) {
        backup.mDayBytes = data;
        backup.mDayOffSet = offSet;
        backup.mDayCount = this.mBackUpByteCountTotal;
    }protected Object GetObjectFromBackupData(byte data[], int position) {
        return new Short(UByte.BytesToShort(data[position], data[position + 1]));
    }protected String GetChartQueName() {
        return "Day_Line";
    }
}
