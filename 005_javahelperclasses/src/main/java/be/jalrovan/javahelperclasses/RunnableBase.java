package be.jalrovan.javahelperclasses;

/**
 * Base class to support the major logic of a runnable.
 *
 */
public abstract class RunnableBase implements Runnable {
	protected Thread mThread;
	protected boolean mNeedToStop = false;

	/**
	 * The name of the runnable.
	 *
	 * @return
	 */
	protected abstract String getName();

	/**
	 * Log an error.
	 *
	 * @param text
	 */
	protected abstract void logError(String text);

	protected long getJoinDelayInMillis() {
		return 3000;
	}

	/**
	 * Start.
	 */
	public void start() {
		mNeedToStop = false;
		mThread = new Thread(this, getName());
		mThread.start();
	}

	/**
	 * Stop.
	 */
	public void stop() {
		if (isRunning()) {
			try {
				// The stop flag is set before the interrupt, so a loop woken by the interrupt sees
				// it at once.
				mNeedToStop = true;
				interruptThread();
				// Waits at most getJoinDelayInMillis() (3000 ms by default); a thread still alive
				// after that is only logged, not forced to end.
				mThread.join(getJoinDelayInMillis());
				if (mThread.isAlive()) {
					logError(getName() + " isn't stopped");
				}
			} catch (final InterruptedException ignored) {
			} catch (Exception e) {
				logError("Problem stopping " + getName() + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
			}
		}
	}

	/**
	 * Interrupt the current running thread.
	 */
	protected void interruptThread() {
		if (isRunning()) {
			mThread.interrupt();
		}
	}

	/**
	 * Check if it is running.
	 *
	 * @return
	 */
	protected boolean isRunning() {
		return mThread != null && mThread.isAlive();
	}

	/**
	 * Sleep a certain amount of time while handling InterruptedExceptions.
	 *
	 * @param time
	 * @return true if interrupted
	 */
	public boolean sleep(long time) {
		// Any exception returns true, not only interruption; a negative time makes Thread.sleep
		// throw, so it is also reported as interrupted.
		try {
			Thread.sleep(time);
			return false;
		} catch (final InterruptedException exception) {
		} catch (Exception ignored) {
		}
		return true;
	}
}
