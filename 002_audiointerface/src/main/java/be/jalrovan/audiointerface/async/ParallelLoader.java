package be.jalrovan.audiointerface.async;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Facilitates and governs the results of the tasks scheduled.
 * 
 */
public class ParallelLoader {

    private TaskCollection tasks;
    private List actionSets;

    /**
     * Creates one task per class, then schedules the first action on them. With no classes the
     * action fires right away, because an empty set is already done.
     */
    private ParallelLoader(Action action, Class... classes) {
        tasks = new TaskCollection(this, classes);
        actionSets = new LinkedList();
        addToSchedule(action, classes);
    }

    /**
     * When a {@link Task} has been assigned a result it calls this method.
     * 
     * @param task {@link Task} that has been assigned a result.
     */
    void taskLoaded(Task task) {
        if (task.isDone()) {
            // Only a done task whose result type is registered here triggers a check.
            if (tasks.get(task) != null) {
                checkSchedule();
            }
        }
    }

    /**
     * Adds the action to the schedule, then fires all the actions of the action sets that are complete.
     */
    void addToSchedule(Action action, Class... classes) {
        ActionSet actionSet = new ActionSet(action, classes.length);
        for (Class clazz : classes) {
            // This is an exact key match, unlike get, which also walks up superclasses. Every
            // class must be registered exactly, or this throws.
            if (tasks.contains(clazz)) {
                actionSet.add(tasks.get(clazz));
            } else {
                throw new IllegalArgumentException("No task of type " + clazz + " registered");
            }
        }
        synchronized (this) {
            actionSets.add(actionSet);
        }

        // Checked at once, so an action whose tasks already have results fires now instead of
        // waiting for another result.
        checkSchedule();
    }

    private void checkSchedule() {
        // Finished actions are picked under the lock but run after it is released. Callbacks can
        // then schedule more work without holding the loader.
        List actionsToCall = new LinkedList();
        synchronized (this) {
            Iterator actionSetIterator = actionSets.iterator();
            while (actionSetIterator.hasNext()) {
                ActionSet actionSet = (ActionSet) actionSetIterator.next();
                if (actionSet.isDone()) {
                    actionsToCall.add(actionSet.getAction());
                    // Removed so that each action fires at most once.
                    actionSetIterator.remove();
                }
            }
        }

        // Actions run on whichever thread set the last result they needed.
        for (Object anActionsToCall : actionsToCall) {
            ((Action) anActionsToCall).resultsLoaded(tasks);
        }
    }

    /**
     * Entry point for the {@link ParallelLoader}
     * 
     * @param action Action to be run when all parallel tasks (of the specified type) are loaded.
     * @param classes Types of results to wait for before firing the action.
     * @return TaskCollection of all tasks.
     */
    public static TaskCollection schedule(Action action, Class... classes) {
        return new ParallelLoader(action, classes).tasks;
    }
}
