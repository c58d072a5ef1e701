/*
 * A job list guarded by this object's monitor: schedule and scheduleBefore insert jobs and wake
 * waiters, and getScheduledJob blocks until the head is live, purging finished, failed or
 * cancelled jobs. concurrentListIterator hands out snapshot copies so filters can walk the list
 * without holding the lock. Returning the head does not remove it; only remove and the purges do.
 */
package be.jalrovan.javahelperclasses.queue.scheduled;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ScheduledQueue {
	private final LinkedList scheduled = new LinkedList();

	public synchronized void schedule(Object o, boolean topPriority) {
        if(topPriority) {
            scheduled.addFirst(o);
        } else {
            scheduled.add(o);
        }
		notifyAll();
	}

    /**
     * If reference isn't queued (matched with equals through indexOf), toSchedule goes to the
     * tail.
     */
    public synchronized void scheduleBefore(Job toSchedule, Job reference) {
        int index = scheduled.indexOf(reference);
        if (index == -1) {
            scheduled.add(toSchedule);
        } else {
            scheduled.add(index, toSchedule);
        }
        notifyAll();
    }

    /**
     * Returns a new list, so callers may iterate it after the lock is released; isInstance also
     * matches subclasses.
     */
    public synchronized List getScheduledCommandsOfType(Class commandType) {
        LinkedList filteredScheduledCommands = new LinkedList();
        for (ListIterator it = unsafeListIterator(); it.hasNext(); ) {
            Object command = it.next();
            if (commandType.isInstance(command)) {
                filteredScheduledCommands.add(command);
            }
        }
        return filteredScheduledCommands;
    }

    /**
     * Blocks until the head is neither completed nor in error and returns it without removing it,
     * or returns null if the waiting thread is interrupted.
     * Repeated calls return the same job until its state changes.
     */
    public synchronized Object getScheduledJob() {
        // Example: with [A completed, B running, C in error], A triggers removeDeadJobs, which
        // drops A and C in one pass, and B is returned.
        while (scheduled.isEmpty() || ((Job) scheduled.getFirst()).isCompleted() || ((Job) scheduled.getFirst()).isInError()) {
            // wait releases the monitor, so schedule can add a job and its notifyAll wakes this
            // loop.
            while (scheduled.isEmpty()) {
                try {
                    // An interrupt restores the interrupt status and ends the wait with null.
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            Job nextJob = (Job) scheduled.getFirst();
            if (nextJob.isCompleted() || nextJob.isInError() || nextJob.isCancelled()) {
                removeDeadJobs();
            }
        }
        return scheduled.getFirst();
    }

    /**
     * Do cleanup in this method if you want to remove completed jobs etc.
     */
    private synchronized void removeCompleted() {
        for (ListIterator iterator = unsafeListIterator(); iterator.hasNext(); ) {
            Job nextJob = (Job) iterator.next();
            if (nextJob.isCompleted()) {
                iterator.remove();
            }
        }
    }

    private synchronized void removeDeadJobs() {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from the list mid-loop would cause.
        for (ListIterator iterator = unsafeListIterator(); iterator.hasNext(); ) {
            Job nextJob = (Job) iterator.next();
            if (nextJob.isCompleted() || nextJob.isCancelled() || nextJob.isInError()) {
                iterator.remove();
            }
        }
    }

    private synchronized void removeInError() {
        for (ListIterator iterator = unsafeListIterator(); iterator.hasNext(); ) {
            Job nextJob = (Job) iterator.next();
            if (nextJob.isInError()) {
                iterator.remove();
            }
        }
    }

	/**
	 * The copy is taken under the lock, so later queue changes never reach it and removing through
	 * it leaves the queue untouched; an index at or past the size gives an empty iterator, while a
	 * negative index still throws.
	 */
	public synchronized ListIterator concurrentListIterator(final int index) {
		if(index < scheduled.size()) {
			return new LinkedList(scheduled).listIterator(index);
		} else {
			return new LinkedList().listIterator();
		}
	}

    public ListIterator concurrentListIterator() {
        return concurrentListIterator(0);
    }

    public synchronized void remove(Object job) {
        scheduled.remove(job);
    }

    /**
     * Walks the live list, so the caller must hold this object's lock; every caller here is
     * synchronized.
     */
    private ListIterator unsafeListIterator() {
        return scheduled.listIterator();
	}

	public synchronized int size(Class classToDisregard) {
		return countNotCancelledOrCompletedJobs(scheduled, classToDisregard);
	}

    public synchronized int size() {
        return scheduled.size();
    }

    /**
     * Counts jobs that are not cancelled, completed or in error and not instances of
     * classToDisregard; a null class throws once such a job is reached.
     */
    private static int countNotCancelledOrCompletedJobs(LinkedList queue, Class classToDisregard) {
		int size = 0;
		for (Object job : queue) {
			if (!((Job)job).isCancelled() && !((Job)job).isCompleted() && !classToDisregard.isInstance(job) && !((Job)job).isInError()) {
				size++;
			}
		}
		return size;
	}

}
