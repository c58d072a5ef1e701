/*
 * Message writer that fans messages out to one worker per destination host, each worker owning its
 * own blocking queue, HttpMessageWriter and thread. write routes an envelope by its address URI
 * string to that host's queue and creates the worker on first use. Envelopes addressed to
 * Address.ANY go to an existing worker or, if there is none, to a new worker for the first host in
 * the sorted host set. Each worker writes its envelopes in queue order and signals back pressure
 * to the shared listeners. Errors from the per-host writers are forwarded to this object's own
 * error listeners.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.communicator.BackPressureListener;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class CombiHttpMessageWriter implements MessageWriter, WriterErrorListener {
	private final BlockingQueue inputQueue;
	/**
	 * Passed to every HttpMessageWriter created here; getFirstHost locks on the set while reading
	 * it.
	 */
	private final TreeSet hosts;

	/**
	 * Worker loop for one host that takes envelopes from its own queue and writes them one at a
	 * time, so messages to one host keep their order. It ends when take returns null or the thread
	 * is interrupted.
	 */
	private static class WriterThread implements Runnable {
		private final BlockingQueue workerQueue;
		private final HttpMessageWriter writer;
		private final ArrayList<BackPressureListener> backPressureListener;

		public WriterThread(BlockingQueue workerQueue, HttpMessageWriter writer, ArrayList<BackPressureListener> backPressureListener) {
			this.workerQueue = workerQueue;
			this.writer = writer;
			this.backPressureListener = backPressureListener;
		}
		public void run() {
			SerializedMessageEnvelope newMessage;
			do {
				newMessage = (SerializedMessageEnvelope) workerQueue.take();
				if (newMessage != null) {
					try {
						writer.write(newMessage);
						// Two or more envelopes still waiting after a write means this host's
						// queue fills faster than it drains. For example, three queued after one
						// write reports FAST_PRODUCER to every listener. Locking on the class
						// object serializes these notifications across all workers of all
						// instances.
						if (workerQueue.size() >= 2) {
							synchronized (CombiHttpMessageWriter.class) {
								for (BackPressureListener listener : backPressureListener) {
									listener.onBackPressureDetected(BackPressureListener.CAUSE.FAST_PRODUCER, workerQueue, BackPressureListener.EMPTY_CAUSE);
								}
							}
						}

					} catch (Exception ex) {
						// A failed write is only logged, and the worker moves on to the next
						// envelope.
						Logger.error("Unable to send message of type " + newMessage.getMessageType() +
								" to " + newMessage.getAddress().getUri().toString());
					}
				}
			} while (!(newMessage == null || Thread.interrupted()));
		}
	}
	
	/**
	 * These three maps use the same key, the destination URI string. Entries are added together in
	 * startWriter and removed together in RemoveHost.
	 */
	private final HashMap<String,BlockingQueue> writerQueueMap = new HashMap<>();
	private final HashMap<String,HttpMessageWriter> writerMap = new HashMap<>();
	private final List<WriterErrorListener> writerErrorListeners = new ArrayList<>();
	private HashMap<String, Thread> writerThreaders = new HashMap<>();
	private final ArrayList<BackPressureListener> backPressureListener;
	
	public  CombiHttpMessageWriter(BlockingQueue inputQueue, TreeSet hosts,
			ArrayList<BackPressureListener> backPressureListener) {
		this.inputQueue = inputQueue;
		this.hosts = hosts;
		this.backPressureListener = backPressureListener;
	}
	@Override
	public void addErrorReportListener(WriterErrorListener listener) {
		writerErrorListeners.add(listener);
	}

	/**
	 * Queues are closed, then worker threads interrupted, then the per-host writers closed. The
	 * maps keep their entries.
	 */
	@Override
	public synchronized void close() {
		for (BlockingQueue queue : writerQueueMap.values())
			queue.close();
		for (Thread writerThread : writerThreaders.values())
			writerThread.interrupt();
		for (HttpMessageWriter writer : writerMap.values())
			writer.close();
	}

	/**
	 * Registered on every per-host HttpMessageWriter in startWriter, so their failures reach this
	 * object's listeners. The list is locked while it is walked.
	 */
	@Override
	public void onErrorOccurred(Exception ex, SerializedMessageEnvelope message) {
		synchronized (writerErrorListeners) {
			for (WriterErrorListener listener : writerErrorListeners) {
				listener.onErrorOccurred(ex, message);
			}
		}
		
	}
	
	/**
	 * Returns the smallest entry by natural order; TreeSet.first throws NoSuchElementException
	 * when the set is empty.
	 */
	private String getFirstHost() {
		synchronized (hosts) {
			return hosts.first().toString();
		}
	}
	
	
	/**
	 * Looks up a worker queue without creating one, returning null for a host that has no worker
	 * yet.
	 */
	public synchronized BlockingQueue tryGetWriterQueue(String host) {
		if (!writerQueueMap.containsKey(host))
			return null;
		return writerQueueMap.get(host);
	}
	
	/**
	 * Same lookup as tryGetWriterQueue, but starts a worker for an unknown host.
	 */
	private synchronized  BlockingQueue getWriterQueue(String host) {
		if (!writerQueueMap.containsKey(host))
			return startWriter(host);
		return writerQueueMap.get(host);		
	}
	
	/**
	 * Closes the host's queue, interrupts its thread and drops all three map entries. The next
	 * write to that host starts a fresh worker.
	 */
	public synchronized void RemoveHost(String host) {
		if (writerQueueMap.containsKey(host)) {
			writerQueueMap.get(host).close();
			writerQueueMap.remove(host);
		}
		if (writerThreaders.containsKey(host)) {
			writerThreaders.get(host).interrupt();
			writerThreaders.remove(host);
		}
		if (writerMap.containsKey(host))
			writerMap.remove(host);
	}

	@Override
	public void removeErrorReportListener(WriterErrorListener listener) {
		writerErrorListeners.remove(listener);
	}
	
	/**
	 * Has no lock of its own. Its callers, getWriterQueue and write through writeToRandomHost, are
	 * synchronized, which keeps the three maps consistent.
	 */
	private BlockingQueue startWriter(String host) {
		BlockingQueue newQueue = new BlockingQueue();
		HttpMessageWriter writer = new HttpMessageWriter(inputQueue, hosts);
		writer.addErrorReportListener(this);
		writerQueueMap.put(host, newQueue);
		writerMap.put(host, writer);
		
		Thread writerThread = new Thread(new WriterThread(newQueue, writer, backPressureListener), "Audio Http writer thread to " + host);
				writerThread.start();
		writerThreaders.put(host, writerThread);
		return newQueue;
	}

	@Override
	public synchronized void write(SerializedMessageEnvelope serializedMessageEnvelope) {		
		Logger.info("Select corresponding HTTP writer for message of type " + serializedMessageEnvelope.getMessageType() + " to address " + serializedMessageEnvelope.getAddress().getUri().toString());

		// Address.ANY is not turned into a host key; it picks whichever worker writeToRandomHost
		// finds.
		if (serializedMessageEnvelope.getAddress().equals(Address.ANY)) {
			writeToRandomHost(serializedMessageEnvelope);
			return;
		}
		getWriterQueue(serializedMessageEnvelope.getAddress().getUri().toString()).put(serializedMessageEnvelope);
	}
	
	private void writeToRandomHost(SerializedMessageEnvelope serializedMessageEnvelope) {
		// With no workers yet, a worker is started for the first host. Otherwise the first queue
		// in HashMap iteration order is used, which follows neither insertion order nor host
		// ordering.
		if (writerQueueMap.isEmpty())
			startWriter(getFirstHost());
		Iterator iterator = writerQueueMap.values().iterator();
		BlockingQueue workerQueue = (BlockingQueue) iterator.next();
		workerQueue.put(serializedMessageEnvelope);
	}
}
