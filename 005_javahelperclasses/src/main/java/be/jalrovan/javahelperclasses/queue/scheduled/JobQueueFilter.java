package be.jalrovan.javahelperclasses.queue.scheduled;

import java.util.ListIterator;

/**
 * Filter job queue.
 */
public abstract class JobQueueFilter {
  /**
   * Is the reference job obsolete?
   *
   * @param reference
   * @param queueIterator
   * @return
   */
  public abstract boolean isObsolete(Job reference, ListIterator queueIterator);

  /**
   * Clean the queue.
   *
   * @param queue
   */
  public final void clean(final ScheduledQueue queue) {
    final ListIterator queueIterator = queue.concurrentListIterator();
    while (queueIterator.hasNext()) {
      final Job reference = (Job) queueIterator.next();
      // The filter gets its own snapshot iterator that starts just after the reference job.
      // Advancing it does not move this loop. For the last job it is empty. An obsolete job
      // leaves the queue and this snapshot alike, so both keep the same indices.
      if (isObsolete(reference, queue.concurrentListIterator(queueIterator.nextIndex()))) {
        queueIterator.remove();
        queue.remove(reference);
      }
    }
  }
}
