/*
 * Base for interval types that all store one length in milliseconds and differ only in how
 * subclasses set it. Conversions to seconds and fragments round from millis. add, subtract, times
 * and divideBy each return a new MillisInterval whatever the subclass, and they leave both
 * operands unchanged.
 */
package be.jalrovan.doip.classes.timeinterval;

abstract public class TimeInterval
{
    /**
     * Internal storage unit for interval size:
     * milliseconds.
     */
    protected long millis = 0;

    protected TimeInterval()
    {
    }

    public abstract void setIntervalSize(TimeInterval timeInterval);
    public abstract void setIntervalSizeInMillis(long millis);
    public abstract void setIntervalSizeInSeconds(long seconds);
    public abstract void setIntervalSizeInTimeFragments(long timeFragments, byte millisPerFragment);

    public long getIntervalAsMillis()
    {
	return millis;
    }

    public long getIntervalAsSeconds()
    {
	// Rounds half up; e.g. 1500 ms gives 2 s and 1499 ms gives 1 s.
	return Math.round(millis / 1000D);
    }

    public long getIntervalAsTimeFragments(byte millisPerFragment)
    {
	return Math.round((double)millis / (double)millisPerFragment);
    }

    public TimeInterval add(TimeInterval timeInterval)
    {
	return new MillisInterval(this.millis + timeInterval.millis);
    }

    public TimeInterval subtract(TimeInterval timeInterval)
    {
	return new MillisInterval(this.millis - timeInterval.millis);
    }

    public TimeInterval times(double d)
    {
	// Rounds to whole milliseconds; e.g. 1000 ms times 0.3333 gives 333.
	return new MillisInterval(Math.round(this.millis * d));
    }

    public TimeInterval divideBy(double d)
    {
	return new MillisInterval(Math.round(this.millis / d));
    }

    public boolean isLongerThan(TimeInterval timeInterval)
    {
	return (this.millis > timeInterval.millis);
    }

    public boolean isShorterThan(TimeInterval timeInterval)
    {
	return (this.millis < timeInterval.millis);
    }
}
