/*
 * Status flags ScheduledQueue reads to skip, count or purge a queued job.
 */
package be.jalrovan.javahelperclasses.queue.scheduled;

public interface Job {
	public boolean isCancelled();
	public boolean isCompleted();
	public boolean isInError();
}
