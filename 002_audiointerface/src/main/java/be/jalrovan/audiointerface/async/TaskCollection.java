package be.jalrovan.audiointerface.async;

import java.util.HashMap;
import java.util.Map;

/**
 * Collection of {@link Task}s, used when scheduling the set of tasks.
 * 
 */
public class TaskCollection {

    private Map results;

    TaskCollection(ParallelLoader parallelLoader, Class[] classes) {
        results = new HashMap();
        for (Class clazz : classes) {
            results.put(clazz, new Task(parallelLoader, clazz));
        }
    }

    /**
     * Looks up the task registered for the class or for its nearest registered superclass.
     * 
     * @param clazz Class to get task for.
     * @return Corresponding task.
     */
    public Task get(Class clazz) {
        if (clazz == null) {
            return null;
        }

        Class cursor = clazz;
        // Walks up the superclasses, so a task registered for a supertype also answers for its
        // subclasses. Object itself is looked up last.
        while (!Object.class.equals(cursor)) {
            Task task = (Task) results.get(cursor);
            if (task != null) {
                return task;
            }
            cursor = cursor.getSuperclass();
        }

        return (Task) results.get(cursor);
    }

    Task get(Task task) {
        // Returns the registered task only once it is done, otherwise null.
        if (task != null && task.isDone()) {
            return get(task.getResultType());
        }
        return null;
    }

    /**
     * Tasks that already have results stay as they are, since cancel ignores them.
     */
    public void cancelAllTasks() {
        for (Object taskObject : this.results.values()) {
            Task task = (Task) taskObject;
            task.cancel();
        }
    }

    int size() {
        return results.size();
    }

    boolean contains(Class clazz) {
        return results.containsKey(clazz);
    }
}
