/*
 * Base for rules that cancel queued jobs through a ListIterator over the queue, with helpers that
 * move the iterator to either end.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import java.util.ListIterator;

public abstract class JobQueueFilter {

    public abstract void softClean(ListIterator iterator);

    public abstract void hardClean(ListIterator iterator);

    public abstract void clean(Job newCommand, ListIterator iterator);
    
    static void fastForward(ListIterator iterator){
        while(iterator.hasNext()) iterator.next();
    }

    static void rewind(ListIterator iterator){
        while(iterator.hasPrevious()) iterator.previous();
    }
    
    /**
     * True only for an empty list, whatever the iterator's position.
     */
    static boolean isEmpty(ListIterator iterator){
        return !(iterator.hasPrevious() || iterator.hasNext());
    }
}
