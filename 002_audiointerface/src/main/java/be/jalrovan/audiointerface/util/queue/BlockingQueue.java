package be.jalrovan.audiointerface.util.queue;

import be.jalrovan.audiointerface.util.Logger;

import java.util.LinkedList;

/**
 * A synchronized blocking queue for communicating objects
 * between threads.
 *
 */
public class BlockingQueue {
    /** Underlying queue */
    protected final LinkedList queue;
    /** Closed flag */
    private boolean closed;

    /** Constructor */
    public BlockingQueue() {
        queue = new LinkedList();
        closed= false;
    }

    /** Put an object on the queue */
    public void put(Object t) {
        synchronized(queue) {
            queue.add(t);
            // Wakes every waiting taker. Each one rechecks emptiness in its loop, so only one gets
            // this object.
            queue.notifyAll();
        }
    }

    /** Take one object from the queue.
     *
     * If the queue is empty, this method blocks until an object has been received.
     */
    public Object take() {
        // Fast path outside the lock. closed is checked again after each wake-up inside the lock.
        if (closed) return null; // immediately return if the queue is closed
        synchronized(queue) {
            try {
                // The loop covers spurious wake-ups and other takers emptying the queue first.
                while (queue.isEmpty() && !closed) {
                    queue.wait();
                }
                // Once closed, take returns null even while objects remain queued. put still adds
                // objects after close.
                if (closed) {
                    return null;
                }
                Object t = queue.getFirst();
                queue.removeFirst();
                return t;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Interruption and other errors are logged and take returns null, so null does not
                // always mean closed.
                Logger.warn("Unexpected error while popping next object from queue", e);
            }
        }
        return null;
    }

    /** Get the number of objects left */
    public int size() {
        synchronized(queue) {
            return queue.size();
        }
    }

    /** Close the blocking queue
     *
     * This method unblocks waiting calls.
     */
    public void close() {
        synchronized(queue) {
            closed= true;
            queue.notifyAll();
        }
    }

    /** Reopen the blocking queue
     */
    public void open() {
        synchronized(queue) {
            // No notify needed: takers never stay blocked on a closed queue.
            closed= false;
        }
    }
    
    public void clear(){
        synchronized(queue) {
            queue.clear();
        }
    }
}
