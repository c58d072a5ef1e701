/*
 * Day column queue: hourly buckets that add up the values they receive, covering a full previous
 * day plus today's hours so far. Each bucket is stored as a 4-byte Integer, and 0 is the invalid
 * filler.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.timezone.GregorianCalendar;

public class DayChartColumnQueue extends DayChartQueue {

    public DayChartColumnQueue() {
        this.mBackUpByteCountPerValue = 4;
        this.mValuesPerDay = 24;
        // 192 bytes of backup hold 48 four-byte values, which is two days of hours.
        this.mBackUpByteCountTotal = 24 * 8;
    }

    protected int getExpectedCountForDisplay(GregorianCalendar now) {
        // At 13:xx this gives 24 + 13 + 1 = 38 buckets: the previous day plus today's hours 0 to
        // 13.
        return mValuesPerDay + now.get(GregorianCalendar.HOUR_OF_DAY) + 1;
    }

    protected SensorTimeStamp getHigherSensorTimeStamp(SensorTimeStamp value) {
        return value;
    }

    protected Object GetInvalidObject() {
        return new Integer(0);
    }

    /**
     * Adds to the last hourly bucket instead of appending, so several values within one hour sum
     * into one column.
     */
    protected void AddValueToQueue(Object o) {
        this.AddToLastElement(o);
    }

    protected void FillBackUpData(short offSet, byte[] data, ChartBackUpData backup) {
        backup.mDayBytes = data;
        backup.mDayOffSet = offSet;
        backup.mDayCount = this.mBackUpByteCountTotal;
    }

    protected String GetChartQueName() {
        return "Day_Column";
    }
}
