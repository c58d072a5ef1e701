package be.jalrovan.javahelperclasses.util.concurrent.worker;

/**
 * Runs on it's own and does Work thats given to it.
 * <p/>
 * A class wishing to perform some work on may call as follows: <code>perform(Work work)</code>.
 * Once perform(Work) returns you may either sleep (using <code>Thread.sleep(int millis)</code>) or call the WorkerRunnable's <code>block(int)</code> method with a specific blocking timeout.
 * <p/>
 * You may get information on whether or not the WorkerRunnable is available at the moment by using <code>isAvailable()</code>.
 * <p/>
 * An object of this class can perform multiple Works after another.
 * <p/>
 * Note also that the {@link be.jalrovan.javahelperclasses.util.concurrent.worker.WorkerRunnable} doesn't quit until you call it's <code>stop()</code> method.
 * Meaning that using this class and a <code>while(worker!=null){}</code> loop could make your blood boil as it will never leave the loop! (If <code>stop()</code> isn't called of course)
 */
class WorkerRunnable implements Runnable {

    private final Object todoLock = new Object();
    private boolean stopped = false;
    private boolean available = true;

    private Work todo;

    /**
     * Perform the provided work.
     *
     * @param work the @link Work to be performed.
     * @return the WorkerRunnable class itself for one-line implementation.
     */
    synchronized WorkerRunnable perform(Work work) {
        available = false;
        todo = work;

        if (stopped) {
            throw new IllegalStateException("Cannot perform new work when stopped");
        }

        synchronized (todoLock) {
            todoLock.notifyAll();
        }

        return this;
    }

    /**
     * Blocks the caller until either (whether or not first) the work is performed or the timeout time has expired.
     *
     * @param timeout time in milliseconds to block for.
     */
    synchronized void block(int timeout) {
        // Returns at once if the work has already finished. Otherwise it waits until run's
        // notifyAll or the timeout; wait(0) waits until done. An interrupt ends the wait early and
        // is swallowed.
        if (!available) {
            try {
                wait(timeout);
            } catch (InterruptedException iex) {
                // Nothing
            }
        }
    }

    /**
     * Actual work is done here :)
     */
    public void run() {

        while (!stopped) {

            synchronized (todoLock) {
                // You have nothing to do so relax a little bit...
                while (todo == null && !stopped) {
                    try {
                        // Interrupts are ignored; the loop keeps waiting until there is work or a
                        // stop.
                        todoLock.wait();
                    } catch (InterruptedException iex) {
                        // Nothing
                    }
                }
            }

            if (todo == null && stopped) {
                return; // No reason to try to perform work when there is none :)
            }

            if (todo != null) {
                // Perform here
                todo.perform();

                synchronized (this) {
                    todo = null;
                    available = true;

                    notifyAll();
                }
            }
        }
    }

    /**
     * Stops the runnable.
     */
    void stop() {
        // The flag is set without holding a lock. The notify wakes an idle run loop so it can see
        // the flag and return; work in progress finishes first.
        stopped = true;

        synchronized (todoLock) {
            todoLock.notifyAll();
        }
    }

    /**
     * Returns if this WorkerRunnable can be used to perform Work.
     *
     * @return true when not busy.
     */
    synchronized boolean isAvailable() {
        // True from construction until perform is called, and true again after each Work
        // completes.
        return available;
    }

}
