/*
 * Holds a message reader and writer that are set after construction; each getter blocks on this
 * object's monitor until its field is non-null, and each setter wakes the waiting threads.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.MessageReader;
import be.jalrovan.audiointerface.communicator.io.MessageWriter;

class MessageIO {

	private MessageReader messageReader;
	
	private MessageWriter messageWriter;
	
	/**
	 * Blocks until a reader is set. If interrupted, the interrupt status is restored and
	 * null is returned.
	 */
	synchronized MessageReader getMessageReader() {
		while (messageReader == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return messageReader;
	}
	
	synchronized void setMessageReader(MessageReader messageReader) {
		this.messageReader = messageReader;
		// Both getters wait on the same monitor, so this wakes threads waiting for the writer too;
		// they recheck their own field and wait again.
		notifyAll();
	}
	
	synchronized MessageWriter getMessageWriter() {
		while (messageWriter == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return messageWriter;
	}
	
	synchronized void setMessageWriter(MessageWriter messageWriter) {
		this.messageWriter = messageWriter;
		notifyAll();
	}
}
