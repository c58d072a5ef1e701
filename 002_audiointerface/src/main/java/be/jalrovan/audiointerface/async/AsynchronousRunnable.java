/*
 * Runnable base class holding a volatile stop flag. Other threads set it with stop and reset it
 * with clear, and subclasses read it through isStopped.
 */
package be.jalrovan.audiointerface.async;

public abstract class AsynchronousRunnable implements Runnable {

    private volatile boolean stopped = false;

    public void stop() {
        stopped = true;
    }

    public void clear() {
        this.stopped = false;
    }

    public boolean isStopped() {
        return stopped;
    }
}
