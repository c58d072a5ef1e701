package be.jalrovan.doip.classes.timeinterval;

public class SecondsInterval extends TimeInterval
{
    /**
     * Creates a new SecondsInterval of the given size.
     * Note: interval is passed as a number of *seconds*, though
     * it is stored internally with millisecond precision.
     *
     * @param seconds the interval, in seconds.
     */
    public SecondsInterval(long seconds)
    {
	// Stored in millis, so sizes set later through millis or fragments keep sub-second precision.
	this.millis = seconds * 1000;
    }

    /**
     * Creates a new interval of the given size.
     * The interval size is copied from another TimeInterval object.
     *
     * @param timeInterval another TimeInterval whose interval size is to be taken over into this instance.
     */
    public SecondsInterval(TimeInterval timeInterval)
    {
	this.millis = timeInterval.getIntervalAsMillis();
    }

    public String toString()
    {
	// The seconds part is rounded, not truncated: 1500 ms prints "2s 500mS".
	return getIntervalAsSeconds() + "s " + (getIntervalAsMillis() % 1000) + "mS";
    }

    public void setIntervalSize(TimeInterval timeInterval)
    {
	this.millis = timeInterval.millis;
    }

    public void setIntervalSizeInMillis(long millis)
    {
	this.millis = millis;
    }

    public void setIntervalSizeInSeconds(long seconds)
    {
	setSeconds(seconds);
    }

    public void setIntervalSizeInTimeFragments(long timeFragments, byte millisPerFragment)
    {
	this.millis = timeFragments * millisPerFragment;
    }

    public long getSeconds()
    {
	// Rounds to the nearest second: 1499 ms gives 1.
	return getIntervalAsSeconds();
    }

    public void setSeconds(long seconds)
    {
	this.millis = seconds * 1000;
    }
}
