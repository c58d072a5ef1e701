/*
 * A TimeInterval that also keeps a fragment size in milliseconds, so its length can be set or read
 * as a count of fragments. The millis field stays the stored length, and fragment counts are
 * derived by rounding millis divided by the fragment size. fragmentSize starts at 0 and changes
 * only through the constructor, setIntervalSizeInTimeFragments, setFragmentSize, or copying from
 * another TimeFragmentsInterval.
 */
package be.jalrovan.doip.classes.timeinterval;

public class TimeFragmentsInterval extends TimeInterval
{
    private byte fragmentSize;

    public TimeFragmentsInterval(long fragments, byte millisPerFragment)
    {
	setIntervalSizeInTimeFragments(fragments, millisPerFragment);
    }

    public long getIntervalAsTimeFragments(byte millisPerFragment)
    {
	return getFragments(millisPerFragment);
    }

    public String toString()
    {
	return getFragments(fragmentSize) + " fragments of " + fragmentSize  + "ms";
    }

    private long getFragments(byte millisPerFragment)
    {
	// Divides in float and then rounds; e.g. 1000 ms with 300 ms fragments gives 3.33, so 3.
	return Math.round((float)millis / (float)millisPerFragment);
    }

    public void setIntervalSize(TimeInterval timeInterval)
    {
	this.millis = timeInterval.millis;
	if (timeInterval instanceof TimeFragmentsInterval)
		this.fragmentSize = ((TimeFragmentsInterval)timeInterval).getFragmentSize();
    }

    public void setIntervalSizeInMillis(long millis)
    {
	this.millis = millis;
    }

    public void setIntervalSizeInSeconds(long seconds)
    {
	this.millis = seconds * 1000L;
    }

    public void setIntervalSizeInTimeFragments(long timeFragments, byte millisPerFragment)
    {
	// The byte is widened to long before multiplying; e.g. 5 fragments of 20 ms give 100 ms.
	this.millis = timeFragments * millisPerFragment;
	this.fragmentSize = millisPerFragment;
    }

    public long getFragments()
    {
	return getFragments(this.fragmentSize);
    }


    public void setFragments(long fragments)
    {
	// Uses the stored fragment size, so while it is still 0 any count gives 0 millis.
	this.millis = fragments * fragmentSize;
    }

    public byte getFragmentSize()
    {
	return fragmentSize;
    }

    public void setFragmentSize(byte fragmentSize)
    {
	this.fragmentSize = fragmentSize;
    }
}
