/*
 * Builds the AV transport request that removes all tracks from the player's queue. The generic
 * interface has the same simple name, so it is written fully qualified.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class ClearPlayerQueueMessage extends AvTransportControlMessage
        implements be.jalrovan.audiointerface.message.ClearPlayerQueueMessage {

    public ClearPlayerQueueMessage() {
        super(SonosValue.REMOVE_ALL_TRACKS_FROM_QUEUE.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
    }

}
