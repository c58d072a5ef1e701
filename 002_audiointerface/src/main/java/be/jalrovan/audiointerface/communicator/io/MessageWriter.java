package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.exception.MessageWritingException;

import java.io.Closeable;

/**
 * An interface to hide the actual implementation of the way we send messages to the Audio server.
 */
public interface MessageWriter extends Closeable {

    /**
     * Registers a new {@link be.jalrovan.audiointerface.communicator.io.WriterErrorListener}
     * @param listener The {@link be.jalrovan.audiointerface.communicator.io.WriterErrorListener}
     */
    void addErrorReportListener(WriterErrorListener listener);

    /**
     * Deregister a {@link be.jalrovan.audiointerface.communicator.io.WriterErrorListener}
     * @param listener The {@link be.jalrovan.audiointerface.communicator.io.WriterErrorListener}
     */
    void removeErrorReportListener(WriterErrorListener listener);

    /**
     * Writes a message to the Audio server.
     *
     * @param serializedMessageEnvelope The serialized message envelope.
     * @throws be.jalrovan.audiointerface.exception.MessageWritingException exception
     */
    void write(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageWritingException;
    
}
