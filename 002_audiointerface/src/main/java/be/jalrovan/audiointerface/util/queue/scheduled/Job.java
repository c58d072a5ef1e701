/*
 * The two status checks that ScheduledQueue and the queue filters make on every queued item.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

public interface Job {
    boolean isCancelled();

    boolean isCompleted();
}
