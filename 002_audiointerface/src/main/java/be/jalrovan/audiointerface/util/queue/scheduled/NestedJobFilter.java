/*
 * Applies several filters in array order to the same queue iterator. Each filter gets an iterator
 * rewound to the start, because the filter before it may leave it anywhere, for example at the end
 * after a backward walk. hardClean is not supported, and an empty filter array leaves the queue
 * unchanged.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import java.util.ListIterator;

public class NestedJobFilter extends JobQueueFilter {

    private JobQueueFilter[] jobQueueFilters;

    public NestedJobFilter(JobQueueFilter... jobQueueFilters){
        this.jobQueueFilters= jobQueueFilters;
    }

    @Override
    public void softClean(ListIterator iterator) {
        for (JobQueueFilter jobQueueFilter: jobQueueFilters){
            rewind(iterator);
            jobQueueFilter.softClean(iterator);
        }
    }

    @Override
    public void hardClean(ListIterator iterator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clean(Job newCommand, ListIterator iterator){
        for (JobQueueFilter jobQueueFilter: jobQueueFilters){
            rewind(iterator);
            jobQueueFilter.clean(newCommand, iterator);
        }
    }
}
