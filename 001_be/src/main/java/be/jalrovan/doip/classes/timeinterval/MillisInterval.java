package be.jalrovan.doip.classes.timeinterval;

public class MillisInterval extends TimeInterval
{
    /**
     * Creates a new MillisInterval of the given size.
     *
     * @param millis the interval, in milliseconds.
     */
    public MillisInterval(long millis)
    {
	this.millis = millis;
    }

    /**
     * Creates a new interval of the given size.
     * The interval size is copied from another TimeInterval object.
     *
     * @param timeInterval another TimeInterval whose interval size is to be taken over into this instance.
     */
    public MillisInterval(TimeInterval timeInterval)
    {
	this.millis = timeInterval.getIntervalAsMillis();
    }

    public String toString()
    {
	// Prints the raw value, e.g. 1500 gives "1500ms".
	return millis + "ms";
    }

    public void setIntervalSize(TimeInterval timeInterval)
    {
	// Copies the raw millis, so a source of any subclass keeps its exact size.
	setMillis(timeInterval.millis);
    }

    public void setIntervalSizeInMillis(long millis)
    {
	setMillis(millis);
    }

    public void setIntervalSizeInSeconds(long seconds)
    {
	setMillis(seconds * 1000);
    }

    public void setIntervalSizeInTimeFragments(long timeFragments, byte millisPerFragment)
    {
	// The fragment size is not kept: 5 fragments of 20 ms are stored as 100 ms.
	setMillis(timeFragments * millisPerFragment);
    }

    public long getMillis()
    {
	return millis;
    }

    public void setMillis(long millis)
    {
	this.millis = millis;
    }
}
