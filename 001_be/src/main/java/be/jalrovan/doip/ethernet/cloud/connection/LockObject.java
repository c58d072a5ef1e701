package be.jalrovan.doip.ethernet.cloud.connection;

/**
 * Helper class to provide an object to lock on for asynchronous coding
 */
public class LockObject {
    private final Object lock;

    public LockObject() {
        this.lock = new Object();
    }

    /**
     * Returns after a release, a timeout or an interrupt, and callers cannot tell which. On an
     * interrupt the thread's interrupt flag is set again.
     */
    public void waitLock(int timeoutInSeconds) {
        synchronized (lock) {
            try {
                lock.wait(timeoutInSeconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Only threads already waiting are woken. A release that happens before waitLock is lost.
     */
    public void releaseLock() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
