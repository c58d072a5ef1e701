/*
 * Receives the exception and the envelope whose write failed.
 */
package be.jalrovan.audiointerface.communicator.io;

public interface WriterErrorListener {
    void onErrorOccurred(Exception occurredException, SerializedMessageEnvelope envelope);
}
