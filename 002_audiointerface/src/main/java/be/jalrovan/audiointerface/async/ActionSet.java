/*
 * Holds the tasks that one Action waits on, together with that action, and reports when all of
 * them are done.
 */
package be.jalrovan.audiointerface.async;

import java.util.HashSet;

class ActionSet extends HashSet {

    private Action action;

    ActionSet(Action action, int expectedSize) {
        super(expectedSize);
        this.action = action;
    }

    /**
     * An empty set counts as done, because the loop never runs.
     */
    boolean isDone() {
        for (Object task : this) {
            if (!((Task) task).isDone()) {
                return false;
            }
        }
        return true;
    }

    Action getAction() {
        return action;
    }
}
