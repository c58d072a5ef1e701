package be.jalrovan.javahelperclasses.util.concurrent;

/**
 * A Semaphore with a maximum number of permits, so releasing or acquiring more often than allowed
 * can't push the number of permits out of range.
 * <p/>
 * Acquiring and releasing can also be done with a timeout.
 */
public class Semaphore {

    /**
     * signals counts permits currently taken and stays within 0..upperBound. acquire waits while
     * it equals upperBound, and release waits while it is 0.
     */
    private int signals;
    private int upperBound;

    public Semaphore(int max) {
        // Only checked when assertions are enabled. With max 0, every acquire would wait until
        // interrupted.
        assert max > 0 : "Max must be > 0 for a working Semaphore";

        this.upperBound = max;
        this.signals = 0;
    }

    /**
     * Indefinitely acquires this semaphore. Will only return if a permit was acquired.
     *
     * @throws InterruptedException an InterruptedException occurs during the acquire
     */
    public synchronized void acquire() throws InterruptedException {
        // Checked again after every wakeup, because notifyAll also wakes threads whose condition
        // still fails.
        while (signals >= upperBound) {
            wait();
        }

        signals++;
        // Wakes every waiter, for example a release that is blocked at zero.
        notifyAll();
    }

    /**
     * Tries to acquire this semaphore within a certain amount of milliseconds. Will only return if a permit was acquired or a timeout ocurred.
     *
     * @param timeout the amount of time in milliseconds that the acquire tries before aborting.
     * @return false when the timeout ran out without a permit
     * @throws InterruptedException an InterruptedException occurs during the acquire
     */
    public synchronized boolean acquire(long timeout) throws InterruptedException {

        long start = System.currentTimeMillis();

        // On timeout it returns false without taking a permit. A timeout of 0 does not wait.
        while (signals >= upperBound) {

            if (System.currentTimeMillis() - start >= timeout) {
                return false;
            }

            // Each wait uses the full timeout rather than the time remaining, so an early wakeup
            // can stretch the total wait to about twice the timeout.
            wait(timeout);
        }

        signals++;
        if (signals >= upperBound) {
            signals = upperBound; // just a check to be sure that we can't release through the roof
        }
        notifyAll();
        return true;
    }

    /**
     * Indefinitely releases this semaphore. Will only return if a permit was released.
     *
     * @throws InterruptedException when an InterruptedException occurs during the release
     */
    public synchronized void release() throws InterruptedException {
        // Waits until at least one permit has been taken, so signals never goes below 0.
        while (signals <= 0) {
            wait();
        }

        signals--;
        notifyAll();
    }

    /**
     * Tries to release this semaphore within a certain amount of milliseconds. Will only return if a permit was released or a timeout ocurred.
     *
     * @param timeout the amount of time in milliseconds that the release tries before aborting.
     * @return false when the timeout ran out with no permit taken
     * @throws InterruptedException when an InterruptedException occurs during the release
     */
    public synchronized boolean release(long timeout) throws InterruptedException {

        long start = System.currentTimeMillis();

        // Like the timed acquire: it returns false on timeout, and a timeout of 0 does not wait.
        while (signals <= 0) {

            if (System.currentTimeMillis() - start >= timeout) {
                return false;
            }

            wait(timeout);
        }

        signals--;
        if (signals < 0) {
            signals = 0;
        }
        notifyAll();
        return true;
    }

    public int size() {
        return upperBound;
    }

    /**
     * Reads without waiting; the answer may change before a following acquire runs.
     */
    public boolean isAcquirable() {
        return signals < upperBound;
    }
}
