/*
 * Background loop that pulls serialized message envelopes from the provider's current
 * MessageReader and puts them on the input queue. It first blocks until the provider has a reader,
 * then reads until it is stopped or readMessage returns null. On an IOException, a
 * SingleSocketCommunicator provider has its reader cleared and the unexpected-stop callback is
 * called. Any other provider just stops this runnable.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.async.AsynchronousRunnable;
import be.jalrovan.audiointerface.communicator.MessageReaderProvider;
import be.jalrovan.audiointerface.communicator.SingleSocketCommunicator;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

import java.io.IOException;

public class AsynchronousReader extends AsynchronousRunnable{
	
	private final MessageReaderProvider messageReaderProvider;
	private final BlockingQueue inputQueue;
	private final MessageReaderUnexpectedlyStopped messageReaderUnexpectedlyStoppedCallback;
	
	public AsynchronousReader(MessageReaderProvider messageReaderProvider,
			BlockingQueue inputQueue,
			MessageReaderUnexpectedlyStopped callBack) {
		this.messageReaderProvider = messageReaderProvider;
		this.inputQueue = inputQueue;
		this.messageReaderUnexpectedlyStoppedCallback = callBack;
	}
	
	
	@Override
	public void run() {
		Logger.debug("Starting new thread for " + this.getClass().getSimpleName());

		SerializedMessageEnvelope newMessage = null;
		
		waitOnMessageReader();
		
		do{
			try {
				// The reader is fetched from the provider on every pass, so a replacement set on
				// the provider is used on the next read.
				newMessage = messageReaderProvider.getMessageReader().readMessage();
				
				//if we just stopped then discard the message, besides that we received it
				if(!isStopped() && newMessage != null) {
					inputQueue.put(newMessage);
				}
			} catch (IOException e) {				
				Logger.info("AUDIO READER - Stopped reading Asynchronous messages (socket closed)");

				if (messageReaderProvider instanceof SingleSocketCommunicator) {
					messageReaderProvider.setMessageReader(null);
					messageReaderUnexpectedlyStoppedCallback.onMessageReaderUnexpectedlyStopped();
				} else {
					Logger.warn("Audio reader stopping");
					stop();
				}
				return;
			} catch (Exception e) {
				Logger.error("Unexpected exception while reading audio message", e);
		        // Other failures are logged and reading goes on, unless the provider no longer has
		        // a reader, in which case the runnable stops.
		        if (messageReaderProvider.getMessageReader() == null) {
					stop();
					return;
                }
			}
		} while(!isStopped() && newMessage != null);
		
		Logger.warn("Asynchronous audio reader stopped");
	}
	
	
	/**
	 * Blocks until the provider has a MessageReader. Whoever sets one must call notify or
	 * notifyAll on the provider for this thread to wake. The check is repeated inside the lock and
	 * in the outer loop, so a spurious or interrupted wakeup just waits again.
	 */
	private void waitOnMessageReader(){
		while(messageReaderProvider.getMessageReader() == null) {
			synchronized (messageReaderProvider) {
				if(messageReaderProvider.getMessageReader() == null) {
					try {
						messageReaderProvider.wait();
					} catch (InterruptedException e) {
						//Nothing to do here
					}
				}
			}
		}
	}

	
}
