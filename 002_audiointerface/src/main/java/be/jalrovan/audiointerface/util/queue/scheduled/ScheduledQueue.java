/*
 * Holds jobs in a LinkedList guarded by this object's monitor and hands the head to a consumer.
 * Every insert first runs the filter's clean against the new job and then wakes threads blocked in
 * getScheduledJob. The consumer gets the head without removing it. A job leaves the list only once
 * it reports completed, and cancelled jobs stay until then.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import java.util.LinkedList;
import java.util.ListIterator;

public class ScheduledQueue {

    private final LinkedList scheduled;
    private final JobQueueFilter jobFilter;

    public ScheduledQueue(JobQueueFilter jobFilter) {
        this.jobFilter= jobFilter;
        scheduled= new LinkedList();
    }

    public synchronized void cleanQueue() {
        jobFilter.softClean(listIterator());
    }

    public synchronized void schedule(Object newJob, boolean topPriority) {
        jobFilter.clean((Job)newJob, listIterator());
        // Top priority puts the job at the head; otherwise it is appended at the tail.
        if (topPriority){
            scheduled.addFirst(newJob);
        } else {
            scheduled.add(newJob);
        }
        notifyAll();
    }

    public synchronized void scheduleBefore(Job newJob, Job referenceJob) {
        jobFilter.clean(newJob, listIterator());
        // indexOf compares with equals, and a reference that is not found makes the job go at the
        // end; for [A, B, C], scheduling before B gives [A, new, B, C].
        int indexOf= scheduled.indexOf(referenceJob);
        if (indexOf==-1) scheduled.add(newJob);
        else scheduled.add(indexOf, newJob);
        notifyAll();
    }

    public synchronized Object getScheduledJob() {
        // Loops until the head exists and is not completed; removeCompleted then drops completed
        // jobs anywhere in the list, not only at the head.
        while(scheduled.isEmpty() || ((Job) scheduled.getFirst()).isCompleted()){
            while(scheduled.isEmpty()){
                try {
                    wait();
                } catch (InterruptedException e) {
                    // The interrupt is printed, the flag is restored and no job is returned.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (((Job) scheduled.getFirst()).isCompleted()) {
                removeCompleted();
            }
        }
        // The job stays queued, so repeated calls return the same job until it reports completed.
        return scheduled.getFirst();
    }

    private synchronized void removeCompleted() {
        ListIterator it= listIterator();
        while (it.hasNext()){
            if (((Job) it.next()).isCompleted()){
                it.remove();
            }
        }
    }

    /**
     * The iterator walks the live list, so removals made through it change the queue itself.
     */
    public ListIterator listIterator(int index){
        return scheduled.listIterator(index);
    }

    public ListIterator listIterator(){
        return this.listIterator(0);
    }

    public synchronized int size(Class classToDisregard){
        return countNotCancelledOrCompletedJobs(scheduled, classToDisregard);
    }
    private static int countNotCancelledOrCompletedJobs(LinkedList queue, Class classToDisregard){
        int size= 0;
        for (Object job : queue) {
            // For [pending play, cancelled stop, completed job] with PlayCommand disregarded, no
            // job is counted and the result is 0.
            if (!((Job) job).isCancelled() && !((Job) job).isCompleted() && !classToDisregard.isInstance(job)) {
                size++;
            }
        }
        return size;
    }
}
