/*
 * Writes message envelopes to one socket through a BufferedOutputStreamWriter. On a write failure
 * it notifies every registered WriterErrorListener and then rethrows the error tagged with this
 * socket's host.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.exception.MessageWritingException;
import be.jalrovan.audiointerface.util.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SingleSocketMessageWriter implements MessageWriter {
    private BufferedOutputStreamWriter bufferedOutputStreamWriter;

    protected OutputStreamWriter outputStreamWriter;

    private String host;

    /**
     * Listeners are called only when a write fails, in the order they were added.
     */
    private final List<WriterErrorListener> writerErrorListeners = new ArrayList<WriterErrorListener>();

    @Override
    public void addErrorReportListener(WriterErrorListener listener) {
        writerErrorListeners.add(listener);
    }

    @Override
    public void removeErrorReportListener(WriterErrorListener listener) {
        writerErrorListeners.remove(listener);
    }


    public SingleSocketMessageWriter(BufferedOutputStreamWriter bufferedOutputStreamWriter, OutputStreamWriter outputStream, String host) {
        this.bufferedOutputStreamWriter = bufferedOutputStreamWriter;
        this.outputStreamWriter = outputStream;
        this.host = host;
    }

    @Override
    public void write(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageWritingException {
        try {
            bufferedOutputStreamWriter.writeMessage(serializedMessageEnvelope.getMessageData(), serializedMessageEnvelope.getAddress(), outputStreamWriter);
        } catch (MessageWritingException ex) {
            // Iterates over a copy, so a listener that adds or removes listeners during its
            // callback does not cause a ConcurrentModificationException on the live list.
            List<WriterErrorListener> copy = new ArrayList<WriterErrorListener>(writerErrorListeners);
            Iterator<WriterErrorListener> iterator = copy.iterator();
            while (iterator.hasNext()) {
                WriterErrorListener errorListener = iterator.next();
                errorListener.onErrorOccurred(ex, serializedMessageEnvelope);
            }
            // Rethrown only after all listeners have run, wrapping the original exception and
            // adding the host.
            throw new MessageWritingException("Exception while writing String message", host, ex);
        }
    }

    @Override
    public void close() {
        // A failure to close the stream is only logged, so the buffered writer below is still
        // closed.
        try {
            outputStreamWriter.close();
        } catch (IOException e) {
            Logger.warn("Unable to close socket properly", e);
        }
        bufferedOutputStreamWriter.close();
    }
}
