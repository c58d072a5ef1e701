package be.jalrovan.audiointerface.util.concurrent;

/**
 * A bounded counting semaphore. It keeps a count of taken signals:
 * <tt>acquire</tt> blocks while the count equals the upper bound, and
 * <tt>release</tt> blocks while the count is zero.
 */
public class Semaphore {

    private int signals;
    private int upperBound;

    public Semaphore(int max) {
        // Checked only when assertions are enabled. With max 0, acquire would block at once, since
        // signals starts equal to the bound.
        assert max > 0 : "Max must be > 0 for a working Semaphore";
        upperBound = max;
        signals = 0;
    }

    public synchronized void acquire() throws InterruptedException {
        while (signals == upperBound)
            wait();
        signals++;
        // Acquirers and releasers wait on this same monitor, so all are woken, among them a
        // release that was blocked on a zero count.
        this.notifyAll();
    }

    /**
     * Takes a signal, blocking while none is available. Returns without
     * taking a signal once the specified waiting time has elapsed.
     *
     * @param timeout the maximum time to wait, in milliseconds
     * @return false when the waiting time elapsed without a signal
     * @throws InterruptedException
     */
    public synchronized boolean acquire(long timeout) throws InterruptedException {
        long started= System.currentTimeMillis();
        while (signals == upperBound) {
            // Each wait may last the full timeout again, so the total wait can approach twice the
            // timeout. A timeout of 0 does not wait.
            if (System.currentTimeMillis() - started >= timeout) return false;
            wait(timeout);
        }
        signals++;
        this.notifyAll();
        return true;
    }

    public synchronized void release() throws InterruptedException {
        while(signals == 0)
            wait();
        signals--;
        this.notifyAll();
    }

    /**
     * Gives back a signal, blocking while none is taken. Returns without
     * releasing once the specified waiting time has elapsed.
     *
     * @param timeout the maximum time to wait, in milliseconds
     * @return false when the waiting time elapsed with no signal taken
     * @throws InterruptedException
     */
    public synchronized boolean release(long timeout) throws InterruptedException {
        long started= System.currentTimeMillis();
        while(signals == 0) {
            if (System.currentTimeMillis() - started >= timeout) return false;
            wait(timeout);
        }
        signals--;
        this.notifyAll();
        return true;
    }

    /**
     * Returns the upper bound, not the number of signals taken.
     */
    public int size() {
        return upperBound;
    }
}
