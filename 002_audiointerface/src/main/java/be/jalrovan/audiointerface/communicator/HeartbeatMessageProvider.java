/*
 * Supplies, for each host, the envelopes to send as heartbeat messages.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;

public interface HeartbeatMessageProvider {
    MessageEnvelope[] getHeartbeatMessage(String host);
}
