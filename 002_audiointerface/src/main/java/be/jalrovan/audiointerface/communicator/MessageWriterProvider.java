/*
 * Read access to a MessageWriter, which MasterThread closes on stop.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.MessageWriter;

public interface MessageWriterProvider {

    public MessageWriter getMessageWriter();
}
