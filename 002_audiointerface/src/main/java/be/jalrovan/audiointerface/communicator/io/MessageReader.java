package be.jalrovan.audiointerface.communicator.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads Audio messages from the Audio server.
 */
public interface MessageReader extends Closeable {

    /**
     * Reads a message from the initialised channel.
     * @return the read message
     * @throws IOException if reading the message fails
     */
    SerializedMessageEnvelope readMessage() throws IOException;
   
}
