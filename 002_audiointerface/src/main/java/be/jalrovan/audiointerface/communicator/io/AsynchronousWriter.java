/*
 * Background loop that takes serialized message envelopes from the output queue and writes each
 * one with the provider's current MessageWriter, after first blocking until the provider has a
 * writer. A MessageWritingException only drops that message. Any other write failure that leaves
 * the provider without a writer stops the loop and fires the unexpected-stop callback. The loop
 * also ends when the queue hands back null or the thread is interrupted.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.async.AsynchronousRunnable;
import be.jalrovan.audiointerface.communicator.MessageWriterProvider;
import be.jalrovan.audiointerface.exception.MessageWritingException;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

public class AsynchronousWriter extends AsynchronousRunnable {

    private final MessageWriterProvider messageWriterProvider;
    private final BlockingQueue outputQueue;
    private final MessageWriterUnexpectedlyStopped messageWriterUnexpectedlyStoppedCallback;

    public AsynchronousWriter(MessageWriterProvider messageWriterProvider,
                              BlockingQueue outputQueue,
                              MessageWriterUnexpectedlyStopped messageWriterUnexpectedlyStopped) {
        this.messageWriterProvider = messageWriterProvider;
        this.outputQueue = outputQueue;

        this.messageWriterUnexpectedlyStoppedCallback = messageWriterUnexpectedlyStopped;
    }

    private String exceptionMessage(String message, Exception e) {
        return message + (e != null ? " | " + e.getClass().getSimpleName() + ": " + e.getMessage() : "");
    }

    /**
     * Takes messages from the output queue and writes them. When a write fails and the MessageWriter is gone,
     * the writer stops and reports this through the callback.
     */
    @Override
    public void run() {
        Logger.info("Starting new thread for " + this.getClass().getSimpleName());

        SerializedMessageEnvelope serializedMessageEnvelope = null;

        waitOnMessageWriter();
        do {
            try {
                // The cast expects only SerializedMessageEnvelope objects on the output queue; a
                // ClassCastException would land in the outer catch and only be logged.
                serializedMessageEnvelope = (SerializedMessageEnvelope) outputQueue.take();

                if (serializedMessageEnvelope == null) {
                    // In a do-while, continue jumps to the loop test, so a null from take ends the
                    // loop rather than skipping to the next message.
                    continue;
                }

                // Read before the write so the type name is still at hand in the catch below.
                String messageType = serializedMessageEnvelope.getMessageType().getSimpleName();

                try {
                    // The writer is fetched from the provider for each message, so a replacement
                    // writer is picked up without restarting this thread.
                    messageWriterProvider.getMessageWriter().write(serializedMessageEnvelope);
                } catch (MessageWritingException e) {
                    Logger.error("Couldn't send audio message " + e.getMessage());
                } catch (Exception ex) {
                    Logger.error("Unable to send audio message " + messageType + " - " + stackTraceToString(ex), ex);

                    // Only a missing writer ends the thread. While a writer is still present, the
                    // failed message is dropped and the next one is taken.
                    if (messageWriterProvider.getMessageWriter() == null) {
                        stop();
                        messageWriterUnexpectedlyStoppedCallback.MessageWriterUnexpectedlyStopped();
                        return;
                    }
                }
            } catch (Exception ex) {
                Logger.error("Unexpected error occured in asynchronous writer.", ex);
            }
        } while (!(serializedMessageEnvelope == null || Thread.interrupted()));

        Logger.warn("Asynchronous audio writer stopped");
    }

    /**
     * Renders one stack frame per line, each ending in a newline, so two frames give two lines.
     * The exception's own message is not included.
     */
    public String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Blocks on the provider's monitor until getMessageWriter() is non-null, rechecking after
     * every wakeup. An interrupt is ignored and the wait goes on.
     */
    private void waitOnMessageWriter() {
        while (messageWriterProvider.getMessageWriter() == null) {
            synchronized (messageWriterProvider) {
                if (messageWriterProvider.getMessageWriter() == null) {
                    try {
                        messageWriterProvider.wait();
                    } catch (InterruptedException e) {
                        //Nothing to do here
                    }
                }
            }
        }
    }

}
