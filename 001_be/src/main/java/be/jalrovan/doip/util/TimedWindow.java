package be.jalrovan.doip.util;

/**
 * A time window run in its own thread: it counts down its duration and then calls the owner back
 * with itself. A window with expiries 0 stays armed after expiring, suspended until
 * continueWith() or reset(); otherwise it ends after that many expiries. cancel() ends it without
 * a call back. With holdOnReset, reset() re-arms the window suspended until continueWith() (a
 * motion delay must not run out while motion lasts); otherwise reset() restarts the count at once.
 */
public class TimedWindow implements Runnable
{
	private final Callable owner;
	private final int expiries;
	private final boolean holdOnReset;
	private int duration;
	private long deadline;
	private boolean suspended;
	private boolean completed;
	private boolean ended;
	private int expired;

	public TimedWindow(Callable owner, int duration, int expiries, boolean holdOnReset)
	{
		this.owner = owner;
		this.duration = duration;
		this.expiries = expiries;
		this.holdOnReset = holdOnReset;
		deadline = System.currentTimeMillis() + duration;
	}

	@Override
	public void run()
	{
		while (waitForExpiry())
			owner.call(this);
	}

	/** @return true when the window expired, false when it was cancelled */
	private synchronized boolean waitForExpiry()
	{
		try {
			while (!ended) {
				long left = deadline - System.currentTimeMillis();
				if (!suspended && left <= 0) {
					completed = true;
					suspended = true;
					if (++expired == expiries)
						ended = true;
					return true;
				}
				wait(suspended ? 0 : left);
			}
		} catch (InterruptedException e) {
			ended = true;
		}
		return false;
	}

	/** not cancelled and not ended (also while suspended) */
	public synchronized boolean isRunning() { return !ended; }

	public synchronized boolean isSuspended() { return suspended; }

	/** expired at least once */
	public synchronized boolean isCompleted() { return completed; }

	public synchronized void reset() { reset(duration); }

	public synchronized void reset(int duration)
	{
		this.duration = duration;
		deadline = System.currentTimeMillis() + duration;
		suspended = holdOnReset;
		notifyAll();
	}

	/** counts down the full duration from now */
	public synchronized void continueWith()
	{
		deadline = System.currentTimeMillis() + duration;
		suspended = false;
		notifyAll();
	}

	public synchronized void cancel()
	{
		ended = true;
		notifyAll();
	}
}
