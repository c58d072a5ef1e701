/*
 * Combines several filters with OR logic: a job is obsolete as soon as any member filter says so,
 * and each filter is given the same iterator over the later jobs.
 */
package be.jalrovan.javahelperclasses.queue.scheduled;

import be.jalrovan.javahelperclasses.util.ListIteratorUtil;

import java.util.ListIterator;

public class NestedJobFilter extends JobQueueFilter {
  private JobQueueFilter[] jobQueueFilters;

  /**
   * The nest job filter consists of various job queue filters.
   *
   * @param jobQueueFilters
   */
  public NestedJobFilter(JobQueueFilter... jobQueueFilters) {
    this.jobQueueFilters = jobQueueFilters;
  }

  @Override
  public boolean isObsolete(Job reference, ListIterator queueIterator) {
    for (JobQueueFilter jobQueueFilter : jobQueueFilters) {
      // The one iterator is handed to each filter in turn, passing through ListIteratorUtil.rewind
      // first, since the previous filter may have advanced it.
      ListIteratorUtil.rewind(queueIterator);
      if (jobQueueFilter.isObsolete(reference, queueIterator)) {
        return true;
      }
    }
    return false;
  }
}
