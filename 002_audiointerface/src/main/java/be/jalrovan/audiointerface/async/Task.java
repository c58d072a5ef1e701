package be.jalrovan.audiointerface.async;

import be.jalrovan.audiointerface.util.Logger;

/**
 * Place for individual result storage and {@link Action} notification.
 */
public class Task {

    private ParallelLoader parallelLoader;
    private Class resultType;
    private Object result;
    private boolean done;
    private boolean cancelled;

    Task(ParallelLoader parallelLoader, Class clazz) {
        this.parallelLoader = parallelLoader;
        this.resultType = clazz;
        this.done = false;
        this.cancelled = false;
    }

    /**
     * Means to dynamically schedule new {@link Action}s based on existing {@link Task}s
     * 
     * @param action Action to call
     * @param classes Classes to wait for until firing the action.
     */
    public void needs(Action action, Class... classes) {
        // Once cancelled, a task takes no new schedules and the action is dropped.
        if (!cancelled) {
            parallelLoader.addToSchedule(action, classes);
        }
    }

    public Class getResultType() {
        return resultType;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Sets the result of the task and informs the {@link ParallelLoader} that is waiting on this task.
     * 
     * @param result of the task.
     */
    public void setResult(Object result) {
        // null is accepted and still marks the task done. Any other value must be an instance of
        // the result type.
        if (result != null && !resultType.isInstance(result)) {
            throw new IllegalArgumentException("Result is of type " + result.getClass().getName() + " but " + resultType.getName() + " was expected");
        }
        this.result = result;
        // done is set before the loader is told, because the loader only reacts to done tasks.
        this.done = true;
        // After a cancel the result is still stored, but the loader is not told, so actions
        // waiting on this task never fire.
        if (!cancelled) {
            parallelLoader.taskLoaded(this);
        }
    }

    /**
     * Cancel this task
     */
    synchronized void cancel() {
        // A task that already has a result cannot be cancelled.
        if (!isDone()) {
            cancelled = true;
            Logger.debug("Task of type " + resultType.getSimpleName() + " cancelled");
        }
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
