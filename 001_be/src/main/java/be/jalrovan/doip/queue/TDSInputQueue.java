package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;

import java.util.Vector;

/**
 * FIFO guarded by the vector's own monitor; pop blocks until push or breakit notifies.
 */
public class TDSInputQueue {

	private Vector queue = new Vector<>();

	/**
	 * Adds a TDSInputMessage into the queue
	 *
	 * @param message TDSInputMessage object we want to add to the queue
	 */
	public void push(TDSInputMessage message) {
		synchronized (queue) {
			// TDSInputMessage does not override equals, so only the same instance already queued
			// is skipped.
			if (!queue.contains(message)) {
				queue.addElement(message);
				queue.notify();
			}
		}
	}

	/**
	 * Notifies the queue, waking a waiting pop()
	 */
	public void breakit() {
		synchronized (queue) {
			queue.notify();
		}
	}

	/**
	 * Clears input queue
	 */
	public void ClearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	/**
	 * If the queue is empty, wait until it is notified, then return the first TDSInputMessage in queue
	 *
	 * @return	The first TDSInputMessage in the queue, or null if none
	 */
	public TDSInputMessage pop() {
		TDSInputMessage m = null;
		synchronized (queue) {
			try {
				// Waits only once, so a breakit, an interrupt or a spurious wakeup makes pop
				// return null; callers must handle null.
				if (queue.size() == 0) {
					queue.wait();
				}

				if (queue.size() > 0) {
					m = (TDSInputMessage) queue.elementAt(0);
					queue.removeElementAt(0);
				}
			} catch (InterruptedException e) { // ignore
			} catch (Exception e) {
				TDSMain.cu.log.warn("Inputmessage??");
			}
		}

		return m;
	}

	public String GetSizeString() {
		return "Size = " + queue.size() + ", Capacity = " + queue.capacity();
	}
}
