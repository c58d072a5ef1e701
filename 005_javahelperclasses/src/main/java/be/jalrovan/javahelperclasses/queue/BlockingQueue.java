/*
 * A first-in, first-out handoff queue in which every access locks the internal list; take waits on
 * that list's monitor until put adds an element or close is called. While closed, take returns
 * null but put still accepts elements, which are kept for after open.
 */
package be.jalrovan.javahelperclasses.queue;

import java.util.LinkedList;

public class BlockingQueue {
	private final LinkedList	 queue	 = new LinkedList();
	private volatile boolean	 closed	 = false;

    public void put(Object o) {
		synchronized (queue) {
			queue.add(o);
			queue.notifyAll();
		}
	}

	public Object take() {
		if (closed) {
			return null;
		}
		synchronized (queue) {
			try {
				while (queue.isEmpty() && !closed) {
					queue.wait();
				}
				// Closing wins over pending elements: a closed queue returns null even when items
				// remain.
				if (closed) {
					return null;
				}
				if (queue.isEmpty()) {
					return null;
				} else {
					final Object first = queue.getFirst();
					queue.removeFirst();
					return first;
				}
			} catch (Exception e) {
				// An interrupt during the wait sets the thread's interrupt flag again and reaches
				// the caller as an unchecked RuntimeException, not as null.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				throw new RuntimeException(e);
			}
		}
	}

	public void remove(Object o) {
		synchronized (queue) {
			queue.remove(o);
		}
	}

	public Object[] toList() {
		synchronized (queue) {
			return queue.toArray();
		}
	}

	public int size() {
		synchronized (queue) {
			return queue.size();
		}
	}

	public void close() {
		synchronized (queue) {
			closed = true;
			queue.notifyAll();
		}
	}

    public boolean isEmpty() {
        synchronized (queue) {
            return queue.isEmpty();
        }
    }

	public void open() {
		synchronized (queue) {
			closed = false;
		}
	}

	public void clear() {
		synchronized (queue) {
			queue.clear();
		}
	}
}
