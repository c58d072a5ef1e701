package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;

/**
 * Supplies the messages sent to a player on connect, and resent to every valid host as the
 * heartbeat.
 */
public interface PlayerBootMessagesProvider {

    /**
     *
     * @param host host to setup
     * @return an array of {@link be.jalrovan.audiointerface.communicator.io.MessageEnvelope} when an connection to
     * the host is opened, these messages will be sent to the host
     */
    MessageEnvelope[] getPlayerBootMessages(String host);
}
