package be.jalrovan.javahelperclasses.util.concurrent.worker;

/**
 * Defines a piece of work.
 * <p/>
 * Classes should extend this class and overwrite the performWork() method.
 * <p/>
 * If two instances of the same extending class needs to be performed simultaniously,
 * a worker should be used to do so.
 */
public abstract class Work {

    private Object result = null;
    private Exception exception;

    /**
     * Performs the work and stores it result and possible exceptions for later retrieval.
     */
    final void perform() {
        // Only Exception is caught; an Error propagates into the worker thread.
        try {
            result = performWork();
        } catch (Exception ex) {
            exception = ex;
        }
    }

    /**
     * Called by {@link Work#perform()} so actually do the work.
     * <p/>
     * This method's content should depend on the outcome of the required work.
     * <p/>
     * Note that this Method should only return once the work was completed or error-ed.
     *
     * @return performWork should return a result of Object type that can then later on be retrieved.
     * @throws Exception the method doesn't require the implementer to add a throws statement.
     *                   So we aim to store it not only for protocol-, but also for working reasons.
     */
    protected abstract Object performWork() throws Exception;

    /**
     * A basic check that is done by objects that perform this Work using a worker.
     *
     * @return if work was already done by the {@link WorkerRunnable}
     */
    public boolean isDone() {
        // A performWork that returns null without throwing never counts as done.
        return (result != null || exception != null);
    }

    /**
     * Method for gaining access to the result of the performed work.
     *
     * @return result of the Work
     * @throws Exception if the {@link Work#performWork()} method has produced an exception.
     */
    public Object getResult() throws Exception {
        // A stored exception is rethrown on every call and takes priority over the result.
        if (exception != null) {
            throw exception;
        }

        return result;
    }

}
