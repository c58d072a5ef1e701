package be.jalrovan.javahelperclasses.util.concurrent.worker;

import java.util.ArrayList;

/**
 * Allow work to be performed once with a timeout on the blocking delay.
 * <p/>
 * It allows work to be handled by a worker of this class which limits the blocking delay (using a timeout) allowed. Note that the work itself isn't cancelled when the timeout occurs.
 * It will just be continued but there is no way to access/retrieve/check on the progress or result of any performed work (by design).
 */
public class TimeoutWorker {

    /**
     * Milliseconds; passed to WorkerRunnable.block.
     */
    private int timeout;
    private int maximumThreads;
    private ArrayList workers;

    /**
     * Constructs the TimeoutWorker.
     *
     * @param timeout        is the delay at which <code>blockOrTimeout(@link Work)</code> should timeout.
     * @param maximumThreads is a cap on the maximum amounts of parallel possible works.
     */
    public TimeoutWorker(int timeout, int maximumThreads) {
        this.timeout = timeout;
        this.maximumThreads = maximumThreads;

        // This is only the initial capacity; the list can grow past maximumThreads until the loop
        // below trims it.
        workers = new ArrayList(maximumThreads);
    }

    /**
     * Performs the @link Work until it completes or a timeout occurs.
     *
     * @param work, the Work to perform.
     * @return once either the @link Work completes or a timeout occurs.
     * @throws Exception if one occurred during the @link Work.
     */
    public Object blockOrTimeout(Work work) throws Exception {
        // If the timeout expires first, the work keeps running and getResult normally returns
        // null, because nothing has been stored yet.
        WorkerRunnable worker;
        synchronized (this) {
            worker = firstAvailableWorker();
            worker.perform(work);
        }
        worker.block(timeout);

        return work.getResult();
    }

    /**
     * Returns the first available WorkerRunnable to do work.
     * <p/>
     * It will first check if one of the already created WorkerRunnables are available, if so it will just return it.
     * If not a new one will be created and started.
     * <p/>
     * Note that once the <code>maximumThreads</code> limit has been exceeded, existing WorkerRunnables will be stopped and removed.
     * The stopping of a WorkerRunnable isn't forced and therefore we can't guarantee that at any point in time the amount of threads used for this object will be <= <code>maximumThreads</code>.
     * This is because a WorkerRunnable will finish its current job when the caller has timed out. Thus resulting in the fact that there still will be WorkerRunnables running when we already created a new one.
     *
     * @return the first available WorkerRunnable.
     */
    private synchronized WorkerRunnable firstAvailableWorker() {

        // First search for a worker that is available right now
        for (int i = 0; i < workers.size(); i++) {
            // A worker is available only while it is not running any Work.
            if (((WorkerRunnable) workers.get(i)).isAvailable()) {
                return (WorkerRunnable) workers.get(i);
            }
        }

        // If we couldn't find one create one.
        WorkerRunnable newWorkerRunnable = new WorkerRunnable();
        // The new worker goes at the end of the list, which the trimming loop below relies on.
        workers.add(newWorkerRunnable);

        // Don't forget to activate/run the new WorkerRunnable
        new Thread(newWorkerRunnable, "Timeout worker").start();

        // Just checking if forcefully stopping some threads isn't a big issue
        // This approach will basically release more than max threads
        // but will allow new (and currently required) threads to work
        // and thus avoids deadlocks.
        while (workers.size() > maximumThreads) {
            ((WorkerRunnable) workers.get(maximumThreads - 1)).stop();

            // Removes the entry at index maximumThreads - 1 each time, so the worker just appended
            // at the end survives. For example, max 2 and [a,b,c] leaves [a,c]. A stopped worker
            // still finishes its current Work before its thread exits.
            workers.remove(maximumThreads - 1);
        }

        return newWorkerRunnable;
    }

}
