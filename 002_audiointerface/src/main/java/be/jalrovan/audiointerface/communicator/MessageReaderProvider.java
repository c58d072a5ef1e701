/*
 * Get and set access to a MessageReader; MasterThread closes it on stop.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.MessageReader;

public interface MessageReaderProvider {

    public MessageReader getMessageReader();

    public void setMessageReader(final MessageReader messageReader);

}
