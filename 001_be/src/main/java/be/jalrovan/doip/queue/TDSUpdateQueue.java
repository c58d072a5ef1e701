/*
 * Queues parent/child change notifications in one static list and delivers them on a worker
 * thread. push and pushToFront add one entry per parent of a changed device, while pushDirect adds
 * the device itself, and each of them notifies the waiting worker after adding. run takes entries
 * one at a time. A TTDevice parent gets childChanged with the child, an Interface parent with
 * feedback is sent a fixed message, and other parents are ignored. Every access to the list locks
 * on it, so producers on any thread and the single consumer do not collide.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.TTObject;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.devices.FbButton;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.Interface;

import java.util.Iterator;
import java.util.Vector;

/**
 * <p>
 * <p>
 * Description: Every device that changes is sent here to update the other devices,
 * This way a update isn't lost</>
 */
public class TDSUpdateQueue extends JProsoftRunnableBase {

    // Static fields
    private static Vector<UpdateEntry> queue = new Vector<UpdateEntry>();

    /**
     * parent is the object to be told about the change and child is the object that changed;
     * pushDirect leaves child null.
     */
    static class UpdateEntry {
        public TTObject parent;
        public TTObject child;

        public UpdateEntry(TTObject parent, TTObject child) {
            this.parent = parent;
            this.child = child;
        }
    }

    protected String getName() {
        return "Updater thread";
    }

    public void run() {
        UpdateEntry entry;
        TTObject parent;
        TTObject child;
        // Clears any earlier stop request, so the loop runs until a stop is requested after this
        // point.
        mNeedToStop = false;
        while (!mNeedToStop) {
            try {
                entry = pop();
                // pop returns null on a stop, an interruption or a wake-up with nothing queued,
                // and the loop condition then decides whether to keep waiting.
                if (entry == null)
                    continue;

                parent = entry.parent;
                child = entry.child;

                if (parent != null) {
                    if (parent instanceof TTDevice) {
                        try {
                            ((TTDevice) parent).childChanged(child);
                        } catch (Exception ee) {
                            TDSMain.cu.log.error("UpdateQueue error in ChildChanged (" + ((TTDevice) parent).getName(), ee);
                        }

                        Thread.sleep(0);
                    } else {
                        if ((parent instanceof Interface) && ((Interface) parent).hasFeedBack) {
                            ((Interface) parent).sendMessage((byte) 0x04, (byte) 0);
                        }
                    }
                } else {
                    if (!mNeedToStop) {
                        TDSMain.cu.log.error("Update: no device!");
                    }
                }
            } catch (Exception e) {
                TDSMain.cu.log.error("Problem in UpdateQueue", e);
            }
        }
    }

    /**
     * When DEBUG is on and initialisation is running, it throws and catches an exception only to
     * log the stack trace of the caller.
     */
    private static void PrintPushOrigin() {
        if (TDSMain.cu.DEBUG) {
            try {
                // log a stack trace when pushing during initialisation
                if (TDSMain.cu.mInit)
                    throw new Exception();
            } catch (Exception e) {
                TDSMain.cu.log.error("Problem in PrintPushOrigin", e);
            }
        }

    }

    /**
     * Add a device to the update queue
     */
    public static void push(TTDevice dev) {
        boolean ToNotify = false;
        synchronized (queue) {
            // Each parent gets its own entry. Front insertions reverse the order, so if parents A
            // and then B both go to the front, B is delivered first.
            for (int i = 0; i < dev.parents.size(); i++) {
                TTObject ParentToUpdate = (TTObject) dev.parents.get(i);

                // Buttons get inserted to the front
                if (ParentToUpdate instanceof FbButton) {
                    if (addToQueue(dev, ParentToUpdate, true))
                        ToNotify = true;
                } else if (ParentToUpdate instanceof Interface) {
                    // Sensor updates are not forwarded to their interface
                    if (!(dev instanceof Sensor)) {
                        if (addToQueue(dev, ParentToUpdate, true))
                            ToNotify = true;
                    }
                } else {
                    if (addToQueue(dev, ParentToUpdate, false))
                        ToNotify = true;
                }
            }

            // Inform the queue to continue
            if (ToNotify)
                queue.notify();
        }
    }

    /**
     * Add a device to the front of the update queue
     */
    public static void pushToFront(TTDevice dev) {
        boolean ToNotify = false;
        synchronized (queue) {
            for (int i = 0; i < dev.parents.size(); i++) {
                TTObject ParentToUpdate = (TTObject) dev.parents.get(i);
                if (addToQueue(dev, ParentToUpdate, true))
                    ToNotify = true;
            }
            // Inform the queue to continue
            if (ToNotify)
                queue.notify();
        }
    }

    /**
     * Front insertion always reports true, and the back insertion returns the result of
     * Vector.add, which is also always true.
     */
    private static boolean addToQueue(TTObject child, TTObject parent, boolean addToFront) {
        if (addToFront) {
            queue.add(0, new UpdateEntry(parent, child));
            return true;
        } else {
            return queue.add(new UpdateEntry(parent, child));
        }
    }

    /**
     * Queues the device as the parent with a null child at the back, so the worker calls its
     * childChanged with null.
     */
    public static void pushDirect(TTDevice dev) {
        synchronized (queue) {
            if (addToQueue(null, dev, false))
                queue.notify();
        }

    }

    /**
     * Return the first device in the update queue
     */
    private UpdateEntry pop() {
        synchronized (queue) {
            // Waits only once. After a notify or an interrupt, the list is checked again rather
            // than waited on in a loop.
            if (queue.isEmpty()) {
                try {
                    queue.wait();
                } catch (InterruptedException ignored) {
                }
            }

            if (mNeedToStop)
                return null;

            if (queue.isEmpty())
                return null;

            return queue.remove(0);
        }
    }

    /**
     * Remove all the entries of a device from the update queue
     */
    public static void remove(TTDevice dev) {
        synchronized (queue) {

            Iterator<UpdateEntry> it = queue.iterator();
            while (it.hasNext()) {
                UpdateEntry en = it.next();
                // Matches on the entry's parent only, so entries where dev is the child stay
                // queued.
                if (en.parent.equals(dev))
                    it.remove();
            }
        }
    }

    public String GetSizeString() {
        // The capacity is the Vector's allocated size, which can exceed the number of entries.
        return "Size = " + queue.size() + ", Capacity = " + queue.capacity();
    }
}
